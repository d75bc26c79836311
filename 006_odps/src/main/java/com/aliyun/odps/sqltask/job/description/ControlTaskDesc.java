/*
 * Builds the description of a conditional control task from a plan task expected to hold one
 * operator tree with a conditional operator, recording the resolver class name and each
 * candidate's task names. It requests one unit each of CPU and Memory, runs zero instances and
 * reports zero JVM memory.
 */
package com.aliyun.odps.sqltask.job.description;

import alsario.odps.pot.ConditionalProtos;
import alsario.odps.pot.Pot;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ControlTaskDesc extends TaskDesc {
    private transient String resolverClassName;
    /**
     * Maps each candidate name to its task names in plan order; duplicate task names within a
     * candidate collapse, and a repeated candidate name keeps the later set.
     */
    private transient Map<String, LinkedHashSet<String>> candidates = new HashMap<>();

    public ControlTaskDesc(JobDesc job, Pot.Task task, List<String> parents) {
        super(job, task, parents);

        // These checks run only with assertions enabled; otherwise only the first operator tree is
        // read.
        assert task.getOperatorTreeCount() == 1;
        Pot.PhysicalOperator op = task.getOperatorTree(0);
        assert op.hasConditional();
        ConditionalProtos.Conditional conditional = op.getConditional();

        resolverClassName = conditional.getResolverClassName();
        for (ConditionalProtos.Conditional.Candidate candidate : conditional.getCandidatesList()) {
            LinkedHashSet<String> set = new LinkedHashSet<String>(candidate.getTasksList());
            candidates.put(candidate.getName(), set);
        }
        resource.put("CPU", 1);
        resource.put("Memory", 1);
    }

    @Override
    protected void getParameters() {
        super.getParameters();
        params.put("InstanceCountSetByHbo", false);
    }

    @Override
    public void calcInstNum() {
        instCount = 0;
    }

    @Override
    protected Integer getJvmMem() {
        return 0;
    }
    public String getResolverClassName() {
        return resolverClassName;
    }
    public Map<String, LinkedHashSet<String>> getCandidates() {
        return candidates;
    }
}
