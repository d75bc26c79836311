/*
 * Adapts an SDK partition to the compiler's Partition interface. Size and spec are read from the
 * SDK partition. The storage descriptor is derived from the owning table's descriptor, with its
 * location extended by the partition spec string. Parameters are null, reading a location is
 * unsupported, and the data version check does nothing.
 */
package com.aliyun.odps.compiler.meta.provider.sdk;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.model.StorageDescriptorModel;

import java.util.Map;

public class SdkPartition implements Partition {

  final SdkOdps odps;
  final com.aliyun.odps.Partition imp;
  private final StorageDescriptor sd;

  SdkPartition(SdkOdps odps, SdkTable table, com.aliyun.odps.Partition imp) {
    this.odps = odps;
    this.imp = imp;
    // `imp` must be set before this point, because getPartSpecStr reads it. Each partition gets
    // its own model from the table. For a table location L and spec string S, the new location is
    // "L/S".
    StorageDescriptorModel sd = table.buildStorageDescriptorModel();
    sd.setLocation(sd.getLocation() + "/" + getPartSpecStr());
    this.sd = sd;
  }

  @Override
  public long getSize() {
    return imp.getSize();
  }

  @Override
  public long countSize() {
    // No separate count is made; this is the same value as getSize.
    return getSize();
  }

  @Override
  public PartitionSpec getPartitionSpec() {
    return imp.getPartitionSpec();
  }

  @Override
  public String getPartSpecStr() {
    return PartitionUtils.getPartSpecStr(getPartitionSpec());
  }

  @Override
  public StorageDescriptor getStorageDescriptor() {
    return sd;
  }

  @Override
  public Map<String, String> getParameters() {
    return null;
  }

  @Override
  public String getLocation4Read() {
    // Any caller that asks for a read location gets a RuntimeException.
    throw new RuntimeException("Not supported");
  }

  @Override
  public void checkDataVersion() {
  }
}
