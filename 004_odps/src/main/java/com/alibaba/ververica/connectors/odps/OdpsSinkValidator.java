/*
 * Checks that the descriptor-based sink has all five connection and table keys, using the same
 * lowercased keys as OdpsOptions.
 */
package com.alibaba.ververica.connectors.odps;

import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.table.descriptors.DescriptorValidator;

/** A validator for ODPS sink. */
public class OdpsSinkValidator implements DescriptorValidator {
    @Override
    public void validate(DescriptorProperties descriptorProperties) {
        // A false second argument marks the key as not optional, so a missing value fails
        // validation.
        descriptorProperties.validateString(OdpsOptions.END_POINT.key(), false);
        descriptorProperties.validateString(OdpsOptions.PROJECT_NAME.key(), false);
        descriptorProperties.validateString(OdpsOptions.TABLE_NAME.key(), false);
        descriptorProperties.validateString(OdpsOptions.ACCESS_ID.key(), false);
        descriptorProperties.validateString(OdpsOptions.ACCESS_KEY.key(), false);
    }
}
