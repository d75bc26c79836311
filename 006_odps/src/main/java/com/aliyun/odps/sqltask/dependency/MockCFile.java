/*
 * Test double for CFile that serves queued JSON arrays as select results, with fixed answers for
 * merge planning and record counts.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.sqltask.operation.JobPlanOperation;
import com.aliyun.odps.sqltask.operation.action.MergeAction;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.LinkedList;

public class MockCFile implements CFile {
    LinkedList<JsonArray> results = null;

    /**
     * A null array keeps whatever queue was set before; empty strings are skipped, and each other
     * string must parse as a JSON array or Gson throws.
     */
    public void setResult(String[] inputs) {
        if (inputs != null) {
            results = new LinkedList<>();
            JsonParser parser = new JsonParser();
            for (String input: inputs) {
                if (!input.isEmpty())
                    results.offer(parser.parse(input).getAsJsonArray());
            }
        }
    }

    @Override
    public JsonArray fetchSelectDescResult(JobPlanOperation.SelectDesc selectDesc, boolean needDeleteAfterRead) {
        // With no queue set, returns the two-row array [["1"],["1"]], both rows being the same
        // element object.
        if (results == null) {
            JsonArray ret = new JsonArray();
            JsonArray element = new JsonArray();
            element.add(new JsonPrimitive("1"));
            ret.add(element);
            ret.add(element);
            return ret;
        }
        // Otherwise results are handed out first in, first out, and a drained queue throws.
        JsonArray poll = results.poll();
        if (poll != null)
            return poll;
        else
            throw new RuntimeException("Empty results");
    }

    @Override
    public MergePlan generateMergePlan(MergeAction mergeAction) {
        return new MergePlan();
    }

    @Override
    public long getRecordCount(String filePath) {
        return 1;
    }
}
