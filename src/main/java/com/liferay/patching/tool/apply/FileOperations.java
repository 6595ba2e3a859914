/*
 * Static and instance helpers that move files between a patch archive FileSystem, whose payload
 * sits under "binaries/", and an installation, reached either through a PathResolver on the
 * default filesystem or as another FileSystem. The *IfDiffers variants first ask BackupRegistry
 * whether the current target differs, then copy, rewrite or delete it (extractBinaryIfDiffers
 * copies only when the target exists), and return that answer to the caller. Other helpers read
 * text or bytes, hash files with SHA-256, open or create a JAR as a zip FileSystem, list and
 * filter paths, download a URL to a file and store Properties. The only shared state is the static
 * logger.
 */
package com.liferay.patching.tool.apply;

import com.liferay.patching.tool.registry.BackupRegistry;
import com.liferay.patching.tool.exception.MessageException;
import com.liferay.patching.tool.exception.data.DataException;
import com.liferay.patching.tool.path.PathResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * In this class we define all the file operations
 */
public class FileOperations {

	/**
	 * Copies archive entry binaries/<filePath> to the path the resolver maps filePath to, creating
	 * missing parent folders and overwriting any existing file.
	 */
	public static void extractBinary(
			FileSystem archive, String filePath, PathResolver resolver)
		throws MessageException, IOException {

		Path entry = archive.getPath("binaries/" + filePath);
		String targetFile = resolver.resolve(filePath);

		Path target = Paths.get(targetFile);
		Path parent = target.getParent();

		// A bare file name has no parent, so no folders are created for it.
		if (parent != null) {
			try {
				Files.createDirectories(parent);
			}
			catch (FileAlreadyExistsException e) {
				logger.debug(parent + " already exists");
			}
		}

		Files.copy(entry, target, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The differs check gets the resolved installation path and the raw archive-relative path; the
	 * file is replaced only when it already exists, so a missing target stays absent while the
	 * differs result is still returned.
	 */
	public static boolean extractBinaryIfDiffers(
			FileSystem archive, String filePath, BackupRegistry backupRegistry,
			PathResolver resolver)
		throws MessageException, IOException {

		String targetFile = resolver.resolve(filePath);

		// looking for differences
		boolean result = backupRegistry.differs(
			Paths.get(targetFile), Paths.get(filePath));

		// apply changes
		if (Files.exists(Paths.get(targetFile))) {

			Path entry = archive.getPath("binaries/" + filePath);

			Files.copy(
				entry, Paths.get(targetFile), StandardCopyOption.REPLACE_EXISTING);

		}

		return result;
	}

	/**
	 * Instance method that copies binaries/<sourceBinaryPath> into another FileSystem, such as one
	 * opened by openJarFileSystem, creating parent folders there first.
	 */
	public final void copyBinaryTo(
			FileSystem archive, FileSystem target, String sourceBinaryPath,
			String targetPath)
		throws IOException {

		Path entryPath = archive.getPath("binaries/" + sourceBinaryPath);
		Path targetFile = target.getPath(targetPath);

		// create path structure

		Path targetParent = targetFile.getParent();

		// A root-level target has no parent, so the target filesystem's separator is used as the
		// folder instead, built with Paths.get and therefore on the default filesystem.
		Path targetFolder = (targetParent == null) ?
			Paths.get(target.getSeparator()) :
			targetParent;

		if ((targetFolder != null) && !Files.exists(targetFolder)) {
			Files.createDirectories(targetFolder);
		}

		// copy binary

		Files.copy(
			entryPath, targetFile, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Unlike copyBinaryTo no parent folders are created, so the target folder must exist; differs
	 * is asked before the overwrite, so its answer describes the old content.
	 */
	public static boolean copyBinaryIfDiffers(
			FileSystem archive, FileSystem target, String sourceBinaryPath,
			String targetPath, BackupRegistry backupRegistry)
		throws IOException {

		Path entryPath = archive.getPath("binaries/" + sourceBinaryPath);
		Path targetFile = target.getPath(targetPath);

		// looking for differences
		boolean result = backupRegistry.differs(
			targetFile, Paths.get(sourceBinaryPath));

		Files.copy(
			entryPath, targetFile, StandardCopyOption.REPLACE_EXISTING);

		return result;
	}

	/**
	 * SneakyThrows lets IOException escape undeclared. The entry is read as UTF-8 lines and
	 * rejoined with \n, so CRLF endings become LF and a final newline is dropped, e.g.
	 * "a\r\nb\r\n" is written as "a\nb".
	 */
	@SneakyThrows
	public static boolean rewriteBinaryText(
			FileSystem archive, FileSystem target, String sourceBinaryPath,
			String targetPath, BackupRegistry backupRegistry) {

		Path targetFile = target.getPath(targetPath);
		Path sourceBinary = archive.getPath("binaries/" + sourceBinaryPath);

		String textContent = "";

		try (Stream<String> lines = Files.lines(
			sourceBinary, StandardCharsets.UTF_8)) {
			textContent = lines.collect(Collectors.joining("\n"));
		}

		// looking for differences
		boolean result = backupRegistry.differs(
			targetFile, Paths.get(sourceBinaryPath));

		// TRUNCATE_EXISTING without CREATE means the target must already exist, otherwise
		// NoSuchFileException is thrown after differs has been consulted.
		Files.write(
			targetFile, textContent.getBytes(StandardCharsets.UTF_8),
			StandardOpenOption.TRUNCATE_EXISTING);

		return result;
	}

	/**
	 * Same line normalisation as rewriteBinaryText for two plain paths; the target must already
	 * exist.
	 */
	@SneakyThrows
	public static void copyTextFile(Path source, Path target) {
		String textContent = "";

		try (Stream<String> lines = Files.lines(source, StandardCharsets.UTF_8)) {
			textContent = lines.collect(Collectors.joining("\n"));
		}

		Files.write(
			target, textContent.getBytes(StandardCharsets.UTF_8),
			StandardOpenOption.TRUNCATE_EXISTING);
	}

	/**
	 * Streams the URL body into the file in 1 KB chunks; on any failure both streams are closed,
	 * the partly written file is deleted and the original exception is rethrown.
	 */
	public final void downloadFile(String url, File file) throws IOException {
		URL downloadUrl = new URL(url);
		OutputStream out = null;
		InputStream in = null;

		try {
			out = new FileOutputStream(file);

			URLConnection uc = downloadUrl.openConnection();

			in = uc.getInputStream();

			// Pipe the data from the URLConnection InputStream to the
			// OutputStream.
			byte[] buffer = new byte[1024];
			int numRead = 0;
			while ((numRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, numRead);
			}

			in.close();
			out.close();
		}
		catch (Exception e) {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			// If the delete fails, that IOException is thrown in place of the download error.
			try {
				Files.deleteIfExists(file.toPath());
			}
			catch (IOException deleteError) {
				logger.debug(
					deleteError.toString() + " : Cannot delete " +
						file.getAbsolutePath() + ". Skipping.");
				throw deleteError;
			}
			throw e;
		}
	}

	/**
	 * Matches on the string form of each path, so ".jar" matches "lib/a.jar"; filtering runs in
	 * parallel and collects into a new HashSet, leaving the input set unchanged.
	 */
	public static Set<Path> filterPathsByEnding(Set<Path> files, final String ending) {
		return files.parallelStream().filter(path -> {
			return path.toString().endsWith(ending);
		}).collect(Collectors.toCollection(HashSet::new));
	}

	/**
	 * True only for an existing directory; a missing path or a regular file gives false.
	 */
	public static boolean isDirectory(String destination) {
		File check = new File(destination);
		if (check.exists() && check.isDirectory()) {
			return true;
		}
		return false;
	}

	/**
	 * Every read through DigestInputStream also updates md, so draining the stream hashes the
	 * whole file; the 32-byte digest is returned, and IO or algorithm errors are logged and
	 * wrapped in DataException.
	 */
	public static byte[] sha256Digest(Path file) throws DataException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			try (InputStream is = Files.newInputStream(file)) {
				try (DigestInputStream dis = new DigestInputStream(is, md)) {
					/* Read decorated stream (dis) to EOF as normal... */
					byte[] b = new byte[1024];
					while (dis.read(b) > 0)
						;
				}
			}
			return md.digest();
		}
		catch (IOException | NoSuchAlgorithmException e) {
			logger.error(e, e);
			throw new DataException(e);
		}
	}

	/**
	 * Builds a jar:file URI from the absolute path and opens it as a zip FileSystem; create=true
	 * makes the provider create an empty archive when none exists. The caller must close the
	 * returned FileSystem, and opening the same archive twice while it is open throws
	 * FileSystemAlreadyExistsException.
	 */
	public static FileSystem openJarFileSystem(String jarPath)
		throws IOException, URISyntaxException {

		Map<String, String> env = new HashMap<>();
		env.put("create", "true");
		Path path = Paths.get(jarPath);
		URI uri = new URI("jar:file", path.toUri().getPath(), null);
		return FileSystems.newFileSystem(uri, env);
	}

	/**
	 * Walks the whole tree, start entry included, keeping only regular files; try-with-resources
	 * closes the directory handles the walk holds open.
	 */
	public static Set<Path> listFilesRecursively(String destination) throws IOException {
		try (Stream<Path> all = Files.walk(Paths.get(destination))) {
			return all.filter(Files::isRegularFile)
				.collect(Collectors.toCollection(HashSet::new));
		}
	}

	/**
	 * Returns null rather than failing when the file is absent; content is decoded with the
	 * platform default charset of FileReader and appended in 1024-char chunks.
	 */
	@SneakyThrows
	public static String readFileText(File file) throws IOException {
		if (file.exists() == false) {
			return null; // TODO : consider throwing an exception here.
		}
		StringBuffer buffer = new StringBuffer(100);
		try (FileReader reader = new FileReader(file)) {
			try (BufferedReader br = new BufferedReader(reader)) {
				char[] chars = new char[1024];
				int numRead = 0;
				while ((numRead = br.read(chars)) != -1) {
					String readData = String.valueOf(chars, 0, numRead);
					buffer.append(readData);
					chars = new char[1024];
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * To read a resource
	 * 
	 * @param fileName
	 * @return resource content
	 * @throws IOException
	 */
	public final String readResource(String fileName) throws IOException {

		// The name is looked up by this class's class loader, so it is relative to the classpath
		// root; a missing resource becomes FileNotFoundException.
		logger.debug("Reading file " + fileName);

		ClassLoader classLoader = getClass().getClassLoader();
		InputStream inputStream = classLoader.getResourceAsStream(fileName);
		if (inputStream == null)
			throw new FileNotFoundException(fileName + " file is not found!");

		return readStreamText(inputStream);
	}

	/**
	 * Decodes with the platform default charset, unlike readStreamText which uses UTF-8; a
	 * relative path is resolved against the working directory.
	 */
	public static String readFileAsString(Path filePath) throws IOException {
		byte[] byteArr = Files.readAllBytes(filePath.toAbsolutePath());
		return new String(byteArr);
	}

	public static byte[] readFileBytes(Path filePath) throws IOException {
		return Files.readAllBytes(filePath.toAbsolutePath());
	}

	/**
	 * Deletes the resolved path; a file that is already gone is not an error.
	 */
	public static void deleteFile(
			String filePath, PathResolver resolver)
		throws MessageException, IOException {

		String targetFile = resolver.resolve(filePath);

		Files.deleteIfExists(Paths.get(targetFile));
	}

	/**
	 * differs is asked before deleting, so the result describes the file that was removed.
	 */
	public static boolean deleteFileIfDiffers(
			BackupRegistry backupRegistry, String fileTarget,
			PathResolver resolver)
		throws MessageException, IOException {

		String targetFile = resolver.resolve(fileTarget);

		// looking for differences
		boolean result = backupRegistry.differs(
			Paths.get(targetFile), Paths.get(fileTarget));

		Files.deleteIfExists(Paths.get(targetFile));

		return result;
	}

	public static void deleteBinary(FileSystem target, String targetPath)
		throws IOException {

		Path targetFile = target.getPath(targetPath);

		Files.deleteIfExists(targetFile);
	}

	/**
	 * Mirror of deleteFileIfDiffers for a path inside another FileSystem; sourceBinaryPath is only
	 * passed to differs.
	 */
	public static boolean deleteBinaryIfDiffers(
			FileSystem target, String sourceBinaryPath, String targetPath,
			BackupRegistry backupRegistry)
		throws IOException {

		Path targetFile = target.getPath(targetPath);

		// looking for differences
		boolean result = backupRegistry.differs(
			targetFile, Paths.get(sourceBinaryPath));

		Files.deleteIfExists(targetFile);

		return result;
	}

	/**
	 * Writes in Properties.store format, replacing any existing file; failures are logged at debug
	 * level and rethrown through SneakyThrows.
	 */
	@SneakyThrows
	public static void storeProperties(Properties props, String fileName) {
		File propertiesFile = new File(fileName);
		try (FileOutputStream fos = new FileOutputStream(propertiesFile)) {
			props.store(fos, "");
		}
		catch (Exception e) {
			logger.debug(e, e);
			throw e;
		}
	}

	/**
	 * Decodes as UTF-8 and joins lines with \n, so a trailing newline is dropped; any failure is
	 * wrapped as IOException, and closing the reader in finally also closes the given stream.
	 */
	public static String readStreamText(InputStream inputStream)
		throws IOException {

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(
				new InputStreamReader(inputStream, StandardCharsets.UTF_8));
			return reader.lines().collect(Collectors.joining("\n"));
		}
		catch (Exception ex) {
			throw new IOException("Could not read resource", ex);
		}
		finally {
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Declared after the methods, but it is only used inside method bodies, so it is set before
	 * any use.
	 */
	private static Logger logger = LogManager.getLogger(FileOperations.class);

}
