/* Stand-in for the service SDK's scalar function that names its return type from its argument types. */
package com.aliyun.odps.udf.generic;

import com.aliyun.odps.serde.objectinspector.ObjectInspector;
import com.aliyun.odps.udf.UDFException;

public abstract class GenericUDF {

  public abstract ObjectInspector resolve(ObjectInspector[] arguments) throws UDFException;
}
