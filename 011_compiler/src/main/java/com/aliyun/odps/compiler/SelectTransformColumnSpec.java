/*
 * Represents a SELECT TRANSFORM column spec as eight child slots: input expressions, typed output
 * names, the USING command, resource names, and for each direction an optional row format and
 * reader or writer class name. toString prints it back as a TRANSFORM clause, while toFunctionCall
 * turns it into a call of the nested built-in table-valued function, with argument types, return
 * type and a resolved signature attached directly. That function object holds the spec and the
 * properties, passes the spec's settings on to the plan as string entries through
 * appendProperties, and always throws when invoked.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleResolvedFunctionSignature;
import com.aliyun.odps.compiler.type.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SelectTransformColumnSpec extends ColumnSpec {
  /**
   * Slot ids 0 to 7 match the fields below in their declaration order.
   */
  protected static final int CHILD_COUNT = 8;

  private SyntaxTreeNodeList<Expression> inputs;
  private SyntaxTreeNodeList<NameType> outputs;
  private StringLiteral using;
  private SyntaxTreeNodeList<StringLiteral> resources;
  private TableRowFormat readerFormat;
  private StringLiteral reader;
  private TableRowFormat writerFormat;
  private StringLiteral writer;

  public SelectTransformColumnSpec(ParseTreeInfo pt, SyntaxTreeNodeList<Expression> inputs, SyntaxTreeNodeList<NameType> outputs, StringLiteral using, SyntaxTreeNodeList<StringLiteral> resources, TableRowFormat readerFormat, StringLiteral reader, TableRowFormat writerFormat, StringLiteral writer) {
    super(pt);
    setInputs(inputs);
    setOutputs(outputs);
    setUsing(using);
    setResources(resources);
    setReaderFormat(readerFormat);
    setReader(reader);
    setWriterFormat(writerFormat);
    setWriter(writer);
  }

  public SyntaxTreeNodeList<Expression> getInputs() {
    return inputs;
  }

  public void setInputs(SyntaxTreeNodeList<Expression> inputs) {
    setChild(0, inputs);
  }

  public SyntaxTreeNodeList<NameType> getOutputs() {
    return outputs;
  }

  public void setOutputs(SyntaxTreeNodeList<NameType> outputs) {
    setChild(1, outputs);
  }

  public StringLiteral getUsing() {
    return using;
  }

  public void setUsing(StringLiteral using) {
    setChild(2, using);
  }

  public SyntaxTreeNodeList<StringLiteral> getResources() {
    return resources;
  }

  public void setResources(SyntaxTreeNodeList<StringLiteral> resources) {
    setChild(3, resources);
  }

  public TableRowFormat getReaderFormat() {
    return readerFormat;
  }

  public void setReaderFormat(TableRowFormat readerFormat) {
    setChild(4, readerFormat);
  }

  public StringLiteral getReader() {
    return reader;
  }

  public void setReader(StringLiteral reader) {
    setChild(5, reader);
  }

  public TableRowFormat getWriterFormat() {
    return writerFormat;
  }

  public void setWriterFormat(TableRowFormat writerFormat) {
    setChild(6, writerFormat);
  }

  public StringLiteral getWriter() {
    return writer;
  }

  public void setWriter(StringLiteral writer) {
    setChild(7, writer);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Ids 0 to 7 map to inputs, outputs, using, resources, reader format, reader, writer format
    // and writer; any other id goes to the superclass.
    switch (id) {
      case 0:
        inputs = replaceChild(id, inputs, child);
        break;
      case 1:
        outputs = replaceChild(id, outputs, child);
        break;
      case 2:
        using = replaceChild(id, using, child);
        break;
      case 3:
        resources = replaceChild(id, resources, child);
        break;
      case 4:
        readerFormat = replaceChild(id, readerFormat, child);
        break;
      case 5:
        reader = replaceChild(id, reader, child);
        break;
      case 6:
        writerFormat = replaceChild(id, writerFormat, child);
        break;
      case 7:
        writer = replaceChild(id, writer, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  /**
   * The TRANSFORM clause that follows SELECT (MAP and REDUCE print in this form too).
   */
  @Override
  public String toString() {
    // The printed order is not the slot order: inputs, then the writer side, then USING, RESOURCES
    // and the AS output list, then the reader side last.
    StringBuilder buf = appendList(new StringBuilder("TRANSFORM("), inputs, ", ").append(')');
    if (writerFormat != null) {
      writerFormat.toString(buf.append(' '));
    }
    if (writer != null) {
      buf.append(" RECORDWRITER ").append(writer);
    }
    // USING is the one part printed without a null check; every other optional part prints only
    // when set.
    buf.append(" USING ").append(using);
    if (resources != null) {
      appendList(buf.append(" RESOURCES "), resources, ", ");
    }
    if (outputs != null) {
      appendList(buf.append(" AS ("), outputs, ", ").append(')');
    }
    if (readerFormat != null) {
      readerFormat.toString(buf.append(' '));
    }
    if (reader != null) {
      buf.append(" RECORDREADER ").append(reader);
    }
    return buf.toString();
  }

  /**
   * The call of the built-in table-valued function that runs the command on the inputs; it
   * returns the rows of this column spec's table type.
   */
  public FunctionCall toFunctionCall(Properties properties) {
    // Each input is cloned into the argument list while its type is read from the original, so
    // args and argTypes line up index by index.
    SyntaxTreeNodeList<Expression> args = new SyntaxTreeNodeList<Expression>();
    List<Type> argTypes = new ArrayList<Type>();
    for (Expression input : inputs) {
      Expression arg = TreeExt.clone(input);
      args.add(arg);
      argTypes.add(TreeExt.type(input));
    }
    // The call is named by the nested function's NAME, the same string its getName returns.
    FunctionCall call = new FunctionCall(pt, new QualifiedName(pt, SelectTransformFunction.NAME),
                                         args, false, false);
    // The return type is this spec's table type; it is set on the call, and the resolved signature
    // is built here from argTypes and that type, because the function's own getSignature and
    // resolve return null.
    Type returnType = TreeExt.tableType(this);
    TreeExt.setType(call, returnType);
    TreeExt.setSig(call, new SimpleResolvedFunctionSignature(
        new SelectTransformFunction(this, properties), argTypes, returnType));
    return call;
  }

  /**
   * SELECT TRANSFORM: pipes the input rows through a user command. The rows are text, read and
   * written natively when no reader or writer class is named.
   */
  public static class SelectTransformFunction implements Function {
    /**
     * Used both as the call's name and as getName's result.
     */
    static final String NAME = "TRANSFORM";

    /**
     * True only when neither a reader nor a writer class is named; computed once in the
     * constructor, so later setReader or setWriter calls on the spec do not change it.
     */
    final boolean nativeAvaliable;
    private final SelectTransformColumnSpec spec;
    private final Properties properties;

    SelectTransformFunction(SelectTransformColumnSpec spec, Properties properties) {
      this.spec = spec;
      this.properties = properties;
      this.nativeAvaliable = spec.getReader() == null && spec.getWriter() == null;
    }

    /**
     * Hands the command, its resources and the row formats to the plan.
     */
    public void appendProperties(Map<String, String> props) {
      // transform.using is always written, taking the literal's value, so the spec must have a
      // using literal by this point.
      props.put("transform.using", spec.getUsing().value);
      // Resources are joined with commas and written only when the list is non-null and non-empty;
      // resources r1 and r2 give r1,r2.
      if (spec.getResources() != null && !spec.getResources().isEmpty()) {
        StringBuilder res = new StringBuilder();
        for (StringLiteral r : spec.getResources()) {
          // The separator is skipped while the builder is still empty, which puts no comma before
          // the first value.
          res.append(res.length() == 0 ? "" : ",").append(r.value);
        }
        props.put("transform.resources", res.toString());
      }
      if (spec.getReaderFormat() != null) {
        // Row formats are stored in their printed form; reader and writer classes are stored as
        // their literal values.
        props.put("transform.reader.format", spec.getReaderFormat().toString());
      }
      if (spec.getReader() != null) {
        props.put("transform.reader", spec.getReader().value);
      }
      if (spec.getWriterFormat() != null) {
        props.put("transform.writer.format", spec.getWriterFormat().toString());
      }
      if (spec.getWriter() != null) {
        props.put("transform.writer", spec.getWriter().value);
      }
      // transform.native is always written, as true or false, even when no other optional entry
      // is.
      props.put("transform.native", Boolean.toString(nativeAvaliable));
    }

    @Override
    public String getName() {
      return NAME;
    }

    @Override
    public FunctionCategory getCategory() {
      return FunctionCategory.TABLE_VALUED;
    }

    @Override
    public boolean isBuiltIn() {
      return true;
    }

    @Override
    public boolean isDeterministic() {
      // Marked non-deterministic, since its rows come from the external command.
      return false;
    }

    @Override
    public FunctionSignature getSignature() {
      // No signature or resolution is offered here; toFunctionCall attaches a resolved signature
      // to the call itself.
      return null;
    }

    @Override
    public ResolvedFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo,
                                             Collection<FunctionResolveException> errors) {
      return null;
    }

    @Override
    public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
      // Any direct evaluation fails; the function exists only to be planned.
      throw new UnsupportedOperationException("TRANSFORM runs in the plan");
    }

    /**
     * Needs nothing from the execution context, so initialization does nothing.
     */
    @Override
    public void initialize(FunctionExecutionContext context) {
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
