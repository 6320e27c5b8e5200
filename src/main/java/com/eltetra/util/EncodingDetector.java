package com.eltetra.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Class that uses well known XML headers and techniques defined by W3C to detect xml encoding.
 * 
 */
public class EncodingDetector {
	/** UCS-4, big-endian machine (1234 order) BOM bytes. */
	public static final byte[] UCS4BE_BOM = new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF};

	/** UCS-4, little-endian machine (4321 order) BOM bytes. */
	public static final byte[] UCS4LE_BOM = new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00};

	/**
	 * UTF-16, big-endian BOM bytes.
	 * 
	 */
	public static final byte[] UTF16BE_BOM = new byte[] {(byte) 0xFE, (byte) 0xFF};

	/**
	 * UTF-16, little-endian BOM bytes.
	 * 
	 */
	public static final byte[] UTF16LE_BOM = new byte[] {(byte) 0xFF, (byte) 0xFE};

	/**
	 * UTF-8 BOM bytes.
	 * 
	 */
	public static final byte[] UTF8_BOM = new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

	private static final byte[] UCS4BE_NOBOM = new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x3C}; // big
	// -
	// endian
	private static final byte[] UCS4LE_NOBOM = new byte[] {(byte) 0x3C, (byte) 0x00, (byte) 0x00, (byte) 0x00}; // little
	// -
	// endian
	private static final byte[] UTF16BE_NOBOM = new byte[] {(byte) 0x00, (byte) 0x3C, (byte) 0x00, (byte) 0x3F};
	private static final byte[] UTF16LE_NOBOM = new byte[] {(byte) 0x3C, (byte) 0x00, (byte) 0x3F, (byte) 0x00};
	private static final byte[] ASCII_COMPATIBLE_NOBOM = new byte[] {(byte) 0x3C, (byte) 0x3F, (byte) 0x78, (byte) 0x6D};

	/**
	 * Convert a XML byte array to a String.
	 * 
	 * @param buffer
	 *            XML byte array.
	 * @return The converted string encoded using the encoding set in the XML byte array.
	 * @throws UnsupportedEncodingException
	 *             If the named encoding is not supported.
	 */
	public static String xmlToString(final byte[] buffer) throws UnsupportedEncodingException {
		final String charset = EncodingDetector.getXMLCharset(buffer);
		int offset = 0;
		if ("UTF-8".equals(charset)) {
			if (EncodingDetector.startsWith(buffer, EncodingDetector.UTF8_BOM)) {
				offset = EncodingDetector.UTF8_BOM.length;
			}
		}
		// Only a UTF-8 BOM is skipped here; for "UTF-16" the decoder consumes the BOM itself.
		return new String(buffer, offset, buffer.length - offset, Charset.forName(charset));
	}

	/**
	 * Detect charset used for encoding XML.
	 * 
	 * @param buffer
	 *            byte array with XML content.
	 * @return detected charset.
	 */
	public static String getXMLCharset(final byte[] buffer) {
		String encoding = "UTF-8"; // assume utf-8 as default
		// Detect encoding as per W3C recommendation, from the BOM or the
		// first bytes of the XML declaration.
		switch (buffer[0]) {
			case 0:
				if (EncodingDetector.startsWith(buffer, EncodingDetector.UCS4BE_BOM)) {
					// Once a BOM is found the charset is returned at once and any encoding
					// declaration is not read.
					return "X-UTF-32BE-BOM";
				}
				else if (EncodingDetector.startsWith(buffer, EncodingDetector.UCS4BE_NOBOM)) {
					encoding = "UTF-32BE";
				}
				else if (EncodingDetector.startsWith(buffer, EncodingDetector.UTF16BE_NOBOM)) {
					encoding = "UnicodeBigUnmarked"; // UTF-16BE
				}
				break;
			case 0x3C:
				if (EncodingDetector.startsWith(buffer, EncodingDetector.ASCII_COMPATIBLE_NOBOM)) {
					encoding = "UTF-8"; // assume utf-8 compatible which is
					// default
				}
				else if (EncodingDetector.startsWith(buffer, EncodingDetector.UCS4LE_NOBOM)) {
					// This is a different spelling from the UTF-32BE name above; Charset.forName
					// accepts only names and aliases it knows.
					encoding = "UTF_32LE"; // UTF-32LE
				}
				else if (EncodingDetector.startsWith(buffer, EncodingDetector.UTF16LE_NOBOM)) {
					encoding = "UnicodeLittleUnmarked"; // UTF-16LE
				}
				break;
			case (byte) 0xFF:
				if (EncodingDetector.startsWith(buffer, EncodingDetector.UCS4LE_BOM)) {
					return "X-UTF-32LE-BOM";
				}
				else if (EncodingDetector.startsWith(buffer, EncodingDetector.UTF16LE_BOM)) {
					return "UTF-16";
				}
				break;
			default:
				if (EncodingDetector.startsWith(buffer, EncodingDetector.UTF16BE_BOM)) {
					return "UTF-16";
				}
				if (EncodingDetector.startsWith(buffer, EncodingDetector.UTF8_BOM)) {
					return "UTF-8";
				}
				break;
		}
		// look at xml header text:
		final byte[] firstBytes = new byte[400];
		// The declaration is looked for only in the first 400 bytes; shorter buffers are padded
		// with zero bytes.
		final int length = buffer.length < 400 ? buffer.length : 400;
		System.arraycopy(buffer, 0, firstBytes, 0, length);
		// The header is decoded with the encoding guessed from the first bytes, so the declaration
		// text can be read in multi-byte encodings too.
		String head = new String(firstBytes, Charset.forName(encoding));
		if (head.contains("<?xml")) {
			// Cutting at "?>" keeps an encoding= later in the document from being taken as the
			// declaration.
			head = head.substring(0, head.indexOf("?>"));
		}
		final int pos = head.indexOf("encoding="); // find the encoding declaration (in 400
		// bytes)
		if (pos == -1) {
			return encoding;
		}
		// The first quote after encoding=, double or single, opens the value, so a double-quoted
		// standalone after encoding='...' is not taken for it.
		int start = head.indexOf("\"", pos);
		final int single = head.indexOf("'", pos);
		if (start == -1 || (single != -1 && single < start)) {
			start = single;
		}
		if (start == -1) {
			return encoding;
		}
		// The closing quote must match the opening one; for encoding="ISO-8859-1" the result is
		// ISO-8859-1.
		final int end = head.indexOf(head.charAt(start), start + 1);
		if (end == -1) {
			return encoding;
		}
		return head.substring(start + 1, end);
	}

	/**
	 * Check whether a byte array starts with the bytes of a smaller array.
	 * 
	 * @param arr
	 *            The array to check.
	 * @param test
	 *            The expected leading bytes.
	 * @return <code>true</code> if <code>arr</code> starts with <code>test</code>.
	 */
	private static boolean startsWith(final byte[] arr, final byte[] test) {
		// arr must be at least as long as test, or this throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < test.length; i++) {
			if (arr[i] != test[i]) {
				return false;
			}
		}
		return true;
	}
}
