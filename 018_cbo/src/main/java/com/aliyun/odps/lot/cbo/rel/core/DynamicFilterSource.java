/*
 * Declares a class with no members of its own.
 */
package com.aliyun.odps.lot.cbo.rel.core;

public class DynamicFilterSource {

}
