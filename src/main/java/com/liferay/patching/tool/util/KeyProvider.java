/*
 * Reads the PEM resource, strips its armor lines, decodes the Base64 body and builds an RSA public
 * key from the X.509-encoded bytes.
 */
package com.liferay.patching.tool.util;

import com.liferay.patching.tool.apply.ServiceLocator;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import lombok.SneakyThrows;

/**
 * Provides the public key that checks patch signatures.
 */
public final class KeyProvider {

	@SneakyThrows
	public static PublicKey getKey() {
		String pem = ServiceLocator.getFileOperations().readResource(
			"keys/patch-signing.pub");

		// The MIME decoder skips the line breaks that remain after the header and footer are
		// removed.
		byte[] encoded = Base64.getMimeDecoder().decode(
			pem.replaceAll("-----[A-Z ]+-----", ""));

		return KeyFactory.getInstance("RSA").generatePublic(
			new X509EncodedKeySpec(encoded));
	}

}
