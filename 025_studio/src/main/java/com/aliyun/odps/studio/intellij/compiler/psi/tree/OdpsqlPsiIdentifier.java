/*
 * A named PSI element for an identifier, whose name is its source text and which cannot be
 * renamed. Navigation first finds the project explorer and the project bound to the containing
 * file. It then asks the syntax-tree helpers whether the identifier belongs to a table reference
 * or a function call and opens the matching detail view. A name without a project qualifier is
 * resolved in the file's own project. Built-in functions open nothing.
 */
package com.aliyun.odps.studio.intellij.compiler.psi.tree;

import com.aliyun.odps.compiler.FunctionCall;
import com.aliyun.odps.compiler.Identifier;
import com.aliyun.odps.compiler.QualifiedName;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.TableNameRef;
import com.aliyun.odps.studio.compiler.OdpsqlStnUtil;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.IncorrectOperationException;

import org.antlr.v4.runtime.ParserRuleContext;
import org.jetbrains.annotations.NotNull;

public class OdpsqlPsiIdentifier extends OdpsqlPsiElement implements PsiNamedElement {
    public OdpsqlPsiIdentifier(ASTNode node, ParserRuleContext ctx, Identifier ast) {
        super(node, ctx, ast);
    }

    @Override
    public String getName() {
        return getText();
    }

    @Override
    public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
        // Renaming is refused for every name.
        throw new IncorrectOperationException();
    }

    @Override
    public void navigate(boolean requestFocus) {
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(getProject());
        StudioOdpsProject odpsProject = getOdpsProject();
        // With no explorer, or no project bound to the file, there is nothing to show.
        if (odpsProject == null || projectExplorer == null) {
            return;
        }
        SyntaxTreeNode tableStn = OdpsqlStnUtil.getTable(getAst());
        // A table reference wins; the function-call lookup runs only when no table reference is
        // found.
        if (tableStn != null && tableStn instanceof TableNameRef) {
            TableNameRef tableNameRef = (TableNameRef) tableStn;
            Identifier prjId = tableNameRef.getName().getProjectName();
            // For example, a table written as tbl uses the file's project, while proj.tbl uses
            // proj.
            String project = prjId == null ? odpsProject.getProject() : prjId.name();
            String table = tableNameRef.getName().getName().name();
            projectExplorer.showTableDetail(odpsProject, project, table);
        } else {
            FunctionCall fc = OdpsqlStnUtil.getFunctionCall(getAst());
            if (fc != null) {
                QualifiedName qn = fc.getName();
                // Built-in functions get no detail view, so navigation stops here.
                if (odpsProject.isBuildInFunction(qn.getName().name())) {
                    return;
                }
                Identifier prjId = qn.getProjectName();
                String project = prjId == null ? odpsProject.getProject() : prjId.name();
                String function = qn.getName().name();
                projectExplorer.showFunctionDetail(odpsProject, project, function);
            }
        }
    }

    private StudioOdpsProject getOdpsProject() {
        Project project = getProject();
        // Returns null when the element has no project.
        if (project != null) {
            VirtualFile vf = getContainingFile().getVirtualFile();
            return ConfigUtil.getFileOdpsProject(project, vf);
        }
        return null;
    }
}
