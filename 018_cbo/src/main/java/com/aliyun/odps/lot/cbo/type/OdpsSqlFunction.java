/*
 * Defines a Calcite scalar function operator that records a project, a builtin flag, properties, a
 * determinism flag and a mergeable cost counter. For non-builtin functions the constructor works
 * out determinism in a fixed order: a property hint, then a name list from the cluster's config,
 * then the is_signed property. Static helpers split a class path taken from the properties,
 * require every jar on it to pass verifyJar, and only then add the jars to the cluster's UDF class
 * loader and load the class. verifyJar reads each entry to the end so the JarFile verifier runs,
 * then checks who signed each entry. WrapApplySqlFunction is a builtin that stands for a list of
 * expressions.
 */
package com.aliyun.odps.lot.cbo.type;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.udf.UDFClassLoader;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandTypeChecker;
import org.apache.calcite.sql.type.SqlOperandTypeInference;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

import sun.security.util.SignatureFileVerifier;

public class OdpsSqlFunction extends SqlFunction implements OdpsFunction {
  private String project;
  private boolean isBuiltin;
  /**
   * Set only for non-builtin functions, from the is_signed property; it stays false otherwise.
   */
  private boolean isSigned;
  private ImmutableMap<String, String> properties;
  /**
   * Read by the planner through isDeterministic; builtins keep the default of true.
   */
  private boolean isDeterministic;

  /**
   * Builtin function wrapping a list of expressions; its name, hash code and
   * equality are derived from the wrapped expressions.
   */
  public static class WrapApplySqlFunction extends OdpsSqlFunction {
    /**
     * The wrapped expressions; they alone decide this operator's name, hash code and equality.
     */
    private final Iterable<RexNode> funcs;

    public WrapApplySqlFunction(Iterable<RexNode> funcs) {
      // Builtin with an empty project, so the constructor skips the determinism steps and the
      // function counts as deterministic.
      super("", "INTERNAL_WRAP_APPLY", SqlKind.OTHER_FUNCTION,
            ReturnTypes.LEAST_RESTRICTIVE, null,
            OperandTypes.SAME_VARIADIC, SqlFunctionCategory.SYSTEM,
            /** isBuiltin */ true, ImmutableMap.of());
      this.funcs = funcs;
    }

    @Override
    public int hashCode() {
      return getName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof WrapApplySqlFunction) {
        // Compares the expressions pairwise in order, so the same expressions in a different order
        // are unequal; the parent's fields are not compared.
        return Iterables.elementsEqual(funcs, ((WrapApplySqlFunction) obj).funcs);
      }
      return false;
    }

    @Override
    public String getName() {
      // The list's string form, e.g. "[f($0), g($1)]", which also feeds hashCode.
      return Iterables.toString(funcs);
    }

