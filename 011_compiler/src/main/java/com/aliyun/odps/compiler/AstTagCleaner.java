package com.aliyun.odps.compiler;

/**
 * Drops what the passes attached to the syntax tree of a frozen task (types, signatures,
 * refillers...), once its physical plan is built, so the tree no longer holds them. The task's own
 * tags, which keep its plans, and the tasks it depends on are left alone.
 */
class AstTagCleaner extends TreeScanner<Void, Void> {

  static void clean(OdpsDataTask task) {
    AstTagCleaner cleaner = new AstTagCleaner();
    // Only sinks and DDLs are scanned, so the tags on the task node itself are never cleared.
    cleaner.scan(task.getSinks(), null);
    cleaner.scan(task.getDdls(), null);
  }

  @Override
  protected Void scan(SyntaxTreeNode t, Void p) {
    // Scanning stops at a nested task, so the tasks this one depends on keep their tags.
    if (t != null && !(t instanceof OdpsDataTask)) {
      super.scan(t, p);
      t.setTags(null);
    }
    return null;
  }
}
