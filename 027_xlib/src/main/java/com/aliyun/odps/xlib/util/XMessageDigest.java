package com.aliyun.odps.xlib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 over a sequence of strings (UTF-8; a null string counts as "null"), as a hex string. */
public class XMessageDigest {

    private final MessageDigest md;

    public XMessageDigest() {
        try {
            // Every Java platform must provide MD5, so this branch is not expected.
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(String s) {
        // String.valueOf turns null into "null", so null and "null" hash the same.
        md.update(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
    }

    public String digest2HexString() {
        StringBuilder sb = new StringBuilder();
        // digest() resets the state, so later updates start a new sequence; each byte gives two
        // hex digits, 32 characters in all.
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
