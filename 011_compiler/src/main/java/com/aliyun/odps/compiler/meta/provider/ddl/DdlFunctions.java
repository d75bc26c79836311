/*
 * Holds the functions of one project, relying on the map-based container behavior inherited from
 * MapEntityContainer.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Functions;
import com.aliyun.odps.compiler.meta.Odps;

public class DdlFunctions extends MapEntityContainer<Function> implements Functions {
  DdlFunctions(Odps odps) {
    super(odps);
  }
}
