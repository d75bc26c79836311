/*
 * Builds ranking statistics for one configuration type from rows of a configuration table and
 * writes them into a partition of an output table. The public entry point resolves table names and
 * date variables through a project map, then collects one TopStatPara per matching configuration
 * row. It then picks the source partitions whose values satisfy a partition condition. Depending
 * on the row's type and special-logic flag, it either hands everything to OrderStat.calcTopStat3
 * in a single step or runs a temp-table pipeline. That pipeline runs topStat2, then addRank, then
 * addRankChgCol, and each step reads the table the previous one wrote.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.Column;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.expression.LogicFunc;
import com.aliyun.odps.xlib.common.expression.LogicFuncLiteral;
import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.OdpsTablePartition;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.session.XLibSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Stateless holder of static helpers; every value moves between methods as arguments or through
 * ODPS tables, never through fields.
 */
public class TopStat {
    /**
     * Convenience overload that reads configuration from a fixed default configuration table name.
     */
    public static void topstat(String toprank_conf_type_id, String endTime, String projectList) throws Exception {
        String srcConfigTableName = "tbdw_dev.dim_xlib_toprank";
        topstat(srcConfigTableName, toprank_conf_type_id, endTime, projectList);
    }

    /**
     * Runs the whole statistic for rows whose toprank_conf_type_id equals the given id. endTime
     * must be a yyyyMMdd string, because it is parsed by computStartTime. projectListStr is a
     * comma-separated list of key=value pairs such as "proj=real_proj,bizdate=somevalue". Those
     * pairs serve both to resolve ${key}.table names and to fill ${key} placeholders in partition
     * specs.
     */
    public static void topstat(String dim_xlib_toprank, String toprank_conf_type_id, String endTime, String projectListStr) throws Exception {
        String toprank_id_name                 = "toprank_id";
        String toprank_conf_type_id_name       = "toprank_conf_type_id";
        String toprank_type_name               = "toprank_type";
        String toprank_special_logic_id_name   = "toprank_special_logic_id";
        String sourceTableName_name            = "source_table";
        String partitionSpec_name              = "partitionspec";
        String compare_table_name              = "compare_table";
        String partition_by_name               = "partition_by";
        String object_id_name                  = "object_id";
        String idx_name                        = "idx";
        String added_quantities_name           = "added_quantities";
        String where_clause_name               = "where_clause";
        String having_clause_name              = "having_clause";
        String chg_idx_name                    = "chg_idx";
        String toprank_camp_period_name        = "toprank_camp_period";
        String idx_rank_limit_name             = "idx_rank_limit";
        String idx_up_rank_limit_name          = "idx_up_rank_limit";
        String idx_rank_limit_2_name           = "idx_rank_limit_2";

        // Blank entries are skipped, so trailing or doubled commas are harmless. Any other entry
        // must split on "=" into exactly two parts or the method throws; a later duplicate key
        // overwrites an earlier one.
        String[] projectList = projectListStr.split(",");
        HashMap<String, String> projectMap = new HashMap<String, String>();
        for (int i = 0; i < projectList.length; i++) {
            if ( !projectList[i].trim().isEmpty()) {
                String []tmp = projectList[i].split("=");
                if (tmp.length != 2) {
                    throw new Exception("ODPS-0510011:Invalid parameters - project List must be project=project");
                }
                projectMap.put(tmp[0].trim(), tmp[1].trim());
            }
        }
        // The configuration table name itself may use the ${project}.table form, so it is resolved
        // before being opened.
        dim_xlib_toprank = constructTableName(dim_xlib_toprank, projectMap);

        // Column positions are looked up by name from the table schema, so the configuration
        // table's column order may vary here, unlike in topStat2.
        String[] colNames = new OdpsTable(dim_xlib_toprank).colNames;

        List<TopStatPara> topStatParas = new ArrayList<TopStatPara>();
        OdpsTableInputStream oti = new OdpsTableInputStream(dim_xlib_toprank);
        ArrayList r = oti.getRecordTemplate();

        int idx_rank_limit    = -1;
        int idx_up_rank_limit = -1;
        int toprank_special_logic_id = -1;
        String sourceTableName = "";
        String outTableName = "";
        String outTablePartition = "";
        String tableCompare = "";
        String comparePartition = "";
        String toprank_camp_period = "";
        String toprank_type = "";
        String partitionSpec = "";

        // Every configuration row is scanned; only rows for the requested type contribute a
        // TopStatPara.
        while (oti.read(r)) {
            if (String.valueOf(r.get(getIndex(toprank_conf_type_id_name,colNames))).equals(toprank_conf_type_id)) {
                String where_clause = updateConfigExpr(String.valueOf(r.get(getIndex(where_clause_name,colNames))));
                String having_clause = updateConfigExpr(String.valueOf(r.get(getIndex(having_clause_name,colNames))));
                String [] object_id = {updateConfigExpr(String.valueOf(r.get(getIndex(object_id_name,colNames))))};
                String idx = updateConfigExpr(String.valueOf(r.get(getIndex(idx_name,colNames))));
                // A split on "," keeps empty strings between commas but drops trailing ones, and a
                // null cell becomes the single element "null".
                String []added_quantities = String.valueOf(r.get(getIndex(added_quantities_name,colNames))).split(",");
                String []partition_by = String.valueOf(r.get(getIndex(partition_by_name,colNames))).split(",");
                String chg_idx = String.valueOf(r.get(getIndex(chg_idx_name,colNames)));
                String mode = null;
                // Only this exact chg_idx text selects difference mode; every other value,
                // including "null", falls back to rate mode.
                if (chg_idx.equals("N(javachgIDX(idx,idx_last))")) {
                    mode = "diff";
                    System.out.println("diff");
                } else {
                    mode = "rate";
                    System.out.println("rate");
                }
                int toprank_id = Integer.parseInt(String.valueOf(r.get(getIndex(toprank_id_name,colNames))));
                int idx_rank_limit_2 = Integer.parseInt(String.valueOf(r.get(getIndex(idx_rank_limit_2_name,colNames))));

                // The fields below are overwritten on each matching row, so with several matching
                // rows the values of the last one read are the ones used for table names, limits,
                // period and branch choice.
                idx_rank_limit = Integer.parseInt(String.valueOf(r.get(getIndex(idx_rank_limit_name,colNames))));
                idx_up_rank_limit = Integer.parseInt(String.valueOf(r.get(getIndex(idx_up_rank_limit_name,colNames))));
                toprank_special_logic_id = Integer.parseInt(String.valueOf(r.get(getIndex(toprank_special_logic_id_name,colNames))));
                sourceTableName = String.valueOf(r.get(getIndex(sourceTableName_name,colNames)));
                outTableName = String.valueOf(r.get(getIndex(compare_table_name,colNames)));
                tableCompare = String.valueOf(r.get(getIndex(compare_table_name,colNames)));
                toprank_camp_period = String.valueOf(r.get(getIndex(toprank_camp_period_name,colNames)));
                toprank_type = String.valueOf(r.get(getIndex(toprank_type_name,colNames)));

                // Per-row settings such as filters, index expression and the second rank limit
                // travel inside TopStatPara, while the shared settings stay in the locals above.
                TopStatPara topStatPara = new TopStatPara(where_clause, having_clause,
                        object_id, idx, added_quantities, partition_by, endTime,
                        toprank_id, idx_rank_limit_2, mode);
                topStatParas.add(topStatPara);
                partitionSpec = String.valueOf(r.get(getIndex(partitionSpec_name,colNames)));
            }
        }
        oti.close();

        TopStatPara rps[] = new TopStatPara[topStatParas.size()];
        topStatParas.toArray(rps);

        // Resolved only after the loop because the raw names come from the last matching row.
        sourceTableName = constructTableName(sourceTableName, projectMap);
        outTableName = constructTableName(outTableName, projectMap);
        tableCompare = constructTableName(tableCompare, projectMap);

        // The comparison baseline is the partition toprank_camp_period days before endTime, in the
        // same configuration type.
        String startTime = computStartTime(endTime, toprank_camp_period);
        comparePartition = "ds=" + startTime + "/" + "toprank_conf_type_id=" + toprank_conf_type_id;
        outTablePartition = "ds="+ endTime + "/" + "toprank_conf_type_id=" + toprank_conf_type_id;

        // toprank_camp_period also bounds the default partition window when the row's
        // partitionspec is empty or "null".
        String[] parititionList = constructPartition(partitionSpec, projectMap, toprank_camp_period, sourceTableName);
        // toprank_type and the special-logic id together select the path; the value 0 of
        // toprank_special_logic_id means the single-call OrderStat path in both branches.
        if (toprank_type.equals("0")) {
            if (toprank_special_logic_id == 0) {
                OrderStat.calcTopStat3(sourceTableName, parititionList, rps, outTableName,
                        outTablePartition, tableCompare, comparePartition, idx_rank_limit, idx_up_rank_limit);
            } else {
                // Three fresh temp names are taken from the session. The existence checks below
                // make the run stop before writing anything if a name is already in use.
                String tempTableName4Toprank = XLibSession.getTempTableName();
                String tempTableName4Desc = XLibSession.getTempTableName();
                String tempTableName4Rank = XLibSession.getTempTableName();
                if (OdpsTable.exists(tempTableName4Toprank)) {
                    throw new RuntimeException("Temp table [ " + tempTableName4Toprank + " ] should not exist!");
                }
                if (OdpsTable.exists(tempTableName4Desc)) {
                    throw new RuntimeException("Temp table [ " + tempTableName4Desc + " ] should not exist!");
                }
                if (OdpsTable.exists(tempTableName4Rank)) {
                    throw new RuntimeException("Temp table [ " + tempTableName4Rank + " ] should not exist!");
                }
                // The pipeline order matters: topStat2 fills the toprank temp table, and addRank
                // reads it to produce the desc and rank tables. addRankChgCol then reads the rank
                // table and overwrites the final output partition. The temp tables are dropped
                // only after all three steps return.
                topStat2(dim_xlib_toprank, toprank_conf_type_id, endTime, sourceTableName,  tableCompare, comparePartition, tempTableName4Toprank, "");
                addRank(tempTableName4Toprank, tempTableName4Rank, tempTableName4Desc);
                addRankChgCol(tempTableName4Rank, outTableName,outTablePartition);
                OdpsTable.dropTempTable(tempTableName4Toprank);
                OdpsTable.dropTempTable(tempTableName4Desc);
                OdpsTable.dropTempTable(tempTableName4Rank);
            }
        } else {
            // For non-zero toprank_type the rank limits are forced to -1 and the comparison
            // partition is a fixed ds value rather than the computed startTime.
            if (toprank_special_logic_id == 0) {
                idx_rank_limit = -1;
                idx_up_rank_limit = -1;
                comparePartition = "ds=20120101" + "/" + "toprank_conf_type_id=" + toprank_conf_type_id;
                OrderStat.calcTopStat3(sourceTableName, parititionList, rps, outTableName,
                        outTablePartition, tableCompare, comparePartition, idx_rank_limit, idx_up_rank_limit,
                        "6,-99;7,-99;8,-99;9,-99;10,-99;11,-99"
                );
            }
            else {
                // Same temp-table pipeline as the toprank_type "0" branch.
                String tempTableName4Toprank = XLibSession.getTempTableName();
                String tempTableName4Desc = XLibSession.getTempTableName();
                String tempTableName4Rank = XLibSession.getTempTableName();
                if (OdpsTable.exists(tempTableName4Toprank)) {
                    throw new RuntimeException("Temp table [ " + tempTableName4Toprank + " ] should not exist!");
                }
                if (OdpsTable.exists(tempTableName4Desc)) {
                    throw new RuntimeException("Temp table [ " + tempTableName4Desc + " ] should not exist!");
                }
                if (OdpsTable.exists(tempTableName4Rank)) {
                    throw new RuntimeException("Temp table [ " + tempTableName4Rank + " ] should not exist!");
                }
                topStat2(dim_xlib_toprank, toprank_conf_type_id, endTime, sourceTableName,  tableCompare, comparePartition, tempTableName4Toprank, "");
                addRank(tempTableName4Toprank, tempTableName4Rank, tempTableName4Desc);
                addRankChgCol(tempTableName4Rank, outTableName,outTablePartition);
                OdpsTable.dropTempTable(tempTableName4Toprank);
                OdpsTable.dropTempTable(tempTableName4Desc);
                OdpsTable.dropTempTable(tempTableName4Rank);
            }
        }
    }

