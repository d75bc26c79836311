package com.aliyun.odps.compiler.lot;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

/**
 * A protocol buffer message opened for changes: scanAndRebuild hands every nested message builder
 * to a predicate that may change it, and freeze builds the changed message.
 */
public class ProtocolBufferObject<T extends Message> {

  /**
   * Looks at one builder and may change it; returns true when it did.
   */
  public interface Predicate<B> {
    boolean test(B o);
  }

  private final Message.Builder builder;

  public ProtocolBufferObject(T message) {
    // All changes go to this builder; the message given is left as it was.
    this.builder = message.toBuilder();
  }

  /**
   * Hands the message's builder and those of all messages inside it, depth first, to p; returns
   * whether p changed any.
   */
  public boolean scanAndRebuild(Predicate<Message.Builder> p) {
    return scan(builder, p);
  }

  private static boolean scan(Message.Builder b, Predicate<Message.Builder> p) {
    // p sees a builder before its children, and the fields are read after p has run. Nested
    // messages that p adds are therefore visited, and ones it clears are not.
    boolean changed = p.test(b);
    for (FieldDescriptor f : b.getDescriptorForType().getFields()) {
      if (f.getJavaType() != FieldDescriptor.JavaType.MESSAGE) {
        continue;
      }
      if (f.isRepeated()) {
        int n = b.getRepeatedFieldCount(f);
        for (int i = 0; i < n; i++) {
          // Uses |= rather than ||, so every child is still scanned after a change has been seen.
          changed |= scan(b.getRepeatedFieldBuilder(f, i), p);
        }
      } else if (b.hasField(f)) {
        // Reached only for a singular field that is set, so the scan never walks into an empty
        // sub-message.
        changed |= scan(b.getFieldBuilder(f), p);
      }
    }
    return changed;
  }

  @SuppressWarnings("unchecked")
  public T freeze() {
    // Builds from the builder's current state. Each call gives a new message, and a later scan
    // still changes the builder.
    return (T) builder.build();
  }
}
