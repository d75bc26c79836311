/*
 * Builds one int table for each ThriftHive argument or result field enum, once, when this class is
 * initialized. Each table is indexed by a constant's ordinal and holds a small positive case
 * number for each listed field. Each table is sized to its enum's constant count, so every ordinal
 * has a slot, and Java zero-fills new arrays, so an unset slot reads 0 and matches no numbered
 * case. Within a table the numbers run 1, 2, 3 in the order the assignments are written, and each
 * assignment has its own try. No code here writes the tables after the static block, so every
 * reader sees the same fixed contents.
 */
package org.apache.hadoop.hive.service;

// Maps the ordinals of the ThriftHive argument/result field enums to switch case labels.
class ThriftHiveFieldMaps {
  /**
   * Every table is static final, so each field is assigned exactly once. All but the last get
   * their array inside the static block, and the compiler rejects a second assignment or a missing
   * one. Only the array reference is fixed, not its elements, but the static block is the only
   * writer shown here.
   */
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parse_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parse_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseLineage_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseLineage_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$preParse_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$preParse_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$batchSet_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$batchSet_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$execute_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$execute_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchOne_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchOne_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchN_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchN_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchAll_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchAll_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSchema_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSchema_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getThriftSchema_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getThriftSchema_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getClusterStatus_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getClusterStatus_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getQueryPlan_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getQueryPlan_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$clean_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$clean_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getPlan_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getPlan_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHiveServerConf_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHiveServerConf_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getDDLPlan_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getDDLPlan_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getLockRequests_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getLockRequests_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$createTableCommon_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$createTableCommon_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseDPDirectory_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseDPDirectory_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$saveNewCounters_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$saveNewCounters_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$listBuiltinFunctions_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$listBuiltinFunctions_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlIOInfo_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlIOInfo_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlComplexity_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlComplexity_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHboPlan_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHboPlan_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$genHboSignature_args$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$genHboSignature_result$_Fields;
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$refreshCapability_args$_Fields;
  /**
   * This initializer runs before the static block because static initializers execute in textual
   * order, so this table already exists when the block's first statement writes into it. Its
   * length is the number of refreshCapability_result._Fields constants; values() returns a fresh
   * array each call, and here it is read only for its length.
   */
  static final int[] $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$refreshCapability_result$_Fields = new int[ThriftHive.refreshCapability_result._Fields.values().length];

