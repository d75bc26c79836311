/*
 * Checks that the generated Cupid protobuf classes load against the shaded protobuf runtime and
 * serialize. Every nested message must give a default instance whose descriptor name equals its
 * class name, and a VolumePaths with one path survives a byte round trip.
 */
package alsario.odps.cupid.protocol;

import static org.junit.Assert.assertEquals;

import com.aliyun.odps.cupid.com.google.protobuf.Message;
import org.junit.Test;

public class CupidProtocolTest {

  @Test
  public void everyMessageLoads() throws Exception {
    Class<?>[] outers = {PartitionSplitFileInfo.class, SavePathsProtos.class, StsTokenInfoProtos.class,
        VolumePathsCapProtos.class};
    int messages = 0;
    for (Class<?> outer : outers) {
      // Reflection finds every nested Message class, so new messages are picked up without editing
      // the test.
      for (Class<?> c : outer.getDeclaredClasses()) {
        if (Message.class.isAssignableFrom(c)) {
          Message m = (Message) c.getMethod("getDefaultInstance").invoke(null);
          assertEquals(c.getSimpleName(), m.getDescriptorForType().getName());
          messages++;
        }
      }
    }
    // Fixed total across the four outer classes; adding or dropping a message changes it and fails
    // here.
    assertEquals(15, messages);
  }

  @Test
  public void volumePathsRoundTrip() throws Exception {
    VolumePathsCapProtos.VolumePaths paths = VolumePathsCapProtos.VolumePaths.newBuilder()
        .addPathinfo(VolumePathsCapProtos.PathInfo.newBuilder().setVolumepath("/vol/p1")
            .setVolumecap(VolumePathsCapProtos.VolumeCap.ReadAndWrite))
        .build();
    // Parsing its own bytes must restore both the path string and the ReadAndWrite capability.
    VolumePathsCapProtos.VolumePaths back = VolumePathsCapProtos.VolumePaths.parseFrom(paths.toByteArray());
    assertEquals("/vol/p1", back.getPathinfo(0).getVolumepath());
    assertEquals(VolumePathsCapProtos.VolumeCap.ReadAndWrite, back.getPathinfo(0).getVolumecap());
  }
}
