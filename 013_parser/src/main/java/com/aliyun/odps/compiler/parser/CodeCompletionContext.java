/*
 * Collects what may follow the caret: the token types the parser can match and the rules it can
 * enter, each paired with the rule it comes from. computeCodeCompletionSet starts a depth-first
 * ATN search at the parser's current state. While the rule being searched can end without another
 * token, it continues from the follow state in each invoking rule up the context chain. The found
 * set and the ruleEnds cache persist across calls, so each ATN state is searched at most once per
 * context.
 */
package com.aliyun.odps.compiler.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.atn.ATNState;
import org.antlr.v4.runtime.atn.NotSetTransition;
import org.antlr.v4.runtime.atn.RuleStopState;
import org.antlr.v4.runtime.atn.RuleTransition;
import org.antlr.v4.runtime.atn.Transition;
import org.antlr.v4.runtime.atn.WildcardTransition;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.misc.IntervalSet;

public class CodeCompletionContext {

    /**
     * Pairs of (token type, rule owning the transition that matches it).
     */
    private List<PredictResult> expectedTokensAtCaret = new ArrayList<PredictResult>();
    /**
     * Pairs of (called rule, calling rule), or (-1, rule) for a rule that can end at the caret.
     */
    private List<PredictResult> expectedNonTerminatedAtCaret = new ArrayList<PredictResult>();
    /**
     * Rule indices from the caret's rule outward through its invokers, filled on the first call
     * only.
     */
    private List<Integer> currentRule = new ArrayList<Integer>();

    /**
     * Get a set of tokens that are predicted to be legal at the caret position. Each entry
     * carries the token and the rule that derives it, for generating good suggestion.
     */
    public List<PredictResult> getExpectedTokensAtCaret() {
        return expectedTokensAtCaret;
    }

    public List<PredictResult> getExpectedNonTerminateAtCaret() {
        return expectedNonTerminatedAtCaret;
    }

    public List<Integer> getCurrentRuleAtCaret() {
        return currentRule;
    }

    public void computeCodeCompletionSet(OdpsParser parser) {
        // A state already searched would add nothing new.
        if(found.contains(parser.getState()))
            return;

        ATNState state = parser.getATN().states.get(parser.getState());
        ParserRuleContext ctx = parser.getContext();
        if(currentRule.size() == 0) {
            currentRule.add(state.ruleIndex);
            while (ctx != null && ctx.invokingState >= 0) {
                currentRule.add(parser.getATN().states.get(ctx.invokingState).ruleIndex);
                ctx = ctx.getParent();
            }
        }

        // reducible is true when the current rule can reach its end without another token, so
        // tokens after its call site in the caller are also possible.
        boolean reducible = find(parser, state, currentRule.get(0));
        ctx =  parser.getContext();
        ATNState invokingState =  state;
        while (ctx != null && ctx.invokingState >= 0 && reducible) {
            expectedNonTerminatedAtCaret.add(new PredictResult(-1, invokingState.ruleIndex));
            invokingState = parser.getATN().states.get(ctx.invokingState);
            // Resumes in the caller after the rule call; the invoking state's first transition is
            // the RuleTransition that made the call.
            reducible = find(parser, ((RuleTransition)invokingState.transition(0)).followState, invokingState.ruleIndex);
            ctx = ctx.getParent();
        }

    }

    private HashSet<Integer> found = new HashSet<Integer>();
    private HashMap<Integer, Boolean> ruleEnds = new HashMap<Integer, Boolean>();
    /**
     * Records every token type reachable from state without consuming a token, and returns whether
     * the stop state of rule from is reachable the same way. Token transitions are recorded but
     * not followed, so each path ends at its next token. A state seen before, or an invalid one,
     * counts as reaching the end only when it belongs to rule from.
     */
    private boolean find(Parser parser, ATNState state, int from) {
        if(parser == null || state == null || state.stateNumber < 0 || !found.add(state.stateNumber))
            return state != null && state.ruleIndex == from; // when a rule is reducible

        if(state instanceof RuleStopState)
            return state.ruleIndex == from;

        // DFS
        boolean result = false;
        for(Transition transition : state.getTransitions()) {
            // The called rule is searched for its own tokens; when it can end here, its follow
            // state is visited as part of the current rule.
            if(transition instanceof RuleTransition) {
                addIfNotExist(expectedNonTerminatedAtCaret, new PredictResult(transition.target.ruleIndex,
                        from));
                // Keyed by the called rule's start state, so whether a rule can end is computed
                // once and reused at every call site.
                Boolean ends = ruleEnds.get(transition.target.stateNumber);
                if(ends == null) {
                    ruleEnds.put(transition.target.stateNumber, false); // a rule still being searched does not end
                    ends = find(parser, transition.target, transition.target.ruleIndex);
                    ruleEnds.put(transition.target.stateNumber, ends);
                }
                if(ends)
                    result |= find(parser, ((RuleTransition)transition).followState, from);
            } else if(transition.isEpsilon()) {
                result |= find(parser, transition.target, from);
            } else if(transition.target.ruleIndex == OdpsParser.RULE_nonReserved
                    || transition.target.ruleIndex == OdpsParser.RULE_sql11ReservedKeywordsUsedAsIdentifier
                    || transition.target.ruleIndex == OdpsParser.RULE_odpsqlNonReserved) {
                // tokens of these rules are not suggested
                continue;
            } else {
                IntervalSet terminates = transition.label();
                if(transition.getClass() == WildcardTransition.class) {
                    // A wildcard stands for every token type from 1 to maxTokenType.
                    terminates = (IntervalSet.of(1, parser.getATN().maxTokenType)); // exclude -1 (eof)
                } else if (transition instanceof NotSetTransition) {
                    // A not-set matches the complement of its label within 1..maxTokenType.
                    terminates = terminates.complement(IntervalSet.of(1, parser.getATN().maxTokenType));
                } else if(terminates == null) {
                    continue;
                }
                for (Interval interval : terminates.getIntervals()) {
                    for (int i = interval.a; i <= interval.b; i++) {
                        addIfNotExist(expectedTokensAtCaret, new PredictResult(i,
                                transition.target.ruleIndex));
                    }
                }
            }
        }

        return result;
    }

    private void addIfNotExist(List<PredictResult> container, PredictResult predictResult) {
        if(!container.contains(predictResult))
            container.add(predictResult);
    }

    /**
     * Value equality lets addIfNotExist keep each pair only once.
     */
    public static class PredictResult {
        /**
         * Token type for expected tokens, rule index for expected nonterminates.
         */
        public int predictValue;
        /**
         * Rule index the prediction is attributed to.
         */
        public int derivationRule;

        public PredictResult(int value, int rule) {
            this.predictValue = value;
            this.derivationRule = rule;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PredictResult that = (PredictResult) o;
            return predictValue == that.predictValue && derivationRule == that.derivationRule;
        }

        @Override
        public int hashCode() {
            int result = predictValue;
            result = 31 * result + derivationRule;
            return result;
        }
    }
}
