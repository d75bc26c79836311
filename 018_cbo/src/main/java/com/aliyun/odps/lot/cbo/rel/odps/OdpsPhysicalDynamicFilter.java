package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.rel.core.DynamicFilter;

import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;

/**
 * Physical end point of a dynamic filter: the producer side builds a filter on its key columns,
 * the consumers with the same seq apply it.
 */
public class OdpsPhysicalDynamicFilter extends DynamicFilter implements OdpsRel {

  protected OdpsPhysicalDynamicFilter(RelNode probe, List<Integer> keys, int seq,
                                      EndPointType type) {
    super(probe, keys, seq, type);
  }

  public static OdpsPhysicalDynamicFilter create(RelNode input, List<Integer> keys, int seq,
                                                 EndPointType type) {
    return new OdpsPhysicalDynamicFilter(input, keys, seq, type);
  }

  @Override
  public RelNode copy(RelNode input, List<Integer> keys) {
    // The seq and type carry over, so the copy still pairs with the same producer or consumers.
    return new OdpsPhysicalDynamicFilter(input, keys, seq, type);
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    // The keys, seq and type are printed so that filters differing in any of them are told apart.
    return super.explainTerms(pw).item("keys", keys).item("seq", seq).item("type", type);
  }
}
