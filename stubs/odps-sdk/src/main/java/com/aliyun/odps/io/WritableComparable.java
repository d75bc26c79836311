/* Stand-in for the service SDK's WritableComparable: a Writable that can be ordered (map output keys). */
package com.aliyun.odps.io;

public interface WritableComparable<T> extends Writable, Comparable<T> {
}
