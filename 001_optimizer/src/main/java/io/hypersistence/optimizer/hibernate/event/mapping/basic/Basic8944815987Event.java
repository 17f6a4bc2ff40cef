/*
 * A concrete MINOR-priority event from its abstract parent that reports an 8-byte version column.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.basic;

public class Basic8944815987Event extends Basic4673470396Event {

    @Override
    protected int getVersionColumnByteCount() {
        return 8;
    }
}
