/*
 * Lists the token and rule sequences one parser rule can match by walking its ANTLR ATN, then
 * folds them into a grammar-like form with ?, + and * groups. inspect finds the rule's start
 * state. craw walks every path depth-first, cloning a Series at each branch and using the Series'
 * stateMap to spot loops, which become Plus blocks. mergeList then repeatedly collapses a pair of
 * series that differ by one contiguous span into a single series with an Optional block over that
 * span. Series.toString renders the result with names from NameProvider, and Block positions are
 * inclusive indices into a Series' transition list.
 */
package com.aliyun.odps.compiler.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.Vocabulary;
import org.antlr.v4.runtime.atn.ATN;
import org.antlr.v4.runtime.atn.ATNState;
import org.antlr.v4.runtime.atn.PrecedencePredicateTransition;
import org.antlr.v4.runtime.atn.RuleStopState;
import org.antlr.v4.runtime.atn.RuleTransition;
import org.antlr.v4.runtime.atn.Transition;
import org.antlr.v4.runtime.misc.Interval;

public class ATNInspector {
    private ATN atn;
    private Vocabulary vocabulary;
    private String[] ruleNames;

    public ATNInspector(ATN atn, Vocabulary vocabulary, String[] ruleNames) {
        this.atn = atn;
        this.vocabulary = vocabulary;
        this.ruleNames = ruleNames;
    }

    /**
     * Returns null when no RULE_START state has the given rule index. Otherwise it returns the
     * merged series, longest first, each one an alternative of the rule.
     */
    public List<Series> inspect(int ruleId) {
        List<ATNState> states = atn.states;
        ATNState ruleStart = null;

        for (ATNState state : states) {
            if(state.ruleIndex == ruleId && state.getStateType() == ATNState.RULE_START) {
                ruleStart = state;
                break;
            }
        }

        if(ruleStart == null)
            return null;

        List<Series> result = new ArrayList<>();
        // Passing a null parent makes craw create the first Series itself and add it to result.
        craw(ruleStart, result, null);
        mergeList(result);
        return result;
    }

    /**
     * Extends parent along each outgoing transition of the given state that it follows, staying
     * inside the rule. The last branch keeps extending parent in place, while earlier branches
     * work on clones taken before parent changes. Each clone that ends up different from parent
     * becomes a separate alternative. A rule call is recorded as one transition and the walk
     * resumes at its follow state, so called rules are never entered.
     */
    private void craw(ATNState ruleStart, List<Series> result, Series parent) {
        if(parent == null) {
            parent = new Series(new Series.NameProvider(vocabulary, ruleNames));
            result.add(parent);
        }

        Series series = parent;
        // Reaching the rule's stop state ends this path; the series keeps what it has collected so
        // far.
        if(ruleStart.getClass() == RuleStopState.class) {
            return;
        }

        // A state already in this series' stateMap means the path has looped back. From such a
        // state only transitions to states not yet on the path are followed, which stops endless
        // cycling.
        boolean loopback = series.stateMap.containsKey(ruleStart.stateNumber);
        int count = 0;
        // Records the transitions position at which this state was reached, so a later epsilon
        // edge back to it can mark everything collected since as repeated.
        series.stateMap.put(ruleStart.stateNumber, series.transitions.size());
        for(Transition transition : ruleStart.getTransitions()) {
            // For a rule call the walk continues at the follow state, so that is the state checked
            // against the path.
            int targetState = transition.getClass() == RuleTransition.class ? ((RuleTransition) transition).followState.stateNumber :
                                transition.target.stateNumber;
            if(loopback && series.stateMap.containsKey(targetState))
                continue;
            // count ends up as the number of branches the second loop will follow.
            count++;
            if(transition.isEpsilon()) {
                // An epsilon edge back to a state on the path closes a loop. For example, if that
                // state was recorded at position 2 and transitions now holds 5 entries, positions
                // 2..4 become a Plus block.
                if(parent.stateMap.containsKey(targetState)) {
                    parent.addBlock(Block.BlockType.Plus, parent.stateMap.get(targetState), parent.transitions.size() - 1);
                }
            }
        }

        for(Transition transition : ruleStart.getTransitions()) {
            ATNState target = transition.getClass() == RuleTransition.class ? ((RuleTransition) transition).followState : transition.target;

            if(loopback && series.stateMap.containsKey(target.stateNumber))
                continue;

            // count reaches 1 on the last branch, which reuses parent. Every earlier branch clones
            // parent first, so each clone starts from parent as it was before any branch extended
            // it.
            if(count == 1) {
                series = parent;
            } else {
                try {
                    series = parent.clone();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException("clone not supported");
                }
            }

            count--;
            // Only transitions that match tokens, call a rule or test a precedence predicate enter
            // the sequence; other epsilon edges just move through the ATN.
            if(transition.getClass() == RuleTransition.class || transition.getClass() == PrecedencePredicateTransition.class ||
                    !transition.isEpsilon()) {
                series.transitions.add(transition);
            }

            // Targets in another rule are not walked.
            if(target.ruleIndex == ruleStart.ruleIndex) {
                craw(target, result, series);
            }

            // A clone equal to parent would repeat an alternative, and parent is already in
            // result, so only clones that differ are added.
            if(series != parent && !series.equals(parent))
                result.add(series);
        }
    }

