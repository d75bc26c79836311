/*
 * Base class whose toString lists every field of the runtime object through reflection.
 */
package com.aliyun.odps.studio.integration.account.model;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class Model {

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
