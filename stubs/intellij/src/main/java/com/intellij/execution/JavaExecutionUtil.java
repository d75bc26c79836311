// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.JavaExecutionUtil (Java plug-in, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.ClassUtil;

/**
 * Helpers of Java runs: the module of a class, its JVM name, the class of a one-class file.
 */
public class JavaExecutionUtil {
    public static Module findModule(PsiClass psiClass) {
        return ModuleUtilCore.findModuleForPsiElement(psiClass);
    }

    /** The JVM name of the class (with $ for nested classes). */
    public static String getRuntimeQualifiedName(PsiClass psiClass) {
        return ClassUtil.getJVMClassName(psiClass);
    }

    /** A location on a file that holds exactly one class moves to that class. */
    @SuppressWarnings("unchecked")
    public static Location stepIntoSingleClass(Location location) {
        if (location == null) {
            return null;
        }
        PsiElement element = location.getPsiElement();
        if (element instanceof PsiClassOwner) {
            PsiClass[] classes = ((PsiClassOwner) element).getClasses();
            if (classes.length == 1) {
                return new Location<>(classes[0]);
            }
        }
        return location;
    }
}
