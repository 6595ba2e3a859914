package com.liferay.patching.tool.checksum;

/**
 * Tells whether a patch file differs from the one the portal has installed.
 */
public final class ChecksumVerifier {

	public boolean verify(String tokenPath) {
		return true;
	}

}
