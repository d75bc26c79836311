/*
 * Adds a "new file" action offering four Python template kinds, checks the whole entered name with
 * the shared name rule, and creates the file from the chosen code template in the selected
 * directory. Usage is recorded after the dialog is configured.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.intellij.ide.actions.CreateFileFromTemplateAction;
import com.intellij.ide.actions.CreateFileFromTemplateDialog;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NonNls;

public class CreateOdpsPythonAction extends CreateFileFromTemplateAction implements DumbAware {

    /**
     * Each value is the exact lookup key passed to `getCodeTemplate`, so it must match a
     * registered code template name as written.
     */
    @NonNls private final String UDF_TEMPLATE = "MaxCompute Python UDF.py";
    @NonNls private final String UDAF_TEMPLATE = "MaxCompute Python UDAF";
    @NonNls private final String UDTF_TEMPLATE = "MaxCompute Python UDTF";
    @NonNls private final String PYODPS_TEMPLATE = "MaxCompute PyODPS Script.py";

    public CreateOdpsPythonAction() {
        super(StudioBundle.msg("python.projectWizard.name"), StudioBundle.msg("python.projectWizard.desc"), Icons.PYTHON);
    }

    @Override
    protected void buildDialog(Project project, PsiDirectory directory, CreateFileFromTemplateDialog.Builder builder) {
        builder.setTitle(StudioBundle.msg("python.create.new.class"))
                .addKind("python UDF", Icons.UDF, UDF_TEMPLATE)
                .addKind("python UDAF", Icons.UDAF, UDAF_TEMPLATE)
                .addKind("python UDTF", Icons.UDTF, UDTF_TEMPLATE)
                .addKind("PyODPS Script", Icons.PYODPS, PYODPS_TEMPLATE);
        builder.setValidator(new InputValidatorEx() {
            @Override
            public String getErrorText(String inputString) {
                // Unlike the Java action, the whole input goes to the name rule with no package
                // splitting; empty input shows no error.
                if (inputString.length() > 0) {
                    return OdpsUtil.validateName(inputString);
                }
                return null;
            }

            @Override
            public boolean checkInput(String inputString) {
                return true;
            }

            @Override
            public boolean canClose(String inputString) {
                // Blank input, or any input with error text, keeps the dialog open.
                return !StringUtil.isEmptyOrSpaces(inputString) && getErrorText(inputString) == null;
            }
        });
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.UDF_CREATE_PYTHON_UDF);
    }

    @Override
    protected String getActionName(PsiDirectory directory, String newName, String templateName) {
        // The action name is the dialog title plus a space and the entered name.
        return StudioBundle.msg("python.create.new.class") + " " + newName;
    }

    @Override
    protected PsiFile createFile(String name, String templateName, PsiDirectory dir) {
        // The template is looked up by the kind's name and rendered by the base class helper into
        // the directory.
        FileTemplate template = FileTemplateManager.getInstance(dir.getProject()).getCodeTemplate(templateName);
        return createFileFromTemplate(name, template, dir);
    }
}
