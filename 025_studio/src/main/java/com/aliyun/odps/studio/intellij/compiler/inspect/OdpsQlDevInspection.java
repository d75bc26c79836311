/*
 * Warns when a file bound to a non-development project refers to a table or function whose project
 * qualifier ends in "_dev". For each element, the visitor first asks ConfigUtil for the project
 * configured for the element's file. If there is none, or that project is itself a dev project,
 * nothing is checked. Otherwise table-name and function-name elements are examined through their
 * syntax-tree nodes, and the two isDev overloads decide whether the qualifier carries the suffix.
 */
package com.aliyun.odps.studio.intellij.compiler.inspect;

import com.aliyun.odps.compiler.QualifiedName;
import com.aliyun.odps.compiler.TableNameRef;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class OdpsQlDevInspection extends LocalInspectionTool {
    public static final String DESCRIPTION_TEMPLATE = IntelliJStudioBundle.get("inspect.tip.dev");

    @NotNull
    @Override
    public String getGroupDisplayName() {
        return IntelliJStudioBundle.get("inspect.group");
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return IntelliJStudioBundle.get("inspect.name.dev");
    }

    @NotNull
    @Override
    public String getShortName() {
        return "OdpsQlDevInspection";
    }

    @NotNull
    @Override
    public HighlightDisplayLevel getDefaultLevel() {
        return HighlightDisplayLevel.WARNING;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new PsiElementVisitor() {
            @Override
            public void visitElement(PsiElement psiElement) {

                // This lookup runs for every visited element, before its node type is tested.
                StudioOdpsProject odpsProject =
                    ConfigUtil.getFileOdpsProject(psiElement.getProject(), psiElement.getContainingFile()
                        .getVirtualFile());

                // A file with no configured project, or whose project name ends in "_dev", gets no
                // warnings. For example, a file in project "sales_dev" may refer to
                // "sales_dev.orders" without a report.
                if (odpsProject != null && !isDev(odpsProject.getProjectName())) {
                    if (OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.TableNameContext.class)) {
                        OdpsqlPsiElement psi = (OdpsqlPsiElement) psiElement;
                        // Table-name elements whose AST is null or is not a TableNameRef fail the
                        // instanceof test and are skipped.
                        if (psi.getAst() instanceof TableNameRef) {
                            TableNameRef tableNameRef = (TableNameRef) psi.getAst();
                            // getName() is the qualified name, so only its project qualifier is
                            // tested for the suffix; a table named "x_dev" does not match.
                            if (isDev(tableNameRef.getName())) {
                                holder.registerProblem(psiElement, DESCRIPTION_TEMPLATE, null);
                            }
                        }
                    } else if (OdpsqlPsiUtil.isOfOdpsqlType(psiElement, OdpsParser.FunctionNameContext.class)) {
                        OdpsqlPsiElement psi = (OdpsqlPsiElement) psiElement;
                        if (psi.getAst() instanceof QualifiedName) {
                            QualifiedName functionName = (QualifiedName) psi.getAst();
                            // A function name with no project qualifier has a null project part,
                            // so an unqualified call never triggers the warning.
                            if (isDev(functionName)) {
                                holder.registerProblem(psiElement, DESCRIPTION_TEMPLATE, null);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Returns false when the name has no project part; otherwise it tests the text from name()
     * with the string overload.
     */
    private boolean isDev(QualifiedName name) {
        return name.getProjectName() != null && isDev(name.getProjectName().name());
    }

    private boolean isDev(String projectName) {
        // The test is case-sensitive and looks only at the end of the name: "proj_dev" matches,
        // while "proj_DEV" and "proj_dev2" do not. A null name yields false.
        return projectName != null && projectName.endsWith("_dev");
    }
}
