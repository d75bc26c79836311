/*
 * Extends the compiler's CompileCommand with what the studio needs to compile and submit a script:
 * raw text and name, target project, compiler settings, extra properties and output locations.
 * When CompilerSettings are present, they override the inherited Hive-compatible, script-mode and
 * legacy type-system answers, and setting them rewrites the command's properties to match. Setting
 * a target project also sets the Odps metadata and, through setOdps, the default project. clone
 * gives the copy its own tables for the three Properties sets.
 */
package com.aliyun.odps.studio.job.submit;

import com.aliyun.odps.compiler.SimpleCompilerOutput;
import com.aliyun.odps.compiler.SimpleScratchDir;
import com.aliyun.odps.compiler.compiler.CompileCommand;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.studio.common.OdpsFlags;
import com.aliyun.odps.studio.compiler.CompileUtil;
import com.aliyun.odps.studio.compiler.StudioCompilerParameters;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.util.Objects;
import java.util.Properties;

public class StudioCompileCommand extends CompileCommand implements Cloneable {
    private String _targetFile;
    private String _outputBase;
    private boolean _submitToServer;

    private String _text;
    private String _name;

    private String jobName;
    private CompilerSettings _compilerSettings;
    private StudioOdpsProject targetProject;
    private Properties additionalProperties;

    /**
     * By default it compiles into the JVM temp directory, goes past parsing but stops before code
     * generation, starts with empty macros and does not submit to the server.
     */
    public StudioCompileCommand() {
        setScratchDir(new SimpleScratchDir(System.getProperty("java.io.tmpdir")));
        setParseOnly(false);
        setStopBeforeCodeGen(true);
        setMacros(new Properties());
        _submitToServer = false;
    }

    @Override
    public StudioCompileCommand setOdps(Odps odps) {
        // Keeps the default project in step with the Odps metadata each time the metadata is set.
        return (StudioCompileCommand) super.setOdps(odps).setDefaultProject(odps.getDefaultProject());
    }

    @Override
    public StudioCompileCommand setDefaultProject(String defaultProject) {
        return (StudioCompileCommand) super.setDefaultProject(defaultProject);
    }

    @Override
    public StudioCompileCommand setInput(String name, String scriptContent) {
        // Kept here as well because appendSemiColonToSqlTextIfNecessary and hasSameCompileResult
        // read them.
        _text = scriptContent;
        _name = name;
        return (StudioCompileCommand) super.setInput(name, scriptContent);
    }

    //
    // override from CompileCommand
    // use CompilerSettings priority
    //
    @Override
    public boolean isHiveCompatible() {
        if (_compilerSettings != null) {
            return CompilerSettings.TypeSystem.HIVE_COMPATIBLE == _compilerSettings.typeSystem;
        } else {
            return super.isHiveCompatible();
        }
    }

    @Override
    public boolean isScriptMode() {
        if (_compilerSettings != null) {
            return CompilerSettings.SubmitMode.SCRIPT == _compilerSettings.submitMode;
        } else {
            return super.isScriptMode();
        }
    }

    @Override
    public boolean isLegacyTypeSystem() {
        if (_compilerSettings != null) {
            return CompilerSettings.TypeSystem.LEGACY == _compilerSettings.typeSystem;
        } else {
            return super.isLegacyTypeSystem();
        }
    }

    /**
     * With non-null settings, statement submit mode turns on step-by-step compilation. The
     * submit-mode, odps2 type-system, Hive-compatible and task-major-version keys are removed
     * before the settings' own flags are written into the properties, so stale values from earlier
     * settings do not remain. Null leaves properties and step mode unchanged but still clears the
     * stored settings.
     */
    public StudioCompileCommand setCompilerSettings(CompilerSettings compilerSettings) {
        if (compilerSettings != null) {
            setStepByStep(compilerSettings.submitMode == CompilerSettings.SubmitMode.STATEMENT);
            Properties properties = getProperties();
            properties.remove(OdpsFlags.Sql.ODPS_SQL_SUBMIT_MODE.getName());
            properties.remove(OdpsFlags.Sql.ODPS_TYPE_SYSTEM_ODPS2.getName());
            properties.remove(OdpsFlags.Sql.ODPS_SQL_HIVE_COMPATIBLE.getName());
            properties.remove("odps.task.major.version");
            setProperties(StudioCompilerParameters.createCompilerFlagSet(compilerSettings).toProperties(properties));
        }
        _compilerSettings = compilerSettings;

        return this;
    }

