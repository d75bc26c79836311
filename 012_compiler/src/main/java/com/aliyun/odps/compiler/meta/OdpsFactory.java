/*
 * Builds an Odps instance from properties by picking a provider class, creating it reflectively
 * and delegating to its createOdps.
 */
package com.aliyun.odps.compiler.meta;

import java.util.Properties;

public class OdpsFactory {

  public static Odps create(Properties props) {
    // Four short names map to built-in provider classes; any other value is taken as a fully
    // qualified class name, so custom providers can be plugged in.
    String providerName = props.getProperty("odps_meta_provider");
    if (providerName == null) {
      throw new IllegalArgumentException("'odps_meta_provider' is not set in props");
    }

    String providerClassName = null;
    OdpsProvider provider = null;
    if (providerName.equals("odps-sdk")) {
      providerClassName = "com.aliyun.odps.compiler.meta.provider.sdk.SdkOdpsProvider";
    } else if (providerName.equals("odpsql-ddl")) {
      providerClassName = "com.aliyun.odps.compiler.meta.provider.ddl.DdlOdpsProvider";
    } else if (providerName.equals("meta-manager")) {
      providerClassName = "com.aliyun.odps.compiler.meta.provider.metamanager.MetaManagerOdpsProvider";
    } else if (providerName.equals("odpsql-fs")) {
      providerClassName = "com.aliyun.odps.compiler.meta.provider.fs.FileSystemOdpsProvider";
    } else {
      providerClassName = providerName;
    }

    try {
      @SuppressWarnings("unchecked")
      Class<OdpsProvider> providerClass = (Class<OdpsProvider>) Class
          .forName(providerClassName);
      // Needs a public no-argument constructor; reflective failures other than a missing class are
      // wrapped as a creation failure.
      provider = providerClass.newInstance();
      return provider.createOdps(props);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Unknown odps_provider " + providerName, e);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Failed to create odps with provider " + providerName, e);
    }
  }
}
