/*
 * Singleton holder whose static factory wraps an integer token type in a new TokenTypeInspector on
 * each call.
 */
package com.aliyun.odps.studio.compiler;

public class OdpsLanguage {

    public static final OdpsLanguage INSTANCE = new OdpsLanguage();

    private OdpsLanguage(){
    }

    public static TokenTypeInspector inspectTokenType(int tokenType) {
        return new TokenTypeInspector(tokenType);
    }

}
