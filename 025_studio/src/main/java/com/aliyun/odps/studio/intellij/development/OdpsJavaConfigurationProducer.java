/*
 * Creates and recognises ODPS Java run configurations from an editor or project-view context. Both
 * overridden methods narrow the context location to a single class, ask
 * OdpsDevUtil.findOdpsJavaClass for that class and its DevType, and go on only when isRunnableType
 * accepts the type. setupConfigurationFromContext fills a new configuration with the module, the
 * type name and the main class. isConfigurationFromContext matches an existing configuration when
 * its module and run class equal those found for the context.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.development.DevType;
import com.intellij.execution.JavaExecutionUtil;
import com.intellij.execution.JavaRunConfigurationExtensionManager;
import com.intellij.execution.Location;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.junit.JavaRunConfigurationProducerBase;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

public class OdpsJavaConfigurationProducer extends JavaRunConfigurationProducerBase<OdpsJavaRunConfiguration>
    implements Cloneable {

    /**
     * Holds the class found by the most recent successful setupConfigurationFromContext call. Each
     * such call overwrites it, and a rejected context leaves it unchanged.
     */
    private PsiClass myPsiClass;

    public OdpsJavaConfigurationProducer() {
        super(OdpsJavaConfigurationType.getInstance());
    }

    @Override
    protected boolean setupConfigurationFromContext(
        OdpsJavaRunConfiguration configuration,
        ConfigurationContext context,
        Ref<PsiElement> sourceElement) {
        // stepIntoSingleClass narrows a file-level location to the class inside it, so a run
        // started on the file itself can still find the class; a null result means there is
        // nothing to configure.
        final Location location = JavaExecutionUtil.stepIntoSingleClass(context.getLocation());
        if (location == null) {
            return false;
        }
        final PsiElement element = location.getPsiElement();
        Pair<PsiClass, DevType> classAndType = OdpsDevUtil.findOdpsJavaClass(element);
        if (!isRunnableType(classAndType)) {
            return false;
        }
        myPsiClass = classAndType.getFirst();
        // A class that is no longer valid gets a null module instead of a module lookup on a stale
        // element.
        configuration.setModule(myPsiClass.isValid() ? ModuleUtilCore.findModuleForPsiElement(myPsiClass) : null);
        // Stores the DevType enum constant's name, not a display label.
        configuration.setOdpsJavaType(classAndType.getSecond().name());
        configuration.setMainClassName(JavaExecutionUtil.getRuntimeQualifiedName(myPsiClass));
        configuration.setGeneratedName();
        setupConfigurationModule(context, configuration);
        JavaRunConfigurationExtensionManager.getInstance().extendCreatedConfiguration(configuration, context.getLocation());
        return true;
    }

    @Override
    public boolean isConfigurationFromContext(
        OdpsJavaRunConfiguration runConfiguration, ConfigurationContext context) {
        final Location location = JavaExecutionUtil.stepIntoSingleClass(context.getLocation());
        if (location == null) {
            return false;
        }
        final Module configurationModule = runConfiguration.getConfigurationModule().getModule();
        // Comparing.equal counts two null modules as equal, so a context outside any module still
        // matches a configuration that has no module.
        if (!Comparing.equal(location.getModule(), configurationModule)) {
            return false;
        }
        final PsiElement element = location.getPsiElement();
        Pair<PsiClass, DevType> classAndType = OdpsDevUtil.findOdpsJavaClass(element);
        if (!isRunnableType(classAndType)) {
            return false;
        }
        // Both sides use the runtime qualified name, so a nested class is compared in its binary
        // form with '$'.
        return Comparing.strEqual(JavaExecutionUtil.getRuntimeQualifiedName(classAndType.getFirst()), runConfiguration.getRunClass());
    }

    private boolean isRunnableType(Pair<PsiClass, DevType> classAndType) {
        if (classAndType != null) {
            DevType type = classAndType.getSecond();
            // Only UDF, MR and graph classes produce a run configuration. Any other DevType is
            // rejected, and so is a null pair, which means no ODPS class was found.
            return type.isUDF() || type.isMR() || type.isGraph();
        }
        return false;
    }
}
