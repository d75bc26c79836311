/*
 * Builds RequiredTraitFilter objects that narrow a list of candidate trait sets against required
 * distribution keys and a required sort. Each builder method appends one filter. build returns a
 * lone filter as is, or wraps several in ChainedRequiredTraitFilter, which feeds each filter's
 * output into the next, so the order of builder calls fixes the order of filtering.
 * CombinedRequiredTraitFilter instead runs every member on the same input and unions their
 * results.
 */
package com.aliyun.odps.lot.cbo.trait;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelNode;

/**
 * To support different mode of trait push down, this class models this information.
 */
public class RequiredTraitFilters {


    public static class RequiredTraitFilterBuilder {
        /**
         * We chain multiple filters according to sequence added.
         */
        List<RequiredTraitFilter> filters = Lists.newArrayList();

        public RequiredTraitFilterBuilder bestOne() {
            filters.add(new Top1RequiredTraitFilter());
            return this;
        }

        public RequiredTraitFilterBuilder exact() {
            filters.add(new TotalRequiredTraitFilter());
            return this;
        }

        public RequiredTraitFilterBuilder onlyUnique() {
            filters.add(new UniqueKeyRequiredTraitFilter());
            return this;
        }

        /**
         * Adds one filter that unions two branches run on the same input: an overlap filter
         * followed by the unique-key filter, and the partial filter on its own.
         */
        public RequiredTraitFilterBuilder uniqueOrPartial() {
            filters.add(
                    new CombinedRequiredTraitFilter(
                            Lists.newArrayList(
                                    RequiredTraitFilters.builder().all().onlyUnique().build(),
                                    RequiredTraitFilters.builder().partial().build()
                            )
                    ));
            return this;
        }

        public RequiredTraitFilterBuilder partial() {
            filters.add(new PartialRequiredTraitFilter());
            return this;
        }

        public RequiredTraitFilterBuilder all() {
            filters.add(new OverlapRequiredTraitFilter());
            return this;
        }

        public RequiredTraitFilter build() {
            // An empty builder has nothing to apply, so it fails instead of passing the traits
            // through.
            if (filters.size() <= 0) {
                throw new UnsupportedOperationException("No filter exists!");
            }
            if (filters.size() == 1) {
                return filters.get(0);
            } else {
                return new ChainedRequiredTraitFilter(filters);
            }
        }
    }

    static class ChainedRequiredTraitFilter implements RequiredTraitFilter {

        private List<RequiredTraitFilter> filters;

        public ChainedRequiredTraitFilter(List<RequiredTraitFilter> filters)
        {
            this.filters = Preconditions.checkNotNull(filters);
        }

        @Override
        public List<RelTraitSet> filter(RelNode node, List<RelTraitSet> traits, List<Integer> requireDistributionKeys, RelCollation requireSort) {
            // With an empty filter list the input list itself is returned.
            List<RelTraitSet> result = traits;
            for (RequiredTraitFilter filter: filters) {
                result = filter.filter(node, result, requireDistributionKeys, requireSort);
            }
            return result;
        }
    }

    static class CombinedRequiredTraitFilter implements RequiredTraitFilter {

        private List<RequiredTraitFilter> filters;

        public CombinedRequiredTraitFilter(List<RequiredTraitFilter> filters)
        {
            this.filters = Preconditions.checkNotNull(filters);
        }

        @Override
        public List<RelTraitSet> filter(RelNode node, List<RelTraitSet> traits, List<Integer> requireDistributionKeys, RelCollation requireSort) {
            // The LinkedHashSet drops a trait set returned by more than one member, using
            // RelTraitSet equality, and keeps the order in which each was first seen.
            Set<RelTraitSet> result = Sets.newLinkedHashSet();
            for (RequiredTraitFilter filter: filters) {
                result.addAll(filter.filter(node, traits, requireDistributionKeys, requireSort));
            }
            return Lists.newArrayList(result);
        }
    }

    /**
     * Each call returns a fresh builder, so separately built filters never share a filter list.
     */
    public static RequiredTraitFilterBuilder builder() {
        return new RequiredTraitFilterBuilder();
    }
}
