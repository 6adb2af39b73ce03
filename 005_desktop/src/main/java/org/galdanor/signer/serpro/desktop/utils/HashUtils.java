/*
 * Computes a file's SHA-256 by streaming it through a MessageDigest in 16 KB chunks and
 * hex-encoding the result, so a large file is never held in memory whole.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

/**
 * Resumo (hash) de arquivos, exibido no relatório de validação.
 */
public class HashUtils {

	private HashUtils() {
	}

	/** SHA-256 do arquivo, em hexadecimal minúsculo. */
	public static String calculateSHA256(String path) throws IOException {
		try (InputStream in = Files.newInputStream(Paths.get(path))) {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[16384];
			int n;
			// read may fill less than the buffer, so only the first n bytes are digested; -1 marks
			// the end of the file.
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
			return Hex.toHexString(md.digest());
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
