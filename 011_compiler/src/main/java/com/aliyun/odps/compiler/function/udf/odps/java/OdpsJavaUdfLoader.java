/*
 * Picks a compiler function wrapper for a loaded Java class by testing, in a fixed order, which
 * UDF base type it extends, and returns null when it extends none of them. For scalar UDFs it also
 * decides whether the class is signed by the expected certificate. That check is skipped in
 * public-cloud mode, which initialize reads from the context properties.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.udf.JavaUdfFunction;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.udf.Aggregator;
import com.aliyun.odps.udf.UDAF;
import com.aliyun.odps.udf.UDF;
import com.aliyun.odps.udf.UDJ;
import com.aliyun.odps.udf.UDTF;
import com.aliyun.odps.udf.generic.GenericUDF;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

public class OdpsJavaUdfLoader extends AbstractJavaUdfLoader {

  /**
   * Stays false until initialize runs, so signing is checked for any class loaded before then.
   */
  private boolean isPublicCloud;

  @Override
  public List<? extends JavaUdfFunction> loadFunctionsInternal(Class<?> clazz, Function metaFunction) {
    // Order matters here: a class that matches several base types is handled by the first branch
    // that fits.
    if (UDF.class.isAssignableFrom(clazz)
        || org.apache.hadoop.hive.ql.exec.UDF.class.isAssignableFrom(clazz)
        || GenericUDF.class.isAssignableFrom(clazz)) {
      // Because && short-circuits, public-cloud mode never touches SignedFunctionChecker, so its
      // keystore is never loaded.
      boolean isSigned = !isPublicCloud && SignedFunctionChecker.isSignedFunction(clazz);
      return OdpsJavaUdf.loadFunctions(metaFunction, (Class<? extends UDF>) clazz, isSigned);
    }
    else if (Aggregator.class.isAssignableFrom(clazz)) {
      return Collections.singletonList(new OdpsJavaUdaf(metaFunction, (Class) clazz));
    }
    else if (UDAF.class.isAssignableFrom(clazz)) {
      return OdpsJavaEvaluatorUdaf.loadOldStyledUdaf(metaFunction, clazz);
    }
    else if (UDTF.class.isAssignableFrom(clazz)) {
      return Collections.singletonList(new OdpsJavaUdtf(metaFunction, (Class) clazz));
    }
    else if (UDJ.class.isAssignableFrom(clazz)) {
      return Collections.singletonList(new OdpsJavaUdj(metaFunction, (Class) clazz));
    }
    else {
      // not a UDF/UDAF/UDTF/UDJ class
      return null;
    }
  }

  static class SignedFunctionChecker {
    private static Certificate sandking;
    static {
      // Runs once, on first use of the checker. Any failure is rethrown as a RuntimeException,
      // which leaves the static initializer as an ExceptionInInitializerError.
      try {
        InputStream sandkingIn = OdpsJavaUdfLoader.class.getClassLoader()
                                     .getResourceAsStream("util/java.keystore");
        KeyStore kis = KeyStore.getInstance(KeyStore.getDefaultType());
        kis.load(sandkingIn, null);
        sandking = kis.getCertificate("sandking");
      } catch (Exception e) {
        throw new RuntimeException("Failed to load sandking certificate from java.keystore resource!", e);
      }
    }

    static boolean isSignedFunction(Class<?> clz) {
      assert sandking != null;
      Certificate[] certs = clz.getProtectionDomain().getCodeSource().getCertificates();
      // A class whose code source carries no certificates counts as unsigned. Otherwise any
      // certificate equal to the keystore's "sandking" entry makes it signed.
      if (certs == null) {
        return false;
      }

      for (Certificate cert: certs) {
        if (sandking.equals(cert)) {
          return true;
        }
      }
      return false;
    }
  }

  @Override
  public void initialize(FunctionExecutionContext context) {
    super.initialize(context);
    this.isPublicCloud = context.getProperties().getOrDefault("alsario.odps.mode.public", "false").equals("true");
  }
}
