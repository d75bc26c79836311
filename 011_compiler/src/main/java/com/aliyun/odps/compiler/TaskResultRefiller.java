/*
 * Base class that turns one task's JSON result into rows of typed literal expressions and passes
 * them to a subclass. refill looks up the result text by taskId, reads an outer JSON array of row
 * arrays, converts each value by the matching field of the target tuple type, then calls the
 * abstract refill with all rows. initialize must run before refill, since it creates the
 * TreeBuilder used for casts and supplies the logger.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.compiler.type.BooleanType;
import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.StringType;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * <Task结果集刷新器>
 **/
public abstract class TaskResultRefiller implements TaskRefiller {
    private String taskId;
    private TupleType targetType;
    private TreeBuilder treeBuilder;
    private Logger logger;

    public TaskResultRefiller(String taskId, TupleType targetType) {
        this.taskId = taskId;
        this.targetType = targetType;
    }

    protected Type getTargetType() {
        return targetType;
    }

    @Override
    public void refill(SyntaxTreeNode pt, Map<String, Object> taskResults) {
        try {
            // Logs all results as JSON at DIAG level; any exception here is swallowed so logging
            // can never stop the refill.
            logger.log(new CompilerLogItem(LogLevel.DIAG, "Refiller", "refill.result",
                    new Object[]{new Gson().toJson(taskResults)}));
        } catch (Exception ignored) {
        }

        // The result is expected as JSON text shaped like [[1,"a"],[2,null]], one inner array per
        // row.
        String taskResult = (String) taskResults.get(taskId);
        try {
            JsonReader jsonRes = new JsonReader(new StringReader(taskResult));
            List<List<Expression>> rows = new ArrayList<>();

            jsonRes.beginArray();
            while (jsonRes.hasNext()) {
                List<Expression> row = makeRow(pt.pt, jsonRes);
                rows.add(row);
            }

            refill(pt, rows);
        } catch (IOException je) {
            throw new RuntimeException(
                    "Invalid subquery result (" + Charset.defaultCharset() + "): " + Base64.getEncoder().encodeToString(
                            taskResult.getBytes()), je);
        }
    }

    private List<Expression> makeRow(ParseTreeInfo pt, JsonReader jsonRow) throws IOException {
        // Produces one expression per target field, in field order.
        List<Expression> row = new ArrayList<>(targetType.getFieldTypes().size());
        jsonRow.beginArray();
        for (Type type : targetType.getFieldTypes()) {
            // A row must hold at least as many values as there are fields, and the check after the
            // loop requires exactly as many.
            assert jsonRow.hasNext();

            Expression exp;
            // A JSON null becomes a Null node whatever the field type; it still gets the field
            // type below.
            if (jsonRow.peek() == JsonToken.NULL) {
                jsonRow.nextNull();
                exp = new Null(pt);
            } else if (type == BooleanType.BOOLEAN) {
                exp = new BooleanLiteral(pt, jsonRow.nextBoolean());
            } else if (type == IntegerType.BIGINT) {
                exp = new BigintLiteral(pt, jsonRow.nextLong());
            } else {
                // Any other non-string type is read as text, marked STRING, then wrapped in a cast
                // to the field type by treeBuilder.
                exp = new StringLiteral(pt, jsonRow.nextString());
                if (type != StringType.STRING) {
                    TreeExt.setType(exp, StringType.STRING);
                    exp = treeBuilder.cast(exp, type);
                }
            }
            // The field type is set on the final expression, whether it is a literal, a Null or a
            // cast.
            TreeExt.setType(exp, type);

            row.add(exp);
        }
        assert !jsonRow.hasNext();
        jsonRow.endArray();

        return row;
    }

    /**
     * Subclasses receive every parsed row at once, in result order.
     */
    abstract void refill(SyntaxTreeNode pt, Iterable<List<Expression>> rows);

    String getTaskId() {
        return taskId;
    }

    @Override
    public void initialize(CompilerContext context) {
        treeBuilder = new TreeBuilder();
        treeBuilder.initialize(context);
        this.logger = context.getLogger();
    }
}
