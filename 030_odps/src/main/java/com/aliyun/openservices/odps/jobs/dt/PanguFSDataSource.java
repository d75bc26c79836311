package com.aliyun.openservices.odps.jobs.dt;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

public class PanguFSDataSource extends DTDataSource {
  /**
   * Keys under which the optional settings are stored in the inherited property map; they appear
   * verbatim as the names in a PROPERTIES clause.
   */
  private static final String CAPABILITY_KEY = "capability";
  private static final String MIN_COPY_KEY = "min.copy";
  private static final String MAX_COPY_KEY = "max.copy";
  private static final String APP_NAME_KEY = "app.name";
  private static final String PART_NAME_KEY = "part.name";
  private static final String CHECKSUM_FILE_KEY = "checksum.file";
  private static final String CHECKSUM_FILE_META_KEY = "checksum.file.meta";
  private static final String DUMP_SCHEMA_KEY = "dump.schema";

  private static final String SCHEME = "pangu://";

  private String host;
  private Integer port;
  private String filePath;

  public PanguFSDataSource(String host, String filePath) {
    this(host, null, filePath);
  }

  /**
   * Goes through the setters, so host and filePath get the same CodingUtils non-null, non-empty
   * check as later updates; port is not checked.
   */
  public PanguFSDataSource(String host, Integer port, String filePath) {
    setHost(host);
    setPort(port);
    setFilePath(filePath);
  }

  @Override
  public String getAbsolutePath() {
    StringBuilder builder = new StringBuilder();

    builder.append(SCHEME).append(host);
    if (port != null) {
      builder.append(":").append(port.toString());
    }
    builder.append("/").append(filePath);

    return builder.toString();
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    CodingUtils.assertStringNotNullOrEmpty(host, "host");
    this.host = host;
  }

  public Integer getPort() {
    return port;
  }

  /**
   * A null port is allowed and makes getAbsolutePath leave out both the colon and the port.
   */
  public void setPort(Integer port) {
    this.port = port;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    CodingUtils.assertStringNotNullOrEmpty(filePath, "filePath");
    this.filePath = filePath;
  }

  public String getCapability() {
    return (String) getProperty(CAPABILITY_KEY);
  }

  public void setCapability(String value) {
    setProperty(CAPABILITY_KEY, value);
  }

  public Integer getMaxCopy() {
    return (Integer) getProperty(MAX_COPY_KEY);
  }

  public void setMaxCopy(Integer value) {
    setProperty(MAX_COPY_KEY, value);
  }

  public Integer getMinCopy() {
    return (Integer) getProperty(MIN_COPY_KEY);
  }

  public void setMinCopy(Integer value) {
    setProperty(MIN_COPY_KEY, value);
  }

  public String getAppName() {
    return (String) getProperty(APP_NAME_KEY);
  }

  public void setAppName(String value) {
    setProperty(APP_NAME_KEY, value);
  }

  public String getPartName() {
    return (String) getProperty(PART_NAME_KEY);
  }

  public void setPartName(String value) {
    setProperty(PART_NAME_KEY, value);
  }

  public String getChecksumFile() {
    return (String) getProperty(CHECKSUM_FILE_KEY);
  }

  public void setChecksumFile(String value) {
    setProperty(CHECKSUM_FILE_KEY, value);
  }

  public String getChecksumFileMeta() {
    return (String) getProperty(CHECKSUM_FILE_META_KEY);
  }

  public void setChecksumFileMeta(String value) {
    setProperty(CHECKSUM_FILE_META_KEY, value);
  }

  public String getDumpSchema() {
    return (String) getProperty(DUMP_SCHEMA_KEY);
  }

  public void setDumpSchema(String value) {
    setProperty(DUMP_SCHEMA_KEY, value);
  }

}
