/*
 * Supplies one compilation with everything it looks up, mostly read through the compile command:
 * the metadata connection, default project, properties, compatibility flags, plus the logger given
 * at construction. The table, resource, UDT and function resolvers and the type conversion are
 * created on first request and then cached, each initialized with this context so it can call back
 * into it. The query timestamp is fixed when the context is built, so all reads during one
 * compilation see the same instant. close releases only the function and UDT resolvers, and only
 * those that were actually created.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.OdpsParserRuleContextTreeMapper;
import com.aliyun.odps.compiler.compiler.TreeMapper;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.lot.cbo.monitor.MetricsMonitor;
import com.aliyun.odps.optimizer.OptimizerListener;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

public class CompileCommandContext implements CompilerContext {

  private final Logger logger;
  private final CompileCommand cmd;

  public CompileCommandContext(CompileCommand cmd, Logger logger) {
    this.cmd = cmd;
    this.logger = logger;
  }

  @Override
  public CompileCommand getCompileCommand() {
    return cmd;
  }

  private TableTypeResolver tableTypeResolver = null;

  @Override
  public TableTypeResolver getTableResolver() {
    // Created on the first call and reused afterwards; initialize receives this context, so the
    // resolver can read its properties and default project.
    if (tableTypeResolver == null) {
      tableTypeResolver = new OdpsTableTypeResolver(cmd.getOdps());
      tableTypeResolver.initialize(this);
    }
    return tableTypeResolver;
  }

  private ResourceTypeResolver resourceTypeResolver = null;

  @Override
  public ResourceTypeResolver getResourceResolver() {
    if (resourceTypeResolver == null) {
      resourceTypeResolver = new OdpsResourceTypeResolver(cmd.getOdps());
      resourceTypeResolver.initialize(this);
    }
    return resourceTypeResolver;
  }

  private UdtTypeResolver udtTypeResolver = null;

  @Override
  public UdtTypeResolver getUdtResolver() {
    if (udtTypeResolver == null) {
      udtTypeResolver = new OdpsUdtTypeResolver();
      udtTypeResolver.initialize(this);
    }
    return udtTypeResolver;
  }

  private OdpsFunctionResolver functionResolver = null;

  @Override
  public FunctionResolver getFunctionResolver() {
    if (functionResolver == null) {
      functionResolver
          = new OdpsFunctionResolver(
          cmd.getOdps(),
          cmd.getScratchDir().getScratchDir());
      functionResolver.initialize(this);
    }
    return functionResolver;
  }

  @Override
  public FunctionResolver getBuiltInFunctionResolver() {
    // Going through getFunctionResolver makes sure the function resolver exists even if no lookup
    // has happened yet; the cast holds because that getter only ever stores an
    // OdpsFunctionResolver.
    return ((OdpsFunctionResolver) getFunctionResolver()).builtInFunctionResolver;
  }

  @Override
  public String getDefaultProject() {
    return cmd.getDefaultProject();
  }

  @Override
  public TreeMapper getTreeMapper() {
    // A new mapper, and below new empty lists, are returned on each call, so nothing added to a
    // returned list is kept by the context.
    return new OdpsParserRuleContextTreeMapper();
  }

  @Override
  public List<OptimizerListener> getOptimizerListeners() {
    return new ArrayList<OptimizerListener>();
  }

  @Override
  public List<MetricsMonitor> getMetricsMonitors() {
    return new ArrayList<MetricsMonitor>();
  }

  private TypeConversion typeConversion = null;

  @Override
  public TypeConversion getTypeConversion() {
    if (typeConversion == null) {
      // The choice follows the command's hive-compatible flag at the time of the first call, and
      // the cached instance is kept after that.
      typeConversion = cmd.isHiveCompatible() ? new HiveTypeConversion() : new OdpsHiveTypeConversion();
      typeConversion.initialize(this);
    }
    return typeConversion;
  }

  @Override
  public Odps getOdps() {
    return cmd.getOdps();
  }

  @Override
  public Properties getProperties() {
    return cmd.getProperties();
  }

  @Override
  public Logger getLogger() {
    return logger;
  }

  @Override
  public boolean isHiveCompatible() {
    return cmd.isHiveCompatible();
  }

  @Override
  public boolean usingLegacyTypes() {
    return cmd.isLegacyTypeSystem();
  }

  @Override
  public boolean usingLegacyDecimal() {
    return cmd.isLegacyDecimal();
  }

  /**
   * Captured once when the context is constructed, not when a query is compiled.
   */
  private Timestamp ts = new Timestamp(System.currentTimeMillis());
  private TimeZone timeZone;

  @Override
  public Timestamp getQueryTimestamp() {
    return ts;
  }

  @Override
  public TimeZone getProjectTimeZone() {
    // Resolved once from odps.sql.timezone; when that property is absent or ZoneId.of rejects it
    // (for example "Mars/X"), Asia/Shanghai is used.
    if (this.timeZone == null) {
      String timeZoneName = this.getCompileCommand().getProperties().getProperty("odps.sql.timezone");
      if (timeZoneName != null) {
        try {
          this.timeZone = TimeZone.getTimeZone(ZoneId.of(timeZoneName));
        } catch (DateTimeException e) {
          // ignore
        }
      }
      if (this.timeZone == null) {
        this.timeZone = TimeZone.getTimeZone("Asia/Shanghai");
      }
    }
    return this.timeZone;
  }

  @Override
  public void close() throws IOException {
    // The null checks skip resolvers that were never requested; the table and resource resolvers
    // and the type conversion are not closed here.
    if (functionResolver != null) {
      functionResolver.close();
    }
    if (udtTypeResolver != null) {
      udtTypeResolver.close();
    }
  }
}
