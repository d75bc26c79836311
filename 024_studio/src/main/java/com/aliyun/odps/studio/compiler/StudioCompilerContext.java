/*
 * Compiler context for the studio, kept as one cached instance per StudioOdps in a static map.
 * getInstance rebuilds the cached instance when the compiler settings differ. Construction runs
 * initialize, which builds the compile command from the settings, the tree mapper, a type
 * conversion chosen by type system, and the table, function and resource resolvers, each
 * initialized against this context. resolveFunction merges overloads from every function category.
 * getBuiltInFunctionSignature gathers built-in signatures by name. The project time zone is read
 * from the compile properties, with a fallback.
 */
package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.compiler.CompilerTableTypeResolver;
import com.aliyun.odps.compiler.ConsoleLogger;
import com.aliyun.odps.compiler.HiveTypeConversion;
import com.aliyun.odps.compiler.OdpsBuiltInFunctionResolver;
import com.aliyun.odps.compiler.OdpsFunctionResolver;
import com.aliyun.odps.compiler.OdpsHiveTypeConversion;
import com.aliyun.odps.compiler.OdpsResourceTypeResolver;
import com.aliyun.odps.compiler.OdpsTableTypeResolver;
import com.aliyun.odps.compiler.ResourceTypeResolver;
import com.aliyun.odps.compiler.Script;
import com.aliyun.odps.compiler.SimpleScratchDir;
import com.aliyun.odps.compiler.TableTypeResolver;
import com.aliyun.odps.compiler.UdtTypeResolver;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.compiler.OdpsParserRuleContextTreeMapper;
import com.aliyun.odps.compiler.compiler.TreeMapper;
import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.lot.cbo.monitor.MetricsMonitor;
import com.aliyun.odps.optimizer.OptimizerListener;
import com.aliyun.odps.studio.common.OdpsFlags;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.StudioOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunction;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public class StudioCompilerContext implements CompilerContext {

    /**
     * Gets AST of the compiling script.
     *
     * @return AST of the compiling script.
     */
    @Override
    public Script getAst() {
        assert false;
        return null;
    }

    /**
     * Gets {@link UdtTypeResolver} object.
     *
     * @return a {@link UdtTypeResolver} object.
     */
    @Override
    public UdtTypeResolver getUdtResovler() {
        // Delegates to getUdtResolver, so it throws the same UnsupportedOperationException.
        return getUdtResolver();
    }

    private StudioOdps _odps;
    private CompilerSettings _compilerSettings;
    private CompileCommand _compileCommand;
    private TreeMapper _treeMapper;
    private TableTypeResolver _tableTypeResolver;
    private FunctionResolver _functionResolver;
    private OdpsBuiltInFunctionResolver _builtInFunctionResolver;
    private ResourceTypeResolver _resourceTypeResolver;
    private TypeConversion _typeConversion;

    /**
     * Keyed by StudioOdps through its equals and hashCode. getInstance replaces an entry when the
     * settings change, and invalidateCache removes one.
     */
    private static Map<StudioOdps, StudioCompilerContext> contextMap = new HashMap<>();

    public static void invalidateCache(StudioOdps odps) {
        // The next getInstance call for this odps builds a new context, with new resolvers.
        contextMap.remove(odps);
    }

    public static StudioCompilerContext getInstance(StudioOdps odps) {
        return getInstance(odps, StudioSettingsManager.getInstance().getStudioSettings().compilerSettings);
    }

    public static StudioCompilerContext getInstance(@NotNull StudioOdps odps, @NotNull CompilerSettings compilerSettings) {
        StudioCompilerContext context = contextMap.get(odps);
        if (context != null) {
            CompilerSettings oldSettings = context.getCompilerSettings();
            // Settings are compared with equals, and any difference discards the cached context
            // with all its resolvers. Switching submitMode to STATEMENT, for example, produces a
            // new context whose compile command is step by step.
            if (!compilerSettings.equals(oldSettings)) {
                invalidateCache(odps);
                context = null;
            }
        }
        if (context == null) {
            context = new StudioCompilerContext(odps, compilerSettings);
            contextMap.put(odps, context);
        }
        return context;
    }

    private StudioCompilerContext(StudioOdps odps, @NotNull CompilerSettings compilerSettings) {
        // Both fields are set before initialize because initialize reads _odps and
        // _compilerSettings.
        this._odps = odps;
        this._compilerSettings = compilerSettings;
        initialize(this);
    }

    @Override
    public void initialize(CompilerContext context) {
        // The compile command comes first: getProperties, and through it getProjectTimeZone, read
        // its properties, which are the flag set derived from the settings. Its scratch directory
        // is the JVM temp directory.
        _compileCommand = new CompileCommand()
                .setOdps(_odps)
                .setDefaultProject(_odps.getDefaultProject())
                .setStepByStep(_compilerSettings.submitMode == CompilerSettings.SubmitMode.STATEMENT)
                .setProperties(StudioCompilerParameters.createCompilerFlagSet(_compilerSettings).toProperties())
                .setScratchDir(new SimpleScratchDir(System.getProperty("java.io.tmpdir")));
        _treeMapper = new OdpsParserRuleContextTreeMapper();
        _treeMapper.initialize(context);
        // The HIVE_COMPATIBLE type system selects HiveTypeConversion, and every other type system
        // selects OdpsHiveTypeConversion.
        _typeConversion = isHiveCompatible() ? new HiveTypeConversion() : new OdpsHiveTypeConversion();
        _typeConversion.initialize(this);
        resetTableResolver();
        resetFunctionResolver();
        _resourceTypeResolver = new OdpsResourceTypeResolver(_odps);
        _resourceTypeResolver.initialize(this);
    }

    public void resetTableResolver() {
        // Builds a new wrapped resolver and initializes it; the previous resolver is dropped along
        // with anything it held.
        _tableTypeResolver = new CompilerTableTypeResolver(new OdpsTableTypeResolver(_odps));
        _tableTypeResolver.initialize(this);
    }

    public void resetFunctionResolver() {
        // The function resolver and its built-in resolver are rebuilt together, so the two stay
        // paired. The cast holds because the resolver was just built as an OdpsFunctionResolver.
        _functionResolver = new OdpsFunctionResolver(_odps, System.getProperty("java.io.tmpdir"));
        _functionResolver.initialize(this);
        _builtInFunctionResolver = ((OdpsFunctionResolver) _functionResolver).getBuiltInFunctionResolver();
    }

    public List<StudioOdpsFunction> resolveFunction(String projectName, String functionName) {
        // Overloads are appended in a fixed category order: scalar, aggregator, window,
        // table-valued, user-defined join, then not loaded. There is no deduplication across
        // categories.
        List<StudioOdpsFunction> overloads = new ArrayList<>();
        overloads.addAll(lookupFunction(projectName, functionName, FunctionCategory.SCALAR));
        overloads.addAll(lookupFunction(projectName, functionName, FunctionCategory.AGGREGATOR));
        overloads.addAll(lookupFunction(projectName, functionName, FunctionCategory.WINDOW));
        overloads.addAll(lookupFunction(projectName, functionName, FunctionCategory.TABLE_VALUED));
        overloads.addAll(lookupFunction(projectName, functionName, FunctionCategory.USER_DEFINED_JOIN)); // UDJ
        overloads.addAll(lookupFunction(projectName, functionName, FunctionCategory.NOT_LOADED));
        return overloads;
    }

    public Multimap<String, FunctionSignature> getBuiltInFunctionSignature() {
        // The multimap keeps one entry per overload under the function name, so a built-in with
        // three signatures yields three entries for that name.
        Multimap<String, FunctionSignature> map = ArrayListMultimap.create();
        addBuiltInFunctionSignature(map, FunctionCategory.SCALAR);
        addBuiltInFunctionSignature(map, FunctionCategory.AGGREGATOR);
        addBuiltInFunctionSignature(map, FunctionCategory.TABLE_VALUED);
        addBuiltInFunctionSignature(map, FunctionCategory.WINDOW);
        return map;
    }

    private void addBuiltInFunctionSignature(Multimap<String, FunctionSignature> map, FunctionCategory category) {
        Collection<List<? extends Function>> functionGroups = _builtInFunctionResolver.getFunctions(category).values();
        for (List<? extends Function> functionList : functionGroups) {
            for (Function builtInFunc : functionList) {
                map.put(builtInFunc.getName(), builtInFunc.getSignature());
            }
        }
    }

    private List<StudioOdpsFunction> lookupFunction(String project, String name, FunctionCategory category) {
        List<? extends Function> functions = _functionResolver.lookupFunction(project, name, category);
        // A null lookup result becomes an empty list. Lists.transform returns a lazy view that
        // wraps each Function whenever it is read; resolveFunction copies it once through addAll.
        if (functions == null) {
            return new ArrayList<>();
        }
        return Lists.transform(functions, function -> new StudioOdpsFunction(function));
    }

    @Override
    public CompileCommand getCompileCommand() {
        return _compileCommand;
    }

    @Override
    public TableTypeResolver getTableResolver() {
        return _tableTypeResolver;
    }

    @Override
    public ResourceTypeResolver getResourceResolver() {
        return _resourceTypeResolver;
    }

    @Override
    public FunctionResolver getFunctionResolver() {
        return _functionResolver;
    }

    @Override
    public FunctionResolver getBuiltInFunctionResolver() {
        return _builtInFunctionResolver;
    }

    @Override
    public UdtTypeResolver getUdtResolver() {
        throw new UnsupportedOperationException("StudioCompilerContext does not support getUdtResolver, should use OdpsQlCompiler.getUdtResolver");
    }

    @Override
    public String getDefaultProject() {
        return _odps.getDefaultProject();
    }

    @Override
    public boolean isHiveCompatible() {
        return CompilerSettings.TypeSystem.HIVE_COMPATIBLE == _compilerSettings.typeSystem;
    }

    @Override
    public boolean usingLegacyTypes() {
        return CompilerSettings.TypeSystem.LEGACY == _compilerSettings.typeSystem;
    }

    @Override
    public boolean usingLegacyDecimal() {
        // True for every type system except HIVE_COMPATIBLE, because a LEGACY type system already
        // makes isHiveCompatible false.
        return !isHiveCompatible() || usingLegacyTypes();
    }

    @Override
    public TreeMapper getTreeMapper() {
        return _treeMapper;
    }

    @Override
    public List<OptimizerListener> getOptimizerListeners() {
        return null;
    }

    @Override
    public List<MetricsMonitor> getMetricsMonitors() {
        return null;
    }

    @Override
    public Logger getLogger() {
        // A new ConsoleLogger is created on every call.
        return new ConsoleLogger();
    }

    @Override
    public Timestamp getQueryTimestamp() {
        // The time is read on each call, so two calls during one compile can return different
        // timestamps.
        return new Timestamp(System.currentTimeMillis());
    }

    @Override
    public TimeZone getProjectTimeZone() {
        TimeZone timeZone = null;
        // The ODPS_SQL_TIMEZONE flag is parsed with ZoneId.of. A missing flag, or a name such as
        // "Mars/Base" that throws DateTimeException, falls back to Asia/Shanghai.
        String timeZoneName = getProperties().getProperty(OdpsFlags.Sql.ODPS_SQL_TIMEZONE.getName());
        if (timeZoneName != null) {
            try {
                timeZone = TimeZone.getTimeZone(ZoneId.of(timeZoneName));
            } catch (DateTimeException e) {
            }
        }
        if (timeZone == null) {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai");
        }
        return timeZone;
    }

    @Override
    public TypeConversion getTypeConversion() {
        return _typeConversion;
    }

    @Override
    public Odps getOdps() {
        return _odps;
    }

    @Override
    public Properties getProperties() {
        // These are the properties that initialize put on the compile command, which were derived
        // from the settings.
        return getCompileCommand().getProperties();
    }

    public CompilerSettings getCompilerSettings() {
        return _compilerSettings;
    }
}
