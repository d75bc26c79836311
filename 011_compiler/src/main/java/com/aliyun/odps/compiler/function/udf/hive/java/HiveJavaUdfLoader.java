/*
 * Decides how a Java class is wrapped as a Hive-style function by testing which base type it
 * extends, in a fixed order where the first match wins. Classes that extend the ODPS UDF base, or
 * none of the listed Hive bases, yield null, which AbstractJavaUdfLoader.loadFunctions passes on
 * unchanged. A match yields a one-element list holding a HiveJavaGenericUdf, HiveJavaGenericUdtf
 * or HiveJavaGenericUdaf, which the base loader then initializes.
 */
package com.aliyun.odps.compiler.function.udf.hive.java;

import com.aliyun.odps.compiler.function.udf.JavaUdfFunction;
import com.aliyun.odps.compiler.function.udf.odps.java.AbstractJavaUdfLoader;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.udf.UDF;

import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDAF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFResolver;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;

/**
 * 解析Hive java udf class中的的函数
 */
public class HiveJavaUdfLoader extends AbstractJavaUdfLoader {
  /**
   * 加载一个类中的多个函数
   */
  @Override
  public List<? extends JavaUdfFunction> loadFunctionsInternal(Class<?> clazz, Function metaFunction) {
    JavaUdfFunction javaUdfFunction;
    // The ODPS UDF test comes first, so such classes return null before any Hive base is checked.
    if(UDF.class.isAssignableFrom(clazz)){
      // Odps Java 跳过
      return null;
    }else if(org.apache.hadoop.hive.ql.exec.UDF.class.isAssignableFrom(clazz)){
      // Hive UDF
      javaUdfFunction = new HiveJavaGenericUdf(metaFunction, (Class) clazz);
    }
    else if(GenericUDF.class.isAssignableFrom(clazz)){
      // GenericUDF
      javaUdfFunction = new HiveJavaGenericUdf(metaFunction, (Class) clazz);
    }
    else if(GenericUDTF.class.isAssignableFrom(clazz)){
      // GenericUDTF
      javaUdfFunction = new HiveJavaGenericUdtf(metaFunction, (Class) clazz);
    }
    else if(UDAF.class.isAssignableFrom(clazz)){
      // Hive UDAF
      javaUdfFunction = new HiveJavaGenericUdaf(metaFunction, (Class) clazz);
    }
    else if(GenericUDAFResolver.class.isAssignableFrom(clazz)){
      // GenericUDAF
      javaUdfFunction = new HiveJavaGenericUdaf(metaFunction, (Class) clazz);
    }
    else{
      return null;
    }
    return Collections.singletonList(javaUdfFunction);
  }
}
