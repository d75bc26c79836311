package org.apache.hadoop.hive.metastore.api;

/**
 * Package-private and memberless, so only the type itself is usable here.
 */
class ThriftHiveMetastore$1 {
}
