/*
 * Declares an empty class with no fields, constructors or methods.
 */
package org.apache.hadoop.hive.metastore.api;

/**
 * With no access modifier, only code in this package can reference it.
 */
class ThriftHiveMetastoreFieldMaps {
}
