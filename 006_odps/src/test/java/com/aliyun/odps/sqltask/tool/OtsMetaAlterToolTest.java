/*
 * Runs OtsMetaAlterTool.main twice with the ots.local.dir property pointing at a temporary folder.
 * The first run passes an encoded key as the fifth argument, which a new ServiceMetaManagerImpl
 * reads back. The second run passes "rollback", after which the key reads as the empty string.
 */
package com.aliyun.odps.sqltask.tool;

import static org.junit.Assert.assertEquals;

import com.aliyun.odps.sqltask.project.ServiceMetaManagerImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tool stores the signing key in the service meta table and rolls it back. */
public class OtsMetaAlterToolTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void storesAndRollsBackTheKey() throws Exception {
    System.setProperty("ots.local.dir", tmp.getRoot().getPath());
    String[] args = {"id", "secret", "service_meta", "http://127.0.0.1:1", "encoded-key"};
    OtsMetaAlterTool.main(args);
    assertEquals("encoded-key", new ServiceMetaManagerImpl().getEncodedPrivateKey());

    // Only the last argument changes, and the first four stay as in the first run.
    args[4] = "rollback";
    OtsMetaAlterTool.main(args);
    assertEquals("", new ServiceMetaManagerImpl().getEncodedPrivateKey());
  }
}
