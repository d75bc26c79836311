package com.aliyun.odps.compiler.parser;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Base class of every context the generated OdpsParser builds. The compiler keeps the syntax tree
 * node it builds for a context in {@link #data}.
 */
public class OdpsParserRuleContext extends ParserRuleContext {

    /**
     * This stays null until the compiler stores its syntax tree node for this context.
     */
    public Object data;

    public OdpsParserRuleContext() {
    }

    public OdpsParserRuleContext(ParserRuleContext parent, int invokingStateNumber) {
        super(parent, invokingStateNumber);
    }

    /**
     * The "-x" option of a statement. ANTLR reserves the rule name "options", so the grammar names
     * the rule optionsSpec and labels its alternative Options.
     */
    public OdpsParser.OptionsContext options() {
        // Returns the first Options child, or null when the statement has none.
        return getRuleContext(OdpsParser.OptionsContext.class, 0);
    }
}
