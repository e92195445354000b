// Build step run by exec-maven-plugin: puts the AARs that Maven copied on the classpath, then makes the
// R classes and the resource APK (target/resources.ap_) that Robolectric reads, with Debian's aapt.
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

public class Prep {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final java.util.Set<String> SEEN = new java.util.HashSet<>();

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        List<String> resources = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        unpack(target.resolve("aar/main"), target.resolve("classes"), target.resolve("aar-res"), resources, packages);
        unpack(target.resolve("aar/test"), target.resolve("test-classes"), target.resolve("aar-res"), resources, packages);

        Path generated = target.resolve("generated-r");
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK));
        for (String dir : resources) { aapt.add("-S"); aapt.add(dir); }
        if (Files.isDirectory(base.resolve("src/main/res"))) { aapt.add("-S"); aapt.add(base.resolve("src/main/res").toString()); }
        Files.createDirectories(generated);
        aapt.addAll(List.of("--extra-packages", String.join(":", packages), "-J", generated.toString(),
            "-F", target.resolve("resources.ap_").toString(), "--min-sdk-version", "24", "--target-sdk-version", "35"));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");

        List<String> javac = new ArrayList<>(List.of("-nowarn", "--release", "17", "-d", target.resolve("classes").toString()));
        try (Stream<Path> files = Files.walk(generated)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on the R classes");
        }
    }

    /** Unzips each AAR's classes.jar and libs/*.jar into classes, and its res/ (made readable for aapt v1) into res. */
    static void unpack(Path aars, Path classes, Path res, List<String> resources, List<String> packages) throws IOException {
        if (!Files.isDirectory(aars)) return;
        List<Path> files;
        try (Stream<Path> list = Files.list(aars)) { files = list.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
        for (Path aar : files) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // The test scope's copy holds the main AARs too: each is taken once, from the main copy.
            if (!SEEN.add(name)) continue;
            Path resDir = res.resolve(name);
            boolean hasRes = false;
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        unzip(zip.readAllBytes(), classes);
                    } else if (path.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                    } else if (path.startsWith("res/")) {
                        byte[] data = zip.readAllBytes();
                        if (path.endsWith(".xml") && path.contains("/values")) {
                            String text = new String(data, StandardCharsets.UTF_8)
                                .replaceAll("<id name=\"([^\"]+)\"\\s*(/>|></id>)", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                            data = text.getBytes(StandardCharsets.UTF_8);
                        }
                        Path out = resDir.resolve(path.substring(4));
                        Files.createDirectories(out.getParent());
                        Files.write(out, data);
                        hasRes = true;
                    }
                }
            }
            if (hasRes) resources.add(resDir.toString());
        }
    }

    static void unzip(byte[] jar, Path into) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/versions")) continue;
                Path out = into.resolve(entry.getName()).normalize();
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                Files.write(out, zip.readAllBytes());
            }
        }
    }
}
