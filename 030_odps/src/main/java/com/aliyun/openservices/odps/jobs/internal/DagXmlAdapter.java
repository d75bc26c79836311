/*
 * Converts between the Dag classes and DagModel for JAXB. Unmarshal picks SequenceDag or
 * ParallelDag by a case-insensitive match on RunMode and copies the comment. It throws
 * ClientException when RunMode is missing or unknown. Marshal does the reverse by instanceof.
 */
package com.aliyun.openservices.odps.jobs.internal;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.jobs.Dag;
import com.aliyun.openservices.odps.jobs.ParallelDag;
import com.aliyun.openservices.odps.jobs.SequenceDag;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DagXmlAdapter extends XmlAdapter<DagModel, Dag> {

  @Override
  public Dag unmarshal(DagModel model) throws Exception {
    if (model == null) {
      return null;
    }

    Dag dag = null;
    if (model.runMode == null) {
      throw new ClientException("返回结果无法解析。");
    }
    if (DagRunMode.SEQUENCE.toLowerCase().equals(model.runMode.toLowerCase())) {
      dag = new SequenceDag();
    } else if (DagRunMode.PARALLED.toLowerCase().equals(model.runMode.toLowerCase())) {
      dag = new ParallelDag();
    } else {
      throw new ClientException("返回结果无法解析。");
    }

    dag.setComment(model.comment);

    return dag;
  }

  @Override
  public DagModel marshal(Dag dag) throws Exception {
    if (dag == null) {
      return null;
    }

    DagModel model = new DagModel();
    model.comment = dag.getComment();

    // Any other Dag subclass is written with a null runMode, which unmarshal would reject.
    if (dag instanceof SequenceDag) {
      model.runMode = DagRunMode.SEQUENCE;
    } else if (dag instanceof ParallelDag) {
      model.runMode = DagRunMode.PARALLED;
    }

    return model;
  }

}
