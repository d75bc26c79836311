/*
 * Collects name=value conditions and joins them with commas into a PartitionSpec literal.
 */
package com.aliyun.odps.etl.core.data;

import com.aliyun.odps.PartitionSpec;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PartitionSpecBuilder {
    protected List<String> pairs = new ArrayList<String>();

    public PartitionSpecBuilder equalTo(String name, Object value) {
        // The value goes in through string concatenation, so equalTo("pt", 1).equalTo("ds", "x")
        // builds "pt=1,ds=x", and a null value becomes the text "null".
        pairs.add(name + "=" + value);
        return this;
    }

    public PartitionSpec build() {
        // Conditions keep the order they were added; with none, the literal is empty.
        return new PartitionSpec(StringUtils.join(pairs, ','));
    }
}
