/*
 * Supplies hover info and documentation popups for functions in the ODPSQL editor. For quick info,
 * a built-in function gets its declaration from BuiltinFunctionDocBuilder. Any other function call
 * gets the user function signature, either from the file's ODPS project or from a project named
 * before a dot. The full documentation popup covers built-in functions only. Built-in detection
 * maps the CAST, CASE and WHEN keywords to fixed entries and otherwise asks the file's project
 * whether the text names a built-in.
 */
package com.aliyun.odps.studio.intellij.compiler.documentation;

import com.aliyun.odps.studio.compiler.OdpsqlStnUtil;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiIdentifier;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.lang.documentation.AbstractDocumentationProvider;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public class OdpsqlDocumentationProvider extends AbstractDocumentationProvider {

    @Nullable
    @Override
    public String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
        String builtinFunctionName = getBuiltInFunctionName(element);
        // Built-ins are checked first, so a name that is both a built-in and a user function shows
        // the built-in declaration.
        if (builtinFunctionName != null) {
            return BuiltinFunctionDocBuilder.getFunctionDeclaration(builtinFunctionName);
        } else if (isFunction(element)) {
            return getUserFunctionSignature(element);
        }

        return null;
    }

    @Override
    public String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
        String builtinFunctionName = getBuiltInFunctionName(element);
        if (builtinFunctionName != null) {
            return BuiltinFunctionDocBuilder.getFunctionDocument(builtinFunctionName);
        } else {
            return null;
        }
    }

    private boolean isFunction(PsiElement element) {
        OdpsqlPsiIdentifier identifier = OdpsqlPsiUtil.getIdentifierWithSyntaxNode(element);
        if (identifier != null) {
            // True only when a function call is found for the identifier's syntax node.
            return OdpsqlStnUtil.getFunctionCall(identifier.getAst()) != null;
        }
        return false;
    }

    private String getBuiltInFunctionName(PsiElement element) {
        if (OdpsqlPsiUtil.isOfType(element, OdpsqlTypes.KW_CAST)) {
            // These keywords map to fixed entry names for the builtin.xml lookup; CASE and WHEN
            // share the "CASEWHEN" entry.
            return "CAST";
        } else if (OdpsqlPsiUtil.isOfType(element, OdpsqlTypes.KW_CASE)
                   || OdpsqlPsiUtil.isOfType(element, OdpsqlTypes.KW_WHEN)) {
            return "CASEWHEN";
        } else {
            StudioOdpsProject odpsProject = ConfigUtil.getFileOdpsProject(element.getProject(),
                                                                          element.getContainingFile().getVirtualFile()
                                                                                  );
            // Needs a project bound to the file; in a file without one, no identifier is treated
            // as a built-in.
            if (odpsProject != null && isFunction(element) && odpsProject.isBuildInFunction(element.getText())) {
                return element.getText();
            }
        }
        return null;
    }

    private String getUserFunctionSignature(PsiElement element) {
        StudioOdpsProject odpsProject = ConfigUtil.getFileOdpsProject(
            element.getProject(), element.getContainingFile().getVirtualFile()
                                                                     );
        if (odpsProject != null) {
            String function = element.getText();
            int dotPosition = function.indexOf(".");
            // With no dot, or a leading dot (position 0), the whole text is looked up in the
            // file's own project.
            if (dotPosition <= 0) {
                return odpsProject.getUserFunctionSignature(function);
            } else {
                // Splits at the first dot: "p1.f" looks up f in project p1 on the same endpoint as
                // the file's project, and "a.b.c" looks up "b.c" in project a. An unknown project
                // gives null.
                String project = function.substring(0, dotPosition);
                StudioOdpsProject otherProject = StudioManager.getInstance().getStudioOdpsProjects()
                        .get(odpsProject.getServiceProject().getEndpoint(),project);
                if (otherProject != null) {
                    String functionName = function.substring(dotPosition + 1);
                    return otherProject.getUserFunctionSignature(functionName);
                }
            }
        }
        return null;
    }
}
