/*
 * Creates ODPS Java modules in the new-project wizard. setupRootModel first records the
 * command-line client jars, and the JUnit and Hamcrest jars, as module libraries. It then copies
 * the bundled examples and warehouse directories into the new module and project and registers src
 * and examples as source paths. Only after that does it delegate to JavaModuleBuilder, whose setup
 * reads the libraries and paths recorded before it. getCustomOptionsStep adds
 * OdpsJavaModuleWizardStep, and the remaining overrides give the wizard its name, description,
 * icons, id, weight and group.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.FileUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.development.OdpsJavaUtil;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.intellij.ide.util.projectWizard.JavaModuleBuilder;
import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.io.FileUtils;
import org.hamcrest.SelfDescribing;
import org.jetbrains.annotations.Nullable;
import org.junit.Test;

public class OdpsJavaModuleBuilder extends JavaModuleBuilder {
    /**
     * Any class packed with the plugin's resources serves as the anchor for finding the examples
     * and warehouse folders on the class path.
     */
    private final static Class CLASS_IN_COMMON_PACKAGE = StudioManager.class;
    private static final String SOURCE = "src";
    private static final String EXAMPLES = "examples";
    private static final String WAREHOUSE = "warehouse";

    @Override
    public void setupRootModel(final ModifiableRootModel modifiableRootModel) throws ConfigurationException {
        // Library paths are only recorded on the builder at this point; they are attached when the
        // superclass sets up the root model.
        for (String lib : OdpsJavaUtil.getCmdLibJars()) {
            addModuleLibrary(lib, null);
        }
        for (String lib : getJUnitLibs()) {
            addModuleLibrary(lib, null);
        }
        // init source: src and examples
        setUpSource(modifiableRootModel);
        super.setupRootModel(modifiableRootModel);
    }

    private void setUpSource(ModifiableRootModel rootModel) {
        try {
            // src is registered as a source path even though nothing is copied into it. The empty
            // second element is the package prefix.
            String srcPath = getContentEntryPath() + File.separator + SOURCE;
            addSourcePath(Pair.create(srcPath, ""));
            String examplesPath = getContentEntryPath() + File.separator + EXAMPLES;
            File examplesFile = new File(examplesPath);
            // The warehouse goes under the project base path, while examples go under the module's
            // content entry.
            String warehousePath = rootModel.getProject().getBasePath() + File.separator + WAREHOUSE;
            File warehouseFile = new File(warehousePath);
            // getResource("") resolves the anchor class's package directory. Its protocol shows
            // whether the plugin is running from a jar or from class folders on disk.
            URL url = CLASS_IN_COMMON_PACKAGE.getResource("");
            if (url != null && url.getProtocol().equals("jar")) {
                // resources are packed in the plugin jar
                String fullPath = url.toExternalForm();
                // Keeps everything up to and including '!/'. For example,
                // 'jar:file:/p/plugin.jar!/com/x/' becomes 'jar:file:/p/plugin.jar!/', the jar
                // root to which the folder names are appended.
                String rootPath =
                    fullPath.substring(0, fullPath.indexOf("!/") + 2);
                // get example
                URL connUrl =
                    new URL(rootPath + EXAMPLES);
                JarURLConnection exampleCon =
                    (JarURLConnection)connUrl.openConnection();
                // Copies the jar's examples entries into the module's examples folder through the
                // jar connection.
                FileUtil.copyJarResourceToFolder(exampleCon, examplesFile);
                // get warehouse
                connUrl =
                    new URL(rootPath + WAREHOUSE);
                JarURLConnection warehouseCon =
                    (JarURLConnection)connUrl.openConnection();
                FileUtil.copyJarResourceToFolder(warehouseCon, warehouseFile);
            } else {
                // resources are plain directories on the class path
                URL exampleUrl =
                    CLASS_IN_COMMON_PACKAGE.getClassLoader().getResource(EXAMPLES);
                // Here the resources are plain directories, so their URLs convert directly to
                // files and are copied recursively.
                FileUtils.copyDirectory(new File(exampleUrl.toURI()), examplesFile);
                // get warehouse
                URL warehouseUrl =
                    CLASS_IN_COMMON_PACKAGE.getClassLoader().getResource(WAREHOUSE);
                FileUtils.copyDirectory(new File(warehouseUrl.toURI()), warehouseFile);
            }
            // examples becomes a source path only after both copies succeed. Any exception skips
            // this step, and the error is logged and shown to the user rather than stopping module
            // creation.
            addSourcePath(Pair.create(examplesPath, ""));
        } catch (Exception e) {
            StudioUIManager.getInstance().getUI().logErrorAndNotice(OdpsJavaModuleBuilder.class,
                    "setup source error", e);
        }
    }

    @Override
    @Nullable
    public ModuleWizardStep getCustomOptionsStep(WizardContext context, Disposable parentDisposable) {
        OdpsJavaModuleWizardStep step = new OdpsJavaModuleWizardStep();
        // Registering the step under the wizard's disposable ties the step's disposal to the
        // wizard.
        Disposer.register(parentDisposable, step);
        return step;
    }

    @Nullable
    private List<String> getJUnitLibs() {
        // Each path is the jar that holds the named class, so the module links the same JUnit and
        // Hamcrest jars the IDE itself loaded.
        List<String> result = new ArrayList<>(6);
        // junit and hamcrest
        result.add(PathManager.getJarPathForClass(Test.class));
        result.add(PathManager.getJarPathForClass(SelfDescribing.class));
        return result;
    }

    @Override
    public String getName() {
        return StudioBundle.msg("java.projectWizard.name");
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
        return "ODPS_JAVA_MODULE";
    }

    @Override
    public int getWeight() {
        // The weight and the parent group place this builder among the ODPS module builders in the
        // wizard.
        return -1;
    }

    @Override
    public String getParentGroup() {
        return "OdpsModuleGroup";
    }
}
