// Stand-in for the IntelliJ Platform 183 class com.intellij.json.JsonParserDefinition (of the JSON plug-in bundled
// with the IDE, absent from the Debian jars).
package com.intellij.json;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.DummyLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

/**
 * The PSI of a JSON file: the file holds its text as one token (the host does not parse JSON any further).
 */
public class JsonParserDefinition implements ParserDefinition {
    public static final IFileElementType FILE = new IFileElementType(JsonLanguage.INSTANCE);
    public static final IElementType TEXT = new IElementType("JSON_TEXT", JsonLanguage.INSTANCE);

    @Override
    public Lexer createLexer(Project project) {
        return new DummyLexer(TEXT);
    }

    @Override
    public PsiParser createParser(Project project) {
        return (root, builder) -> {
            PsiBuilder.Marker file = builder.mark();
            while (!builder.eof()) {
                builder.advanceLexer();
            }
            file.done(root);
            return builder.getTreeBuilt();
        };
    }

    @Override
    public IFileElementType getFileNodeType() {
        return FILE;
    }

    /**
     * These three sets are empty here, as the one-token lexer makes no whitespace, comment or
     * string tokens; the JSON plug-in gives real token sets for each.
     */
    @Override
    public TokenSet getWhitespaceTokens() {
        return TokenSet.EMPTY;
    }

    @Override
    public TokenSet getCommentTokens() {
        return TokenSet.EMPTY;
    }

    @Override
    public TokenSet getStringLiteralElements() {
        return TokenSet.EMPTY;
    }

    @Override
    public PsiElement createElement(ASTNode node) {
        return new ASTWrapperPsiElement(node);
    }

    @Override
    public PsiFile createFile(FileViewProvider viewProvider) {
        return new PsiFileBase(viewProvider, JsonLanguage.INSTANCE) {
            @Override
            public FileType getFileType() {
                return JsonFileType.INSTANCE;
            }
        };
    }
}