    public CompilerSettings getCompilerSettings() {
        return _compilerSettings;
    }

    /**
     * Requires a target file, or Objects.requireNonNull throws NullPointerException; it turns code
     * generation back on and adds a "pot" output format.
     */
    public void setNeedGeneratePOT() {
        Objects.requireNonNull(_targetFile);
        setParseOnly(false);
        setStopBeforeCodeGen(false);
        addFormat("pot").setOutput(new SimpleCompilerOutput());
    }

    /**
     * Applies only to text headed to the server: "select 1" becomes "select 1 ;", and setInput is
     * called again so the inherited input matches the stored text.
     */
    public void appendSemiColonToSqlTextIfNecessary() {
        if (_submitToServer && _text != null) {
            if (!_text.trim().endsWith(";")) {
                _text = _text + " ;";
                setInput(_name, _text);
            }
        }
    }

    /**
     * True when both commands target the same project with equal compiler settings and their texts
     * match. If the other text contains macros, this command's macros are substituted into it
     * before comparing with this text. This command's targetProject and compiler settings must be
     * non-null.
     */
    public boolean hasSameCompileResult(StudioCompileCommand otherCommand) {
        if (targetProject.equals(otherCommand.targetProject) && this._compilerSettings.equals(otherCommand._compilerSettings)) {
            if (CompileUtil.hasMacro(otherCommand._text)) {
                String actualText = CompileUtil.replaceMacros(otherCommand._text, getMacros());
                return _text.equals(actualText);
            } else {
                return _text.equals(otherCommand._text);
            }
        }
        return false;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        this._text = text;
    }

    public String getTargetFile() {
        return _targetFile;
    }

    public void setTargetFile(String outputFile) {
        this._targetFile = outputFile;
    }

    public StudioOdpsProject getTargetProject() {
        return targetProject;
    }

    /**
     * A null project is ignored, leaving the previous project and Odps metadata in place.
     */
    public void setTargetProject(StudioOdpsProject targetProject) {
        if (targetProject != null) {
            this.targetProject = targetProject;
            this.setOdps(targetProject.getMeta());
        }
    }

    public String getOutputBase() {
        return _outputBase;
    }

    public void setOutputBase(String _outputBase) {
        this._outputBase = _outputBase;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getName() {
        return _name;
    }

    public void setName(String _name) {
        this._name = _name;
    }

    public boolean isSubmitToServer() {
        return _submitToServer;
    }

    public void setSubmitToServer(boolean isSubmit) {
        _submitToServer = isSubmit;
    }

    public Properties getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(Properties additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    @Override
    public StudioCompileCommand clone() throws CloneNotSupportedException {
        StudioCompileCommand param = (StudioCompileCommand) super.clone();
        param.setTargetFile(getTargetFile());
        param.setOutputBase(getOutputBase());
        param.setSubmitToServer(isSubmitToServer());
        param.setText(getText());
        param.setName(getName());
        param.setJobName(getJobName());
        param.setCompilerSettings(getCompilerSettings());
        param.setTargetProject(getTargetProject());

        // Each Properties set is replaced by its own copy, so changes to the clone's tables do not
        // reach the original; compiler settings and target project remain shared references.
        if (getProperties() != null) {
            param.setProperties((Properties) getProperties().clone());
        }
        if (getMacros() != null) {
            param.setMacros((Properties) getMacros().clone());
        }
        if (getAdditionalProperties() != null) {
            param.setAdditionalProperties((Properties) getAdditionalProperties().clone());
        }
        return param;
    }
}
