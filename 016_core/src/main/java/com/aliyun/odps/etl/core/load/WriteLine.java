/*
 * A Loadable that renders each record to text with a RecordRender and prints it as one line to
 * standard output; close has nothing to release.
 */
package com.aliyun.odps.etl.core.load;

import com.aliyun.odps.etl.core.api.Loadable;
import com.aliyun.odps.etl.core.api.Record;
import com.aliyun.odps.etl.core.utils.RecordRender;

/**
 * Prints each rendered record to standard output.
 */
public class WriteLine implements Loadable {

  RecordRender render;

  public WriteLine(RecordRender render) {
    this.render = render;
  }

  public WriteLine() {
    this.render = new RecordRender();
  }

  @Override
  public void loadRecord(Record record) {
    System.out.println(render.render(record));
  }

  @Override
  public void close() {
  }
}
