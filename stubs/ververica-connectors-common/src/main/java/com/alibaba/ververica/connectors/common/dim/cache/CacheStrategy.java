/* Stand-in for the connector library's lookup cache strategy. */
package com.alibaba.ververica.connectors.common.dim.cache;

import java.io.Serializable;

/** How a lookup table caches rows; ALL keeps every row and reloads them after the TTL. */
public class CacheStrategy implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean binary;
	private final long ttlMs;

	private CacheStrategy(boolean binary, long ttlMs) {
		this.binary = binary;
		this.ttlMs = ttlMs;
	}

	public static CacheStrategy all(boolean binary, long ttlMs) {
		return new CacheStrategy(binary, ttlMs);
	}

	public long getTtlMs() {
		return ttlMs;
	}
}
