package com.aliyun.odps.lot.cbo.plan.splitting.io;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.InputSplit;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;

/**
 * One file of split info. Each split is written once per round (until {@link #reset()}); the
 * outputs that depend on this one (e.g. the index, which reads the data offset this output
 * advances) are written right after it.
 */
public abstract class SplitOutput implements Closeable {
  protected final OutputStream output;
  private final Set<SplitOutput> dependents;
  private boolean consumed = false;
  private boolean closed = false;

  protected SplitOutput(OutputStream output) {
    this(output, Collections.emptySet());
  }

  protected SplitOutput(OutputStream output, Set<SplitOutput> dependents) {
    this.output = output;
    this.dependents = dependents;
  }

  protected abstract byte[] generate(InputSplit inputSplit, OutputContext context);

  public void consume(InputSplit inputSplit, OutputContext context) throws IOException {
    // A second consume in the same round does nothing, so an output reached both directly and as a
    // dependent is written once per split.
    if (consumed) {
      return;
    }
    consumed = true;
    // Generate runs before the dependents, so they see the context as this output left it, with
    // the offset already advanced.
    output.write(generate(inputSplit, context));
    for (SplitOutput dependent : dependents) {
      dependent.consume(inputSplit, context);
    }
  }

  public void reset() {
    consumed = false;
    for (SplitOutput dependent : dependents) {
      dependent.reset();
    }
  }

  @Override
  public void close() throws IOException {
    // A second close does nothing, since a dependent can also be closed directly.
    if (closed) {
      return;
    }
    closed = true;
    for (SplitOutput dependent : dependents) {
      dependent.close();
    }
    // Dependents are closed before this output's own stream.
    output.close();
  }
}
