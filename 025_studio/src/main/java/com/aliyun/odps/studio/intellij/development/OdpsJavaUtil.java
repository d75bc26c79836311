/*
 * Decides which MaxCompute development kind, if any, a Java class belongs to, and returns the
 * class paired with a DevType. Callers start from a PSI element, walking up its parent chain, or
 * from a virtual file, scanning the file's direct PSI children. Both routes feed one private
 * classifier that tries the UDF, MapReduce driver, unstructured, graph and UDJ tests in that order
 * and keeps the first match. The inheritance tests resolve SDK base classes by name in the class's
 * module scope, while the driver and graph tests match the class source text and the file's
 * imports.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.development.DevType;
import com.intellij.execution.JavaExecutionUtil;
import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiClassUtil;

import org.jetbrains.annotations.Nullable;

public class OdpsJavaUtil {
    @Nullable
    public static Pair<PsiClass, DevType> findOdpsJavaClass(PsiElement element) {
        // The walk starts at the element itself and returns the innermost ancestor class that
        // qualifies; it returns null once the parent chain runs out without a match.
        for (PsiElement current = element; current != null; current = current.getParent()) {
            Pair<PsiClass, DevType> pair = getOdpsJavaClass(current);
            if (pair != null) {
                return pair;
            }
        }
        return null;
    }

    public static Pair<PsiClass, DevType> getOdpsJavaClass(Project project, VirtualFile file) {
        // A null file or a non-Java file returns null before any PSI lookup is made.
        if (null == file || !(file.getFileType() instanceof JavaFileType)) {
            return null;
        }
        PsiManager manager = PsiManager.getInstance(project);
        PsiFile psiFile = manager.findFile(file);
        if (psiFile == null) {
            return null;
        }
        // Only direct children of the file are examined, so nested classes are never reported from
        // this entry point, and the first qualifying top-level class wins.
        for (PsiElement current : psiFile.getChildren()) {
            Pair<PsiClass, DevType> pair = getOdpsJavaClass(current);
            if (pair != null) {
                return pair;
            }
        }
        return null;
    }

    private static Pair<PsiClass, DevType> getOdpsJavaClass(PsiElement element) {
        // Checks run in a fixed order and stop at the first hit, so a class that extends both a
        // UDF base and UDJ is reported as UDF; non-class elements give null.
        if (element instanceof PsiClass) {
            PsiClass aClass = (PsiClass) element;
            if (isOdpsUDFClass(aClass, element.getManager())) {
                return new Pair<>(aClass, DevType.UDF);
            } else if (isOdpsDriverClass(aClass)) {
                return new Pair<>(aClass, DevType.MR);
            } else if (isUnstructuredClass(aClass, element.getManager())) {
                return new Pair<>(aClass, DevType.UNSTRUCTURED);
            } else if (isOdpsGraphClass(aClass)) {
                return new Pair<>(aClass, DevType.GRAPH);
            } else if (isOdpsUDJClass(aClass, element.getManager())) {
                return new Pair<>(aClass, DevType.UDJ);
            }
        }
        return null;
    }

    private static boolean isOdpsUDFClass(PsiClass aClass, PsiManager manager) {
        // Only classes accepted by PsiClassUtil.isRunnableClass with the public requirement
        // switched on are considered.
        if (!PsiClassUtil.isRunnableClass(aClass, true)) {
            return false;
        }
        Module module = JavaExecutionUtil.findModule(aClass);
        // The module-with-libraries scope lets the SDK jar on the module classpath resolve; if no
        // module is found, the project scope is used instead.
        GlobalSearchScope searchScope = (module != null) ? GlobalSearchScope.moduleWithLibrariesScope(module) :
                                        GlobalSearchScope.projectScope(manager.getProject());
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(manager.getProject());
        // Extending any of the four SDK bases, directly or through intermediate classes, counts as
        // a UDF.
        return isInherit(psiFacade, searchScope, aClass, "com.aliyun.odps.udf.UDF") ||
                isInherit(psiFacade, searchScope, aClass, "com.aliyun.odps.udf.UDTF") ||
                isInherit(psiFacade, searchScope, aClass, "com.aliyun.odps.udf.UDAF") ||
                isInherit(psiFacade, searchScope, aClass, "com.aliyun.odps.udf" +
                        ".Aggregator");
    }

    private static boolean isOdpsUDJClass(PsiClass aClass, PsiManager manager) {
        if (!PsiClassUtil.isRunnableClass(aClass, true)) {
            return false;
        }
        Module module = JavaExecutionUtil.findModule(aClass);
        GlobalSearchScope searchScope = (module != null) ? GlobalSearchScope.moduleWithLibrariesScope(module) :
                                        GlobalSearchScope.projectScope(manager.getProject());
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(manager.getProject());
        // Only UDJ subclasses match here, and because UDJ is tested last, a class that matched an
        // earlier test never reaches this check.
        return isInherit(psiFacade, searchScope, aClass, "com.aliyun.odps" +
                ".udf.UDJ");
    }

    private static boolean isOdpsDriverClass(PsiClass aClass) {
        if (!PsiClassUtil.isRunnableClass(aClass, true)) {
            return false;
        }
        // A cheap text scan of the whole class source comes first: a class whose body calls
        // JobClient.runJob(job) passes, and so does any class containing ".submit", which the
        // import check below then narrows.
        if (!(aClass.getText().contains("JobClient.runJob") || aClass.getText().contains(".submit"))) {
            return false;
        }

        // Only top-level classes have the Java file as their parent, so nested driver classes are
        // rejected here.
        if (aClass.getParent() == null || !(aClass.getParent() instanceof PsiJavaFile)) {
            return false;
        }
        PsiJavaFile javaFile = (PsiJavaFile) aClass.getParent();
        PsiImportList importList = javaFile.getImportList();
        if (importList == null || importList.getImportStatements() == null) {
            return false;
        }
        for (PsiImportStatement importStatement: importList.getImportStatements()) {
            // The bare package name matches an on-demand import such as com.aliyun.odps.mapred.*,
            // whose qualified name is the package itself.
            if ("com.aliyun.odps.mapred.JobClient".equals(importStatement.getQualifiedName()) ||
                    "com.aliyun.odps.mapred.Job".equals(importStatement.getQualifiedName()) ||
                    "com.aliyun.odps.mapred".equals(importStatement.getQualifiedName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOdpsGraphClass(PsiClass aClass) {
        if (!PsiClassUtil.isRunnableClass(aClass, true)) {
            return false;
        }
        // Both fragments must appear, for example "new GraphJob()" together with "job.run()".
        if (!(aClass.getText().contains("new GraphJob") && aClass.getText().contains(".run"))) {
            return false;
        }

        if (aClass.getParent() == null || !(aClass.getParent() instanceof PsiJavaFile)) {
            return false;
        }
        PsiJavaFile javaFile = (PsiJavaFile) aClass.getParent();
        PsiImportList importList = javaFile.getImportList();
        if (importList == null || importList.getImportStatements() == null) {
            return false;
        }
        for (PsiImportStatement importStatement: importList.getImportStatements()) {
            // As with drivers, the package name covers a wildcard import of com.aliyun.odps.graph.
            if ("com.aliyun.odps.graph.GraphJob".equals(importStatement.getQualifiedName()) ||
                    "com.aliyun.odps.graph".equals(importStatement.getQualifiedName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUnstructuredClass(PsiClass aClass, PsiManager manager) {
        if (!PsiClassUtil.isRunnableClass(aClass, true)) {
            return false;
        }
        Module module = JavaExecutionUtil.findModule(aClass);
        GlobalSearchScope searchScope = (module != null) ? GlobalSearchScope.moduleWithLibrariesScope(module) :
                                        GlobalSearchScope.projectScope(manager.getProject());
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(manager.getProject());
        // Storage handlers, extractors and outputers all classify as unstructured, and this test
        // runs before the graph and UDJ tests.
        return isInherit(psiFacade, searchScope, aClass, "com.aliyun.odps.udf" +
                ".OdpsStorageHandler") ||
                isInherit(psiFacade, searchScope, aClass, "com.aliyun.odps" +
                        ".udf.Extractor") ||
                isInherit(psiFacade, searchScope, aClass, "com.aliyun.odps" +
                        ".udf.Outputer");
    }

    private static boolean isInherit(
        JavaPsiFacade psiFacade, GlobalSearchScope searchScope, PsiClass aClass, String parentClass) {
        // If the base class name does not resolve in the scope, for example because the SDK is not
        // on the module classpath, the result is false rather than an error; the true flag makes
        // isInheritor accept indirect subclasses.
        PsiClass udfClass = psiFacade.findClass(parentClass, searchScope);
        if (udfClass != null && aClass.isInheritor(udfClass, true)) {
            return true;
        } else {
            return false;
        }
    }
}
