/*
 * Wraps a protobuf message as an execution plan and renders it as text, optionally with sensitive
 * values masked. PbExplainHelper visits the message's builders through
 * ProtocolBufferObject.scanAndRebuild. It rewrites storage locations, partition and key-value
 * properties, and pot environment entries, then returns the frozen result. Property values stay
 * visible only for whitelisted keys. Environment values are masked only for blacklisted keys, with
 * a second blacklist added in external mode.
 */
package com.aliyun.odps.compiler;

import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.StorageDescriptorProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.compiler.lot.ProtocolBufferObject;
import com.aliyun.odps.meta2.util.MetaUtil;
import com.google.protobuf.Message;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;

public abstract class PbExecutionPlan<T extends Message> implements ExecutionPlan {

  T pb;

  PbExecutionPlan(T pb) {
    this.pb = pb;
  }

  @Override
  public String explain(boolean extended, boolean hideSensitive) {
    // Masking here uses the non-external mode, so only environmentBlackListForUsers applies to
    // environment entries. The text is the message's protobuf toString.
    return (hideSensitive ? PbExplainHelper.hideSecurityInfo(pb) : pb).toString();
  }

  @Override
  public byte[] toByteArray() {
    return pb.toByteArray();
  }

  public T getData() {
    return this.pb;
  }

  public static class PbExplainHelper {

    /**
     * Keys whose property values stay readable; every other partition property or key-value
     * property value is replaced with ***.
     */
    static HashSet<String> parameterWhiteListForUsers = new HashSet<String>();

    /**
     * Environment keys whose values are masked in every mode.
     */
    static HashSet<String> environmentBlackListForUsers = new HashSet<String>();

    // 需要在external模式下隐藏的配置项
    static HashSet<String> environmentBlackListForExtUsers = new HashSet<String>();

    static {
      parameterWhiteListForUsers.addAll(Arrays.asList("tableId", "file_num", "last_modified_time",
                                                      "TABLE_TOTAL_PARTITIONS", "record_num",
                                                      "size", "is_exstore", "serialization.format",
                                                      "field.delim", "EXTERNAL",
                                                      "partition.column.count", "storage_handler",
                                                      "is_memory", "IS_LASTEST_VERSION", "lifecycle",
                                                      "de_stat_def", "UPPER_LAYER_DOP_MIN", "SR",
                                                      "SW", "odps.cluster.type", MetaUtil.CLUSTER_VERSION,
                                                      MetaUtil.PARTITION_ID));

      // 只禁止external读取
      environmentBlackListForExtUsers.addAll(Arrays.asList("odps.compiler.scratch.dir",
                                                           "metaservice.host",
                                                           "odps.sql.runtime.cluster",
                                                           "alsario.odps.jre.home",
                                                           "metaservice.port",
                                                           "metaservice.scratchdir",
                                                           "odps.compiler.metaservice.host"));

      environmentBlackListForUsers.addAll(Arrays.asList("odps.sts.key", "odps.ram.key",
                                                        "odps.sts.host", "odps.ram.host",
                                                        "odps.sts.id", "odps.ram.id"));
    }

    public static Message hideSecurityInfo(Message m) {
      return hideSecurityInfo(m, false);
    }

    /**
     * The external flag adds environmentBlackListForExtUsers and host masking of pangu locations
     * on top of the default rules.
     */
    public static Message hideSecurityInfo(Message m, final boolean external) {
      ProtocolBufferObject<Message> obj = new ProtocolBufferObject<Message>(m);

      // The predicate dispatches on the builder's type and returns true for each builder it
      // rewrites.
      obj.scanAndRebuild(new ProtocolBufferObject.Predicate<Message.Builder>() {
        @Override
        public boolean test(Message.Builder o) {

          if (o instanceof StorageDescriptorProtos.StorageDescriptor.Builder) {
            StorageDescriptorProtos.StorageDescriptor.Builder sd =
                (StorageDescriptorProtos.StorageDescriptor.Builder) o;
            if (sd.hasLocation()) {
              try {
                URI uri = new URI(sd.getLocation());
                String userInfo = uri.getUserInfo();
                boolean isPanguPath = "pangu".equalsIgnoreCase(uri.getScheme());
                // In external mode a pangu location loses its user info and its host becomes ***,
                // while the path, query and fragment are kept.
                if (external && isPanguPath) {
                  sd.setLocation(new URI(uri.getScheme(), null, "***", 0, uri.getPath(),
                                         uri.getQuery(), uri.getFragment()).toString());
                  return true;
                }
                // pangu://127.0.0.1:1234/xxx
                if (userInfo == null) {
                  return false;
                }

                // A pangu location is masked only if its user info contains a colon; without one
                // it is left as written.
                if (isPanguPath && !userInfo.contains(":")) {
                  return false;
                }

                // Each word character becomes x while separators stay, so user:k_1 becomes
                // xxxx:xxx.
                if (!userInfo.isEmpty()) {
                  sd.setLocation(new URI(uri.getScheme(),
                                         uri.getUserInfo().replaceAll("\\w", "x"),
                                         uri.getHost(), uri.getPort(), uri.getPath(),
                                         uri.getQuery(), uri.getFragment()).toString());
                }
                return true;
              } catch (URISyntaxException e) {
                // If the location cannot be parsed or rebuilt as a URI, it is left unchanged.
                return false;
              }
            }
          } else if ((Object) o instanceof PartitionSpecProtos.PartitionSpec.Properties.Builder) {
            PartitionSpecProtos.PartitionSpec.Properties.Builder property =
                (PartitionSpecProtos.PartitionSpec.Properties.Builder) (Object) o;

            // Whitelist check: record_num keeps its value, while any unlisted key is shown as ***.
            if (!parameterWhiteListForUsers.contains(property.getKey())) {
              property.setValue("***");
              return true;
            }
          } else if ((Object) o instanceof KeyValuePropertyProtos.KeyValueProperty.Builder) {
            KeyValuePropertyProtos.KeyValueProperty.Builder parameter =
                (KeyValuePropertyProtos.KeyValueProperty.Builder) (Object) o;

            if (!parameterWhiteListForUsers.contains(parameter.getKey())) {
              parameter.setValue("***");
              return true;
            }
          } else if ((Object) o instanceof Pot.ExecutionPlan.Environment.Builder) {
            Pot.ExecutionPlan.Environment.Builder env =
                (Pot.ExecutionPlan.Environment.Builder) (Object) o;
            // Blacklist check: odps.sts.key is masked in every mode, but metaservice.host is
            // masked only when external is true.
            if (environmentBlackListForUsers.contains(env.getKey()) ||
                (external && environmentBlackListForExtUsers.contains(env.getKey()))) {
              env.setValue("***");
              return true;
            }
          }

          return false;
        }
      });
      // The message returned by freeze is the one that carries the masks.
      return obj.freeze();
    }
  }
}
