/* Stand-in for the service's interactive graph runtime: the property map of vertices and edges. */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.io.MapWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;

public class UDFPropertiesImpl extends MapWritable implements UDFProperties {

  @Override
  public Writable getProperty(Text name) {
    return get(name);
  }

  @Override
  public void setProperty(Text name, Writable value) {
    put(name, value);
  }

  @Override
  public Writable removeProperty(Text name) {
    return remove(name);
  }
}
