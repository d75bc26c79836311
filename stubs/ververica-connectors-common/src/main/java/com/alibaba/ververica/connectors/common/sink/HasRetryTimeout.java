/* Stand-in for the connector library's interface of outputs that retry for a bounded time. */
package com.alibaba.ververica.connectors.common.sink;

/** An output that retries failed writes for at most the given time. */
public interface HasRetryTimeout {
	long getRetryTimeout();
}
