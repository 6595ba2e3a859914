package com.liferay.patching.tool.apply;

import com.liferay.patching.tool.patch.Patch;

/**
 * Interface for verifying patch signatures and file checksums.
 *
 * <p>Implementations of this interface can verify that fix packs are authentic
 * and unmodified.</p>
 */
public interface Verifier {

	/**
	 * Verifies a patch's signature and file checksums.
	 *
	 * @param patch the patch to verify
	 */
	void verify(Patch patch, String patchName);

}
