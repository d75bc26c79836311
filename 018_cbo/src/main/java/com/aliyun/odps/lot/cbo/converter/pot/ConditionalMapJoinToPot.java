/*
 * Converts a conditional map join into a Conditional control operator with one candidate per path
 * of the node. Each path is walked by a visitor that treats the node's direct inputs as
 * boundaries: a streamline-write input is skipped, and any other input has its existing operators
 * recorded on first sight and, on later paths, gets copies of its tasks with its operators pointed
 * at the copies. Each candidate lists the tasks its path added that no earlier path claimed. After
 * all paths, the op-to-task pairs that copying replaced are put back.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.ConditionalProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalConditionalMapJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;

public class ConditionalMapJoinToPot implements PotConverter.ConvertFunction<OdpsPhysicalConditionalMapJoin> {

    @Override
    public void apply(OdpsPhysicalConditionalMapJoin node, int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {
        // Holds each op id with the original task it pointed to before being moved to a copy;
        // these pairs are restored after all paths are converted.
        Multimap<String, Pot.Task.Builder> restoreOpId2TaskMap = LinkedHashMultimap.create();

        PotConverter.PotBuildRelVisitor visitor = new PotConverter.PotBuildRelVisitor(ctx) {

            // Lives in the visitor, so it is shared by every path: the first path records each
            // boundary input's existing operators, later paths copy only those.
            ListMultimap<RelNode, Pot.PhysicalOperator> reusedBoundariesOp = ArrayListMultimap.create();

            @Override
            public void visit(RelNode n, int ordinal, RelNode parent) {
                //对于mapjoin来说，它的条件化算子，属于同一个pipe的多个分叉，它们属于一个图，图的根节点圈定的范围是mapjoin里面线性的表空算子和一个StreamLineWriter
                //如果已经走过一遍的场合，那么根据Pipe语义，按照同样的逻辑走一遍即可
                if (node.getInputs().contains(n)) {
                    //StreamLineWriter 视为边界
                    if (n instanceof OdpsPhysicalStreamlineWrite) {
                        return;
                    }
                    //mapjoin 分支下，唯一跟多路因子无关的是boundary部分，即mapjoin的BroadCast分支和hashjoin分支
                    if (!reusedBoundariesOp.containsKey(n)) {
                        // First time this boundary is met: it is marked visited and not descended
                        // into, and the operators of the tasks holding its target op id are
                        // remembered.
                        visited.add(n);
                        //以下算法默认，boundary分支算子拓扑序就是tasks内个operator的序
                        //找走过的算子
                        Collection<Pot.Task.Builder> oldTasks = ctx.getTask(ctx.node2OpIdMapping.getOpTargetId(n));
                        List<Pot.PhysicalOperator> oldOps = Lists.newArrayList();
                        oldTasks.forEach(t -> oldOps.addAll(t.getOperatorTreeList()));
                        reusedBoundariesOp.putAll(n, oldOps);
                    } else {
                        //已走过的boundary：复制其task，并把相关算子重新指向新task
                        Set<String> taskOps = Sets.newHashSet(ctx.node2OpIdMapping.getOpTargetId(n), ctx.node2OpIdMapping.getOpOriginId(n));
                        Set<Pot.Task.Builder> tasksToCopy = Sets.newHashSet();
                        for (String op : taskOps) {
                            tasksToCopy.addAll(ctx.getTask(op));
                        }
                        ListMultimap<Pot.Task.Builder, Pot.PhysicalOperator> task2Op = ArrayListMultimap.create();
                        for (Pot.PhysicalOperator op : reusedBoundariesOp.get(n)) {
                            String opId = ctx.op2OpIdMap.get(op);
                            for (Pot.Task.Builder candidate : ctx.getTask(opId)) {
                                if (tasksToCopy.contains(candidate)) {
                                    task2Op.put(candidate, op);
                                }
                            }
                        }
                        // The tasks come from a hash set, so sorting by id keeps the order in
                        // which copies are created stable.
                        List<Pot.Task.Builder> sortedTasks = tasksToCopy.stream().sorted(Comparator.comparing(Pot.Task.Builder::getId)).collect(Collectors.toList());
                        for (Pot.Task.Builder task : sortedTasks) {
                            Pot.Task.Builder current = ctx.createNewTask();
                            // The copy keeps only those operators of the old task that were
                            // remembered for this boundary, in their original order.
                            current.addAllOperatorTree(task.getOperatorTreeList().stream().filter(op -> task2Op.get(task).contains(op)).collect(Collectors.toList()));
                            ctx.task2RelNodeMap.putAll(current, ctx.task2RelNodeMap.get(task));
                            ctx.copyPipe("", task.getId(), current.getId());
                            ctx.addDependentPipeToCandidate(task.getId(), current.getId());

                            // Each moved op id now maps to the copy rather than the original task,
                            // and the original pairing is saved for restoring once all paths are
                            // done.
                            task2Op.get(task).stream().map(op -> ctx.op2OpIdMap.get(op)).forEach(opId -> {
                                ctx.copyPipe(opId, task.getId(), current.getId());
                                ctx.opId2TaskMap.put(opId, current);
                                ctx.opId2TaskMap.remove(opId, task);
                                restoreOpId2TaskMap.put(opId, task);
                            });
                            PotConverter.ConvertContext context = ctx;
                            PotConverter.ConvertContext.updateTaskName(current, ctx);
                        }
                    }
                } else {
                    super.visit(n, ordinal, parent);
                }
            }
        };
        node.recomputePaths();
        String opId = ctx.node2OpIdMapping.getOpOriginId(node);
        List<ConditionalProtos.Conditional.Candidate.Builder> candidates = Lists.newArrayList();
        int i = 0;
        Set<String> allPathTasks = Sets.newHashSet();
        for (RelNode path : node.getPaths()) {
            // Op ids present before this path is visited; the difference after the visit gives the
            // ops this path added.
            Set<String> ops = Sets.newHashSet(ctx.opId2TaskMap.keySet());
            ctx.node2OpIdMapping.setOpOriginId(path, opId);
            visitor.go(path);
            Set<String> newOps = Sets.newHashSet(ctx.opId2TaskMap.keySet());
            newOps.removeAll(ops);
            Set<String> addingTasks = Sets.newHashSet();
            newOps.forEach(c -> addingTasks.addAll(ctx.getTask(c).stream().map(t -> t.getId()).collect(Collectors.toSet())));
            // Tasks already claimed by an earlier path are dropped, e.g. if PATH0 took T1 and T2
            // and this path touches T2 and T3, this candidate gets only T3.
            addingTasks.removeAll(allPathTasks);
            allPathTasks.addAll(addingTasks);
            ConditionalProtos.Conditional.Candidate.Builder candidate = ConditionalProtos.Conditional.Candidate.newBuilder()
                    .setName("PATH"+ i)
                    .addAllTasks(addingTasks);
            candidates.add(candidate);
            i++;
        }
        //恢复复制task时移除的算子到task映射
        for (Map.Entry<String, Collection<Pot.Task.Builder>> r : restoreOpId2TaskMap.asMap().entrySet()) {
            ctx.opId2TaskMap.putAll(r.getKey(), r.getValue());
        }
        ConditionalProtos.Conditional.Builder conditional = ConditionalProtos.Conditional.newBuilder()
                .setResolverClassName("com.aliyun.odps.lot.cbo.dynamic.ConditionalMapJoinResolver");
        candidates.forEach(conditional::addCandidates);
        Pot.PhysicalOperator.Builder phyOp = Pot.PhysicalOperator.newBuilder()
                .setConditional(conditional);
        ctx.addControlOperator(phyOp, candidates, node);
    }
}
