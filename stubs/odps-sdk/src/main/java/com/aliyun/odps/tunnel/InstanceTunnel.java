/* Stand-in for the service SDK's instance tunnel: downloads the result rows of an instance's SQL task. */
package com.aliyun.odps.tunnel;

import java.util.ArrayList;
import java.util.List;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Task;
import com.aliyun.odps.commons.GeneralConfiguration;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.ResultSet;
import com.aliyun.odps.task.SQLTask;
import com.aliyun.odps.tunnel.io.TunnelRecordReader;

/**
 * Unlike the SDK's tunnel, which streams records from the service, a download session here copies
 * into memory the rows of the instance's first SQL task, and it waits for that instance to
 * succeed.
 */
public class InstanceTunnel {

  private final Odps odps;
  private final GeneralConfiguration config = new GeneralConfiguration();

  public InstanceTunnel(Odps odps) {
    this.odps = odps;
  }

  public DownloadSession createDownloadSession(String project, String instanceId)
      throws TunnelException {
    Instance inst;
    try {
      inst = odps.instances().get(project, instanceId);
    } catch (RuntimeException e) {
      throw new TunnelException("NoSuchInstance", e.getMessage());
    }
    try {
      for (Task t : inst.getTasks()) {
        if (t instanceof SQLTask) {
          return new DownloadSession(SQLTask.getResultSet(inst, t.getName()));
        }
      }
    } catch (OdpsException e) {
      throw new TunnelException("InstanceResultNotFound", e.getMessage());
    }
    throw new TunnelException("InstanceResultNotFound", "Instance " + instanceId + " has no SQL result");
  }

  /** The rows of an instance's query result. */
  public static class DownloadSession {
    private final TableSchema schema;
    private final List<Object[]> rows = new ArrayList<>();

    DownloadSession(ResultSet rs) {
      this.schema = rs.getTableSchema();
      for (Record r : rs) {
        rows.add(r.toArray());
      }
    }

    public TableSchema getSchema() {
      return schema;
    }

    public long getRecordCount() {
      return rows.size();
    }

    public TunnelRecordReader openRecordReader(long start, long count) throws TunnelException {
      if (start < 0 || count < 0 || start + count > rows.size()) {
        throw new TunnelException("InvalidArgument", "Range " + start + "+" + count
                                                     + " exceeds " + rows.size() + " records");
      }
      Column[] cols = schema.getColumns().toArray(new Column[0]);
      int[] pick = new int[cols.length];
      for (int i = 0; i < pick.length; i++) {
        pick[i] = i;
      }
      return new TunnelRecordReader(cols, pick, rows.subList((int) start, (int) (start + count)));
    }
  }
}
