/*
 * Stand-in for a portal installation, which cannot be had here: builds a small portal tree that
 * the tool can discover, report on, patch and revert. The class entries hold placeholder bytes,
 * not compiled code.
 *
 * Usage: java stubs/StandInPortal.java <folder> <build-number>   (e.g. 7310 or 7413)
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInPortal {

	public static void main(String[] args) throws IOException {
		Path root = Paths.get(args[0]);
		int buildNumber = Integer.parseInt(args[1]);

		int minor = (buildNumber / 100) % 10;
		int micro = buildNumber % 100;

		String version = "7." + minor + "." + micro;
		String displayName = (buildNumber < 7400) ?
			version + " GA1" : version + " Update " + micro;

		Files.createDirectories(root);
		Files.write(root.resolve(".liferay-home"), new byte[0]);

		Map<String, byte[]> entries = new LinkedHashMap<>();

		entries.put(
			"com/liferay/portal/tools/sql/dependencies/indexes.sql",
			text(
				"create index IX_USER_EMAIL on User_ (companyId, emailAddress);\n" +
				"create index IX_LAYOUT_GROUP on Layout (groupId, privateLayout);\n"));
		entries.put(
			"com/liferay/portal/util/PortalImpl.class",
			text("PortalImpl " + version));
		entries.put(
			"com/liferay/portal/util/PropsValues.class",
			text("PropsValues " + version));

		writeJar(
			root.resolve("tomcat/webapps/ROOT/WEB-INF/lib/portal-impl.jar"),
			attributes(
				"Liferay-Portal-Build-Number", String.valueOf(buildNumber),
				"Liferay-Portal-Version", version,
				"Liferay-Portal-Version-Display-Name", displayName,
				"Liferay-Portal-Fixed-Issues", "LPS-100,LPS-101"),
			entries);

		Files.write(
			root.resolve("tomcat/webapps/ROOT/WEB-INF/web.xml"), text("<web-app/>\n"));
		Files.write(root.resolve("tomcat/webapps/ROOT/index.html"), text("<html/>\n"));

		writeJar(
			root.resolve("tomcat/lib/ext/portal-kernel.jar"),
			attributes("Liferay-Portal-Build-Number", String.valueOf(buildNumber)),
			Map.of(
				"com/liferay/portal/kernel/util/ReleaseInfo.class",
				text("ReleaseInfo " + version)));

		Path osgi = root.resolve("osgi");

		for (String folder : new String[] {"core", "portal", "static"}) {
			Files.createDirectories(osgi.resolve(folder));
		}

		writeJar(
			osgi.resolve("modules/com.example.alpha.jar"),
			attributes(
				"Bundle-SymbolicName", "com.example.alpha",
				"Bundle-Version", "1.0.0"),
			Map.of("com/example/alpha/Alpha.class", text("Alpha 1.0.0")));
		writeJar(
			osgi.resolve("modules/com.example.beta.jar"),
			attributes(
				"Bundle-SymbolicName", "com.example.beta;singleton:=true",
				"Bundle-Version", "2.1.0"),
			Map.of("com/example/beta/Beta.class", text("Beta 2.1.0")));

		ByteArrayOutputStream suiteJar = new ByteArrayOutputStream();

		writeJar(
			suiteJar,
			attributes(
				"Bundle-SymbolicName", "com.example.suite.api",
				"Bundle-Version", "1.0.0"),
			Map.of("com/example/suite/api/Api.class", text("Api 1.0.0")));

		Map<String, byte[]> lpkgEntries = new LinkedHashMap<>();

		lpkgEntries.put(
			"liferay-marketplace.properties",
			text(
				"category=Stand-in\ntitle=Example Suite\nversion=1.0.0\n" +
				"description=A suite of the stand-in portal\n"));
		lpkgEntries.put("com.example.suite.api.jar", suiteJar.toByteArray());

		Path lpkg = osgi.resolve("marketplace/Example Suite.lpkg");

		Files.createDirectories(lpkg.getParent());

		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(lpkg))) {
			writeEntries(zip, lpkgEntries);
		}
	}

	private static Manifest attributes(String... keysAndValues) {
		Manifest manifest = new Manifest();

		Attributes attributes = manifest.getMainAttributes();

		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");

		for (int i = 0; i < keysAndValues.length; i += 2) {
			attributes.putValue(keysAndValues[i], keysAndValues[i + 1]);
		}

		return manifest;
	}

	private static byte[] text(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static void writeEntries(ZipOutputStream zip, Map<String, byte[]> entries)
		throws IOException {

		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			zip.putNextEntry(new ZipEntry(entry.getKey()));
			zip.write(entry.getValue());
			zip.closeEntry();
		}
	}

	private static void writeJar(OutputStream out, Manifest manifest, Map<String, byte[]> entries)
		throws IOException {

		try (JarOutputStream jar = new JarOutputStream(out, manifest)) {
			writeEntries(jar, entries);
		}
	}

	private static void writeJar(Path path, Manifest manifest, Map<String, byte[]> entries)
		throws IOException {

		Files.createDirectories(path.getParent());

		writeJar(Files.newOutputStream(path), manifest, entries);
	}

}