    public Iterable<RexNode> getFunctions() {
      return funcs;
    }
  }

  OdpsSqlFunction(String name, SqlKind kind, SqlReturnTypeInference returnTypeInference,
                  SqlOperandTypeInference operandTypeInference,
                  SqlOperandTypeChecker operandTypeChecker,
                  SqlFunctionCategory category) {
    // Package-private builtin form: empty project and properties, so determinism stays true.
    this("", name, kind, returnTypeInference, operandTypeInference,
          operandTypeChecker, category,
        /** isBuiltin */ true, ImmutableMap.of());
  }

  private OdpsSqlFunction(String project, String name, SqlKind kind,
                          SqlReturnTypeInference returnTypeInference,
                          SqlOperandTypeInference operandTypeInference,
                          SqlOperandTypeChecker operandTypeChecker,
                          SqlFunctionCategory category, boolean isBuiltin,
                          ImmutableMap<String, String> properties) {
    // No parameter types and no cluster, so for a non-builtin the name list step never runs.
    this(project, name, kind, returnTypeInference, operandTypeInference, operandTypeChecker,
         category, isBuiltin, properties, null, null);
  }

  private OdpsSqlFunction(String project, String name, SqlKind kind,
                          SqlReturnTypeInference returnTypeInference,
                          SqlOperandTypeInference operandTypeInference,
                          SqlOperandTypeChecker operandTypeChecker,
                          SqlFunctionCategory category, boolean isBuiltin,
                          ImmutableMap<String, String> properties,
                          List<RelDataType> parameterTypes, RelOptCluster cluster) {
    super(name, null, kind, returnTypeInference, operandTypeInference, operandTypeChecker,
          parameterTypes, category);
    this.project = project;
    this.isBuiltin = isBuiltin;
    this.properties = properties;
    this.isDeterministic = true;
    if (!isBuiltin) {
      // Order matters: the hint sets the flag (false when absent), the name list is consulted only
      // if it is still false, and a true is_signed then forces it true. properties must be
      // non-null on this path.
      processAnnotations();
      processDeterministicWhiteList(cluster);
      this.isSigned = Boolean.parseBoolean(properties.getOrDefault("is_signed", "false"));
      if (this.isSigned) {
        this.isDeterministic = true;
      }
    }
  }

  private void processAnnotations() {
    // Boolean.parseBoolean accepts only "true" in any case: "TRUE" gives true, "yes" or a missing
    // key gives false.
    String deterministicStr = properties.getOrDefault("odps.udf.hint.IsDeterministic", "false");
    this.isDeterministic = Boolean.parseBoolean(deterministicStr);
  }

  private void processDeterministicWhiteList(RelOptCluster cluster) {
    // The function name is lowercased before the lookup, so it matches only lowercase entries in
    // the configured list.
    if (cluster != null && !this.isDeterministic) {
      this.isDeterministic = OdpsRelContext.getInstance(cluster)
          .getConfig().getDeterministicUdfList().contains(this.getName().toLowerCase());
    }
  }

  /**
   * Returns null when the class path or class name is missing or empty, when the language is not
   * exactly "JAVA", or when any jar fails verification; otherwise it returns the loaded class. The
   * three values sit under fixed property keys.
   */
  static Class verifySignedFunction(Map<String, String> properties,
                                    RelOptCluster cluster) {
    UDFClassLoader cl = OdpsRelContext.getInstance(cluster).getUDFClassLoader();
    final String classPath = properties.get("796f6e6766656e672e6368616940616c69626162612d696e632e636f6d");
    final String className = properties.get("64656a756e2e786965646a40616c69626162612d696e632e636f6d");
    final String language = properties.get("676172722e66656e6740616c69626162612d696e632e636f6d");
    if (classPath == null || classPath.isEmpty() || className == null
        || className.isEmpty() || !"JAVA".equals(language)) {
      return null;
    }
    // Splits on the platform path separator, trimming each part and dropping empty ones: on Unix
    // "a.jar: b.jar:" gives "a.jar" and "b.jar".
    final Splitter CP_SPLITER = Splitter.on(File.pathSeparator).omitEmptyStrings().trimResults();
    Iterable<String> paths = CP_SPLITER.split(classPath);
    boolean signed = false;
    // Stops at the first jar that fails. If the split yields no paths, signed stays false and null
    // is returned.
    for (String path : paths) {
      signed = verifyJar(path);
      if (!signed) {
        break;
      }
    }
    if (signed) {
      // Jars are added to the class loader only after every one has passed. A malformed URL or a
      // missing class surfaces as RuntimeException.
      paths.forEach(s -> {
          try {
            cl.addURL(new URL("jar:file:" + s + "!/"));
          } catch (MalformedURLException e) {
            throw new RuntimeException(e);
          }
        });
      try {
        return cl.loadClass(className);
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
    return null;
  } 

  private static boolean verifyJar(String path) {
    boolean hasUnsignedEntry = false;
    boolean hasSignedEntry = false;
    JarFile jf = null;

    // Open the jar file
    try {
      // The second argument turns on signature verification for this JarFile.
      jf = new JarFile(path, true);
      Vector<JarEntry> entriesVec = new Vector<JarEntry>();
      byte[] buffer = new byte[8192];

      Enumeration<JarEntry> entries = jf.entries();
      // Each entry is kept for the second pass and read to the end, because getCodeSigners reports
      // signers only after the entry's data has been fully read.
      while (entries.hasMoreElements()) {
        JarEntry je = entries.nextElement();
        entriesVec.addElement(je);
        InputStream is = null;
        try {
          is = jf.getInputStream(je);
          // A SecurityException from a failed digest is not caught here, so it leaves verifyJar
          // after the finally blocks close the streams.
          while (is.read(buffer, 0, buffer.length) != -1) {
            // we just read. this will throw a SecurityException
            // if  a signature/digest check fails.
          }
        } finally {
          if (is != null) {
            is.close();
          }
        }
      }

      Manifest man = jf.getManifest();
      if (man == null) {
        // A jar with no manifest cannot be signed, so it is rejected.
        return false;
      }
      // Signature-related files count neither as signed nor as unsigned entries
      Enumeration<JarEntry> e = entriesVec.elements();
      while (e.hasMoreElements()) {
        JarEntry je = e.nextElement();
        String name = je.getName();
        CodeSigner[] signers = je.getCodeSigners();
        boolean isSigned = (signers != null);
        // Directories and signature files are never counted as unsigned entries.
        hasUnsignedEntry |=
          (!je.isDirectory() && !isSigned && !signatureRelated(name));

        if (isSigned) {
          hasSignedEntry = true;
        }
      }
    } catch (IOException e) {
      // Any I/O error while opening or reading the jar rejects it.
      return false;
    } finally {
      if (jf != null) {
        try {
          jf.close();
        } catch (IOException e) {
          // A failure while closing becomes RuntimeException carrying only the message.
          throw new RuntimeException(e.getMessage());
        }
      }
    }
    // Needs at least one signed entry and no unsigned ones: signed classes plus an unsigned
    // README.txt give false, and so does a jar that holds only a manifest.
    return hasSignedEntry && !hasUnsignedEntry;
  }

  private final static Class[] PARAM_STRING = new Class[]{String.class};
  private final static String NONE = "NONE";
  private final static String P11KEYSTORE = "PKCS11";
  private final static long SIX_MONTHS = 180 * 86400000L;  //about 6 months

  // verify that META-INF/SIG- is of the format META-INF/SIG-xxx
  private static boolean signatureRelated(String name) {
    // Uppercasing makes the match case-insensitive. Signature files must sit directly under
    // META-INF/: "META-INF/CERT.RSA" passes, but "META-INF/sub/A.SF" does not, because its first
    // and last slashes differ.
    String ucName = name.toUpperCase();
    if (ucName.equals("META-INF/MANIFEST.MF")
      || ucName.equals(META_INF)
      || (ucName.startsWith(SIG_PREFIX)
      && ucName.indexOf("/") == ucName.lastIndexOf("/"))) {
      return true;
    }
    if (ucName.startsWith(META_INF)) {
      return SignatureFileVerifier.isBlockOrSF(ucName)
        && ucName.indexOf("/") == ucName.lastIndexOf("/");
    }
    return false;
  }

  private final static String META_INF = "META-INF/";
  private final static String SIG_PREFIX = META_INF + "SIG-";

  /**
   * Returns the first overload of any kind, or null; unlike the aggregate version it does not
   * cast.
   */
  public static SqlOperator createBuiltin(String name) {
      List<SqlOperator> list = Lists.newArrayList();
      OdpsSqlStdOperatorTable.instance().lookupOperatorOverloads(
              new SqlIdentifier(name, SqlParserPos.ZERO), null, null, list);
    if (!list.isEmpty()) {
        return list.get(0);
    }
    return null;
  }

  public static SqlOperator create(String project, String name,
                                   boolean isBuiltin,
                                   ImmutableMap<String, String> properties,
                                   RelDataType returnType, List<RelDataType> parameterTypes,
                                   RelOptCluster cluster) {
    // Wraps the fixed return type with ReturnTypes.explicit and delegates to the overload below.
    return create(project, name, isBuiltin, properties,
                  ReturnTypes.explicit(returnType), parameterTypes, cluster);
  }

  public static OdpsSqlFunction create(String project, String name,
                                       boolean isBuiltin,
                                       ImmutableMap<String, String> properties,
                                       SqlReturnTypeInference returnType, List<RelDataType> parameterTypes, 
                                       RelOptCluster cluster) {
      // Operand types are inferred from the return type and there is no operand checker; passing a
      // cluster is what lets the name list step run.
      return new OdpsSqlFunction(project, name, SqlKind.OTHER_FUNCTION, returnType, InferTypes.RETURN_TYPE,
                                 null, SqlFunctionCategory.USER_DEFINED_FUNCTION, isBuiltin, properties, parameterTypes, cluster);
  }

  /**
   * Returns the same instance when it is already an OdpsSqlFunction. Any other operator becomes a
   * builtin with USER_DEFINED_FUNCTION category and no operand checker.
   */
  public static OdpsSqlFunction copy(SqlOperator op) {
    if (op instanceof OdpsSqlFunction) {
      return (OdpsSqlFunction)op;
    }
    return new OdpsSqlFunction("", op.getName(), op.kind, op.getReturnTypeInference(),
                               op.getOperandTypeInference(), null,
                               SqlFunctionCategory.USER_DEFINED_FUNCTION,
                               /** isBuiltin */ true, ImmutableMap.of());
  }

  @Override
  public String getProject() {
    return project;
  }

  public void setProject(String project) {
    this.project = project;
  }

  @Override
  public boolean isBuiltin() {
    return isBuiltin;
  }

  /**
   * Starts at 1 and grows by the other function's count on each merge: merging two fresh functions
   * gives 2.
   */
  private int complexity = 1;
  public void addComplexity(OdpsSqlFunction funToMerge) {
    complexity += funToMerge.complexity;
  }

  @Override
  public double averageCPUCycles() {
    // Only an exact "CAST" name is free; "cast" is not matched.
    if (getName().equals("CAST")) {
      return 0;
    }
    // merged complexity, plus a fixed surcharge for non-builtin functions
    return complexity + (isBuiltin ? 0 : 5);
  }

  @Override
  public boolean isDeterministic() {
    return isDeterministic;
  }

  @Override
  public ImmutableMap<String, String> getProperties() {
    return properties;
  }

  /**
   * Reflects only the is_signed property; verifySignedFunction does not set it.
   */
  public boolean isSigned() {
    return isSigned;
  }
}
