/*
 * Exposes a UserStat from the metadata model as a StatisticCounter by forwarding its id, name,
 * expression and filter.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.meta.model.UserStat;

public class MetaManagerStatisticCounter implements StatisticCounter {

  /**
   * Must not be null; the constructor asserts this.
   */
  final UserStat imp;

  MetaManagerStatisticCounter(UserStat imp) {
    assert imp != null;
    this.imp = imp;
  }

  @Override
  public long getId() {
    return this.imp.getId();
  }

  @Override
  public String getName() {
    return this.imp.getName();
  }

  @Override
  public String getExpression() {
    return this.imp.getExpression();
  }

  @Override
  public String getFilter() {
    return this.imp.getFilter();
  }
}
