package com.liferay.patching.tool.apply;

import com.liferay.patching.tool.util.CryptoUtil;
import com.liferay.patching.tool.util.KeyProvider;
import com.liferay.patching.tool.util.ZipContents;

/**
 * Utility class for obtaining instances of commonly used services.
 *
 * <p>This class provides lazily created, shared instances of the services and
 * handlers used by the patching process.</p>
 */
public final class ServiceLocator {

	/**
	 * Returns the shared {@link AutoDiscovery} instance.
	 *
	 * @return the auto-discovery instance
	 */
	public static AutoDiscovery getAutoDiscovery() {
		// The instance is created on the first call and kept in a static field, so every later
		// call returns the same object for the life of the class. The other getters here follow
		// the same pattern.
		if (_autoDiscoveryInstance == null) {
			_autoDiscoveryInstance = new AutoDiscovery();
		}

		return _autoDiscoveryInstance;
	}

	/**
	 * Returns the shared {@link CacheUpdater} instance.
	 *
	 * @return the cache updater instance
	 */
	public static CacheUpdater getCacheUpdater() {
		if (_cacheUpdaterInstance == null) {
			_cacheUpdaterInstance = new CacheUpdater();
		}

		return _cacheUpdaterInstance;
	}

	/**
	 * Returns the shared {@link ProfileLoader} instance.
	 *
	 * @return the profile loader instance
	 */
	public static ProfileLoader getProfileLoader() {
		if (_profileLoaderInstance == null) {
			_profileLoaderInstance = new ProfileLoader();
		}

		return _profileLoaderInstance;
	}

	/**
	 * Returns the shared {@link FileOperations} instance.
	 *
	 * @return the file operations instance
	 */
	public static FileOperations getFileOperations() {
		if (_fileOperationsInstance == null) {
			_fileOperationsInstance = new FileOperations();
		}

		return _fileOperationsInstance;
	}

	/**
	 * Returns the shared {@link PatchApplier} instance.
	 *
	 * @return the patch applier instance
	 */
	public static PatchApplier getPatchApplier() {
		if (_patchApplierInstance == null) {
			_patchApplierInstance = new PatchApplier();
		}

		return _patchApplierInstance;
	}

	/**
	 * Returns the shared {@link HashHandler} instance.
	 *
	 * @return the hash handler instance
	 */
	public static HashHandler getHashHandler() {
		if (_hashInstance == null) {
			_hashInstance = new HashHandler();
		}

		return _hashInstance;
	}

	/**
	 * Returns the shared {@link ManifestHandler} instance.
	 *
	 * @return the manifest handler instance
	 */
	public static ManifestHandler getManifestHandler() {
		if (_manifestInstance == null) {
			_manifestInstance = new ManifestHandler();
		}

		return _manifestInstance;
	}

	/**
	 * Returns the shared {@link PackageHandler} instance.
	 *
	 * @return the package handler instance
	 */
	public static PackageHandler getPackageHandler() {
		if (_packageInstance == null) {
			_packageInstance = new PackageHandler();
		}

		return _packageInstance;
	}

	/**
	 * Returns the shared {@link ResultHandler} instance.
	 *
	 * @return the result handler instance
	 */
	public static ResultHandler getResultHandler() {
		if (_resultInstance == null) {
			_resultInstance = new ResultHandler();
		}

		return _resultInstance;
	}

	/**
	 * Returns the shared {@link ConfigHandler} instance.
	 *
	 * @return the config handler instance
	 */
	public static ConfigHandler getConfigHandler() {
		if (_configInstance == null) {
			_configInstance = new ConfigHandler();
		}

		return _configInstance;
	}

	/**
	 * Returns the shared {@link TempBackup} instance.
	 *
	 * @return the temporary backup instance
	 */
	public static TempBackup getTempBackup() {
		if (_tempBackupInstance == null) {
			_tempBackupInstance = new TempBackup();
		}

		return _tempBackupInstance;
	}


	/**
	 * Returns the shared {@link Verifier} instance.
	 *
	 * @return the verifier instance
	 */
	public static Verifier getVerifier(boolean enableStrictChecks) {
		// Only the first call builds the verifier, and later calls return that same object. It
		// shares the FileOperations and ZipContents instances handed out by getFileOperations and
		// getHashes. It reuses the CryptoUtil and KeyProvider when they are already set.
		if (_verifierInstance == null) {
			_verifierInstance = new FixPackVerifier(
					getFileOperations(),
					_signerInstance = _signerInstance == null ? new CryptoUtil() : _signerInstance,
					_keyProviderInstance = _keyProviderInstance == null ? new KeyProvider() : _keyProviderInstance,
					getHashes());
		}

		return _verifierInstance;
	}

	/**
	 * Returns the shared {@link ZipContents} instance.
	 *
	 * @return the hashes instance
	 */
	public static ZipContents getHashes() {
		if (_hashesInstance == null) {
			_hashesInstance = new ZipContents();
		}

		return _hashesInstance;
	}


	/**
	 * These four back getVerifier and getHashes. The CryptoUtil and KeyProvider fields are filled
	 * only inside getVerifier and have no getter of their own.
	 */
	private static Verifier _verifierInstance;
	private static ZipContents _hashesInstance;
	private static CryptoUtil _signerInstance;
	private static KeyProvider _keyProviderInstance;

	/**
	 * Each field starts null and is set at most once, by its own getter.
	 */
	private static AutoDiscovery _autoDiscoveryInstance = null;
	private static CacheUpdater _cacheUpdaterInstance = null;
	private static ProfileLoader _profileLoaderInstance = null;
	private static FileOperations _fileOperationsInstance = null;
	private static PatchApplier _patchApplierInstance = null;
	private static HashHandler _hashInstance = null;
	private static PackageHandler _packageInstance = null;
	private static ResultHandler _resultInstance = null;
	private static ConfigHandler _configInstance = null;
	private static TempBackup _tempBackupInstance = null;
	private static ManifestHandler _manifestInstance = null;

}
