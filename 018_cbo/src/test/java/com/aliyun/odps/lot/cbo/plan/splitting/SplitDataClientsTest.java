package com.aliyun.odps.lot.cbo.plan.splitting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alsario.odps.jdy.proto.OdpsJdy;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.PathEvent;
import com.aliyun.odps.lot.cbo.plan.splitting.impl.OssStoreClient;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The data clients of split generation list what a data source holds. */
public class SplitDataClientsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static PathEvent path(String p) {
    PathEvent e = new PathEvent();
    e.setPath(p);
    return e;
  }

  private static void put(File bucket, String key, String content) throws Exception {
    Files.write(new File(bucket, URLEncoder.encode(key, StandardCharsets.UTF_8)).toPath(),
        content.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void ossListingKeepsNonEmptyObjectsOfTheInstancesInTheMeta() throws Exception {
    File bucket = tmp.newFolder("b");
    System.setProperty("oss.local.root", tmp.getRoot().getAbsolutePath());
    put(bucket, "data/f1", "abc");
    put(bucket, "data/empty", "");
    put(bucket, "data/.odps/.meta", "{\"dirs\":[\"i1\"]}");
    put(bucket, "data/.odps/i1/part0", "12345");
    put(bucket, "data/.odps/i2/part0", "12345");
    put(bucket, "other/f2", "xyz");

    List<DataInfo> infos = new ArrayList<>();
    new OssStoreClient().list(path("oss://id:key@localhost/b/data/"), infos, new ArrayList<>());

    assertEquals(2, infos.size());
    assertEquals("oss://id:key@localhost/b/data/.odps/i1/part0", infos.get(0).getUri());
    assertEquals(5, infos.get(0).getSize());
    assertEquals("oss://id:key@localhost/b/data/f1", infos.get(1).getUri());
    assertEquals(3, infos.get(1).getSize());

    put(bucket, "data/dir/", "x");
    try {
      new OssStoreClient().list(path("oss://id:key@localhost/b/data/"), new ArrayList<>(), new ArrayList<>());
      fail("a pseudo directory with content must be refused");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("data/dir/"));
    }
  }

  @Test
  public void ossListingOfABareBucketListsAllItsObjects() throws Exception {
    File bucket = tmp.newFolder("c");
    System.setProperty("oss.local.root", tmp.getRoot().getAbsolutePath());
    put(bucket, "d/f2", "xy");
    put(bucket, "f1", "abc");

    List<DataInfo> infos = new ArrayList<>();
    new OssStoreClient().list(path("oss://id:key@localhost/c"), infos, new ArrayList<>());

    assertEquals("oss://id:key@localhost/c/d/f2,oss://id:key@localhost/c/f1",
        infos.stream().map(DataInfo::getUri).collect(Collectors.joining(",")));
  }

  /** Answers one call as the JDY store master does: the method name, the request, the answer. */
  private static Thread master(ServerSocket server, OdpsJdy.ListJdyPartitionsResponse response,
                               List<OdpsJdy.ListJdyPartitionsRequest> requests) {
    Thread t = new Thread(() -> {
      try (Socket s = server.accept()) {
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertEquals("alsario.odps.jdy.proto.JdyStoreMasterService.ListJdyPartitions",
            in.readUTF());
        requests.add(OdpsJdy.ListJdyPartitionsRequest.parseDelimitedFrom(in));
        response.writeDelimitedTo(s.getOutputStream());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    t.start();
    return t;
  }

  @Test
  public void jdyListingAsksTheMasterFoundByNameForItsPartitions() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      // the RPC port is the one after the endpoint's port
      System.setProperty("nuwa://cluster/jdy_master", "tcp://127.0.0.1:" + (server.getLocalPort() - 1));
      OdpsJdy.ListJdyPartitionsRequest request =
          OdpsJdy.ListJdyPartitionsRequest.newBuilder().setOdpsProject("p").setOdpsTable("t").build();
      List<OdpsJdy.ListJdyPartitionsRequest> seen = new ArrayList<>();

      Thread t = master(server, OdpsJdy.ListJdyPartitionsResponse.newBuilder()
          .setErrCode(0).addPartitions("part_1").addPartitions("part_2").build(), seen);
      List<DataInfo> infos = new ArrayList<>();
      new JdyDataClient("nuwa://cluster/jdy_master", request).list(path(""), infos, new ArrayList<>());
      t.join();
      assertEquals(request, seen.get(0));
      assertEquals("part_1,part_2",
          infos.stream().map(DataInfo::getUri).collect(Collectors.joining(",")));

      t = master(server, OdpsJdy.ListJdyPartitionsResponse.newBuilder()
          .setErrCode(7).setErrMsg("no table").build(), seen);
      try {
        new JdyDataClient("nuwa://cluster/jdy_master", request).list(path(""), infos, new ArrayList<>());
        fail("an error code must fail the listing");
      } catch (RuntimeException e) {
        assertEquals("list partitions failed : no table", e.getMessage());
      }
      t.join();
    }
  }
}