    /**
     * Turns a configuration expression into the form passed to TopStatPara. "null" or blank
     * becomes "1". "N(expr)" is unwrapped and its JavaMath.sqrt and JavaMath.log10 calls are
     * renamed. "S(a+b+c)" becomes "a_c" from the first and third '+' parts. Any other text is
     * returned unchanged.
     */
    static String updateConfigExpr(String expr){
        if (expr.equals("null") || (expr.trim().isEmpty())) {
            return  "1";
        }
        String newExpr = expr;
        // Unwrapping assumes the text ends with the closing parenthesis, since the last character
        // is dropped without checking it. replaceAll treats the pattern as a regex, so the dot
        // matches any character.
        if (expr.startsWith("N(")) {
            newExpr = expr.substring(2, expr.length()-1);
            newExpr = newExpr.replaceAll("JavaMath.sqrt","sqrt");
            newExpr = newExpr.replaceAll("JavaMath.log10","log10");
        }
        // Example: "S(x + y + z)" is unwrapped to "x + y + z" and split on '+' into three parts,
        // giving "x_z". Fewer than three parts makes tmp[2] throw ArrayIndexOutOfBoundsException.
        if (expr.startsWith("S(")) {
            newExpr = expr.substring(2, expr.length()-1);
            String []tmp = newExpr.split("\\+");
            newExpr = tmp[0].trim() + "_" + tmp[2].trim();
        }
        return newExpr;
    }

