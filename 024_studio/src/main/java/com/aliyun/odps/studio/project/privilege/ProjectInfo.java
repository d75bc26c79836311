package com.aliyun.odps.studio.project.privilege;

/**
 * A project's owner and business line, as the metadata service tells.
 */
public class ProjectInfo {
    private final String projectName;
    private String owner;
    private String bizLine;

    public ProjectInfo(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * bizLine has no getter; isAlipayProject is its only reader.
     */
    public void setBizLine(String bizLine) {
        this.bizLine = bizLine;
    }

    /**
     * A project of the payment business line, whose grants follow that line's own process.
     */
    public boolean isAlipayProject() {
        // A null business line gives false. Any line whose lowercase text contains "alipay"
        // counts, not only an exact match.
        return bizLine != null && bizLine.toLowerCase().contains("alipay");
    }
}
