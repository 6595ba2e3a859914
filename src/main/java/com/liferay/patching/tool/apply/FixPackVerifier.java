/*
 * Checks a fix pack archive before it is applied: the documentation file's signature is verified
 * first, then each entry name that ZipContents lists (apart from six metadata files) is hashed
 * with SHA-256. The hash is compared with the checksum the patch records for that name. The
 * patch's checksum entries plus its checksums-file entry form one map from file name to expected
 * hex digest, and verifyFile looks each name up after removing a binaries/ prefix. A name absent
 * from the map fails with DataLoadException, and a digest mismatch fails with DataException.
 */
package com.liferay.patching.tool.apply;

import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.liferay.patching.tool.exception.data.DataException;
import com.liferay.patching.tool.exception.data.DataLoadException;
import com.liferay.patching.tool.patch.Patch;
import com.liferay.patching.tool.patch.file.FileChecksum;
import com.liferay.patching.tool.util.CryptoUtil;
import com.liferay.patching.tool.util.KeyProvider;
import com.liferay.patching.tool.util.ToolUtil;
import com.liferay.patching.tool.util.ZipContents;

import org.apache.commons.codec.binary.Hex;

import lombok.SneakyThrows;

public final class FixPackVerifier implements Verifier {

	public FixPackVerifier(FileOperations files, CryptoUtil signer, KeyProvider keyProvider, ZipContents hashes) {
		_files = files;
		_signer = signer;
		_keyProvider = keyProvider;
		_hashes = hashes;
	}

	@Override
	@SneakyThrows
	public final void verify(Patch selectedPatch, String patchName) {
		var patchLocation = selectedPatch.getLocation();
		// The jar file system is closed when verification ends, whether it passes or throws.
		try (FileSystem fixPack = FileOperations.openJarFileSystem(patchLocation)) {
			Path fixPackDoc = fixPack.getPath("fixpack_documentation.json");
			Path fixPackDocSign = fixPack.getPath("fixpack_documentation.json.sign");
			Path checksumsJson = fixPack.getPath("checksums.json");
			// The signature file holds text that is decoded to the signature bytes of the documentation
			CryptoUtil.verifySignature(FileOperations.readFileBytes(fixPackDoc),
					Hex.decodeHex(FileOperations.readFileAsString(fixPackDocSign).toCharArray()),
					KeyProvider.getKey());

			Set<String> fixPackFiles = ZipContents.listFiles(patchLocation);
			List<FileChecksum> fileEntries = selectedPatch.getChecksumEntries();
			// Collectors.toMap throws IllegalStateException if two entries share a file name, and
			// the catch below turns that into a DataLoadException.
			Map<String, String> checksumMap = fileEntries.stream().collect(
				Collectors.toMap(FileChecksum::getFileName, FileChecksum::getChecksum));
			// checksums.json is not among the regular entries, so its expected digest is added
			// here; a regular entry with the same name would be replaced by this value.
			checksumMap.put(selectedPatch.getChecksumsFileEntry().getFileName(),
					selectedPatch.getChecksumsFileEntry().getChecksum());
			// Metadata files are left out of the loop, and checksums.json is verified on its own
			// just below.
			fixPackFiles.remove("fixpack_documentation.json");
			fixPackFiles.remove("fixpack_documentation.json.sign");
			fixPackFiles.remove("checksums.json");
			fixPackFiles.remove("renames.json");
			fixPackFiles.remove("new_files.json");
			fixPackFiles.remove("new_archives.json");

			verifyFile(checksumMap, selectedPatch.getName(), "checksums.json", checksumsJson);

			for (String fixPackFile : fixPackFiles) {
				String fileName = fixPackFile;
				// Map keys use forward slashes, so lib\a.jar is looked up as lib/a.jar, while the
				// entry itself is still opened by its stored name.
				if (ToolUtil.hasWindowsSeparators(fixPackFile)) {
					fileName = ToolUtil.toUnixSeparators(fixPackFile);
				}
				verifyFile(checksumMap, selectedPatch.getName(), fileName, fixPack.getPath(fixPackFile));
			}
		} catch (DataException exception) {
			// DataException and its subclasses pass through unchanged, and any other failure is
			// wrapped in DataLoadException.
			throw exception;
		} catch (Exception e) {
			throw new DataLoadException(e);
		}
	}

	private static String stripBinariesPrefix(String fileName) {
		// Removes the first occurrence of binaries/ anywhere in the name, so binaries/lib/a.jar
		// becomes lib/a.jar.
		return fileName.replaceFirst("binaries/", "");
	}

	private void verifyFile(Map<String, String> checksumMap, String fixPackFileName, String fileName, Path filePath)
			throws DataException, DataLoadException {

		String strippedFileName = stripBinariesPrefix(fileName);
		if (!checksumMap.containsKey(strippedFileName)) {
			throw new DataLoadException(
				fileName + " is not listed as a valid file in the fix pack. [" + fixPackFileName + "]");
		}

		String digest = CryptoUtil.toHexString(FileOperations.sha256Digest(filePath));
		String checksum = checksumMap.get(strippedFileName);

		if (!digest.equals(checksum)) {
			throw new DataException(fileName + " is corrupted. [" + fixPackFileName + "]");
		}
	}

	private final FileOperations _files;
	private final KeyProvider _keyProvider;
	private final CryptoUtil _signer;
	private final ZipContents _hashes;

}
