/* Stand-in for the service SDK's user-defined join base; the compiler resolves it by its @Resolve signature. */
package com.aliyun.odps.udf;

public abstract class UDJ {
}
