/*
 * Runs one configuration. It compiles the target script with StudioOdpsCompiler, then either
 * stops, submits the result as a job tracked in a console, or sends the script text to an external
 * command-line client. The compile logger is tied to the script's virtual file, and any failure
 * during the run is logged there instead of being thrown. Run-specific input is set on a clone of
 * the configuration's command. A null result means no process was started.
 */
package com.aliyun.odps.studio.intellij.script;

import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.studio.common.OdpsFlagSet;
import com.aliyun.odps.studio.compiler.StudioOdpsCompileResult;
import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.terminal.TerminalUtils;
import com.aliyun.odps.studio.intellij.StudioMain;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.integration.terminal.JdkBundleUtil;
import com.aliyun.odps.studio.intellij.job.ui.result.RunningWindowSession;
import com.aliyun.odps.studio.intellij.script.action.AbstractOdpsQLScriptAction;
import com.aliyun.odps.studio.job.submit.SetCommand;
import com.aliyun.odps.studio.job.submit.StudioCompileCommand;
import com.aliyun.odps.studio.job.submit.StudioJob;
import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.SearchScopeProvider;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class OdpsRunProfileState implements RunProfileState {

    private final ExecutionEnvironment environment;
    private final OdpsRunConfiguration runConfiguration;

    public OdpsRunProfileState(ExecutionEnvironment environment, OdpsRunConfiguration odpsRunConfiguration) {

        this.environment = environment;
        this.runConfiguration = odpsRunConfiguration;
    }

    @Override
    public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        StudioCompileCommand parameters = runConfiguration.getParameters();
        // Usage is counted as a submit or a local compile, based on the stored command before any
        // run-specific changes.
        if (parameters.isSubmitToServer()) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.STUDIO_PROJECT_SUBMIT);
        } else {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.STUDIO_PROJECT_LOCAL_COMPILE);
        }
        // Refreshes first so that a file changed on disk outside the IDE is found in its current
        // state.
        VirtualFile vf = LocalFileSystem.getInstance().refreshAndFindFileByPath(parameters.getTargetFile());
        CompileInformationWindowLogger logger
                = new CompileInformationWindowLogger(environment.getProject(), vf);

        try {
            StudioCompileCommand command = parameters.clone();
            // This block is skipped for AbstractOdpsQLScriptAction.executor. Other executors
            // compile the current editor document text, unsaved edits included, and always submit.
            if (executor != AbstractOdpsQLScriptAction.executor) {
                command.setInput(vf.getName(), FileDocumentManager.getInstance().getDocument(vf).getText());
                command.setSubmitToServer(true);
                ConfigUtil.initCompileParameters(environment.getProject(), command);
            }

            StudioOdpsCompileResult compileResult
                    = new StudioOdpsCompiler(command.getTargetProject().getMeta(), command.getCompilerSettings(), logger).compile(command);

            // A null compile result, or a command that only compiles, ends the run here without a
            // process.
            if (compileResult == null || !command.isSubmitToServer()) {
                return null;
            }

            compileResult.setSessionId(CompilerSettingUtil.readSessionIdFromVirtualFile(vf));

            OdpsFlagSet flagSet = SetCommand.gatherFlags(command, false);
            // Three cases use the job submission path: a session id is present, the script has no
            // console command, or the gathered flags select script mode. Anything else goes to the
            // command-line client in the else branch.
            if (compileResult.getSessionId() != null || !compileResult.isHasConsoleCommand()
                    || SetCommand.isScriptMode(flagSet)) {

                // Submission is the default; the user is asked only when compilation failed and
                // left a non-blank error message.
                int submit = Messages.YES;

                String msg = compileResult.getErrorMsg();
                if (!compileResult.isCompiledSuccess(true) && StringUtil.isNotBlank(msg)) {
                    String title = StudioBundle.msg("compileResultView.compile.error.title");
                    // Long error text is shortened before it is shown in the dialog.
                    msg = StringUtil.cutOffIfTooLong(msg, StudioBundle.msg("compileResultView.compile.error.tooLong"));
                    msg += "\n" + StudioBundle.msg("compileResultView.compile.error.confirm");
                    submit = Messages.showYesNoDialog(environment.getProject(), msg, title, "submit", "cancel", null, null);
                }

                if (submit == Messages.YES) {
                    StudioJob studioJob = new StudioJob(compileResult, command, logger, StudioMain.getUserAgentString());
                    // A job with no nodes has nothing to submit, so no process is started.
                    if (!CollectionsUtil.isNotEmpty(studioJob.getNodeMap())) {
                        return null;
                    }

                    ConsoleView consoleView = buildConsoleView();
                    RunningWindowSession session = new RunningWindowSession(environment.getProject(), consoleView,
                            command.getTargetProject(), true);
                    ScriptSubmitProcessHandler processHandler = new ScriptSubmitProcessHandler(environment, studioJob, session);
                    if (!processHandler.submitScript()) {
                        return null;
                    }

                    // The listener reports termination, and attaching the console routes the
                    // handler's output into it.
                    ProcessTerminatedListener.attach(processHandler);
                    consoleView.attachToProcess(processHandler);

                    return new DefaultExecutionResult(session, processHandler, AnAction.EMPTY_ARRAY);
                }

            } else {

                File propFile = command.getTargetProject().getProjectAccess().asPropsFile();
                GeneralCommandLine commandLine = new GeneralCommandLine(TerminalUtils.getCommand(propFile));

                commandLine.addParameter("-e");
                // The flags are rendered as a SQL prefix ahead of the script, and each run of
                // newlines becomes one space; for example "a\n\nb" is sent as "a b".
                commandLine.addParameter(flagSet.toSql() + command.getText().replaceAll("\n+", " "));

                commandLine.withWorkDirectory(TerminalUtils.getWorkingDir());
                String jvmBootPath = JdkBundleUtil.getBootJvmPath();
                // The boot JVM path is passed only when one is found; otherwise the client uses
                // its default environment.
                if (StringUtil.isNotBlank(jvmBootPath)) {
                    commandLine.withEnvironment("INTELLIJ_BOOT_JAVA", jvmBootPath);
                }

                ProcessHandler processHandler = new OSProcessHandler(commandLine) {
                    @Override
                    protected void onOSProcessTerminated(int exitCode) {
                        super.onOSProcessTerminated(exitCode);
                        // After the client exits, cached user, role and package names are reloaded
                        // only for the kinds the compile result marks as changed.
                        if (compileResult.isUserChanged()) {
                            parameters.getTargetProject().loadUserNames();
                        }
                        if (compileResult.isRoleChanged()) {
                            parameters.getTargetProject().loadRoleNames();
                        }
                        if (compileResult.isPackageChanged()) {
                            parameters.getTargetProject().loadPackageNames();
                        }
                    }
                };

                ConsoleView consoleView = buildConsoleView();
                RunningWindowSession session = new RunningWindowSession(environment.getProject(), consoleView,
                        command.getTargetProject(), false);
                ProcessTerminatedListener.attach(processHandler);
                consoleView.attachToProcess(processHandler);
                return new DefaultExecutionResult(session, processHandler, AnAction.EMPTY_ARRAY);
            }
        } catch (Throwable t) {
            // Any Throwable, runtime errors included, is written to the compile logger, and
            // execute falls through to return null.
            logger.log(LogLevel.ERROR.getSeverity(), null,
                    com.intellij.openapi.util.text.StringUtil.getThrowableText(t));
        }

        return null;
    }

    private ConsoleView buildConsoleView() {
        Project project = environment.getProject();
        GlobalSearchScope searchScope = SearchScopeProvider.createSearchScope(project, environment.getRunProfile());
        TextConsoleBuilder consoleBuilder = TextConsoleBuilderFactory.getInstance().createBuilder(project, searchScope);
        // Viewer mode makes the console read-only. Registering it with the project disposes it
        // when the project closes.
        consoleBuilder.setViewer(true);
        ConsoleView consoleView = consoleBuilder.getConsole();
        Disposer.register(project, consoleView);
        return consoleView;
    }
}
