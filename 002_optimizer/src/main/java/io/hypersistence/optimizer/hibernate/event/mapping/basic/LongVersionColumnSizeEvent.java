package io.hypersistence.optimizer.hibernate.event.mapping.basic;

/**
 * <code>LongVersionColumnSizeEvent</code> - Long @Version column size event
 */
public class LongVersionColumnSizeEvent extends AbstractVersionColumnSizeEvent {

    public LongVersionColumnSizeEvent(Class entityClass, String entityAttribute) {
        super(entityClass, entityAttribute);
    }

    /**
     * Gets the @Version byte count.
     *
     * @return @Version byte count
     */
    @Override
    protected int getVersionColumnByteCount() {
        // Long.BYTES is 8, so the description reads "8-byte numeric column".
        return Long.BYTES;
    }
}
