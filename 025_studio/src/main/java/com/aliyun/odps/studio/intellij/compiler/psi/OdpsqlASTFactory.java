/*
 * Builds the concrete AST nodes for OdpsQL. A composite whose type is an AntlrNodeHolder gets the
 * shared element type of its rule-context class and is tagged with the ANTLR node and the
 * compiler. OdpsQL leaves become keyword, comment or token nodes. Every other element type goes to
 * the default factory.
 */
package com.aliyun.odps.studio.intellij.compiler.psi;

import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiKeyword;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiToken;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.intellij.core.CoreASTFactory;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;

import org.antlr.v4.runtime.ParserRuleContext;
import org.jetbrains.annotations.NotNull;

public class OdpsqlASTFactory extends CoreASTFactory {

    @NotNull
    @Override
    public CompositeElement createComposite(IElementType i) {
        if (i instanceof AntlrNodeHolder) {
            ParserRuleContext antlrParseTreeNode = ((AntlrNodeHolder) i).getAntlrRuleContext();
            StudioOdpsCompiler compiler = ((AntlrNodeHolder) i).getCompiler();
            // The holder type is replaced by the cached type keyed by the context class, so all
            // nodes of one grammar rule share an element type. The per-node data travels in user
            // data instead, which OdpsqlPsiElementCreator reads back.
            CompositeElement compositeElement = super.createComposite(OdpsqlTypeCreator.getOrCreateElementType(antlrParseTreeNode.getClass()));
            compositeElement.putUserData(StudioDataKeys.ANTLR_PARSE_TREE_NODE, antlrParseTreeNode);
            compositeElement.putUserData(StudioDataKeys.COMPILER, compiler);
            return compositeElement;
        } else {
            return super.createComposite(i);
        }
    }

    @NotNull
    @Override
    public LeafElement createLeaf(@NotNull IElementType i, @NotNull CharSequence charSequence) {
        if (i instanceof OdpsqlElementType) {
            LeafElement e;
            OdpsqlElementType odpsqlElementType = (OdpsqlElementType) i;
            // Keyword leaves are chosen by the "KW_" prefix of the type's name.
            if (odpsqlElementType.getName().startsWith("KW_")) {
                e = new OdpsqlPsiKeyword(odpsqlElementType, charSequence);
            } else {
                e = createTokenOrComment(odpsqlElementType, charSequence);
            }
            return e;

        }
        return super.createLeaf(i, charSequence);
    }

    private LeafElement createTokenOrComment(IElementType type, @NotNull CharSequence textString) {
        // Types listed in OdpsqlTypes.COMMENT_TOKENS become comment leaves; every other type
        // becomes an OdpsqlPsiToken.
        return OdpsqlTypes.COMMENT_TOKENS.contains(type) ? this.createComment(type, textString)
               : new OdpsqlPsiToken(type, textString);
    }

}
