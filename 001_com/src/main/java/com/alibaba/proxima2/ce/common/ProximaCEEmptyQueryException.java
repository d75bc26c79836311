/*
 * A ProximaCEException subtype that callers can catch on its own for empty queries.
 */
package com.alibaba.proxima2.ce.common;

public class ProximaCEEmptyQueryException extends ProximaCEException {
    public ProximaCEEmptyQueryException(int code, String detailMsg) {
        super(code, detailMsg);
    }

    public ProximaCEEmptyQueryException(ErrorCode code, String detailMsg) {
        super(code, detailMsg);
    }
}
