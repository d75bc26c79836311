/*
 * Runs a chain of jobs for a join where a left row matches right rows that sort at or after it.
 * First it samples the left table, then it sorts both tables with that sample, sizes the join from
 * the resulting stat meta table, runs NonEqualJoin, and finally runs JoinVerify on the output.
 * Each table a job needs as a cache resource is uploaded just before that job and deleted in a
 * finally block, so it is removed even when the job fails. The order is required: the sorts need
 * the sample resource, and the join needs the stat meta rows the sorts produce.
 */
package com.aliyun.odps.mapreduce.examples.non_equal_join;

import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.OdpsConf;
import com.aliyun.odps.mapreduce.examples.utils.ClientUtils;
import com.aliyun.odps.util.OdpsConnectionFactory;
import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.ODPSConnection;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.resources.Resource;
import com.aliyun.openservices.odps.tables.RecordReader;
import com.aliyun.openservices.odps.tables.Table;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDriver {

  /**
   * Reads stat rows laid out as (table name, partition id, count) and counts the (left id, right
   * id) pairs where both counts are non-zero and left id <= right id. Table names match
   * case-insensitively. A repeated id keeps the last count read.
   */
  private int getReduceNum(Project project, String statTable, String lstable,
                           String rstable) throws ODPSException, ClientException {
    Table statMetaTable = new Table(project, statTable);
    statMetaTable.load();

    RecordReader reader = statMetaTable.readData(null, null, 4000);
    List<String> rec = null;

    Map<Integer, Integer> lsmap = new HashMap<Integer, Integer>();
    Map<Integer, Integer> rsmap = new HashMap<Integer, Integer>();

    while ((rec = reader.next()) != null) {
      String tabname = rec.get(0);
      if (tabname.equalsIgnoreCase(lstable)) {
        lsmap.put(Integer.parseInt(rec.get(1)), Integer.parseInt(rec.get(2)));
      } else if (tabname.equalsIgnoreCase(rstable)) {
        rsmap.put(Integer.parseInt(rec.get(1)), Integer.parseInt(rec.get(2)));
      }
    }

    int count = 0;

    // Example: left {0:5, 1:0, 2:3} and right {0:2, 1:4, 2:0}. Left 0 pairs with right 0 and right
    // 1, left 1 is skipped for its zero count, and left 2 finds only right 2, which is zero. The
    // result is 2.
    for (Map.Entry<Integer, Integer> lentry : lsmap.entrySet()) {
      if (lentry.getValue() == 0) {
        continue;
      }

      int id = lentry.getKey();
      for (Map.Entry<Integer, Integer> rentry : rsmap.entrySet()) {
        if (id <= rentry.getKey() && rentry.getValue() != 0) {
          count++;
        }
      }
    }

    return count;
  }

  /**
   * mr_non_equal_join_left mr_non_equal_join_sample mr_non_equal_join_sample_count
   * mr_non_euqal_join_left_sort mr_non_equal_join_right mr_non_equal_join_right_sort
   * mr_non_equal_join_part_count mr_non_equal_join_stat_meta mr_non_equal_join_result
   */
  public static void main(String[] args) throws IOException, ClientException, ODPSException {

    // Exactly nine arguments are needed; args[2] and args[6] must parse as integers or parseInt
    // throws.
    if (args.length != 9) {
      System.err
          .println("JobDriver mr_non_equal_join_left mr_non_equal_join_sample " +
                   "mr_non_equal_join_sample_count mr_non_euqal_join_left_sort " +
                   "mr_non_equal_join_right mr_non_equal_join_right_sort " +
                   "mr_non_equal_join_part_count mr_non_equal_join_stat_meta " +
                   "mr_non_equal_join_result");
      System.exit(1);
    }

    String lefttable = args[0];
    String sampletable = args[1];
    int samplesplit = Integer.parseInt(args[2]);
    String leftsorttable = args[3];
    String righttable = args[4];
    String rightsorttable = args[5];
    int partnum = Integer.parseInt(args[6]);
    String stat_metatable = args[7];
    String resulttable = args[8];

    JoinDriver jobdriver = new JoinDriver();

    JobConf conf = new SortSample().configure(lefttable, sampletable, samplesplit);

    JobClient.runJob(conf);
    ODPSConnection odpsConn = OdpsConnectionFactory.getODPSConnection();
    Project project = new Project(odpsConn, OdpsConf.getInstance().getProjName());

    // use sample table as an resource
    Resource sampleResource = new Resource(project, sampletable);
    // The resource takes the table's own name, which is the name the Sort jobs are given below.
    ClientUtils.updateTableResource(sampleResource, sampletable);

    try {
      Sort sort = new Sort();
      // Both sorts get the same sample table, stat meta table and partnum; the final flag is true
      // only for the left table.
      JobClient.runJob(sort.configure(lefttable, leftsorttable, sampletable, stat_metatable,
          partnum, true));
      JobClient.runJob(sort.configure(righttable, rightsorttable, sampletable, stat_metatable,
          partnum, false));
    } finally {
      Resource.delete(project, sampletable);
    }

    // The count computed from the stat meta rows becomes the reducer count of the join job.
    int reducenum = jobdriver.getReduceNum(project, stat_metatable, leftsorttable, rightsorttable);
    System.err.println("reduce num: " + reducenum);

    Resource statMetaResource = new Resource(project, stat_metatable);
    ClientUtils.updateTableResource(statMetaResource, stat_metatable);
    try {
      JobClient.runJob(new NonEqualJoin().configure(reducenum, leftsorttable, rightsorttable,
          stat_metatable, resulttable));
    } finally {
      Resource.delete(project, stat_metatable);
    }

    // JoinVerify reads the right and result tables through readCacheTable, so both are uploaded as
    // resources under their table names.
    Resource rightResource = new Resource(project, righttable);
    ClientUtils.updateTableResource(rightResource, righttable);
    Resource resultResource = new Resource(project, resulttable);
    ClientUtils.updateTableResource(resultResource, resulttable);
    try {
      JobConf joinConf = new JoinVerify().configure(lefttable, righttable, resulttable);
      JobClient.runJob(joinConf);
    } finally {
      Resource.delete(project, righttable);
      Resource.delete(project, resulttable);
    }
  }
}
