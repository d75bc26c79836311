/*
 * Static helpers that inspect Python PSI to classify a script for MaxCompute tooling. One tells
 * whether a file can run as a unittest under the module's Python test runner. Another derives the
 * module.Class name of a Python UDF marked with the annotate decorator. The third recognises
 * PyODPS scripts, first from a saved synchronisation checkpoint and then from the file's
 * from-imports.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.intellij.integration.base.sync.SyncNodeToBaseAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyDecorator;
import com.jetbrains.python.psi.PyDecoratorList;
import com.jetbrains.python.psi.PyFile;
import com.jetbrains.python.psi.PyFromImportStatement;
import com.jetbrains.python.psi.PyImportStatementBase;
import com.jetbrains.python.testing.PythonTestConfigurationsModel;
import com.jetbrains.python.testing.PythonUnitTestUtil;
import com.jetbrains.python.testing.TestRunnerService;

public class OdpsPythonUtil {
    public static boolean isRunnableScript(PsiFile script) {
        if (null == script) {
            return false;
        }
        if (!(script instanceof PyFile)) {
            return false;
        }
        PyFile pyFile = (PyFile) script;

        // Without a module there is no test runner service to consult, so the file counts as not
        // runnable.
        Module module = ModuleUtilCore.findModuleForPsiElement(script);
        if (module == null) {
            return false;
        }
        TestRunnerService service = TestRunnerService.getInstance(module);
        // The module's configured test runner must be the unittest one; scripts under any other
        // runner are rejected even if they define test cases.
        if (!service.getProjectConfiguration().equals(PythonTestConfigurationsModel.PYTHONS_UNITTEST_NAME)) {
            return false;
        }
        // Any top-level unittest case class is enough, and nested classes are not scanned.
        for (PyClass aClass : pyFile.getTopLevelClasses()) {
            if (PythonUnitTestUtil.isUnitTestCaseClass(aClass)) {
                return true;
            }
        }

        return false;
    }

    public static String getPythonUdfMainClass(PsiFile script) {
        if (null == script) {
            return null;
        }
        if (!(script instanceof PyFile)) {
            return null;
        }
        PyFile pyFile = (PyFile) script;
        boolean containsAnnotations = false;
        // The annotate import must appear somewhere in the import block before any class decorator
        // is considered; without it the result is null.
        for (PyImportStatementBase importStatement : pyFile.getImportBlock()) {
            for (String str : importStatement.getFullyQualifiedObjectNames()) {
                if ("odps.udf.annotate".equals(str)) {
                    containsAnnotations = true;
                    break;
                }
            }
        }
        if (!containsAnnotations) {
            return null;
        }

        for (PyClass aClass : pyFile.getTopLevelClasses()) {
            PyDecoratorList list = aClass.getDecoratorList();
            if (null != list) {
                PyDecorator decorator = list.findDecorator("annotate");
                if (null != decorator) {
                    // 找到第一个注解为annotate的自定义函数。
                    String fileBaseName = pyFile.getName().substring(0, pyFile.getName().length() - 3);
                    return fileBaseName + "." + aClass.getName();
                }
            }
        }

        return null;
    }

    public static boolean isPyOdpsClass(Project project, VirtualFile file) {
        // A checkpoint that records the PYODPS node type decides at once, without parsing the
        // file.
        BaseSavedRecord bsr = SyncNodeToBaseAction.readCheckPoint(file);
        if (bsr != null && NodeType.PYODPS.equals(bsr.getNodeType())) {
            return true;
        }

        PsiManager manager = PsiManager.getInstance(project);
        PsiFile psiFile = manager.findFile(file);
        if ((null != psiFile) && (psiFile instanceof PyFile)) {
            PyFile pyFile = (PyFile) psiFile;
            for (PyFromImportStatement importStatement : pyFile.getFromImports()) {
                for (String str : importStatement.getFullyQualifiedObjectNames()) {
                    // Only from-imports are scanned and the comparison ignores case, so "from odps
                    // import ODPS" matches while a plain "import odps" does not.
                    if ("odps.inter.enter".equalsIgnoreCase(str) || "odps.ODPS".equalsIgnoreCase(str)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
