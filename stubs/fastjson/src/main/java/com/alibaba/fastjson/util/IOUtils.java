/*
 * Stand-in for fastjson's IOUtils (outside code, not in this repo): only the Base64 decoding the repo
 * calls, handed to java.util.Base64 (line breaks in the text are skipped).
 */
package com.alibaba.fastjson.util;

import java.util.Base64;

public class IOUtils {

    public static byte[] decodeBase64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }
}
