/*
 * Base model whose toString lists the runtime object's fields, subclass fields included, by
 * reflection.
 */
package com.aliyun.odps.studio.account.model;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class Model {

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
