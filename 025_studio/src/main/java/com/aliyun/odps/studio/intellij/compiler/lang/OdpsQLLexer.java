/*
 * Adapts the studio ANTLR tokenizer to IntelliJ's lexer interface. start tokenizes the whole
 * requested range at once into a list. The getters then serve tokens lazily: when no token is
 * current they take the next one from the list, and advance only clears the current token. Token
 * offsets are relative to the range, so the range start is added back.
 */
package com.aliyun.odps.studio.intellij.compiler.lang;

import com.aliyun.odps.studio.compiler.StudioOdpsLexer;
import com.aliyun.odps.studio.intellij.compiler.psi.OdpsqlTypeCreator;
import com.intellij.lexer.LexerBase;
import com.intellij.psi.tree.IElementType;

import java.util.List;

import org.antlr.v4.runtime.Token;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsQLLexer extends LexerBase {
    private List<Token> _allTokens;
    private Token _currentToken;
    private int _current;
    /**
     * Only records initialState; the lexer never changes it.
     */
    private int _state;

    private CharSequence _buffer;
    private int _bufferStartOffset;
    private int _bufferEndOffset;

    @Override
    public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
        // Tokenizing only the requested slice makes token indices start at 0 within it, which
        // getTokenStart and getTokenEnd correct for.
        CharSequence actualBuffer = buffer.subSequence(startOffset, endOffset);

        _allTokens = StudioOdpsLexer.getTokensFromText(actualBuffer.toString());
        _current = 0;
        _currentToken = null;
        _state = initialState;

        _buffer = buffer;
        _bufferStartOffset = startOffset;
        _bufferEndOffset = endOffset;
    }

    @Override
    public int getState() {
        return _state;
    }

    @Nullable
    @Override
    public IElementType getTokenType() {
        // Lazy fetch: the first getter called after advance pulls the next token, and later
        // getters reuse it until the next advance.
        if (_currentToken == null) {
            locateToken();
        }

        int tokenType = _currentToken.getType();
        // -1 is ANTLR's EOF token type; returning null tells IntelliJ lexing is finished.
        if (tokenType == -1) {
            return null;
        }

        return OdpsqlTypeCreator.getOrCreateTokenType(tokenType);
    }

    @Override
    public int getTokenStart() {
        if (_currentToken == null) {
            locateToken();
        }

        // For example, a token starting at index 3 in a range that begins at offset 10 reports
        // start 13.
        return _currentToken.getStartIndex() + _bufferStartOffset;
    }

    @Override
    public int getTokenEnd() {
        if (_currentToken == null) {
            locateToken();
        }

        // ANTLR stop indices are inclusive while IntelliJ ends are exclusive, so 1 is added. A
        // token ending at index 4 with range start 10 reports end 15.
        return _currentToken.getStopIndex() + 1 + _bufferStartOffset;
    }

    @Override
    public void advance() {
        _currentToken = null;
    }

    @NotNull
    @Override
    public CharSequence getBufferSequence() {
        return _buffer;
    }

    @Override
    public int getBufferEnd() {
        return _bufferEndOffset;
    }

    /**
     * Past the end of the list this throws instead of returning a token.
     */
    private void locateToken() {
        if (_allTokens == null) {
            throw new AssertionError("Token list should not be null.");
        }

        if (_current < _allTokens.size()) {
            _currentToken = _allTokens.get(_current);
            _current++;
        } else {
            throw new IndexOutOfBoundsException("current token index is out of bounds");
        }
    }
}