    /**
     * Orders series longest first; the operands are list sizes, so the subtraction cannot
     * overflow.
     */
    private static Comparator<? super Series> sequenceLengthComparator = new Comparator<Series>() {
        @Override
        public int compare(Series o1, Series o2) {
            return o2.transitions.size() - o1.transitions.size();
        }
    };

    /**
     * After the sort no series at index i is longer than one at any j < i, so each series is tried
     * as the shorter partner against every earlier one. All j are tried, so several longer series
     * can each gain an Optional block from the same short one before it is removed. Passes repeat
     * while more than one series remains, the count is below 100 and the last pass changed it.
     */
    private void mergeList(List<Series> serieses) {
        Collections.sort(serieses, sequenceLengthComparator);
        int size = 0;
        do {
            size = serieses.size();
            for(int i = serieses.size() - 1; i > 0; i--) {
                boolean merged = false;
                for (int j = i - 1; j >= 0; j--) {
                    merged |= merge(serieses.get(i), serieses.get(j));
                }

                if(merged)
                    serieses.remove(i);
            }

            for(Series series : serieses) {
                series.removeOverlapBlocks();
                // stateMap is only needed by craw, so it is dropped once merging starts.
                series.stateMap = null;
            }
        } while(serieses.size() > 1 && serieses.size() < 100 && serieses.size() != size);
    }

    /**
     * Returns true when longSeries covers shortSeries, either because they are equal or because
     * long is short plus one contiguous extra span, which is then marked Optional in long.
     * Example: short A C and long A B C give the span [1,1], so long becomes A B? C.
     */
    private boolean merge(Series shortSeries, Series longSeries) {
        if(shortSeries.transitions.size() == longSeries.transitions.size()) {
            return shortSeries.equals(longSeries);
        }

        int shortSize = shortSeries.transitions.size(), longSize = longSeries.transitions.size();
        // longSeries should not has blocks that overlaps (-_-||) shortSeries
        int[] bounds = findBound(shortSeries, longSeries, shortSize, longSize);
        if(bounds == null)
            return false;
        int left = bounds[0], right = bounds[1];

        if(!validateBlocks(shortSeries, longSeries, left, right, shortSize, longSize))
            return false;

        longSeries.addBlock(Block.BlockType.Optional, left, right);
        return true;
    }

    /**
     * Returns the extra span of longSeries as inclusive indices, or null when long is not short
     * with one run inserted. left is the first differing position, and right is where long resumes
     * with short[left], or longSize when short is a prefix. Example: short A B and long A B C D
     * give left 2 and right 4, so [2,3]. Transitions are compared by reference.
     */
    private int[] findBound(Series shortSeries, Series longSeries, int shortSize, int longSize) {
        int left = 0, right;
        for (; left < shortSize; left++) {
            if (shortSeries.transitions.get(left) != longSeries.getTransitions().get(left)) {
                break;
            }
        }

        if (left == shortSize) {
            right = longSize;
        } else {
            // Searches from left+1 for the first later occurrence of short[left]; the length and
            // tail checks below reject a wrong resync point.
            right = left + 1;
            for (; right < longSize; right++) {
                if (shortSeries.transitions.get(left) == longSeries.transitions.get(right)) {
                    break;
                }
            }
        }

        // The inserted run must account for exactly the size difference.
        if (longSize - shortSize != right - left) {
            return null;
        }

        // The rest of short must equal long shifted by the length of the inserted run.
        for(int index = left; index < shortSize; index++) {
            if(shortSeries.transitions.get(index) != longSeries.transitions.get(index + right - left)) {
                return null;
            }
        }

        return new int[]{left, right - 1};
    }

