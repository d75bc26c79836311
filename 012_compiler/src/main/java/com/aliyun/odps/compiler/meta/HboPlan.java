/*
 * Pairs a lookup key with the plan text stored for it.
 */
package com.aliyun.odps.compiler.meta;

public interface HboPlan {
    /**
     * HBO 关联的queryKey
     */
    String getKey();

    /**
     * 关联的plan内容
     */
    String getPlan();
}
