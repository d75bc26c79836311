/*
 * Describes a conversion between two types, with a cost and a data-loss flag.
 */
package com.aliyun.odps.compiler.type;

public interface TypeConverter<P, R> {

    Type getFrom();

    Type getTo();

    int getCost();

    boolean hasDataLoss();

    R convert(P p);
}