    /**
     * Returns endTime moved back by toprank_camp_period days, both as yyyyMMdd. Calendar handles
     * month and year rollover, and a non-numeric period throws NumberFormatException.
     */
    static String computStartTime(String endTime, String toprank_camp_period) throws Exception
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date date = sdf.parse(endTime);
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(date);
        rightNow.add(Calendar.DAY_OF_YEAR, -Integer.parseInt(toprank_camp_period));//日期减
        return sdf.format(rightNow.getTime());
    }

    /**
     * Today's date as yyyyMMdd in the JVM's default time zone; it is used only for the default
     * partition window.
     */
    static String getNowTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(date);
        return sdf.format(rightNow.getTime());
    }

    /**
     * Resolves "${key}.table" to projectMap value + "." + table. Example: "${p}.t" splits on "}"
     * into "${p" and ".t", giving map value of "p" + ".t". Names without the "${" prefix pass
     * through unchanged. A "${...}" name that does not split into exactly two parts throws.
     */
    static String constructTableName(String tableName, HashMap<String, String> projectMap) throws Exception
    {
        if (tableName.startsWith("${")) {
            String []tmp = tableName.split("}");
            if (tmp.length==2) {
                return projectMap.get(tmp[0].substring(2))+"."+tmp[1].substring(1);
            } else {
                throw new Exception("ODPS-0510011:Invalid parameters - project List must be project=project");
            }
        }
        else {
            return tableName;
        }
    }

    /**
     * Linear, case-sensitive exact search; a missing column throws instead of returning -1.
     */
    static int getIndex(String colName, String[] colNames) throws Exception  {
        for (int i = 0; i < colNames.length; i++) {
            if (colNames[i].equals(colName)) {
                return i;
            }
        }
        throw new Exception ("ODPS-0510011:Invalid parameters - find col name error!");
    }

    /**
     * Mirror of computStartTime that moves the date forward by the given number of days.
     */
    static String computEndTime(String endTime, String toprank_camp_period) throws Exception
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date date = sdf.parse(endTime);
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(date);
        rightNow.add(Calendar.DAY_OF_YEAR, Integer.parseInt(toprank_camp_period));//日期加
        return sdf.format(rightNow.getTime());
    }

    /**
     * Returns the partition paths of tableName whose partition values satisfy a condition. With an
     * empty or "null" spec the condition is the window ds > (today minus period) and ds <= today.
     * Otherwise placeholders in the spec are replaced by quoted values: ${k} becomes map value of
     * k, ${k+N} that date plus N days, and ${k-N} that date minus N days.
     */
    static String[] constructPartition(String partitionSpec, HashMap<String, String> projectMap, String toprank_camp_period, String tableName) throws Exception
    {
        String condition = "";
        if (partitionSpec.trim().isEmpty() || partitionSpec.trim().equals("null")) {
            String now = getNowTime();
            condition = "ds>'" + computStartTime(now, toprank_camp_period) + "'"
                    + " and " + "ds<=" + "'" + now + "'";
        }
        else{
            // pos marks the next unconsumed character of the spec, and pos1 and pos2 bracket the
            // current placeholder.
            int pos  = 0;
            int pos1 = 0;
            int pos2 = 0;
            String result = "";
            // Each pass copies the literal text before the next "${", then the substituted value,
            // and resumes after its "}". When no "${" remains, the tail is copied and pos1 stays
            // -1, which ends the loop.
            while (pos1 != -1) {
                pos1 = partitionSpec.indexOf("${", pos);
                if (pos1 != -1) {
                    pos2 = partitionSpec.indexOf("}", pos1);
                    String substr = partitionSpec.substring(pos1+2, pos2);
                    result += partitionSpec.substring(pos,pos1);
                    // '+' is tested before '-', so a placeholder with both is treated as an
                    // addition; the number after the sign must parse as an int.
                    if (substr.contains("+")) {
                        String []tmp = substr.split("\\+");
                        result += "'" + computEndTime(projectMap.get(tmp[0]), tmp[1]) + "'";
                    } else {
                        if (substr.contains("-")) {
                            String []tmp = substr.split("-");
                            result += "'" + computStartTime(projectMap.get(tmp[0]), tmp[1]) + "'";
                        } else {
                            result += "'" + projectMap.get(substr) + "'";
                        }
                    }
                    pos = pos2+1;
                } else {
                    result += partitionSpec.substring(pos);
                    pos = pos1;
                }
            }
            condition = result;
        }

        // Partition values are compared with the condition, which refers to partition key names
        // such as ds, so the condition can use only those keys.
        OdpsTable otable = new OdpsTable(tableName);
        List<OdpsTablePartition> partitionsInfos =  otable.listPartitionsInfo();
        List<Column>   partitionKeys= otable.getPartitionKeys();

        String [] partitionColNames = new String[partitionKeys.size()];
        for (int i = 0; i < partitionColNames.length; i++) {
            partitionColNames[i] = partitionKeys.get(i).getName();
        }

        List<OdpsTablePartition> satPartitionsInfos = new ArrayList<OdpsTablePartition>();

        // The condition is parsed once with the key names in schema order, and each partition is
        // then evaluated against a literal list built in that same order.
        LogicFunc exprTree = LogicFuncUtil.create(condition, partitionColNames);
        for (int i = 0; i < partitionsInfos.size(); i++) {
            ArrayList<LogicFuncLiteral> arrayValue = new ArrayList<LogicFuncLiteral>();
            for (int j = 0; j < partitionKeys.size(); j++) {
                LogicFuncLiteral tmpValue= new LogicFuncLiteral(partitionsInfos.get(i).getPartitionValue(partitionColNames[j]));
                arrayValue.add(tmpValue);
            }
            // Only partitions whose evaluation is weakly true are kept; if none match, an empty
            // array is returned.
            if (LogicFuncUtil.evaluate(exprTree, arrayValue).weakBooleanValue())
                satPartitionsInfos.add(partitionsInfos.get(i));
        }
        String [] partitionListStr = new String[satPartitionsInfos.size()];
        for (int i = 0; i < partitionListStr.length; i++) {
            partitionListStr[i] = satPartitionsInfos.get(i).getPartitionPath();
        }
        return partitionListStr;
    }

    /**
     * Writes ranking results to outTableName using configuration rows of the given type. Unlike
     * topstat it reads columns by fixed position: 0 id, 2 type, 7 partition_by, 8 object_id, 9
     * idx, 12 added_quantities, 14 where, 15 having, 16 chg_idx. The configuration table must
     * therefore have that column order.
     */
    static  void topStat2(String configTableName, String toprank_conf_type_id, String theDate, String sourceTableName, String tableCompare, String comparePartition, String outTableName, String outTablePartition) throws Exception
    {
        List<TopStatPara> topStatParas = new ArrayList<TopStatPara>();
        OdpsTableInputStream oti = new OdpsTableInputStream(configTableName);

        ArrayList r = oti.getRecordTemplate();

        while (oti.read(r)) {
            if (String.valueOf(r.get(2)).equals(toprank_conf_type_id)) {
                String where_clause = updateConfigExpr(String.valueOf(r.get(14)));
                String having_clause = updateConfigExpr(String.valueOf(r.get(15)));
                String [] object_id = {String.valueOf(r.get(8))};
                String idx = updateConfigExpr(String.valueOf(r.get(9)));
                String []added_quantities = String.valueOf(r.get(12)).split(",");
                String []partition_by = String.valueOf(r.get(7)).split(",");
                int toprank_id = Integer.parseInt(String.valueOf(r.get(0)));

                String chg_idx = String.valueOf(r.get(16));
                String mode = null;
                if (chg_idx.equals("N(javachgIDX(idx,idx_last))")) {
                    mode = "diff";
                }
                else {
                    mode = "rate";
                }
                // Every row here uses a rank limit of 1000 instead of the configured
                // idx_rank_limit_2.
                TopStatPara topStatPara = new TopStatPara(where_clause, having_clause,
                        object_id, idx, added_quantities, partition_by, theDate,
                        toprank_id, 1000, mode);
                topStatParas.add(topStatPara);
            }
        }
        oti.close();

        TopStatPara rps[] = new TopStatPara[topStatParas.size()];
        topStatParas.toArray(rps);

        // A single empty partition string is passed as the source partition list.
        OrderStat.calcTopStat_sort_pre(sourceTableName, new String[]{""}, rps,
                outTableName, outTablePartition, tableCompare, comparePartition
        );
    }

    /**
     * Creates outTableName with all columns of tableName plus one "<name>_neg" column per entry of
     * colNames. Each new column has the source column's type and holds the negated value. Example:
     * colNames {"idx","chg_idx"} appends idx_neg and chg_idx_neg after the original columns.
     * colNames must hold at least one name, since colNames[0] is read unconditionally.
     */
    static  void constructDessTable(String tableName, String outTableName, String[] colNames) throws Exception
    {
        OdpsTable otable = new OdpsTable(tableName);
        int len = otable.colNames.length;
        String[] outColNames = new String[len+colNames.length];
        for (int i = 0; i< len; i++) {
            outColNames[i] = otable.colNames[i];
        }
        for (int i = 0; i< colNames.length; i++) {
            outColNames[len+i] = colNames[i] + "_neg";
        }
        Class[] outColTypes = new Class[len+colNames.length];
        for (int i = 0; i< len; i++) {
            outColTypes[i] = otable.types[i];
        }
        for (int i = 0; i< colNames.length; i++) {
            outColTypes[len+i] = otable.getColClassByName(colNames[i]);
        }
        OdpsTable.create(outTableName, outColNames, outColTypes);
        // The select lists columns in the same order as the created schema, so the insert maps
        // them by position.
        String sql = "insert into  table " + outTableName
                + " select " + otable.colNames[0];
        for (int i = 1; i < len; i++) {
            sql += " , " + otable.colNames[i];
        }
        sql += ", -"+colNames[0]+" as "+outColNames[len];
        for (int i = 1; i < colNames.length; i++) {
            sql += ", -"+colNames[i]+" as "+outColNames[len+i];
        }
        sql += " from " + tableName
                + ";";
        SQLExecutor.execSQL(sql);
    }

    /**
     * Copies tableName into the outPartition partition of outTableName and adds idx_rank_chg as
     * idx_rank minus idx_rank_last. Example: idx_rank 3 and idx_rank_last 5 give -2. outPartition
     * must have the form "k1=v1/k2=v2". Each segment needs an "=" or split("=")[1] throws.
     */
    static  void addRankChgCol(String tableName, String outTableName, String outPartition) throws Exception
    {
        OdpsOutputData output = null;
        String[] colNames = {"thedate", " toprank_id",
                " if_test", " object_id", " idx",
                " idx_rank", " idx_last", " idx_rank_last",
                " idx_rank_chg", "chg_idx",
                " idx_up_rank", " idx_down_rank",
                " added_quantity1", " added_quantity2", "added_quantity3",
                "partition_by1", "partition_by2", "partition_by3", "partition_by4", "partition_by5" };
        Class[] types1 = {String.class, long.class, long.class, String.class, double.class, long.class, double.class,
                long.class, long.class, double.class, long.class, long.class, String.class, String.class, String.class,
                String.class, String.class, String.class, String.class,String.class};
        // Example: "ds=X/toprank_conf_type_id=Y" yields keys ds and toprank_conf_type_id, which
        // are rendered below as partition (ds='X',toprank_conf_type_id='Y').
        String [] split = outPartition.split("/");
        String [] targetPartitions = {outPartition};
        String [] partitionKeys = new String[split.length];
        String [] partitionValues = new String[split.length];
        for (int i = 0; i < split.length; i++) {
            partitionKeys[i] = split[i].split("=")[0];
            partitionValues[i] = split[i].split("=")[1];
        }
        output = new OdpsOutputData(outTableName, targetPartitions, colNames, types1);
        // Overwrite replaces any rows already in that output partition, so rerunning the same day
        // and type does not duplicate results.
        String sql ="insert overwrite table " + outTableName + " partition (";
        for (int i = 0; i < split.length; i++) {
            sql+=partitionKeys[i];
            sql+="=";
            sql+="'";
            sql+=partitionValues[i];
            sql+="'";
            if (i != split.length-1) {
                sql+=",";
            }
        }
        sql += ")  select"
                + " thedate,"
                + " toprank_id,"
                + " if_test,"
                + " object_id,"
                + " idx,"
                + " idx_rank,"
                + " idx_last,"
                + " idx_rank_last,"
                + " idx_rank-idx_rank_last as idx_rank_chg,"
                + " chg_idx,"
                + " idx_up_rank,"
                + " idx_down_rank,"
                + " added_quantity1,"
                + " added_quantity2,"
                + " added_quantity3,"
                + " partition_by1,"
                + " partition_by2,"
                + " partition_by3,"
                + " partition_by4,"
                + " partition_by5"
                + " from " + tableName
                + ";";
        SQLExecutor.execSQL(sql);
    }

    /**
     * Produces outputTable with ranks from inputTable in two steps. It first builds tmpTable with
     * negated idx and chg_idx columns appended, then calls sortrank4rankinglist on that table.
     */
    static    void addRank(String inputTable, String outputTable, String tmpTable) throws Exception
    {
        String outDescTable=tmpTable;

        String []descColName={"idx", "chg_idx"};
        constructDessTable(inputTable, outDescTable, descColName);

        // The group and sort indexes are fixed column positions in tmpTable, which holds the input
        // columns followed by the appended _neg columns. Adding, removing or reordering input
        // columns changes which columns they point to.
        int []idColIndex={};
        int []groupColIndex={
                1,15,16,17,18,19
        };
        int []sortColIndex1={
                20,21,9
        };

        // The rank is grouped by the groupColIndex columns and ordered by the sortColIndex1
        // columns. Rounding uses floor and ties are resolved low, and the result goes to
        // outputTable with an empty partition.
        OdpsTableSort.sortrank4rankinglist(
                outDescTable, sortColIndex1,  new String[]{""}, idColIndex,  groupColIndex, 2,
                OdpsTableSort.RoundMode.floor,
                OdpsTableSort.Ties.low,
                outputTable,""
        );
    }
}
