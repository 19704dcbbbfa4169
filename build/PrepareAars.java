// Build step, run by exec-maven-plugin: Maven puts no AAR on a class path, so this unzips each AAR's
// classes.jar into target/classes and compiles the app's resources, with each AAR's res/ as an
// overlay, into target/resources.ap_ with Debian's aapt. It also writes the libraries' R classes.
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class PrepareAars {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory; args[1] goes to aapt as its -I include.
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path generated = target.resolve("generated-sources/aapt");
        // The app's res/ is the first -S. Each library's res/ is appended later as an overlay, and
        // --auto-add-overlay lets an overlay add resources the app never declares.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-F", target.resolve("resources.ap_").toString(), "-J", generated.toString(),
                "-S", base.resolve("src/main/res").toString()));
        Set<String> packages = new LinkedHashSet<>();
        // aars.txt holds AAR paths joined by the platform path separator; trim drops a trailing
        // newline so the last path stays exact.
        for (String aar : Files.readString(target.resolve("aars.txt")).trim().split(java.io.File.pathSeparator)) {
            // Each AAR gets its own overlay directory, named after the AAR's file name.
            Path res = target.resolve("aar-res").resolve(Path.of(aar).getFileName().toString());
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar")) {
                        // All AARs unpack into the one classes directory, so a class found in two
                        // libraries is kept from the later one.
                        unzip(zip.getInputStream(entry), classes);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                        // pkg stays null when there is no package attribute; the AAR's resources
                        // are still overlaid, but it gets no R class.
                        if (m.find()) pkg = m.group(1);
                    } else if (name.startsWith("res/") && !entry.isDirectory()) {
                        Path out = res.resolve(name);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        // The prefix also matches qualified folders, so res/values-v21/x.xml is
                        // rewritten as well.
                        if (name.startsWith("res/values")) data = fixValues(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(out, data);
                    }
                }
            }
            if (Files.isDirectory(res.resolve("res"))) {
                aapt.add("-S");
                aapt.add(res.resolve("res").toString());
                // An AAR with no res files adds no overlay and no R class; the set keeps each
                // package once, in first-seen order.
                if (pkg != null) packages.add(pkg);
            }
        }
        Files.createDirectories(generated);
        int rc = new ProcessBuilder(aapt).inheritIO().start().waitFor();
        // A failing aapt ends the step with aapt's exit code, before any R class is written.
        if (rc != 0) System.exit(rc);
        // aapt writes R.java flat into -J. The app's own R.java is committed, its ids pinned by
        // res/values/public.xml; each library gets a copy under its own package.
        Path flat = generated.resolve("R.java");
        // The file is read and then deleted, so only the per-package copies below stay in the
        // generated sources.
        String r = Files.readString(flat);
        Files.delete(flat);
        for (String pkg : packages) {
            Path out = generated.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            // Every library's R gets the same ids as the app's, since one aapt run assigned them
            // all; only the package line changes.
            Files.writeString(out, r.replace("package com.prisarix.powertripalert;", "package " + pkg + ";"));
        }
    }

    /** Two kinds of library values that aapt fails on against the API 29 framework. */
    private static String fixValues(String xml) {
        // Example: <id name="x"/> becomes <item type="id" name="x"/>, and a self-closing lStar
        // declaration is dropped.
        return xml.replaceAll("<id name=", "<item type=\"id\" name=")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    private static void unzip(InputStream jar, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path out = dir.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                // Files.copy reads only to the end of the current entry; REPLACE_EXISTING lets
                // reruns and later jars overwrite earlier files.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
