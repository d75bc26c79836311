/*
 * Exercises PanguUtils with a Configuration that is changed step by step. getRealUri is checked
 * with the default prefix, then with FS_PANGU_PREFIX set, then with a job temp dir, and finally
 * with a file: prefix. isValidName and getNextCntr are checked on fixed inputs.
 */
package com.aliyun.odps.fs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.fs.Path;
import org.junit.Test;

/** Pangu path mapping of the MapReduce worker runtime. */
public class PanguUtilsTest {

  @Test
  public void realUriMapsPathsOntoThePanguPrefix() throws Exception {
    Configuration conf = new Configuration();
    assertEquals("pangu://localcluster/a/b", PanguUtils.getRealUri(conf, new Path("/a/b")));
    assertEquals("pangu://localcluster/x/y", PanguUtils.getRealUri(conf, "file:///x/y"));
    assertEquals("pangu://c1/d", PanguUtils.getRealUri(conf, "pangu://c1/d"));
    conf.set(ODPS_CONF.FS_PANGU_PREFIX, "pangu://cluster/root/");
    assertEquals("pangu://cluster/root/d", PanguUtils.getRealUri(conf, "hdfs://nn/d"));
    // job temp files keep only the prefix's scheme and host
    conf.set(ODPS_CONF.JOB_ID, "job1");
    conf.set(ODPS_CONF.PANGU_JOB_TEMP_DIR, "/tmp/job1");
    assertEquals("pangu://cluster/tmp/job1/part", PanguUtils.getRealUri(conf, "/tmp/job1/part"));
    conf.set(ODPS_CONF.FS_PANGU_PREFIX, "file:///local");
    // With a file: prefix the path is returned as given.
    assertEquals("/a", PanguUtils.getRealUri(conf, "/a"));
  }

  @Test
  public void namesAndCountersFollowTheirRules() {
    assertTrue(PanguUtils.isValidName("/a/b"));
    // A name must start with a slash and must not hold a .. segment.
    assertFalse(PanguUtils.isValidName("a/b"));
    assertFalse(PanguUtils.isValidName("/a/../b"));
    Configuration conf = new Configuration();
    // Worked steps: 1000 goes to 10000, and 2000000 goes to 3000000.
    assertEquals(10000L, PanguUtils.getNextCntr(conf, 1000L, false));
    assertEquals(3000000L, PanguUtils.getNextCntr(conf, 2000000L, false));
  }
}