    /**
     * Each block of long outside the new span must have a counterpart in short of the same type at
     * the matching position. Matching means the same index before the span and the same distance
     * from the end after it. Failing that, it must be an Optional block whose matching range in
     * short is already fully optional; otherwise false is returned.
     */
    private boolean validateBlocks(Series shortSeries, Series longSeries, int left, int right, int shortSize, int longSize) {
        // validate
        // 1. longSeries should not has blocks that overlaps with [left, right]
        // 2. shortSeries might has blocks that overlaps with [left, right]
        for (Block block : longSeries.blocks) {
            // 1
            if ((block.start < left) && (block.end >= left && block.end < right) ||
                    (block.end > right) && (block.start > left && block.start <= right)) {
                return false;
            }

            // 2
            if ((block.start > left && block.start <= right) || (block.start == left && block.end == right)) {
                // Blocks that start inside the span, or cover exactly the span, have nothing to
                // match in short, which lacks those positions.
                continue;
            }

            boolean found = false;
            for (Block block1 : shortSeries.blocks) {
                if (block.type == block1.type &&
                        (((block.start <= left) && (block.start == block1.start)) || ((block.start > right) && (longSize - block.start == shortSize - block1.start))) &&
                        (((block.end < left) && (block.end == block1.end)) || ((block.end >= right) && (longSize - block.end == shortSize - block1.end)))) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // Positions up to the span keep their index in short; later ones shift down by the
                // size difference.
                if (block.type != Block.BlockType.Optional ||
                        !shortSeries.isSequenceOptional(block.start <= left ? block.start : shortSize + block.start - longSize,
                                block.end < left ? block.end : shortSize + block.end - longSize)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One alternative path through the rule: the kept transitions in order, plus blocks grouping
     * ranges of them.
     */
    public static class Series implements Cloneable {

        private NameProvider nameProvider;
        private List<Transition> transitions = new ArrayList<>();
        /**
         * Sorted by end ascending and, for equal ends, by start descending, so inner blocks come
         * before the blocks that enclose them. addBlock keeps this order and toString relies on
         * it.
         */
        private List<Block> blocks = new ArrayList<>();
        /**
         * Maps an ATN state number to the transitions size when that state was reached on this
         * path. It is used only while crawling and is set to null by mergeList.
         */
        private Map<Integer, Integer> stateMap = new HashMap<>();

        public Series(NameProvider nameProvider) {
            this.nameProvider = nameProvider;
        }

        public List<Transition> getTransitions() {
            return transitions;
        }

        public List<Block> getBlocks() {
            return blocks;
        }

        @Override
        public Series clone() throws CloneNotSupportedException {
            Series series = (Series) super.clone();
            series.transitions = new ArrayList<>(transitions);
            series.blocks = new ArrayList<>(blocks);
            series.stateMap = new HashMap<>(stateMap);
            series.nameProvider = this.nameProvider;
            return series;
        }

        @Override
        public String toString() {
            // Renders the path like a grammar fragment, such as A ( B C )? D. Opening scans blocks
            // from the end, so outer blocks starting at i open before inner ones, and it stops at
            // the first block that ended before i. Closing scans in list order, so inner blocks
            // close first.
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < transitions.size(); i++) {
                for(int j = blocks.size() - 1; j >= 0; j--) {
                    if(blocks.get(j).start == i) {
                        builder.append("( ");
                    } else if(blocks.get(j).end < i) {
                        break;
                    }
                }

                Transition tran = transitions.get(i);
                if (tran.getClass() == RuleTransition.class) {
                    builder.append(nameProvider.getRuleName(((RuleTransition) tran).ruleIndex));
                    // Only a positive precedence is shown, as [_p=n].
                    if(((RuleTransition) tran).precedence > 0) {
                        builder.append("[_p=").append(((RuleTransition) tran).precedence).append("]");
                    }
                    builder.append(" ");
                } else if(!tran.isEpsilon()) {
                    append(builder, tran);
                } else if(tran.getClass() == PrecedencePredicateTransition.class) {
                    builder.append("{").append(tran.toString()).append("}? ");
                }

                for (Block block : getBlocks()) {
                    if (block.end == i) {
                        builder.append(")").append(block).append(" ");
                    }

                    if (block.end > i)
                        break;
                }
            }

            return builder.toString();
        }

        /**
         * Writes every token type in the transition's label, joined by |, and wraps them in
         * parentheses when there is more than one. Token type -1 prints as EOF.
         */
        private void append(StringBuilder builder, Transition tran) {
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (Interval interval : tran.label().getIntervals()) {
                for (int token = interval.a; token <= interval.b; token++) {
                    if(count > 0)
                        sb.append("| ");

                    if (token == -1) {
                        sb.append("EOF");
                    } else {
                        sb.append(nameProvider.getTokenName(token)).append(" ");
                    }
                    count++;
                }
            }
            if(count > 1)
                builder.append("(");

            builder.append(sb);
            if(count > 1)
                builder.append(")");
        }

        /**
         * stateMap and nameProvider are ignored, so paths that reach the same transitions and
         * blocks through different states are equal; craw and merge use this to drop duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Series series = (Series) o;
            return transitions.equals(series.transitions) && blocks.equals(series.blocks);
        }

        @Override
        public int hashCode() {
            int result = transitions != null ? transitions.hashCode() : 0;
            result = 31 * result + (blocks != null ? blocks.hashCode() : 0);
            return result;
        }

        /**
         * Inserts a block over the inclusive range start..end at the position that keeps the list
         * order. If a block with the same range exists, the types combine instead: any Star, or a
         * Plus meeting an Optional, gives Star, so (X)+ with (X)? becomes (X)*. Otherwise the
         * existing type stays.
         */
        public void addBlock(Block.BlockType type, int start, int end) {
            if (start > end) {
                throw new RuntimeException("start > end. Should never happen. Check for bugs. ");
            }

            int index = 0;
            for (index = 0; index < blocks.size(); index++) {
                Block blk = blocks.get(index);
                if (blk.end == end && blk.start == start) {
                    if (type == Block.BlockType.Star || blk.type == Block.BlockType.Star ||
                            (type == Block.BlockType.Plus && blk.type == Block.BlockType.Optional) ||
                            (type == Block.BlockType.Optional && blk.type == Block.BlockType.Plus)) {
                        blk.type = Block.BlockType.Star;
                    }
                    return;
                } else if (blk.end > end || blk.end == end && blk.start < start) {
                    break;
                }
            }

            // Checks the ordering invariant against the neighbours on both sides of the insertion
            // point.
            if (index > 0 && (blocks.get(index - 1).end > end
                    || blocks.get(index - 1).end == end && blocks.get(index - 1).start < start)
                    || index < blocks.size() && (blocks.get(index).end < end
                    || blocks.get(index).end == end && blocks.get(index).start > start)) {
                throw new RuntimeException("Blocks are not well-formed. Should never happened. Check for bugs. ");
            }

            Block block = new Block();
            block.type = type;
            block.start = start;
            block.end = end;
            blocks.add(index, block);
        }

        /**
         * Drops a multi-position Optional block when blocks listed before it already make every
         * position in its range optional. Example: with (1,1)?, (2,3)? and (1,3)?, the last block
         * is removed. Index 0 is never checked, since no blocks precede it.
         */
        public void removeOverlapBlocks() {
            for (int i = blocks.size() - 1; i > 0; i--) {
                Block large = blocks.get(i);
                if (large.type == Block.BlockType.Optional && large.start != large.end && isSequenceOptional(large.start, large.end, i - 1)) {
                    blocks.remove(i);
                }
            }
        }

        public boolean isSequenceOptional(int start, int end) {
            return isSequenceOptional(start, end, blocks.size() - 1);
        }

        /**
         * Walks blocks downward from startIndex, chaining blocks that end exactly where the
         * uncovered part ends and moving that end to just before each block's start. It succeeds
         * when the chain reaches start. A Plus block in the chain gives false, as does a block
         * ending before the uncovered end, since ends only shrink going down. Blocks ending later
         * enclose the range and are skipped.
         */
        private boolean isSequenceOptional(int start, int end, int startIndex) {
            for (int j = startIndex; j >= 0; j--) {
                Block small = blocks.get(j);
                if (small.end == end) {
                    if (small.type == Block.BlockType.Plus)
                        return false;
                    end = small.start - 1;
                    if (end == start - 1)
                        return true;
                } else if (small.end < end) {
                    return false;
                }
            }
            return false;
        }

        /**
         * Resolves rule indices through the rule name array and token types through the
         * Vocabulary's display names.
         */
        public static class NameProvider {
            private Vocabulary voc;
            private String[] ruleNames;

            public NameProvider(Vocabulary vocabulary, String[] ruleNames) {
                this.voc = vocabulary;
                this.ruleNames = ruleNames;
            }

            public String getRuleName(int index) {
                return ruleNames[index];
            }

            public String getTokenName(int id) {
                return voc.getDisplayName(id);
            }
        }
    }

    /**
     * A grouping over an inclusive range of positions in a Series' transitions.
     */
    public static class Block {
        private int start, end;

        public enum BlockType {
            Optional(0),
            Plus(1),
            Star(2);

            private int value;

            BlockType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        };
        private BlockType type;
        /**
         * Indexed by BlockType.value: ? for Optional, + for Plus, * for Star.
         */
        private static String[] displays = {"?", "+", "*"};
        @Override
        public String toString() {
            return displays[type.value];
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Block block = (Block) o;

            return start == block.start && end == block.end && type == block.type;

        }

        @Override
        public int hashCode() {
            int result = start;
            result = 31 * result + end;
            result = 31 * result + type.hashCode();
            return result;
        }
    }
}