  static {
    // If the EX constant cannot be linked when this runs, the JVM throws NoSuchFieldError and it
    // is dropped here. The slot then stays 0 and the block goes on to build every later table, so
    // one unresolved constant costs only its own case, not the whole class.
    try {
      // This table maps only EX, so EX takes label 1. The same holds below for execute_result,
      // batchSet_result, saveNewCounters_result and createTableCommon_result, each of which maps
      // EX alone at 1.
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$refreshCapability_result$_Fields[ThriftHive.refreshCapability_result._Fields.EX.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    // The order between tables has no effect on their contents, because each table is written only
    // through its own field. Blocks can be moved as long as each allocation stays ahead of the
    // writes into it; a write before allocation would hit a null reference.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$refreshCapability_args$_Fields = new int[ThriftHive.refreshCapability_args._Fields.values().length];
    try {
      // Example with a hypothetical two-constant enum where CAPABILITY has ordinal 1: the table
      // ends as {0, 1}. Looking up ordinal 1 yields case 1, while ordinal 0 yields 0 and falls
      // through to whatever default the reader uses.
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$refreshCapability_args$_Fields[ThriftHive.refreshCapability_args._Fields.CAPABILITY.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    // SUCCESS takes 1 and EX takes 2. Every result table below that maps both fields uses this
    // same pair of labels.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$genHboSignature_result$_Fields = new int[ThriftHive.genHboSignature_result._Fields.values().length];
    try {
      // SUCCESS and EX are guarded separately, so if SUCCESS fails to resolve, EX still receives
      // 2. Labels are written as literals, so they never shift down to fill a gap left by a failed
      // constant.
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$genHboSignature_result$_Fields[ThriftHive.genHboSignature_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$genHboSignature_result$_Fields[ThriftHive.genHboSignature_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$genHboSignature_args$_Fields = new int[ThriftHive.genHboSignature_args._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$genHboSignature_args$_Fields[ThriftHive.genHboSignature_args._Fields.SQL_TEXT.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    // Same SUCCESS 1, EX 2 pair as genHboSignature_result above.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHboPlan_result$_Fields = new int[ThriftHive.getHboPlan_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHboPlan_result$_Fields[ThriftHive.getHboPlan_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHboPlan_result$_Fields[ThriftHive.getHboPlan_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    // Where an argument table has several fields, the labels follow the written order, here DBNAME
    // then SQLSIGNATURE. The label depends only on this listing and not on the ordinal, so DBNAME
    // reads 1 whatever slot it lands in.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHboPlan_args$_Fields = new int[ThriftHive.getHboPlan_args._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHboPlan_args$_Fields[ThriftHive.getHboPlan_args._Fields.DBNAME.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHboPlan_args$_Fields[ThriftHive.getHboPlan_args._Fields.SQLSIGNATURE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    // getSqlComplexity_result and getSqlIOInfo_result below both map SUCCESS to 1 and EX to 2.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlComplexity_result$_Fields = new int[ThriftHive.getSqlComplexity_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlComplexity_result$_Fields[ThriftHive.getSqlComplexity_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlComplexity_result$_Fields[ThriftHive.getSqlComplexity_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    // getSqlComplexity_args and getSqlIOInfo_args each map a field named SQL at 1. They are
    // distinct enums, so the two SQL constants index separate tables and cannot overwrite each
    // other's slot.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlComplexity_args$_Fields = new int[ThriftHive.getSqlComplexity_args._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlComplexity_args$_Fields[ThriftHive.getSqlComplexity_args._Fields.SQL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlIOInfo_result$_Fields = new int[ThriftHive.getSqlIOInfo_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlIOInfo_result$_Fields[ThriftHive.getSqlIOInfo_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlIOInfo_result$_Fields[ThriftHive.getSqlIOInfo_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlIOInfo_args$_Fields = new int[ThriftHive.getSqlIOInfo_args._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSqlIOInfo_args$_Fields[ThriftHive.getSqlIOInfo_args._Fields.SQL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    // Only SUCCESS is mapped here, at 1. Any other constant of this enum reads 0.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$listBuiltinFunctions_result$_Fields = new int[ThriftHive.listBuiltinFunctions_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$listBuiltinFunctions_result$_Fields[ThriftHive.listBuiltinFunctions_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    // No field of listBuiltinFunctions_args is mapped, so the table is allocated and left all
    // zero. If the enum had no constants, the array would have length 0, and there would be no
    // ordinal to look up.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$listBuiltinFunctions_args$_Fields = new int[ThriftHive.listBuiltinFunctions_args._Fields.values().length];
    // Allocation statements stand outside every try. An error raised while loading an enum class
    // for values() is not a NoSuchFieldError, so it propagates out of the static block and this
    // class fails to initialize. Only missing individual constants are tolerated.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$saveNewCounters_result$_Fields = new int[ThriftHive.saveNewCounters_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$saveNewCounters_result$_Fields[ThriftHive.saveNewCounters_result._Fields.EX.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$saveNewCounters_args$_Fields = new int[ThriftHive.saveNewCounters_args._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$saveNewCounters_args$_Fields[ThriftHive.saveNewCounters_args._Fields.COUNTERS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    // parseDPDirectory_result uses the SUCCESS 1, EX 2 pair.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseDPDirectory_result$_Fields = new int[ThriftHive.parseDPDirectory_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseDPDirectory_result$_Fields[ThriftHive.parseDPDirectory_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseDPDirectory_result$_Fields[ThriftHive.parseDPDirectory_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    // This table maps five fields, labelled 1 through 5 in the written order: DB_NAME 1,
    // TABLE_NAME 2, TMP_DIR 3, PART_SPEC 4, LEVEL 5. Since each write has its own try, an
    // unresolved TMP_DIR still leaves 1, 2, 4 and 5 in place, and only that constant reads 0.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseDPDirectory_args$_Fields = new int[ThriftHive.parseDPDirectory_args._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseDPDirectory_args$_Fields[ThriftHive.parseDPDirectory_args._Fields.DB_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseDPDirectory_args$_Fields[ThriftHive.parseDPDirectory_args._Fields.TABLE_NAME.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseDPDirectory_args$_Fields[ThriftHive.parseDPDirectory_args._Fields.TMP_DIR.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseDPDirectory_args$_Fields[ThriftHive.parseDPDirectory_args._Fields.PART_SPEC.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseDPDirectory_args$_Fields[ThriftHive.parseDPDirectory_args._Fields.LEVEL.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    // Like execute_result further down, this result table maps EX alone at 1.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$createTableCommon_result$_Fields = new int[ThriftHive.createTableCommon_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$createTableCommon_result$_Fields[ThriftHive.createTableCommon_result._Fields.EX.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    // createTableCommon_args is the widest table here, with seven labels running from DB_NAME 1 to
    // IS_EXTERNAL 7. Its length comes from the enum, so any constant not listed in the writes
    // below reads 0.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$createTableCommon_args$_Fields = new int[ThriftHive.createTableCommon_args._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$createTableCommon_args$_Fields[ThriftHive.createTableCommon_args._Fields.DB_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$createTableCommon_args$_Fields[ThriftHive.createTableCommon_args._Fields.TABLE_NAME.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$createTableCommon_args$_Fields[ThriftHive.createTableCommon_args._Fields.COLUMNS.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$createTableCommon_args$_Fields[ThriftHive.createTableCommon_args._Fields.PART_COLUMNS.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$createTableCommon_args$_Fields[ThriftHive.createTableCommon_args._Fields.PROPS.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      // IF_NOT_EXISTS at 6 and IS_EXTERNAL at 7 follow PROPS at 5. Adding a field means appending
      // the next unused literal, since numbers are not derived from position.
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$createTableCommon_args$_Fields[ThriftHive.createTableCommon_args._Fields.IF_NOT_EXISTS.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$createTableCommon_args$_Fields[ThriftHive.createTableCommon_args._Fields.IS_EXTERNAL.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    // getLockRequests_result maps SUCCESS alone, like listBuiltinFunctions_result.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getLockRequests_result$_Fields = new int[ThriftHive.getLockRequests_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getLockRequests_result$_Fields[ThriftHive.getLockRequests_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    // This table and getDDLPlan_args, getHiveServerConf_args, getPlan_args, clean_args,
    // getQueryPlan_args, getClusterStatus_args, getThriftSchema_args, getSchema_args,
    // fetchAll_args and fetchOne_args are allocated with no writes. Every ordinal of those enums
    // therefore reads 0.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getLockRequests_args$_Fields = new int[ThriftHive.getLockRequests_args._Fields.values().length];
    // A third result table that maps SUCCESS alone at 1, with no EX entry.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getDDLPlan_result$_Fields = new int[ThriftHive.getDDLPlan_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getDDLPlan_result$_Fields[ThriftHive.getDDLPlan_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getDDLPlan_args$_Fields = new int[ThriftHive.getDDLPlan_args._Fields.values().length];
    // getHiveServerConf_result returns to the SUCCESS 1, EX 2 pair.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHiveServerConf_result$_Fields = new int[ThriftHive.getHiveServerConf_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHiveServerConf_result$_Fields[ThriftHive.getHiveServerConf_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHiveServerConf_result$_Fields[ThriftHive.getHiveServerConf_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getHiveServerConf_args$_Fields = new int[ThriftHive.getHiveServerConf_args._Fields.values().length];
    // getPlan_result uses the same pair of labels, SUCCESS 1 and EX 2.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getPlan_result$_Fields = new int[ThriftHive.getPlan_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getPlan_result$_Fields[ThriftHive.getPlan_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getPlan_result$_Fields[ThriftHive.getPlan_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getPlan_args$_Fields = new int[ThriftHive.getPlan_args._Fields.values().length];
    // clean_result is the only result table with no entries. Together with clean_args, this leaves
    // both clean tables all zero, so no constant of either enum has a numbered case.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$clean_result$_Fields = new int[ThriftHive.clean_result._Fields.values().length];
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$clean_args$_Fields = new int[ThriftHive.clean_args._Fields.values().length];
    // getQueryPlan_result maps SUCCESS 1 and EX 2. Because the labels are literals, swapping the
    // order of its two try blocks would leave SUCCESS at 1 and EX at 2.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getQueryPlan_result$_Fields = new int[ThriftHive.getQueryPlan_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getQueryPlan_result$_Fields[ThriftHive.getQueryPlan_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getQueryPlan_result$_Fields[ThriftHive.getQueryPlan_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getQueryPlan_args$_Fields = new int[ThriftHive.getQueryPlan_args._Fields.values().length];
    // getClusterStatus_result again maps SUCCESS 1 and EX 2.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getClusterStatus_result$_Fields = new int[ThriftHive.getClusterStatus_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getClusterStatus_result$_Fields[ThriftHive.getClusterStatus_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getClusterStatus_result$_Fields[ThriftHive.getClusterStatus_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getClusterStatus_args$_Fields = new int[ThriftHive.getClusterStatus_args._Fields.values().length];
    // getThriftSchema_result and getSchema_result below both use the SUCCESS 1, EX 2 pair.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getThriftSchema_result$_Fields = new int[ThriftHive.getThriftSchema_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getThriftSchema_result$_Fields[ThriftHive.getThriftSchema_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getThriftSchema_result$_Fields[ThriftHive.getThriftSchema_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getThriftSchema_args$_Fields = new int[ThriftHive.getThriftSchema_args._Fields.values().length];
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSchema_result$_Fields = new int[ThriftHive.getSchema_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSchema_result$_Fields[ThriftHive.getSchema_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSchema_result$_Fields[ThriftHive.getSchema_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$getSchema_args$_Fields = new int[ThriftHive.getSchema_args._Fields.values().length];
    // fetchAll_result, fetchN_result and fetchOne_result all map SUCCESS to 1 and EX to 2. Their
    // argument tables differ: only fetchN has a mapped argument.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchAll_result$_Fields = new int[ThriftHive.fetchAll_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchAll_result$_Fields[ThriftHive.fetchAll_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchAll_result$_Fields[ThriftHive.fetchAll_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchAll_args$_Fields = new int[ThriftHive.fetchAll_args._Fields.values().length];
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchN_result$_Fields = new int[ThriftHive.fetchN_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchN_result$_Fields[ThriftHive.fetchN_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchN_result$_Fields[ThriftHive.fetchN_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    // fetchN_args is the only fetch argument table with an entry; fetchOne_args and fetchAll_args
    // stay all zero.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchN_args$_Fields = new int[ThriftHive.fetchN_args._Fields.values().length];
    try {
      // NUM_ROWS takes label 1. If it fails to resolve, this table becomes all zero like the other
      // fetch argument tables.
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchN_args$_Fields[ThriftHive.fetchN_args._Fields.NUM_ROWS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchOne_result$_Fields = new int[ThriftHive.fetchOne_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchOne_result$_Fields[ThriftHive.fetchOne_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchOne_result$_Fields[ThriftHive.fetchOne_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$fetchOne_args$_Fields = new int[ThriftHive.fetchOne_args._Fields.values().length];
    // execute_result maps EX alone at 1, with no SUCCESS entry.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$execute_result$_Fields = new int[ThriftHive.execute_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$execute_result$_Fields[ThriftHive.execute_result._Fields.EX.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    // QUERY appears in execute_args, preParse_args and parse_args, each time at label 1. These are
    // three separate enums, so each QUERY has its own ordinal and its own table.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$execute_args$_Fields = new int[ThriftHive.execute_args._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$execute_args$_Fields[ThriftHive.execute_args._Fields.QUERY.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    // batchSet_result maps EX alone at 1, like execute_result.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$batchSet_result$_Fields = new int[ThriftHive.batchSet_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$batchSet_result$_Fields[ThriftHive.batchSet_result._Fields.EX.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$batchSet_args$_Fields = new int[ThriftHive.batchSet_args._Fields.values().length];
    try {
      // SETTINGS_MAP is the only mapped batchSet argument and takes label 1.
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$batchSet_args$_Fields[ThriftHive.batchSet_args._Fields.SETTINGS_MAP.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    // preParse_result maps SUCCESS 1 and EX 2.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$preParse_result$_Fields = new int[ThriftHive.preParse_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$preParse_result$_Fields[ThriftHive.preParse_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$preParse_result$_Fields[ThriftHive.preParse_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$preParse_args$_Fields = new int[ThriftHive.preParse_args._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$preParse_args$_Fields[ThriftHive.preParse_args._Fields.QUERY.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    // parseLineage_result uses the SUCCESS 1, EX 2 pair.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseLineage_result$_Fields = new int[ThriftHive.parseLineage_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseLineage_result$_Fields[ThriftHive.parseLineage_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseLineage_result$_Fields[ThriftHive.parseLineage_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseLineage_args$_Fields = new int[ThriftHive.parseLineage_args._Fields.values().length];
    try {
      // The field here is QUERYS, a distinct constant from the QUERY fields above. It takes label
      // 1 in its own table.
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parseLineage_args$_Fields[ThriftHive.parseLineage_args._Fields.QUERYS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    // parse_result is the last result table filled, with SUCCESS 1 and EX 2.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parse_result$_Fields = new int[ThriftHive.parse_result._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parse_result$_Fields[ThriftHive.parse_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parse_result$_Fields[ThriftHive.parse_result._Fields.EX.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    // parse_args is the last table built. The JVM finishes the whole static block before any
    // thread can read these fields, so readers never see a half-filled table.
    $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parse_args$_Fields = new int[ThriftHive.parse_args._Fields.values().length];
    try {
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parse_args$_Fields[ThriftHive.parse_args._Fields.QUERY.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      // PARSE_MODE takes 2 after QUERY's 1. If QUERY failed to resolve, PARSE_MODE would still
      // read 2, and QUERY's slot would stay 0.
      $SwitchMap$org$apache$hadoop$hive$service$ThriftHive$parse_args$_Fields[ThriftHive.parse_args._Fields.PARSE_MODE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
  }
}
