/*
 * A checked IOException carrying a numeric code, a short message and the detail text. The int
 * constructor looks the message up through IndexError.What, while the ErrorCode constructor takes
 * both the code and the message from the ErrorCode.
 */
package com.alibaba.proxima2.ce.common;

import com.alibaba.proxima2.core.IndexError;

import java.io.IOException;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class ProximaCEException extends IOException {
    private int code;
    private String msg;
    private String detailMsg;

    public ProximaCEException(int code, String detailMsg) {
        super(detailMsg);
        this.code = code;
        this.msg = IndexError.What(code).getString();
        this.detailMsg = detailMsg;
    }

    public ProximaCEException(ErrorCode code, String detailMsg) {
        super(detailMsg);
        this.code = code.getCode();
        this.msg = code.getMessage();
        this.detailMsg = detailMsg;
    }
}
