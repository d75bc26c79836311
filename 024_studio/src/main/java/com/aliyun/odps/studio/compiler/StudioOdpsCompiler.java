/*
 * Runs the ODPS SQL compiler for the studio and packs the outcome into a StudioOdpsCompileResult.
 * The text-based compile overloads build a StudioCompileCommand from the stored project and
 * settings. All of them end in compile(StudioCompileCommand), which adds a local parser listener,
 * swaps the thread's context class loader and feeds the logs into a new result through a
 * collector. It then copies the listener's findings and any generated code into that result.
 * Resolvers, type conversion and the time zone come from the StudioCompilerContext obtained in the
 * constructor. The last command and result are kept in fields, so each call replaces those of the
 * previous one.
 */
package com.aliyun.odps.studio.compiler;

import com.aliyun.odps.compiler.ConsoleLogger;
import com.aliyun.odps.compiler.DataJobCodeOutput;
import com.aliyun.odps.compiler.OdpsQlCompiler;
import com.aliyun.odps.compiler.ResourceTypeResolver;
import com.aliyun.odps.compiler.TableTypeResolver;
import com.aliyun.odps.compiler.compiler.CodeOutput;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.parser.OdpsParserListener;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.studio.common.OdpsFlags;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.job.submit.StudioCompileCommand;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.StudioOdps;

import java.io.IOException;
import java.util.TimeZone;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.apache.commons.lang3.ArrayUtils;

public class StudioOdpsCompiler extends OdpsQlCompiler {
    /**
     * Both start empty; compile appends its own local listener to the parser listeners on every
     * call.
     */
    private OdpsParserListener[] parserListeners = new OdpsParserListener[0];
    private ANTLRErrorListener[] errorListeners = new ANTLRErrorListener[0];

    private StudioOdpsCompileResult _compileResult;
    private StudioOdps _odps;
    private Logger _logger;
    private CompilerSettings _compilerSettings;
    private StudioCompilerContext _compilerContext;
    private StudioCompileCommand _compileCommand;

    /**
     * Takes the compiler settings from the global studio settings, and a console logger through
     * the next constructor.
     */
    public StudioOdpsCompiler(@NotNull StudioOdps odps) {
        this(odps, StudioSettingsManager.getInstance().getStudioSettings().compilerSettings);
    }

    public StudioOdpsCompiler(@NotNull StudioOdps odps, @NotNull CompilerSettings compilerSettings) {
        this(
                odps,
                compilerSettings,
                new ConsoleLogger()
        );
    }

    public StudioOdpsCompiler(@NotNull StudioOdps odps, CompilerSettings compilerSettings,
                              Logger logger) {
        _odps = odps;
        _logger = logger;
        _compilerSettings = compilerSettings;
        _compilerContext = StudioCompilerContext.getInstance(odps, _compilerSettings);
    }

    @Override
    public StudioCompilerContext getContext() {
        return _compilerContext;
    }

    public StudioOdpsCompileResult compile(@NotNull CharSequence sqlText) throws IOException {
        return compile(sqlText, null);
    }

    public StudioOdpsCompileResult compile(@NotNull CharSequence sqlText, String macroJson) throws IOException {
        // Uses the fixed input name "STUDIO" when the caller gives none.
        return compile("STUDIO", sqlText, macroJson);
    }

    public StudioOdpsCompileResult compile(@NotNull String name, @NotNull CharSequence sqlText,
                                           String macroJson) throws IOException {
        StudioCompileCommand compileCommand = new StudioCompileCommand()
                .setOdps(_odps)
                .setCompilerSettings(_compilerSettings)
                .setInput(name, sqlText.toString());

        // The macro JSON property is set only for non-blank text; null or blank leaves it unset.
        if (StringUtil.isNotBlank(macroJson)) {
            compileCommand.setProperty(OdpsFlags.Compiler.ODPS_COMPILER_MACRO_JSON.getName(),
                    macroJson);
        }

        return compile(compileCommand);
    }

