/*
 * Adds a "new class" action that offers fifteen template kinds in a create-from-template dialog
 * and checks the typed name before the dialog may close. The chosen code template is rendered into
 * a `.java` file in the selected package directory. The first class in that file is returned, and
 * the caret is then placed after the class name. The action is offered only when exactly one
 * directory is selected and it lies in the sources of a Java module.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.intellij.ide.IdeBundle;
import com.intellij.ide.IdeView;
import com.intellij.ide.actions.CreateFileFromTemplateDialog;
import com.intellij.ide.actions.JavaCreateTemplateInPackageAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.module.JavaModuleType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiBundle;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiNameHelper;
import com.intellij.util.IncorrectOperationException;

import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class CreateOdpsJavaAction extends JavaCreateTemplateInPackageAction<PsiClass> implements DumbAware {

    /**
     * These template names are lookup keys for `getCodeTemplate` in `doCreate`, so each must match
     * a registered code template exactly.
     */
    @NonNls private final String UDF_TEMPLATE = "MaxCompute UDF";
    @NonNls private final String UDAF_TEMPLATE = "MaxCompute UDAF";
    @NonNls private final String UDTF_TEMPLATE = "MaxCompute UDTF";
    @NonNls private final String MR_DRIVER_TEMPLATE = "MaxCompute MR Driver";
    @NonNls private final String MAPPER_TEMPLATE = "MaxCompute Mapper";
    @NonNls private final String REDUCER_TEMPLATE = "MaxCompute Reducer";
    @NonNls private final String STORAGE_HANDLER_TEMPLATE = "MaxCompute StorageHandler";
    @NonNls private final String EXTRACTOR_TEMPLATE = "MaxCompute Extractor";
    @NonNls private final String OUTPUTER_TEMPLATE = "MaxCompute Outputer";
    @NonNls private final String UDJ_TEMPLATE = "MaxCompute UDJ";
    @NonNls private final String GRAPH_LOADER_TEMPLATE = "MaxCompute GraphLoader";
    @NonNls private final String GRAPH_VERTEX_TEMPLATE = "MaxCompute Vertex";
    @NonNls private final String GRAPH_VERTEX_RESOLVER_TEMPLATE = "MaxCompute VertexResolver";
    @NonNls private final String GRAPH_COMBINER_TEMPLATE = "MaxCompute Combiner";
    @NonNls private final String GRAPH_AGGREGATOR_TEMPLATE = "MaxCompute Aggregator";

    public CreateOdpsJavaAction() {
        super(StudioBundle.msg("java.projectWizard.name"), StudioBundle.msg("java.projectWizard.desc"), Icons.JAVA, true);
    }

    @Override
    protected void buildDialog(Project project, PsiDirectory directory, CreateFileFromTemplateDialog.Builder builder) {
        // Usage is recorded every time the dialog is built, before any kind is picked or the
        // dialog is confirmed.
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.UDF_CREATE_JAVA_UDF);
            // Each kind pairs a label and an icon with the template name that `doCreate` later
            // receives; the five graph kinds share one generic icon.
            builder.setTitle(StudioBundle.msg("java.create.new.class"))
                    .addKind("UDF", Icons.UDF, UDF_TEMPLATE)
                    .addKind("UDAF", Icons.UDAF, UDAF_TEMPLATE)
                    .addKind("UDTF", Icons.UDTF, UDTF_TEMPLATE)
                    .addKind("Driver", Icons.DRIVER, MR_DRIVER_TEMPLATE)
                    .addKind("Mapper", Icons.MAPPER, MAPPER_TEMPLATE)
                    .addKind("Reducer", Icons.REDUCER, REDUCER_TEMPLATE)
                    .addKind("StorageHandler", Icons.STORAGE_HANDLER, STORAGE_HANDLER_TEMPLATE)
                    .addKind("Extractor", Icons.EXTRACTOR, EXTRACTOR_TEMPLATE)
                    .addKind("Outputer", Icons.OUTPUTER, OUTPUTER_TEMPLATE)
                    .addKind("UDJ", Icons.UDJ, UDJ_TEMPLATE)
                    .addKind("GraphLoader", Icons.ODPS, GRAPH_LOADER_TEMPLATE)
                    .addKind("Vertex", Icons.ODPS, GRAPH_VERTEX_TEMPLATE)
                    .addKind("VertexResolver", Icons.ODPS, GRAPH_VERTEX_RESOLVER_TEMPLATE)
                    .addKind("Combiner", Icons.ODPS, GRAPH_COMBINER_TEMPLATE)
                    .addKind("Aggregator", Icons.ODPS, GRAPH_AGGREGATOR_TEMPLATE);
        builder.setValidator(new InputValidatorEx() {
            @Override
            public String getErrorText(String inputString) {
                // Empty input returns no error text, so no message appears before typing;
                // `canClose` still rejects it.
                if (inputString.length() > 0) {
                    // The whole input must first be a valid qualified name, so `a.b.1C` fails here
                    // before any name rule applies.
                    if (!PsiNameHelper.getInstance(project).isQualifiedName(inputString)) {
                        return "This is not a valid Java qualified name";
                    }
                    // Only the part after the last dot is checked by the name rule; for
                    // `com.example.MyUdf` the dot is at index 11, leaving `MyUdf`.
                    int dotIndex = inputString.lastIndexOf(".");
                    String className;
                    if (dotIndex > 0) {
                        className = inputString.substring(dotIndex + 1);
                    } else {
                        className = inputString;
                    }
                    // `canClose` treats a null result here as valid input.
                    return OdpsUtil.validateName(className);
                }
                return null;
            }

            @Override
            public boolean checkInput(String inputString) {
                // Always true, so the OK button stays enabled and rejection happens only in
                // `canClose`.
                return true;
            }

            @Override
            public boolean canClose(String inputString) {
                // Needs both non-blank input and no error text; blank input, which `getErrorText`
                // lets through as empty, is stopped here.
                return !StringUtil.isEmptyOrSpaces(inputString) && getErrorText(inputString) == null;
            }
        });
    }

    @Override
    protected String removeExtension(String templateName, String className){
        // Drops a typed `.java` suffix so `Foo.java` becomes `Foo`; the template name plays no
        // part.
        return StringUtil.trimEnd(className, ".java");
    }

    @Override
    protected String getErrorTitle() {
        return IdeBundle.message("title.cannot.create.class");
    }

    @Override
    protected String getActionName(PsiDirectory directory, String newName, String templateName) {
        // The progress title joins the directory's package name with the new name; package
        // `com.demo` and name `MyUdf` give `com.demo.MyUdf`.
        return IdeBundle.message("progress.creating.class", StringUtil.getQualifiedName(
                JavaDirectoryService.getInstance().getPackage(directory).getQualifiedName(), newName));
    }

    @Override
    public boolean startInWriteAction() {
        // Returning false means the base action does not wrap creation in a write action.
        return false;
    }

    @Override
    protected final PsiClass doCreate(PsiDirectory dir, String className, String templateName) throws IncorrectOperationException {
        Project project = dir.getProject();
        FileTemplate template = FileTemplateManager.getInstance(project).getCodeTemplate(templateName);
        Properties defaultProperties = FileTemplateManager.getInstance(project).getDefaultProperties();
        // The default properties act as fallbacks behind this object, while the template's name
        // attribute is set to the entered class name.
        Properties properties = new Properties(defaultProperties);
        properties.setProperty(FileTemplate.ATTRIBUTE_NAME, className);
        String ext = StdFileTypes.JAVA.getDefaultExtension();
        // The file name adds the Java file type's default extension, so `MyUdf` becomes
        // `MyUdf.java`.
        String fileName = className + "." + ext;

        PsiElement element;
        try {
            element = FileTemplateUtil.createFromTemplate(template, fileName, properties, dir);
        } catch (Exception e) {
            LOG.error(e);
            return null;
        }
        if (element == null) {
            return null;
        }
        // The cast relies on the template producing a Java file.
        PsiJavaFile file = (PsiJavaFile) element.getContainingFile();

        PsiClass[] classes = file.getClasses();
        // A template whose output contains no class is reported as an error naming both the class
        // and the template.
        if (classes.length < 1) {
            throw new IncorrectOperationException(PsiBundle.message("psi.error.incorrect.class.template.message", className, templateName));
        }
        // If the template yields several classes, only the first is used for navigation and
        // post-processing.
        return classes[0];
    }

    @Override
    protected PsiElement getNavigationElement(@NotNull PsiClass createdElement) {
        // Navigation lands on the class's opening brace.
        return createdElement.getLBrace();
    }

    @Override
    protected void postProcess(PsiClass createdElement, String templateName, Map<String, String> customProperties) {
        super.postProcess(createdElement, templateName, customProperties);
        // Runs after the base post-processing so the final caret position is just after the class
        // name.
        moveCaretAfterNameIdentifier(createdElement);
    }

    @Override
    protected boolean isAvailable(DataContext dataContext) {
        final Project project = CommonDataKeys.PROJECT.getData(dataContext);
        final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
        // The action needs a project and exactly one selected directory; a multi-directory
        // selection hides it.
        if (view == null || view.getDirectories().length != 1 || project == null) {
            return false;
        }
        final ProjectFileIndex index = ProjectRootManager.getInstance(project).getFileIndex();

        // The selected directory must belong to a Java module and lie in its source content;
        // anything else, including a directory with no module, returns false.
        final VirtualFile sourceRoot = view.getDirectories()[0].getVirtualFile();
        final Module module = index.getModuleForFile(sourceRoot);
        if (module != null) {
            if (ModuleUtil.getModuleType(module) instanceof JavaModuleType) {
                return index.isInSource(sourceRoot);
            }
        }
        return false;
    }
}
