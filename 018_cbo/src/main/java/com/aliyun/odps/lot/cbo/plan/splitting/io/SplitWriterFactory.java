package com.aliyun.odps.lot.cbo.plan.splitting.io;

import com.aliyun.odps.lot.cbo.plan.splitting.DataSourceDesc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Opens the split files of one data source of a task in the dump directory,
 * {@code <task>_<source>_inputsplit} and its {@code _inputsplit_index}, and writes them in the
 * format of the source's scheme.
 */
public class SplitWriterFactory {

  private SplitWriterFactory() {
  }

  public static SplitWriter create(String taskId, String dataSourceId, String dumpDir,
                                   DataSourceDesc.Scheme scheme) throws FileNotFoundException {
    // E.g. dump dir "/d", task "T1" and source "0" give "/d/T1_0_inputsplit" and
    // "/d/T1_0_inputsplit_index". Existing files are truncated.
    String prefix = new File(dumpDir, taskId + "_" + dataSourceId + "_inputsplit").getPath();
    SplitIndexOutput index = new SplitIndexOutput(new FileOutputStream(prefix + "_index"));
    FileOutputStream data = new FileOutputStream(prefix);
    SplitOutput info;
    // A null scheme throws NullPointerException at this switch.
    switch (scheme) {
      case JDY:
        info = new JdySplitInfoOutput(data, index);
        break;
      case MEMORY:
        info = new MemorySplitInfoOutput(data, index);
        break;
      default:
        // Any other scheme writes plain lines.
        info = new SplitInfoOutput(data, index);
    }
    // The index is both info's dependent and in this list; its consumed and closed flags keep it
    // from being written or closed twice.
    return new CommonSplitWriter(Arrays.asList(info, index));
  }
}
