/*
 * Puts a run icon in the gutter on the first token of each explain, exec or set-project statement
 * in an OdpsQL file. getInfo climbs from a token to the statement that encloses it. Only the token
 * whose offset equals the statement's start gets a marker, so each statement shows one icon. The
 * marker runs the statement text with the statement-mode flag. When the file has SET statements, a
 * second action runs the same text with their key/value pairs plus that flag.
 */
package com.aliyun.odps.studio.intellij.compiler.lineMarker;

import com.aliyun.odps.compiler.SetStatement;
import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.common.OdpsFlags;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiToken;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.aliyun.odps.studio.intellij.script.action.RunOdpsQLStatementAction;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsqlRunLineMarkerContributor extends RunLineMarkerContributor {
    @Nullable
    @Override
    public Info getInfo(@NotNull PsiElement element) {
        if (element instanceof OdpsqlPsiToken) {
            // An enclosing explain statement is looked up first, so it is preferred over any exec
            // or set-project parent.
            PsiElement stmt = OdpsqlPsiUtil.getFirstParentOfType(element,
                                                                 OdpsParser.ExplainStatementContext.class);
            if (stmt == null) {
                stmt = OdpsqlPsiUtil
                    .getFirstParentOfType(element,
                                          OdpsParser.ExecStatementContext.class,
                                          OdpsParser.SetProjectStatementContext.class);
            }
            if (stmt != null) {
                // Only the statement's first token qualifies; every other token of the statement
                // falls through to null, so no duplicate icons appear.
                if (element.getTextOffset() == stmt.getTextOffset()) {
                    List<AnAction> actions = new ArrayList<>();
                    Properties properties = new Properties();
                    properties.setProperty(OdpsFlags.ODPS_STATEMENT_MODE_FLAG.getName(),
                                           OdpsFlags.ODPS_STATEMENT_MODE_FLAG.getValue());
                    actions.add(new RunOdpsQLStatementAction(stmt.getText(), properties));
                    Properties additionalProperties = getAdditionalProperties(element);
                    // The second action appears only when the file yields at least one SET
                    // key/value pair. The mode flag is added after this check, so it cannot make
                    // the set non-empty on its own.
                    if (!additionalProperties.isEmpty()) {
                        additionalProperties.setProperty(OdpsFlags.ODPS_STATEMENT_MODE_FLAG.getName(),
                                                         OdpsFlags.ODPS_STATEMENT_MODE_FLAG.getValue());
                        actions.add(new RunOdpsQLStatementAction(stmt.getText(), additionalProperties));
                    }
                    return new Info(AllIcons.RunConfigurations.TestState.Run, null, actions.toArray(new AnAction[0]));
                }
            }
        }
        return null;
    }

    /**
     * Collects every SET statement in the containing file, not only those before this statement,
     * as key name to value. For duplicate keys the later one in list order wins, because put
     * overwrites. Elements whose AST is not a SetStatement are skipped.
     */
    private Properties getAdditionalProperties(PsiElement psiElement) {
        Properties properties = new Properties();
        List<OdpsqlPsiElement> psiElements = OdpsqlPsiUtil
            .findChildrenOfType(psiElement.getContainingFile(), OdpsParser.SetStatementContext.class);
        if (CollectionsUtil.isNotEmpty(psiElements)) {
            psiElements.forEach((ele) -> {
                if (ele.getAst() instanceof SetStatement) {
                    String key = ((SetStatement) ele.getAst()).getKey().name();
                    String value = ((SetStatement) ele.getAst()).getValue();
                    properties.put(key, value);
                }
            });
        }
        return properties;
    }
}
