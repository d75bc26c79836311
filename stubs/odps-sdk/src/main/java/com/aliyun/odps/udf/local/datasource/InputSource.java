/* Stand-in for the service SDK's local source of function input rows; null ends the rows. */
package com.aliyun.odps.udf.local.datasource;

import java.io.IOException;

public abstract class InputSource {

  public abstract Object[] getNextRow() throws IOException;
}
