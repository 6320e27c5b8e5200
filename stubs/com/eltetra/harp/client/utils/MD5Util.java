// Stands in for the TD client library (com.eltetra.harp.client): the MD5 of a file as TD digests it.
package com.eltetra.harp.client.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/** 32 lower-case hex digits. */
	public static String computeMD5(File file) throws IOException {
		try (DigestInputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), MessageDigest.getInstance("MD5"))) {
			in.transferTo(OutputStream.nullOutputStream());
			return String.format("%032x", new BigInteger(1, in.getMessageDigest().digest()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
