/* Stand-in for the connector library's interface of outputs that can flush what they buffer. */
package com.alibaba.ververica.connectors.common.sink;

import java.io.IOException;

/** An output whose buffered records can be made durable, e.g. on a checkpoint. */
public interface Syncable {
	void sync() throws IOException;
}
