package com.aliyun.odps.compiler.explain;

import alsario.odps.pot.Pot;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.util.List;
import java.util.Map;

/**
 * Readable text of one operator of a physical plan: a line with its kind and id, then a line per
 * setting of the operator, indented by the delimiter.
 */
public class ExplainGenerator {

  /**
   * Appends the text to out when given (a new buffer otherwise), each line after prefix when
   * given, and returns the whole buffer's text.
   */
  public static String visitOperation(StringBuilder out, String prefix, Pot.PhysicalOperator op,
                                      String delimiter) {
    StringBuilder buf = out == null ? new StringBuilder() : out;
    String lead = prefix == null ? "" : prefix;
    Message body = PotParser.operatorBody(op);
    buf.append(lead).append(PotParser.displayName(op));
    // An operator with no field set shows only its name, such as "UNKNOWN", on a line of its own.
    if (body == null) {
      return buf.append('\n').toString();
    }
    buf.append(": ").append(PotParser.field(body, "id")).append('\n');
    // The table read comes before the settings, under the heading line.
    if (op.hasDataSource() && op.getDataSource().hasTableScan()) {
      buf.append(lead).append(delimiter).append("Source: ")
          .append(ProtocolBufHelper.getDataSourceDesc(op.getDataSource().getTableScan())).append('\n');
    }
    for (Map.Entry<FieldDescriptor, Object> e : body.getAllFields().entrySet()) {
      String name = e.getKey().getName();
      // id is already in the heading; schema is left out of the list.
      if (name.equals("id") || name.equals("schema")) {
        continue;
      }
      buf.append(lead).append(delimiter).append(name).append(": ");
      // A single value is wrapped, so one loop prints both kinds; repeated values are joined with
      // ", ".
      List<?> values = e.getKey().isRepeated() ? (List<?>) e.getValue() : List.of(e.getValue());
      for (int i = 0; i < values.size(); i++) {
        Object v = values.get(i);
        // Nested messages on one line each; other values by their toString.
        buf.append(i > 0 ? ", " : "")
            .append(v instanceof Message ? TextFormat.shortDebugString((Message) v) : v);
      }
      buf.append('\n');
    }
    // The whole buffer, with whatever out held before, not only this operator.
    return buf.toString();
  }
}
