// Stand-in for the table store (OTS) client SDK class of the same name: only what 006 calls.
package com.aliyun.openservices.ots.model;

public enum PartitionKeyType {
  STRING, INTEGER
}