    public StudioOdpsCompileResult compile(@NotNull StudioCompileCommand args) throws IOException {
        // Stored before compiling so getCompileCommand and the code-output lookup below read this
        // command.
        _compileCommand = args;
        _compileCommand.setTypeConversion(_compilerContext.getTypeConversion());

        // A fresh result for each call starts at -1, so if compiling throws, getCompileResult
        // reports failure rather than a stale or zero code.
        _compileResult = new StudioOdpsCompileResult();
        _compileResult.setCompilerReturnCode(-1);

        // The local listener gathers DDL, console command, user, role and package change and
        // session data while parsing. It is told whether the run goes to the server, which decides
        // what transParserResult copies.
        LocalCompileParserListener localCompileParserListener
                = new LocalCompileParserListener(args.isSubmitToServer());
        args.setAdditionalAntlrParserListeners(
                ArrayUtils.addAll(
                        parserListeners,
                        localCompileParserListener
                )
        );
        args.setAdditionalAntlrErrorListeners(errorListeners);
        args.appendSemiColonToSqlTextIfNecessary();

        // The previous loader is saved so the finally block can restore it even when compiling
        // throws.
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            StudioOdpsCompileLogCollector logCollector
                    = new StudioOdpsCompileLogCollector(
                    _compileResult,
                    Environment.isTestEnvironment() ? StudioTestLogger.getLoggerInstance() : _logger
            );
            int returnCode = compile(args, logCollector);

            _compileResult.setCompilerReturnCode(returnCode);
            // The macro flag is taken from the command text, not from the parser listener.
            _compileResult.setHasMacro(CompileUtil.hasMacro(args.getText()));
            // Listener results are copied whether or not the compile succeeded.
            transParserResult(localCompileParserListener, args.isSubmitToServer());

            if (returnCode == 0) {
                // Code is fetched only when code generation ran. The output named "pot" is kept
                // only if it is a DataJobCodeOutput; otherwise codeOutput stays null.
                if (!args.isStopBeforeCodeGen() && !args.isParseOnly()) {
                    CodeOutput codeOutput = _compileCommand.getOutput().getCodeOutput("pot");
                    if (codeOutput instanceof DataJobCodeOutput) {
                        _compileResult.setCodeOutput((DataJobCodeOutput) codeOutput);
                    }
                }
            } else {
                // Runs only for a nonzero code, after the logs, return code and listener flags are
                // already in the result.
                CompileUtil.tryToFixCompileError(_compileResult, _odps);
            }
        } finally {
            // Because this runs in finally, a script that contained table DDL resets the context's
            // table resolver even when compiling failed or threw.
            if (localCompileParserListener.isHasTableDdl()) {
                _compilerContext.resetTableResolver();
            }

            Thread.currentThread().setContextClassLoader(old);
        }
        return _compileResult;
    }

    public void setParserListeners(OdpsParserListener... parserListeners) {
        this.parserListeners = parserListeners;
    }

    public void setErrorListeners(ANTLRErrorListener... errorListeners) {
        this.errorListeners = errorListeners;
    }

    public TypeConversion getTypeConversion() {
        return _compilerContext.getTypeConversion();
    }

    public CompileCommand getCompileCommand() {
        return _compileCommand;
    }

    @Override
    public Logger getLogger() {
        Logger logger = super.getLogger();
        // Falls back to the constructor's logger when the superclass has none set.
        if(logger==null){
            logger = _logger;
        }
        return logger;
    }

    public FunctionResolver getFunctionResolver() {
        return _compilerContext.getFunctionResolver();
    }

    public FunctionResolver getBuiltInFunctionResolver() {
        return _compilerContext.getBuiltInFunctionResolver();
    }

    public TableTypeResolver getTableResolver() {
        return _compilerContext.getTableResolver();
    }

    public ResourceTypeResolver getResourceResolver() {
        return _compilerContext.getResourceResolver();
    }

    public TimeZone getProjectTimeZone() {
        return _compilerContext.getProjectTimeZone();
    }

    public StudioOdpsCompileResult getCompileResult() {
        return _compileResult;
    }

    @Override
    public StudioOdps getOdps() {
        return _odps;
    }

    /**
     * Always copies the DDL, console command and change flags and the session resources. The
     * script and SQL lists are copied only when submitting to the server; otherwise they keep
     * their defaults, a null script and empty lists.
     */
    private void transParserResult(LocalCompileParserListener listener, boolean submitServer) {
        _compileResult.setHasTableDdl(listener.isHasTableDdl());
        _compileResult.setHasConsoleCommand(listener.isHasConsoleCommand());
        _compileResult.setUserChanged(listener.isUserChanged());
        _compileResult.setRoleChanged(listener.isRoleChanged());
        _compileResult.setPackageChanged(listener.isPackageChanged());
        _compileResult.setSessionResources(listener.getSessionResources());
        if (submitServer) {
            _compileResult.setScript(listener.getScript());
            _compileResult.setUserSqls(listener.getUserSqls());
            _compileResult.setAssignSqls(listener.getAssignSqls());
        }
    }
}
