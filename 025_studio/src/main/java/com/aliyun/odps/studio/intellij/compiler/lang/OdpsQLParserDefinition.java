/*
 * Ties OdpsQL into IntelliJ by supplying its lexer, parser, file element type, PSI factories and
 * whitespace, comment and string token sets. createLexer and createParser return new instances on
 * every call, so no lexer state is shared between runs.
 */
package com.aliyun.odps.studio.intellij.compiler.lang;

import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlFileElementType;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlPsiElementCreator;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypes;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public class OdpsQLParserDefinition implements ParserDefinition {

    @NotNull
    @Override
    public PsiElement createElement(ASTNode node) {
        // PSI element creation is delegated to OdpsqlPsiElementCreator, which decides the element
        // class from the node.
        return OdpsqlPsiElementCreator.createPsi(node);
    }

    @NotNull
    @Override
    public Lexer createLexer(Project project) {
        // The lexer keeps its token list and position in fields, so each caller gets its own
        // instance.
        return new OdpsQLLexer();
    }

    @Override
    public PsiParser createParser(Project project) {
        return new OdpsQLParser();
    }

    @Override
    public IFileElementType getFileNodeType() {
        return OdpsqlFileElementType.INSTANCE;
    }

    @NotNull
    @Override
    public TokenSet getWhitespaceTokens() {
        return OdpsqlTypes.WHITESPACE_TOKENS;
    }

    @NotNull
    @Override
    public TokenSet getCommentTokens() {
        return OdpsqlTypes.COMMENT_TOKENS;
    }

    @NotNull
    @Override
    public TokenSet getStringLiteralElements() {
        return OdpsqlTypes.STRING_LITERAL_TOKENS;
    }

    @Override
    public PsiFile createFile(FileViewProvider viewProvider) {
        // Each OdpsQLFile starts with no compiled script attached.
        return new OdpsQLFile(viewProvider);
    }

    @Override
    public SpaceRequirements spaceExistanceTypeBetweenTokens(ASTNode left, ASTNode right) {
        // Returns MUST for every pair of tokens, so a space is always required between
        // neighbouring tokens.
        return SpaceRequirements.MUST;
    }
}
