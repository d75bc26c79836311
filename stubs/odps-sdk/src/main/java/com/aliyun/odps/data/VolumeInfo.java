/* Stand-in for the service SDK's description of a volume partition that a job reads or writes. */
package com.aliyun.odps.data;

public class VolumeInfo {

  public static final String DEFAULT_LABEL = "__default__";

  private String projectName;
  private String volumeName;
  private String partSpec;
  private String label = DEFAULT_LABEL;

  public VolumeInfo() {
  }

  public VolumeInfo(String volumeName, String partSpec) {
    this(volumeName, partSpec, DEFAULT_LABEL);
  }

  public VolumeInfo(String volumeName, String partSpec, String label) {
    this(null, volumeName, partSpec, label);
  }

  public VolumeInfo(String projectName, String volumeName, String partSpec, String label) {
    this.projectName = projectName;
    this.volumeName = volumeName;
    this.partSpec = partSpec;
    this.label = label;
  }

  public String getProjectName() {
    return projectName;
  }

  public String getVolumeName() {
    return volumeName;
  }

  public String getPartSpec() {
    return partSpec;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String toString() {
    return (projectName == null ? "" : projectName + ".") + volumeName + "." + partSpec + ":" + label;
  }
}
