/*
 * Converts between an "ip,path" string and an encoded log id, and parses either form into a
 * VertexInfo. encodeLogid base64-encodes the text, moves the last character to the front, appends
 * "abc" and base64-encodes again. parseVertexInfo picks the direction by whether the input
 * contains a comma.
 */
package com.aliyun.odps.studio.debugger;

import javax.xml.bind.DatatypeConverter;

public class LogIdDecoder {

    // reverses encodeLogid: base64-decode, drop the 3-char suffix, rotate the first char to the end, base64-decode again
    public static String decodeLogid(String logId) throws LogIdFormatException {
        byte[] interMid = DatatypeConverter.parseBase64Binary(logId);
        String tmpString = new String(interMid);
        try {
            // Decoded text shorter than four characters raises IndexOutOfBoundsException here or
            // on the next line, which becomes LogIdFormatException.
            tmpString = tmpString.substring(0, tmpString.length() - 3);
            tmpString = tmpString.substring(1) + tmpString.substring(0, 1);
            tmpString = new String(DatatypeConverter.parseBase64Binary(tmpString));
        } catch (IndexOutOfBoundsException ex) {
            throw new LogIdFormatException("Ip,path or Logid has invalid format.");
        }

        return tmpString;
    }

    public static String encodeLogid(String ipPath) {
        // The bytes use the platform default charset.
        String str = DatatypeConverter.printBase64Binary(ipPath.getBytes());
        str = str.substring(str.length() - 1) + str.substring(0, str.length() - 1) + "abc";
        str = DatatypeConverter.printBase64Binary(str.getBytes());
        return str;
    }

    public static VertexInfo parseVertexInfo(String content) throws LogIdFormatException {
        VertexInfo result = new VertexInfo();
        final String PATH_HEAD = "/alsario/TempRoot/";
        // Input without a comma is treated as a log id, kept as given and decoded; input with a
        // comma is the ip,path text and its log id is computed.
        if (!content.contains(",")) {
            result.logId = content;
            content = LogIdDecoder.decodeLogid(content);
        } else {
            result.logId = LogIdDecoder.encodeLogid(content);
        }

        // Exactly two parts are required; "h1, x/y" gives ip "h1" and path
        // "/alsario/TempRoot/x/y", while "h1," splits into one part and is rejected.
        String[] ipAndPathParts = content.split(",");
        if (ipAndPathParts.length != 2) {
            throw new LogIdFormatException("Ip,path or Logid has invalid format.");
        }
        result.ip = ipAndPathParts[0].trim();
        result.path = (ipAndPathParts[1].trim().startsWith(PATH_HEAD) ? "" : PATH_HEAD) + ipAndPathParts[1].trim();

        return result;
    }

}
