package com.aliyun.odps.compiler;

/**
 * A volume partition a job reads or writes, as the job's settings describe it in JSON: project,
 * volume, partition and the label the job names it by. The partition is first given as partSpec
 * and moved to mPartitionSpec once checked.
 */
public class VolumeInfo {
  private String mProjectName;
  private String mVolumeName;
  private String mPartitionSpec;
  /**
   * Defaults to empty rather than null.
   */
  private String mLabel = "";
  private String partSpec;

  public String getmProjectName() {
    return mProjectName;
  }

  public void setmProjectName(String projectName) {
    this.mProjectName = projectName;
  }

  public String getmVolumeName() {
    return mVolumeName;
  }

  public void setmVolumeName(String volumeName) {
    this.mVolumeName = volumeName;
  }

  public String getmPartitionSpec() {
    return mPartitionSpec;
  }

  public void setmPartitionSpec(String partitionSpec) {
    this.mPartitionSpec = partitionSpec;
  }

  public String getmLabel() {
    return mLabel;
  }

  public void setmLabel(String label) {
    this.mLabel = label;
  }

  public String getPartSpec() {
    return partSpec;
  }

  public void setPartSpec(String partSpec) {
    this.partSpec = partSpec;
  }

  /** An input volume partition, with the location it is read from. */
  public class VolumeInputInfo extends VolumeInfo {
    private String mLocation;

    public String getmLocation() {
      return mLocation;
    }

    public void setmLocation(String location) {
      this.mLocation = location;
    }
  }

  /**
   * An output volume partition, with the temporary location it is written to first and the name
   * of the job's temporary directory there.
   */
  public class VolumeOutputInfo extends VolumeInfo {
    private String mTempLocation;
    /**
     * There is no setter, so within this class the field only changes through direct field access.
     */
    private String tempDirName;

    public String getTempDirName() {
      return tempDirName;
    }

    public String getmTempLocation() {
      return mTempLocation;
    }

    public void setmTempLocation(String tempLocation) {
      this.mTempLocation = tempLocation;
    }
  }
}
