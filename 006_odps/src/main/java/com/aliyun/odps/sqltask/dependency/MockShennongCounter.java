/*
 * Every counter call prints "name : value" to standard output, so all four counter kinds behave
 * the same and nothing is summed or kept.
 */
package com.aliyun.odps.sqltask.dependency;

public class MockShennongCounter implements ShennongCounter {
    @Override
    public void constQpsCounter(String name, long value) {
        print(name, value);
    }

    @Override
    public void constSetCounter(String name, long value) {
        print(name, value);
    }

    @Override
    public void constLatencyCounter(String name, long value) {
        print(name, value);
    }

    @Override
    public void constAddCounter(String name, long value) {
        print(name, value);
    }

    private void print(String name, long value) {
        System.out.println(name + " : " + value);
    }
}
