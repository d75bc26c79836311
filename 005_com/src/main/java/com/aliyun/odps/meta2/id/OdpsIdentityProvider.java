/*
 * Maps a metadata kind string to the key that identifies one object of that kind, casting the
 * object to the matching model and reading its name, key, partition spec string, column name or
 * boundary-list id.
 */
package com.aliyun.odps.meta2.id;

import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta2.model.PartitionModel;

public class OdpsIdentityProvider implements IdentityProvider {


  @Override
  public String identity(String classType, Object base) {
    // The object must match the kind or the cast throws ClassCastException; kinds match
    // case-sensitively, so "Table" falls to default.
    switch (classType) {
      case "project":
        return ((Project) base).getName();
      case "table":
        return ((Table) base).getName();
      case "function":
        return ((Function) base).getName();
      case "resource":
        return ((Resource) base).getName();
      case "hboplan":
        return ((HboPlan) base).getKey();
      case "partition":
        return ((PartitionModel) base).getPartSpecStr();
      case "metadata.column":
        return ((ColumnMetaData) base).getColumnName();
      case "aligned.boundary":
        return ((Cluster.BucketBoundaryList) base).id;
      // An unlisted kind throws instead of returning null, so no unknown kind is ever given a key.
      default:
        throw new UnsupportedOperationException("Type: " + classType + " have no implementation");
    }
  }
}
