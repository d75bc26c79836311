/*
 * Canonizer whose digest ignores the object and returns 0, 1, 2 and so on, one per call.
 */
package com.aliyun.odps.lot.cbo.utils;

public class SequentialCanonizer extends Canonizer<Integer> {
    private int tick = 0;

    public SequentialCanonizer(long capacity) {
        super(capacity);
    }

    @Override
    protected Integer digest(Object o) {
        return tick++;
    }
}
