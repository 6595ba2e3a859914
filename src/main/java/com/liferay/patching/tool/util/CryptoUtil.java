package com.liferay.patching.tool.util;

import com.liferay.patching.tool.exception.data.DataException;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

import org.apache.commons.codec.binary.Hex;

/**
 * Signature and digest helpers for patch verification.
 */
public final class CryptoUtil {

	/**
	 * Checks a SHA256withRSA signature; throws DataException when it does not hold.
	 */
	public static void verifySignature(
			byte[] data, byte[] signature, PublicKey key)
		throws DataException {

		try {
			Signature verifier = Signature.getInstance("SHA256withRSA");

			verifier.initVerify(key);
			verifier.update(data);

			if (!verifier.verify(signature)) {
				throw new DataException("The patch signature is not valid");
			}
		}
		catch (GeneralSecurityException e) {
			throw new DataException(e);
		}
	}

	public static String toHexString(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}

}
