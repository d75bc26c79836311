/*
 * Connects ODPS SQL to the IDE's find-usages feature. The words scanner tokenizes files with the
 * SQL lexer so identifiers can be indexed. canFindUsagesFor limits searches to named elements
 * whose syntax node is a table or a function, and getType and getNodeText label each hit from the
 * PSI tree and the syntax tree. The static findUsages method starts the same search from outside
 * the editor: it wraps a table or function name in a one-statement script, parses that script and
 * hands the matching identifier element to the find manager.
 */
package com.aliyun.odps.studio.intellij.compiler.findusages;

import com.aliyun.odps.compiler.FunctionCall;
import com.aliyun.odps.compiler.SyntaxTreeNode;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.studio.compiler.OdpsqlStnUtil;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLLexer;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlElementType;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTokenType;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiIdentifier;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.find.FindManager;
import com.intellij.lang.cacheBuilder.DefaultWordsScanner;
import com.intellij.lang.cacheBuilder.WordsScanner;
import com.intellij.lang.findUsages.FindUsagesProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public class OdpsqlFindUsagesProvider implements FindUsagesProvider {

    /**
     * Fallback label from getType when no enclosing ODPS SQL element other than an identifier is
     * found.
     */
    private static final String IDENTIFIER_TYPE = "Identifier";

    @Override
    public WordsScanner getWordsScanner() {   // Search usage 的时候首先需要 token 化
        // DefaultWordsScanner takes its token sets in the order identifiers, comments, literals,
        // so only IDENTIFIER tokens are indexed as code words, and comment and string-literal text
        // is classified separately.
        return new DefaultWordsScanner(new OdpsQLLexer(),
                                       TokenSet.create(OdpsqlTokenType.IDENTIFIER),
                                       TokenSet.create(OdpsqlTokenType.COMMENT),
                                       TokenSet.create(OdpsqlTokenType.STRING_LITERAL));
    }

    @Override
    public boolean canFindUsagesFor(@NotNull PsiElement psiElement) {
        if (psiElement instanceof PsiNamedElement) {
            // Resolves the named element to an identifier backed by a syntax-tree node; a null
            // result means there is no such node, and the element is rejected.
            OdpsqlPsiIdentifier identifier = OdpsqlPsiUtil.getIdentifierWithSyntaxNode(psiElement);
            if (identifier != null)
                return OdpsqlStnUtil.isTableOrFunction(identifier.getAst());  // 只支持表、函数
        }
        return false;
    }

    @Override
    public String getHelpId(@NotNull PsiElement psiElement) {
        // Each call records a find-usage event in module statistics before returning the help id.
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.STUDIO_PROJECT_FIND_USAGE);
        return StudioHelpManagerImpl.HelpID.CREATE_SCRIPT_FILE.getHelpId();
    }

    @Override
    public String getType(@NotNull PsiElement element) {
        // Walks up the parents to the nearest ODPS SQL PSI element whose parse type is not
        // IDENTIFIER, skipping foreign elements as well; e.g. identifier inside identifier inside
        // X yields X's type name, and reaching the root yields "Identifier".
        for (PsiElement e = element; e != null; e = e.getParent()) {
            if (e instanceof OdpsqlPsiElement) {
                OdpsqlElementType type = ((OdpsqlPsiElement) e).getPtType();
                if (OdpsqlTypes.IDENTIFIER.equals(type)) {
                    continue;  // 跳过 IDENTIFIER，取最近的外层类型
                }
                return type.getName();
            }
        }
        return IDENTIFIER_TYPE;
    }

    @Override
    public String getDescriptiveName(@NotNull PsiElement element) {
        // Always requests the full name, so descriptions prefer the table or function-call form
        // taken from the syntax tree.
        return getNodeText(element, true);
    }

    @Override
    public String getNodeText(@NotNull PsiElement element, boolean useFullName) {
        // The syntax tree is consulted only when useFullName is set and the element is an ODPS SQL
        // element; a table node wins over a function call, and anything else falls back to the raw
        // source text.
        if (useFullName && element instanceof OdpsqlPsiElement) {
            SyntaxTreeNode stn = ((OdpsqlPsiElement) element).getAst();

            SyntaxTreeNode table = OdpsqlStnUtil.getTable(stn);
            if (table != null)
                return table.toString();

            FunctionCall functionCall = OdpsqlStnUtil.getFunctionCall(stn);
            if (functionCall != null)
                return functionCall.toString();
        }
        return element.getText();
    }

    /**
     * A table is placed after FROM in a "from X select *;" statement and a function becomes a
     * zero-argument call, so the parser builds a table or function node around the name; any other
     * entity kind leaves mockSql null and nothing happens.
     */
    public static void findUsages(String endpoint, OdpsEntity odpsEntity) {  //手动调用且支持语法树的查找表引用和函数引用
        String mockSql = null;
        if (odpsEntity instanceof Table) {
            mockSql = "from " + odpsEntity.getName() + " select *;";
        } else if (odpsEntity instanceof Function) {
            mockSql = "select " + odpsEntity.getName() + "();";
        }
        if (mockSql != null) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.STUDIO_PROJECT_FIND_USAGE);
            Project project = ConfigUtil.getCurrentProject();
            // The in-memory script is tied to the ODPS project looked up from the endpoint and the
            // entity's own project name.
            StudioOdpsProject odpsProject = ConfigUtil.getOdpsProject(endpoint, odpsEntity.getProject());
            VirtualFile virtualFile = new OdpsScriptVirtualFile(odpsProject, "mock script file", mockSql);

            PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
            // Parsing the script gives a PSI file, and the identifier whose text equals the entity
            // name becomes the element the search starts from.
            PsiElement identifier = OdpsqlPsiUtil.findIdentifierWithText(psiFile, odpsEntity.getName());

            FindManager.getInstance(project).findUsages(identifier);
        }
    }
}
