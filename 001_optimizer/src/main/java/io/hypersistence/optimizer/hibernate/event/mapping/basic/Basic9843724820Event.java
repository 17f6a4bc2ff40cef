/*
 * A concrete MINOR-priority event from its abstract parent that reports a 4-byte version column.
 */
package io.hypersistence.optimizer.hibernate.event.mapping.basic;

public class Basic9843724820Event extends Basic4673470396Event {

    @Override
    protected int getVersionColumnByteCount() {
        return 4;
    }
}
