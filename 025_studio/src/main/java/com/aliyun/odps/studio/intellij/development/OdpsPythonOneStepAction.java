/*
 * Opens a one-step dialog that deploys a Python UDF file as both a resource and a function.
 * actionPerformed takes the file from the action event and asks getOdpsClass for its UDF class
 * name and type. It then loads any earlier deploy, resource and function checkpoints saved for
 * that file and pre-fills a DevOneStepPanel with them. Only after the panel validates on OK does
 * the dialog close and addResourceAndFunction run with the same project, file, form and class
 * pair.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.development.DeploySaveRecord;
import com.aliyun.odps.studio.development.DevOneStepPanel;
import com.aliyun.odps.studio.development.DevType;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.DataWorksIntegrationUtil;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.python.PythonFileType;

public class OdpsPythonOneStepAction extends OdpsDevOneStepAction {

    @Override
    public void actionPerformed(AnActionEvent anActionEvent) {
        // Without a project explorer there is nothing to deploy against, so the action ends
        // silently before any usage is recorded.
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(anActionEvent.getProject());
        if (projectExplorer == null) {
            return;
        }

        // Usage is counted each time the dialog is opened, whether or not a deployment follows.
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.UDF_DEPLOY_PYTHON_UDF);

        Project project = anActionEvent.getProject();
        VirtualFile pythonFile = anActionEvent.getData(PlatformDataKeys.VIRTUAL_FILE);
        Pair<String, DevType> classAndType = getOdpsClass(project, pythonFile);
        String resourceFile = pythonFile.getPath();

        // Three separate checkpoints let the panel restore earlier deploy, resource and function
        // inputs for this same file.
        DeploySaveRecord record = readCheckPoint(pythonFile);
        BaseSavedRecord resourceRecord = DataWorksIntegrationUtil.readCheckPoint(pythonFile,
                DataWorksIntegrationUtil.BASE_RESOURCE_CHECK_POINT);
        BaseSavedRecord functionRecord = DataWorksIntegrationUtil.readCheckPoint(pythonFile,
                DataWorksIntegrationUtil.BASE_FUNCTION_CHECK_POINT);
        DevOneStepPanel form = new DevOneStepPanel(projectExplorer, classAndType.getSecond(), resourceFile,
                                                   classAndType.getFirst(), record, resourceRecord, functionRecord);
        DialogBuilder dialog = new DialogBuilder().title(StudioBundle.msg("oneStep.dialog.pythonTitle"))
                .centerPanel(form);
        dialog.setOkOperation(() -> {
            // Returning without closing keeps the dialog open so invalid input can be corrected;
            // nothing is deployed on that path.
            if (!form.validateInput()) {
                return;
            }
            dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
            // The deploy starts only after the dialog has closed with the OK exit code.
            addResourceAndFunction(project, pythonFile, form, classAndType);
        });
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.ADD_RESOURCE.getHelpId());
        dialog.show();
    }

    /**
     * Yields the UDF main class paired with PYTHON_UDF only when the file has the Python file
     * type, is not a runnable script, and OdpsDevUtil finds a main class in it; every other case,
     * including a null project or file, returns null.
     */
    @Override
    public Pair<String, DevType> getOdpsClass(Project project, VirtualFile virtualFile) {
        if (project == null || virtualFile == null) { return null; }

        if (virtualFile.getFileType() instanceof PythonFileType) {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
            if (!OdpsDevUtil.isRunnableScript(psiFile)) {
                String pythonUdfMainClass = OdpsDevUtil.getPythonUdfMainClass(psiFile);
                if (pythonUdfMainClass != null) {
                    return new Pair<>(pythonUdfMainClass, DevType.PYTHON_UDF);
                }
            }
        }
        return null;
    }
}
