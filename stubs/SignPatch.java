/*
 * Stand-in for the patch signer, which cannot be had here: builds a signed patch zip from a
 * folder laid out as the patch format says (fixpack_documentation.json and binaries/, and
 * optionally renames.json, new_files.json and new_archives.json). It writes checksums.json for
 * every file under binaries/, puts its SHA-256 into the documentation's "file-checksums", and
 * signs the documentation with stubs/patch-signing-key.pem, the private key that matches the
 * tool's public key.
 *
 * Usage: java stubs/SignPatch.java <folder> <patch.zip> [private-key.pem]
 */

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SignPatch {

	public static void main(String[] args) throws Exception {
		Path folder = Paths.get(args[0]);
		Path binaries = folder.resolve("binaries");
		String keyPath = (args.length > 2) ? args[2] : "stubs/patch-signing-key.pem";

		Map<String, byte[]> entries = new TreeMap<>();

		List<Path> files = new ArrayList<>();

		if (Files.isDirectory(binaries)) {
			try (Stream<Path> walk = Files.walk(binaries)) {
				files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			}
		}

		List<String> checksums = new ArrayList<>();

		for (Path file : files) {
			String name = binaries.relativize(file).toString().replace('\\', '/');
			byte[] bytes = Files.readAllBytes(file);

			entries.put("binaries/" + name, bytes);
			checksums.add(quote(name) + ": " + quote(sha256(bytes)));
		}

		byte[] checksumsJson = text("{\n  " + String.join(",\n  ", checksums) + "\n}\n");

		entries.put("checksums.json", checksumsJson);

		for (String list : new String[] {"renames.json", "new_files.json", "new_archives.json"}) {
			Path path = folder.resolve(list);

			entries.put(list, Files.exists(path) ? Files.readAllBytes(path) : text("[]"));
		}

		String fileChecksums =
			"\"file-checksums\": {\"checksums.json\": " + quote(sha256(checksumsJson)) + "}";
		String documentation = Files.readString(folder.resolve("fixpack_documentation.json")).trim();

		if (documentation.contains("\"file-checksums\"")) {
			documentation = documentation.replaceFirst(
				"\"file-checksums\"\\s*:\\s*\\{[^}]*\\}", Matcher.quoteReplacement(fileChecksums));
		}
		else {
			documentation =
				documentation.substring(0, documentation.lastIndexOf('}')) + ", " + fileChecksums +
					"}";
		}

		byte[] documentationBytes = text(documentation);

		Signature signature = Signature.getInstance("SHA256withRSA");

		signature.initSign(readKey(Paths.get(keyPath)));
		signature.update(documentationBytes);

		entries.put("fixpack_documentation.json", documentationBytes);
		entries.put(
			"fixpack_documentation.json.sign", text(HexFormat.of().formatHex(signature.sign())));

		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(args[1])))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
				zip.closeEntry();
			}
		}
	}

	private static String quote(String value) {
		return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static PrivateKey readKey(Path path) throws Exception {
		String pem = Files.readString(path).replaceAll("-----[A-Z ]+-----", "");

		return KeyFactory.getInstance("RSA").generatePrivate(
			new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
	}

	private static String sha256(byte[] bytes) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
	}

	private static byte[] text(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

}
