/*
 * Builds MetaSystem row keys whose partition key is a five-digit hash of the lowercased
 * "hashDesc.type", then that string, then a caller-given suffix. A flag chooses whether the entity
 * goes into the partition key or into the object name.
 */
package com.aliyun.odps.sqltask.project;

public class MetaUtil {
  /**
   * With useEntiryInPK, "category.entity" ends the partition key, the whole key is lowercased and
   * the name is empty. Otherwise the key ends with the category as given, and the lowercased
   * entity becomes the name.
   */
  public static PrimaryKey getPrimaryKey(String hashDesc, MetaType type, String category, String entity, boolean useEntiryInPK) {
    if (useEntiryInPK) {
      String others = category + "." + entity;
      return new PrimaryKey(getPartitionKey(hashDesc, type, others).toLowerCase(), "", "", "");
    } else {
      return new PrimaryKey(getPartitionKey(hashDesc, type, category), "", "", entity.toLowerCase());
    }
  }

  public static PrimaryKey getPrimaryKey(String hashDesc, MetaType type, String category, String entity) {
    return getPrimaryKey(hashDesc, type, category, entity, true);
  }

  private static String getPartitionKey(String hashDesc, MetaType type, String others) {
    // ${hashDesc}: hashDesc为specify parameter, e.g. project name
    // ${meta type}：类型为枚举
    // ${others}：由调用方传入

    String tmpStr = hashDesc.toLowerCase() + "." + type.name().toLowerCase();
    return getPrefixHashValue(tmpStr) + "." + tmpStr + "." + others;
  }

  /**
   * ELFHash stays below 2^28, so the modulo gives 0 to 99999, and %05d pads that to five digits;
   * for example, 1650 becomes "01650".
   */
  private static String getPrefixHashValue(String message) {
    int hashValue = ELFHash(message) % 100000;
    return String.format("%05d", hashValue);
  }

  /**
   * Example: "ab" gives 97, then 97 * 16 + 98 = 1650, with no bit at or above 28 set, so the
   * result is 1650. Bits that reach position 28 are folded back into the low bits and then
   * cleared.
   */
  private static int ELFHash(String message) {
    long hash = 0;
    long x = 0;


    for (int i = 0; i < message.length(); i++) {
      hash = (hash << 4) + message.charAt(i);
      if ((x = (hash & ~0xFFFFFFFL)) != 0) {
        hash ^= (x >> 24);
        hash &= ~x;
      }
    }
    return (int) (hash & 0x7FFFFFFF);
  }

  /**
   * Constant names are lowercased into partition keys, so renaming a constant changes the keys
   * that MetaUtil builds for it.
   */
  public enum MetaType {
    PROJECT,
    JOB,
    INSTANCE,
    TASK,
    RESOURCE,
    UDF,
    EVENT,
    RECOVER,
    CONFIG,
    MESSAGER,
    MULTIODPS,
    QUOTA,
    PROJECTGROUP,
    VOLUME,
    VOLUME_PARTITION,
    TABLE,
    PARTITION,
    STREAM,
    TUNNEL_SERVER,
    ONLINEMODEL,
    OFFLINEMODEL,
    PREDICTSERVICE,
    TABLECACHE,
    STREAM_TOPOLOGY,
    REPJOB,
    MATRIX,
    XFLOW,
    XFLOWACTION,
    XFLOWRECOVER,
    DDL,
    OPERATORACCOUNT,
    REPLICATION,
    STREAMJOB,
    SIGNATUREPATTERN,
    STSTOKENFRESH,
    SERVER,
    GUID,
  }

  public static class PrimaryKey {
    String partitionKey;
    String objectType;
    String objectCatalog;
    String objectName;

    public String getPartitionKey() {
      return partitionKey;
    }

    public PrimaryKey(String partitionKey, String objectType, String objectCatalog, String objectName) {
      this.partitionKey = partitionKey;
      this.objectType = objectType;
      this.objectCatalog = objectCatalog;
      this.objectName = objectName;
    }

    public String getObjectName() {
      if (objectName == null)
        return "";
      return objectName;
    }
  }

}
