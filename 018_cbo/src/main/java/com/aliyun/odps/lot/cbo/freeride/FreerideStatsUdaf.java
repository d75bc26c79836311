/*
 * Builds the Calcite aggregate function for the public odps_stats_compute aggregator from whatever
 * the cluster's function resolver returns. getInstance takes the first resolved function and
 * collects its language, class path and resource paths into a property map through
 * getUdafProperties. It derives the partial-result type from those properties with ConvertUtils.
 * The final result type is the unbounded string type from FreerideUtils. A null lookup yields null
 * with a warning, while a missing partial-type entry throws a RuntimeException.
 */
package com.aliyun.odps.lot.cbo.freeride;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.function.udf.UdfFunction;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.ConvertUtils;
import com.aliyun.odps.lot.cbo.type.OdpsSqlAggFunction;
import com.google.common.collect.ImmutableMap;

import java.security.AccessControlException;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FreerideStatsUdaf {
  private static final String STATS_COLLECT_UDAF_NAME = "odps_stats_compute";
  private static final Log LOG = LogFactory.getLog(FreerideStatsUdaf.class);

  public static OdpsSqlAggFunction getInstance(RelOptCluster cluster) {
    FunctionResolver functionResolver = OdpsRelContext.getInstance(cluster).getFunctionResolver();
    List<? extends Function> functions =
        functionResolver.lookupFunction("public", STATS_COLLECT_UDAF_NAME,
                                        FunctionCategory.AGGREGATOR);

    // Only a null list is handled here; the caller must cope with a null return.
    if (functions == null) {
      LOG.warn("Cann't find the public." + STATS_COLLECT_UDAF_NAME + " function.");
      return null;
    }

    // The first resolved function is used and must be a UdfFunction, or the cast fails.
    UdfFunction statsUdaf = (UdfFunction) functions.get(0);
    ImmutableMap<String, String> properties = getUdafProperties(statsUdaf);

    // The partial-result schema is read back out of the properties just built, so it comes from
    // whatever getUdafProperties puts in that map.
    String partialTypeStr = ConvertUtils.getPartialTypeStr(properties);
    if (partialTypeStr == null) {
      throw new RuntimeException("Aggregate function " + STATS_COLLECT_UDAF_NAME
                                 + " partial result schema undetermined.");
    }
    RelDataType partialType =
        ConvertUtils
            .convertPartialResultString(partialTypeStr, cluster.getRexBuilder().getTypeFactory());
    // Both types are fixed up front, so the function's types never depend on its call operands.
    SqlReturnTypeInference partialTypeInference = ReturnTypes.explicit(partialType);
    RelDataType returnType = FreerideUtils.createStringType(cluster);
    SqlReturnTypeInference returnTypeInference = ReturnTypes.explicit(returnType);
    OdpsSqlAggFunction aggFunction =
        OdpsSqlAggFunction.create("public", STATS_COLLECT_UDAF_NAME, returnTypeInference,
                                  partialTypeInference, properties);

    return aggFunction;
  }

  /**
   * Keys other than UDAF_VERSION are the hex strings as written; the values are the language, the
   * class path, the joined resource paths, the version tag and two fixed "false" flags.
   */
  private static ImmutableMap<String, String> getUdafProperties(UdfFunction function) {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

    com.aliyun.odps.compiler.meta.Function metaFun = function.getMetaFunction();
    builder.put("676172722e66656e6740616c69626162612d696e632e636f6d",
                function.getLanguage());
    builder.put("64656a756e2e786965646a40616c69626162612d696e632e636f6d",
                metaFun.getClassPath());
    StringBuilder buf = new StringBuilder();

    String pathSep;
    // Reading a system property can be refused under a security manager, in which case ':' is used
    // as the separator.
    try {
      pathSep = System.getProperty("path.separator");
    } catch (AccessControlException ace) {
      pathSep = ":";
    }

    // Only JAR and PY resources are joined, with the separator placed between entries only; for
    // example a.jar, x.txt and b.py with ':' give "a.jar:b.py", and no such resources give "".
    boolean first = true;
    for (Resource r : metaFun.getResources()) {
      if (r.getType() == Resource.Type.JAR
          || r.getType() == Resource.Type.PY) {
        if (first) {
          first = false;
        } else {
          buf.append(pathSep);
        }
        buf.append(r.getLocalPath());
      }
    }
    builder.put("796f6e6766656e672e6368616940616c69626162612d696e632e636f6d",
                buf.toString());
    builder.put("UDAF_VERSION", "V2");
    builder.put("7761796e652e77757740616c69626162612d696e632e636f6d", "false");
    builder.put("68616e6665692e686640616c69626162612d696e632e636f6d", "false");

    return builder.build();
  }

}
