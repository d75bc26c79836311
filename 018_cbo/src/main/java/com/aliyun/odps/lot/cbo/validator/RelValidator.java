/*
 * Validator type whose input is a relational plan node.
 */
package com.aliyun.odps.lot.cbo.validator;

import org.apache.calcite.rel.RelNode;

public interface RelValidator extends Validator<RelNode> {
}
