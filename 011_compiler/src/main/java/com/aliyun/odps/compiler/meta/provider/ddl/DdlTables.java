/*
 * Table container that inherits all case-insensitive storage and lookup from MapEntityContainer;
 * only this package can construct it.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.Tables;

public class DdlTables extends MapEntityContainer<Table> implements Tables {

    DdlTables(Odps odps) {
        super(odps);
    }

}
