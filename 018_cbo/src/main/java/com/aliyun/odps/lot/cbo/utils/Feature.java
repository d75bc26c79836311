package com.aliyun.odps.lot.cbo.utils;

/**
 * Feature is public or unpublished feature which is controlled by flag.
 *
 */
public enum Feature {

  /**
   * Empty descriptions are allowed; the flag is identified only by its name.
   */
  ODPS_43002(false, ""),

  ODPS_44595(false, ""),

  /**
   * ODPS_44264: User defined aggregate function is deemed to perform 2
   * or 3 pass aggregate, so as to avoid data error.
   */
  ODPS_44264(false, "User defined aggregate function is deemed to perform 2 or 3 pass aggregate, so as to avoid data error."),

  ODPS_44583(false, ""),

  /**
   * ODPS_47043: Filter with non-deterministic function shouldn't push down
   * aggregate, apply and join
   */
  ODPS_47043(false, "Filter with non-deterministic function shouldn't push down aggregate, apply and join"),

  /**
   * ODPS_47481: Optimizer set the task instance.
   */
  ODPS_47481(false, "Optimizer set the task instance."),

  /**
   * ODPS_47487: Streamline randomly shuffle when without shuffle keys.
   */
  ODPS_47487(false, "Streamline randomly shuffle when without shuffle keys."),

  /**
   * ODPS_48263: The inputs of Join in Runtime must be shuffle or tableScan.
   */
  ODPS_48263(true, "The inputs of Join in Runtime must be shuffle or tableScan(8935963)"),

  /**
   * UNNECESSARY_EXCHANGE:  Unnecessary exchange should be removed.
   */
  UNNECESSARY_EXCHANGE(false, "Unnecessary exchange should be removed, see bug-11182685"),

  /**
   * ODPS_53311: Unknown as false in Filter.
   */
  ODPS_53311(false, "Unknown as false in Filter"),

  /**
   * ODPS_53764: Meta Service do not support the chinese column name
   * for the column statistic.
   */
  ODPS_53764(false, "Meta Service do not support the chinese column name for the column statistic"),

  /**
   * ODPS_55273: Support outer cartesian join.
   */
  ODPS_55273(false, "Support outer cartesian join"),

  /**
   * ODPS_57630: Support odps.sql.outerjoin.supports.filters
   */
  ODPS_57630(false, "Support odps.sql.outerjoin.supports.filters"),

  /**
   * ODPS_68518: Filter push down OdpsMultiJoin
   */
  ODPS_68518(false, "Filter push down OdpsMultiJoin"),

  /**
   * ODPS_53360: Support empty schema join's input
   */
  ODPS_53360(false, "Support empty schema join's input");

  private final boolean resolved;

  private final String description;

  /**
   * resolved is the flag's default; the description is only stored.
   */
  Feature(boolean resolved, String description) {
    this.resolved = resolved;
    this.description = description;
  }

  /**
   * True means the behaviour is on by default.
   */
  public boolean isResolved() {
    return resolved;
  }
}
