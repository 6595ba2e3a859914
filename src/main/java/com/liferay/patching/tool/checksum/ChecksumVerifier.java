package com.liferay.patching.tool.checksum;

import com.liferay.patching.tool.patch.file.FileChecksum;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Tells whether a file of a patch differs from the one the portal has installed, by the checksums
 * in the portal's WEB-INF/checksums.json and in the patch.
 */
public final class ChecksumVerifier {

	public ChecksumVerifier(
		List<FileChecksum> installedChecksums, List<FileChecksum> patchChecksums) {

		_installedChecksums = _toMap(installedChecksums);
		_patchChecksums = _toMap(patchChecksums);
	}

	/**
	 * @return false when the installed file has the patch's checksum, so the copy can be skipped
	 */
	public boolean verify(String tokenPath) {
		String checksum = _installedChecksums.get(tokenPath);

		return (checksum == null) ||
			!Objects.equals(checksum, _patchChecksums.get(tokenPath));
	}

	private static Map<String, String> _toMap(List<FileChecksum> checksums) {
		return checksums.stream().collect(
			Collectors.toMap(
				FileChecksum::getFileName, FileChecksum::getChecksum,
				(first, second) -> second));
	}

	private final Map<String, String> _installedChecksums;
	private final Map<String, String> _patchChecksums;

}
