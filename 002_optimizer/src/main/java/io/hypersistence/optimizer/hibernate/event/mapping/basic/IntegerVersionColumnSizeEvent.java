package io.hypersistence.optimizer.hibernate.event.mapping.basic;

/**
 * <code>IntegerVersionColumnSizeEvent</code> - Integer @Version column size event
 */
public class IntegerVersionColumnSizeEvent extends AbstractVersionColumnSizeEvent {

    public IntegerVersionColumnSizeEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    /**
     * Gets the @Version byte count.
     *
     * @return @Version byte count
     */
    @Override
    protected int getVersionColumnByteCount() {
        // Integer.BYTES is 4, so the description reads "4-byte numeric column".
        return Integer.BYTES;
    }
}
