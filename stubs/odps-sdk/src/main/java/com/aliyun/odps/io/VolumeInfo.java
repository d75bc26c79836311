/* Stand-in for the old MapReduce API's VolumeInfo: a volume ("volume" or "project.volume") and one of its partitions. */
package com.aliyun.odps.io;

public class VolumeInfo {

  private final String volumeName;
  private final String partSpec;

  public VolumeInfo(String volumeName, String partSpec) {
    if (volumeName == null || volumeName.trim().isEmpty() || partSpec == null
        || partSpec.trim().isEmpty()) {
      throw new IllegalArgumentException("Volume name and partition are required");
    }
    this.volumeName = volumeName.trim();
    this.partSpec = partSpec.trim();
  }

  public String getVolumeName() {
    return volumeName;
  }

  public String getPartSpec() {
    return partSpec;
  }

  @Override
  public String toString() {
    return volumeName + "/" + partSpec;
  }
}
