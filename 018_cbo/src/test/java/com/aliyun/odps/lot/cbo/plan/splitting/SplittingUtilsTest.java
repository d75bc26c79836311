package com.aliyun.odps.lot.cbo.plan.splitting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import alsario.odps.Bucketinfos;
import alsario.odps.ExpressionProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.StorageDescriptorProtos;

import org.junit.Test;

/** Which partitions split generation reads at random, and what it says of the others. */
public class SplittingUtilsTest {

  private static PartitionSpecProtos.PartitionSpec.Builder part(String location) {
    return PartitionSpecProtos.PartitionSpec.newBuilder()
        .addItems(PartitionSpecProtos.PartitionSpec.Items.newBuilder().setKey("ds")
            .setValue(ExpressionProtos.Constant.newBuilder().setString("20200101")))
        .addItems(PartitionSpecProtos.PartitionSpec.Items.newBuilder().setKey("hr")
            .setValue(ExpressionProtos.Constant.newBuilder().setString("01")))
        .setSd(StorageDescriptorProtos.StorageDescriptor.newBuilder().setLocation(location));
  }

  private static String refusal(PartitionSpecProtos.PartitionSpec part) {
    try {
      SplittingUtils.supportedDataSource("p", "t", part);
    } catch (UnsupportedOperationException e) {
      return e.getMessage();
    }
    fail("the partition must be refused");
    return null;
  }

  @Test
  public void onlyPlainPanguPartitionsAreSupported() {
    SplittingUtils.supportedDataSource("p", "t", part("pangu://cluster/p/t/ds=20200101/hr=01").build());

    assertEquals("Unsupport the scheme of the location (oss://b/t)", refusal(part("oss://b/t").build()));
    assertEquals("Unsupport the data source (p.t/ds=20200101/hr=01) with buckets.",
        refusal(part("pangu://c/t").setBuckets(Bucketinfos.BucketInfos.getDefaultInstance()).build()));
    assertEquals("Unsupport the exstore partition p.t/ds=20200101/hr=01",
        refusal(part("pangu://c/t").addProperties(PartitionSpecProtos.PartitionSpec.Properties
            .newBuilder().setKey("is_exstore").setValue("TRUE")).build()));
  }
}
