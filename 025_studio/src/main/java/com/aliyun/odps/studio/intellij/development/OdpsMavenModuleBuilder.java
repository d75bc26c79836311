/*
 * Creates a Maven module that starts with example sources, a sample local warehouse and SDK
 * dependencies. setupRootModel fixes the Maven coordinates, lets the Maven builder create the
 * module, and then copies resources bundled with the plugin: from jar entries when packaged, from
 * directories otherwise. The examples folder becomes a test source root. pom properties and
 * dependencies are then added inside a write command, either at once or after project startup when
 * the project is not yet initialized. The wizard is reduced to the Maven properties step.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.FileUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ui.configuration.ModulesProvider;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.DisposeAwareRunnable;
import com.intellij.util.xml.DomUtil;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;

import javax.swing.Icon;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.dom.MavenDomUtil;
import org.jetbrains.idea.maven.dom.model.MavenDomProjectModel;
import org.jetbrains.idea.maven.dom.model.MavenDomProperties;
import org.jetbrains.idea.maven.model.MavenId;
import org.jetbrains.idea.maven.project.MavenProjectsManager;
import org.jetbrains.idea.maven.wizards.MavenModuleBuilder;
import org.jetbrains.idea.maven.wizards.SelectPropertiesStep;

public class OdpsMavenModuleBuilder extends MavenModuleBuilder {

    /**
     * Only an anchor for locating bundled resources: its package URL shows whether the plugin runs
     * from a jar or from directories.
     */
    private static final Class CLASS_IN_COMMON_PACKAGE = StudioManager.class;
    private static final String EXAMPLES = "examples";
    private static final String WAREHOUSE = "warehouse";

    private static final String SDK_VERSION_KEY = "sdk.version";
    /**
     * Each SDK dependency uses this placeholder as its version, and addDependency defines the
     * matching sdk.version property in the pom, so all SDK artifacts share one version.
     */
    private static final String VERSION_PLACEHOLDER = "${" + SDK_VERSION_KEY + "}";
    private static final String SDK_VERSION_VALUE = "0.31.4-public";
    private static final String JDK_VERSION_VALUE = "1.8";
    private static final String SDK_GROUP_ID = "com.aliyun.odps";
    private static final String USER_GROUP_ID = "com.aliyun.odps.myJava";

    /**
     * Sized to exactly the eight entries filled in the static block; adding a dependency needs
     * both a bigger array and another assignment, or the loop meets a null.
     */
    private static MavenId[] dependencyMavenIds = new MavenId[8];

    static {
        dependencyMavenIds[0] = new MavenId(SDK_GROUP_ID, "odps-sdk-core", VERSION_PLACEHOLDER);
        dependencyMavenIds[1] = new MavenId(SDK_GROUP_ID, "odps-sdk-udf", VERSION_PLACEHOLDER);
        dependencyMavenIds[2] = new MavenId(SDK_GROUP_ID, "odps-udf-local", VERSION_PLACEHOLDER);
        dependencyMavenIds[3] = new MavenId(SDK_GROUP_ID, "odps-sdk-mapred", VERSION_PLACEHOLDER);
        dependencyMavenIds[4] = new MavenId(SDK_GROUP_ID, "odps-mapred-local", VERSION_PLACEHOLDER);
        dependencyMavenIds[5] = new MavenId(SDK_GROUP_ID, "odps-sdk-graph", VERSION_PLACEHOLDER);
        dependencyMavenIds[6] = new MavenId(SDK_GROUP_ID, "odps-graph-local", VERSION_PLACEHOLDER);
        dependencyMavenIds[7] = new MavenId("junit", "junit", "4.12");
    }

    @Override
    public void setupRootModel(ModifiableRootModel rootModel) throws ConfigurationException {
        // Group id is fixed, the artifact id is the module name and the version is 1.0-SNAPSHOT;
        // it is set before the base builder runs so that builder sees it.
        setProjectId(new MavenId(USER_GROUP_ID, rootModel.getModule().getName(), "1.0-SNAPSHOT"));
        super.setupRootModel(rootModel);
        addDependencyAndExamples(rootModel);
    }

    @Override
    public ModuleWizardStep[] createWizardSteps(@NotNull WizardContext wizardContext, @NotNull ModulesProvider modulesProvider) {
        // Only the Maven properties step is shown, so the user cannot change the coordinates set
        // in setupRootModel.
        return new ModuleWizardStep[]{new SelectPropertiesStep(wizardContext.getProject(), this)};
    }

    private void addDependencyAndExamples(ModifiableRootModel rootModel) {
        // copy example codes
        addExampleCodes(rootModel);

        // add dependency
        Project project = rootModel.getProject();
        // In a brand-new project the project is not initialized yet, so pom editing waits for a
        // post-startup activity. The wrapper skips it if the project has been disposed by then.
        if (project.isInitialized()) {
            addDependency(rootModel);
        } else {
            StartupManager.getInstance(project).registerPostStartupActivity(
                    DisposeAwareRunnable.create(() -> addDependency(rootModel), project));
        }
    }

    private void addDependency(ModifiableRootModel rootModel) {
        Project project = rootModel.getProject();

        // Auto-import is turned on so the dependencies written below are imported without a manual
        // reimport.
        MavenProjectsManager.getInstance(project).getImportingSettings().setImportAutomatically(true);

        // The pom is expected directly under the content entry path; if it is not found, the model
        // lookup gets a null file.
        String pomXml = getContentEntryPath() + File.separator + "pom.xml";
        VirtualFile pom = LocalFileSystem.getInstance().findFileByPath(pomXml);
        final MavenDomProjectModel mavenModel = MavenDomUtil.getMavenDomProjectModel(project, pom);

        // pom edits change the PSI, which must happen inside a write command; the command is tied
        // to the pom file for undo.
        new WriteCommandAction(project, "Add Maven Dependency", DomUtil.getFile(mavenModel)) {

            @Override
            protected void run(@NotNull Result result) throws Throwable {
                createMavenProperty(mavenModel, SDK_VERSION_KEY, SDK_VERSION_VALUE);
                createMavenProperty(mavenModel, "maven.compiler.source", JDK_VERSION_VALUE);
                createMavenProperty(mavenModel, "maven.compiler.target", JDK_VERSION_VALUE);
                // Dependencies are added in array order, so the pom lists the SDK artifacts first
                // and junit last.
                for (MavenId mavenId : dependencyMavenIds) {
                    MavenDomUtil.createDomDependency(mavenModel, null, mavenId);
                }
            }

        }.execute();
    }

    private void addExampleCodes(ModifiableRootModel rootModel) {
        // Any failure while copying or registering is logged and reported to the user, and module
        // creation continues without examples or warehouse.
        try {
            String examplesPath = getContentEntryPath() + File.separator + EXAMPLES;
            File examplesFile = new File(examplesPath);
            String warehousePath = rootModel.getProject().getBasePath() + File.separator + WAREHOUSE;
            File warehouseFile = new File(warehousePath);

            // An empty name resolves to the anchor class's own package, so the protocol shows how
            // the plugin is packaged.
            URL url = CLASS_IN_COMMON_PACKAGE.getResource("");

            // resources packaged in a jar are copied from the jar entries
            if (url != null && url.getProtocol().equals("jar")) {
                String fullPath = url.toExternalForm();
                // Keeps everything up to and including "!/". For example,
                // "jar:file:/p/x.jar!/com/a/" becomes "jar:file:/p/x.jar!/", the jar root where
                // the examples and warehouse folders sit.
                String rootPath = fullPath.substring(0, fullPath.indexOf("!/") + 2);

                JarURLConnection exampleCon = (JarURLConnection) new URL(rootPath + EXAMPLES).openConnection();
                FileUtil.copyJarResourceToFolder(exampleCon, examplesFile);

                JarURLConnection warehouseCon = (JarURLConnection) new URL(rootPath + WAREHOUSE).openConnection();
                FileUtil.copyJarResourceToFolder(warehouseCon, warehouseFile);
            } else {
                // otherwise the resources are plain directories
                URL exampleUrl = CLASS_IN_COMMON_PACKAGE.getClassLoader().getResource(EXAMPLES);
                FileUtils.copyDirectory(new File(exampleUrl.toURI()), examplesFile);

                URL warehouseUrl = CLASS_IN_COMMON_PACKAGE.getClassLoader().getResource(WAREHOUSE);
                // The warehouse goes to the project base path, not the module path, which matches
                // where the run configuration looks for it.
                FileUtils.copyDirectory(new File(warehouseUrl.toURI()), warehouseFile);
            }

            ContentEntry contentEntry = doAddContentEntry(rootModel);
            // The files were written with java.io, so the virtual file system is refreshed before
            // the folder can be found. The true flag registers examples as a test source root.
            VirtualFile exampleSource = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(examplesFile);
            contentEntry.addSourceFolder(exampleSource, true);
        } catch (Exception e) {
            StudioUIManager.getInstance().getUI().logErrorAndNotice(OdpsMavenModuleBuilder.class, "addExampleCodes error", e);
        }
    }

    @Override
    public ModuleWizardStep getCustomOptionsStep(WizardContext context, Disposable parentDisposable) {
        // Returning null leaves out the extra options page, leaving only the properties step from
        // createWizardSteps.
        return null;
    }

    /**
     * Creates the properties tag when missing and appends a child tag holding the value. Existing
     * tags with the same name are not checked, so a second call adds a duplicate.
     */
    private void createMavenProperty(@NotNull MavenDomProjectModel model, @NotNull final String enteredName, @NotNull final String selectedString) {
        MavenDomProperties mavenDomProperties = model.getProperties();
        XmlTag xmlTag = mavenDomProperties.ensureTagExists();
        XmlTag propertyTag = xmlTag.createChildTag(enteredName, xmlTag.getNamespace(), selectedString, false);
        xmlTag.add(propertyTag);
    }

    @Override
    public String getPresentableName() {
        return StudioBundle.msg("java.projectWizard.name");
    }

    @Override
    public String getDescription() {
        return StudioBundle.msg("java.projectWizard.desc");
    }

    @Override
    public Icon getBigIcon() {
        return Icons.ODPS32;
    }

    @Override
    public Icon getNodeIcon() {
        return Icons.ODPS16;
    }

    @Override
    public String getBuilderId() {
        return "ODPS_MAVEN_MODULE";
    }

    @Override
    public int getWeight() {
        // A negative weight affects where this builder appears among the wizard's module types.
        return -1;
    }

    @Override
    public String getParentGroup() {
        return "OdpsModuleGroup";
    }
}
