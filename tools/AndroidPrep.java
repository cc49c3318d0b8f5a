// Build helper: Maven puts no AAR on a class path and knows no Android resources, so this
// explodes each AAR's classes into target/classes, gathers its res/ and assets/, and runs
// Debian's aapt over the app's res and the AARs' res. aapt writes the resource apk that
// Robolectric loads and one R.java per package (the app's own hand-written R stands).
// Usage: java AndroidPrep.java <aar files, path-separated> <target dir> <framework-res.apk>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidPrep {
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[1]);
        Path classes = target.resolve("classes"), work = target.resolve("aar"),
                gen = target.resolve("generated-sources/r"), assets = work.resolve("assets");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", args[2], "-S", "src/main/res",
                "-F", target.resolve("docproof.ap_").toString(), "-J", gen.toString(), "-A", assets.toString()));
        Set<String> packages = new TreeSet<>();
        Files.createDirectories(classes);
        Files.createDirectories(assets);
        for (String aar : args[0].split(File.pathSeparator)) {
            if (aar.isBlank()) continue;
            Path res = work.resolve(Paths.get(aar).getFileName().toString().replace(".aar", "")).resolve("res");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (name.startsWith("res/")) {
                        Path out = res.resolve(name.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (name.startsWith("res/values")) data = fixValues(new String(data, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, data);
                    } else if (name.startsWith("assets/")) {
                        Path out = assets.resolve(name.substring(7));
                        Files.createDirectories(out.getParent());
                        Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        }
        Files.createDirectories(gen);
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);
        Files.deleteIfExists(gen.resolve("ru/brinelio/docproof/R.java"));
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            Path out = dest.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // aapt 10 refuses two forms in today's AAR values: <id name="x"/>, and the API 31 attribute lStar.
    static String fixValues(String xml) {
        return xml.replaceAll("<id name=", "<item type=\"id\" name=")
                .replaceAll("(?m)^.*<attr name=\"android:lStar\"\\s*/>.*\\R", "");
    }
}
