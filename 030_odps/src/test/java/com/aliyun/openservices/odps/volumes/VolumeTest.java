/*
 * Drives the Volume API against an in-process RestService whose storage is a temporary folder. The
 * test creates a volume through the service and then writes partition directories and files
 * straight into that folder, as a job would. It checks that partitions and files are listed by
 * name, that volume and partition metadata count files and bytes, and that deleting a volume twice
 * gives the service error NoSuchObject.
 */
package com.aliyun.openservices.odps.volumes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.aliyun.openservices.odps.Account;
import com.aliyun.openservices.odps.ODPSConnection;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import restservice.RestService;

public class VolumeTest {

  @Rule
  public TemporaryFolder warehouse = new TemporaryFolder();

  @Test
  public void listsPartitionsAndTheirFilesAndReportsAMissingVolume() throws Exception {
    RestService service = RestService.start(0, warehouse.getRoot());
    try {
      Project project = new Project(new ODPSConnection("http://127.0.0.1:" + service.getPort(),
                                                       new Account("aliyun", "id", "secret")),
                                    "demo");
      Volume.create(project, "logs", "job output");
      // What a job would have written into the volume.
      File volume = new File(warehouse.getRoot(), "demo/volumes/logs");
      // pt2 is created before pt1 and stays empty, so the expected order pt1, pt2 does not follow
      // creation order.
      new File(volume, "pt2").mkdirs();
      new File(volume, "pt1").mkdirs();
      // createNewFile makes empty files, so every length is 0 until the write below.
      new File(volume, "pt1/part-00000").createNewFile();
      new File(volume, "pt1/part-00001").createNewFile();

      Volume logs = new Volume(project, "logs");
      List<String> partitions = new ArrayList<String>();
      for (PartitionInfo p : logs.listPartitions()) {
        partitions.add(p.getName());
      }
      List<String> files = new ArrayList<String>();
      for (FileItem f : logs.listFiles("pt1", null)) {
        files.add(f.getName());
      }
      assertEquals(Arrays.asList("pt1", "pt2"), partitions);
      assertEquals(Arrays.asList("part-00000", "part-00001"), files);
      // Five zero bytes go into one file. The volume length becomes 5 while the file count stays
      // 2, and the empty pt2 keeps length 0.
      java.nio.file.Files.write(new File(volume, "pt1/part-00000").toPath(), new byte[5]);
      VolumeMeta meta = Volume.getVolumnMeta(project, "logs");
      assertEquals("job output", meta.getComment());
      assertEquals(5, meta.getLength());
      assertEquals(2, meta.getFileNumber());
      assertEquals(2, Volume.getPartitionMeta(logs, "pt1", null).getFileNumber());
      assertEquals(0, Volume.getPartitionMeta(logs, "pt2", null).getLength());

      Volume.delete(project, "logs");
      try {
        // The volume is already gone, so this second delete must fail with the service's error
        // code.
        Volume.delete(project, "logs");
        fail("a missing volume is an error of the service");
      } catch (ODPSException e) {
        assertEquals("NoSuchObject", e.getErrorCode());
      }
    } finally {
      service.stop();
    }
  }
}
