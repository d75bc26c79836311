/*
 * A UDF whose evaluate, on its first call per instance, checks that resources set up before job
 * submission can be read, then checks large stdout and stderr output. Files, archive entries, a
 * missing resource and three tables are checked one after another, and the first mismatch throws
 * IOException. evaluate catches IOException, prints it and rethrows it as RuntimeException. The
 * processed flag makes these checks run at most once, and every call that does not throw returns
 * 1.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.RecordComparator;
import com.aliyun.odps.cache.DistributedCache;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.udf.UDF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FooUDF extends UDF {

  /**
   * Per-instance flag so the expensive checks run at most once.
   */
  private boolean processed = false;

  // Verify reading of the cached resources
  public void verifyResources() throws IOException {
    //1.File resources
    //1.1 read all bytes
    byte[] content = DistributedCache.readCacheFile("res_file");
    // trim drops surrounding whitespace, so a file holding "hello" plus a newline passes.
    if (!"hello".equals(new String(content).trim())) {
      throw new IOException("readCacheFile fail");
    }

    //1.2 read lines
    BufferedReader br = new BufferedReader(new InputStreamReader(
        DistributedCache.readCacheFileAsStream("res_file")));
    if (!"hello".equals(br.readLine().trim())) {
      throw new IOException("readCacheFileAsStream fail");
    }
    // The file must hold exactly one line.
    if (br.readLine() != null) {
      throw new IOException("readCacheFileAsStream fail");
    }

    //2.Archives resources
    //2.1 single file
    content = DistributedCache.readCacheArchive("res_archive.tar.gz", "a.txt").iterator().next();
    if (!"hello".equals(new String(content).trim())) {
      throw new IOException("readCacheArchive fail");
    }
    //2.2 with relative path
    content = DistributedCache.readCacheArchive("res_archive.tar.gz", "subdir/a.txt").iterator().next();
    if (!"hello".equals(new String(content).trim())) {
      throw new IOException("readCacheArchive fail");
    }
    //2.3 all files
    for (byte[] b : DistributedCache.readCacheArchive("res_archive.tar.gz")) {
      if (!"hello".equals(new String(b).trim())) {
        throw new IOException("readCacheArchive fail");
      }
    }

    for (byte[] b : DistributedCache.readCacheArchive("res_archive.tar.gz", "")) {
      if (!"hello".equals(new String(b).trim())) {
        throw new IOException("readCacheArchive fail");
      }
    }

    //3. Not exsits
    try {
      DistributedCache.readCacheFile("not_exists");
    } catch (Exception e) {
      String expect = "Resource not found 'not_exists'"
                      + " - Make sure it is included in resource list before job submission.";
      // Only a substring of the message is compared, so extra text around it is allowed.
      if (!e.getMessage().contains(expect)) {
        throw new IOException("Read not exists resource, expect error message: " + expect + ", but " + e.getMessage());
      }
    }

    //4. table resource
    int cnt = 0;
    Record lastrow = null;
    for (Record r : DistributedCache.readCacheTable("res_table")) {
      cnt++;
      if (lastrow == null) {
        lastrow = r;
      } else if (lastrow == r) {
        throw new IOException("Read CacheTable Reuse wrong");
      } else {
        lastrow = r;
      }
    }

    TableInfo tbinfo = DistributedCache.getCacheTableInfo("res_table");
    if (!tbinfo.getTableName().equals("mr_src") || !tbinfo.getPartSpec().equals("")) {
      throw new IOException("setup fail");
    }
    // The count is checked after the table info, so a wrong table name is reported first; exactly
    // 500 rows are required.
    if (cnt != 500) {
      throw new IOException("readCacheTable fail");
    }

    Iterable<Record> iterable = DistributedCache.readCacheTable("res_null_table");
    List<Record> nulllist = new ArrayList<Record>();
    for (Record r : iterable) {
      nulllist.add(r);
    }
    if (nulllist.size() != 2) {
      throw new IOException("read res_null_table fail");
    }

    // Sorting fixes which row is first regardless of read order, so the positional checks below
    // are stable.
    Collections.sort(nulllist, new RecordComparator());

    for (Record r: nulllist) {
      System.out.println("r: " + r);
    }

    Record first = nulllist.get(0);
    Record second = nulllist.get(1);

    if (first.size() != 2 || second.size() != 2) {
      throw new IOException("read res_null_table size fail");
    }

    // After sorting, one row must be ("1", null) and the other (null, "1").
    if (!(((Text) first.get(0)).equals(new Text("1")) && (first.get(1) instanceof NullWritable)
          && (second.get(0)) instanceof NullWritable && ((Text) second.get(1)).equals(new Text("1")))) {
      throw new IOException("read res_null_table fields fail");
    }

    TableInfo tbinfo2 = DistributedCache.getCacheTableInfo("res_null_table");
    if (!tbinfo2.getTableName().equals("mr_src_null") || !tbinfo2.getPartSpec().equals("")) {
      throw new IOException("setup fail");
    }

    cnt = 0;
    // Rows are only counted here; their contents are not checked.
    for (Record r : DistributedCache.readCacheTable("res_part_table")) {
      cnt++;
    }
    TableInfo partinfo = DistributedCache.getCacheTableInfo("res_part_table");
    if ((!partinfo.getTableName().equals("mr_srcpart") || !partinfo.getPartSpec().equals("pt=1/ds=1"))) {
        throw new IOException("setup fail");
    }
    if (cnt != 500) {
      throw new IOException("readCacheTable fail");
    }

  }


  // TO test the advanced stdout/stderr buffer
  public void verifyStdIO() throws IOException {
    int cnt = 0;
    // The same counter value goes to both streams before it is incremented, giving 110000 lines on
    // each.
    int linesCount = 110000;
    for (int i = 0; i < linesCount; i++) {
      System.out.println(cnt);
      System.err.println((cnt++));
    }
    TestUtils.checkStdOutErrCountLines(true, linesCount);
    TestUtils.checkStdOutErrCountLines(false, linesCount);
  }


  public Long evaluate(String isNegative) throws IOException {
    if (!processed) {
      // Set before the checks run, so a failed first call is not retried and later calls just
      // return 1.
      processed = true; //ensure only execute one time
      try {
        verifyResources();
        verifyStdIO();
        // After all checks pass, "negative" requests a resource that the earlier check expects to
        // fail, so the call ends in an exception.
        if (isNegative.equals("negative")) {
          DistributedCache.readCacheFile("not_exists");
        }
      } catch (IOException e) {
              e.printStackTrace();
              // Only the message is kept in the RuntimeException, which is why the stack trace is
              // printed first.
              throw new RuntimeException(e.getMessage());
     }
    }

    return 1L;
  }

}
