package com.aliyun.odps.lot.cbo.rel.odps;

import org.apache.calcite.rel.RelNode;

/**
 * Lets physical nodes detect duplicate subplans: a cheap signature first, then an exact
 * isIdentical check.
 */
public interface OdpsPhysicalIdentifier {

    /**
     * 判断是否为相似节点
     */
    boolean isIdentical(RelNode rel);

    /**
     * @param denoise whether ignore constant values when calculating the signature
     */
    int getSignature(boolean denoise);
}
