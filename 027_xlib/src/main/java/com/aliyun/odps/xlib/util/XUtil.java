/*
 * Static helpers that format byte sizes and zero-padded numbers, turn strings into byte streams or
 * re-decode them between charsets, and read one element's text out of an XML string. The methods
 * are independent and share no state.
 */
package com.aliyun.odps.xlib.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XUtil {

	/**
	 * convert byte to KB,MB,GB or TB represented by String
	 */
	public static String getSizeExprStr(long n) {
		long K = 1024;
		long M = K * K;
		long G = K * M;
		long T = K * G;
		double d = 1;
		String unit = "Bytes";
		// Picks the largest unit that is not above n and divides by it; e.g. 1536 gives 1.5KB and
		// 500 gives 500Bytes, with at most two decimals.
		if (n >= T) {
			unit = "TB";
			d = T;
		} else if (n >= G) {
			unit = "GB";
			d = G;
		} else if (n >= M) {
			unit = "MB";
			d = M;
		} else if (n >= K) {
			unit = "KB";
			d = K;
		}
		d = n / d;
		DecimalFormat myFormatter = new DecimalFormat("####.##");
		return myFormatter.format(d) + unit;
	}

	/**
	 * Returns the given string, or an empty string if it is null.
	 */
	public static String getNotNullString(String s) {
		if (null == s) {
			return "";
		}
		return s;
	}

	/**
	 * Returns null for a null or empty string or an unsupported encoding; a null encoding uses the
	 * platform default charset.
	 */
	public static InputStream getStringInputStream(String s, String ecoding) {
		ByteArrayInputStream stringInputStream = null;
		if (s != null && !s.isEmpty()) {
			try {
				if (ecoding == null) {
					stringInputStream = new ByteArrayInputStream(s.getBytes());
				} else {
					stringInputStream = new ByteArrayInputStream(s.getBytes(ecoding));
				}
			} catch(Exception e) {
				stringInputStream = null;
			}
		}
		return stringInputStream;
	}

	public static String getValueByTagName(String config, String tagName) {
		// This conversion runs before the try, so a null config throws here instead of returning
		// null.
		ByteArrayInputStream stringInputStream = new ByteArrayInputStream(config.getBytes());
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(stringInputStream);
			NodeList nodeList = doc.getElementsByTagName(tagName);
			if (nodeList.getLength() < 1) {
				return null;
			}
			Node node = nodeList.item(0);
			// An element with no child makes getFirstChild() null, and the exception that follows
			// is caught below, so the method returns null, as it does for XML that cannot be
			// parsed.
			return node.getFirstChild().getNodeValue();
		} catch(Exception e) {
			return null;
		}
	}

	public static String encodeString(String str, String oriEcoding, String newEcoding)
			throws UnsupportedEncodingException {
		// With no charsets given, the ISO-8859-1 bytes are decoded with the platform default
		// charset; with only a target charset, the platform-default bytes are decoded in that
		// charset.
		if (oriEcoding == null && newEcoding == null) {
			return new String(str.getBytes("iso-8859-1"));
		} else if (oriEcoding == null) {
			return new String(str.getBytes(), newEcoding);
		} else {
			return new String(str.getBytes(oriEcoding), newEcoding);
		}
	}

	/**
	 * Left-pads with zeros up to len characters, e.g. (7, 3) gives "007"; longer numbers are
	 * returned unchanged.
	 */
	public static String formatInt(int i, int len) {
		String istr = Integer.toString(i);
		int k = len - istr.length();
		for (int j = 0; j < k; j++) {
			istr = "0" + istr;
		}
		return istr;
	}
}
