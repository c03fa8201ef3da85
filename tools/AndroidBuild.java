/*
 * Unpacks each AAR in the given folder in file-name order, copying its classes into one classes
 * folder and, when a resource folder is given, its res files into a subfolder named after the AAR.
 * While doing so it collects the manifest package of every AAR that has at least one res file.
 * Once all AARs are read, those packages and the unpacked res folders drive a single aapt run,
 * which builds the apk and the R sources. The aapt step must come last because it lists the res
 * subfolders that the unpacking created.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven with the JDK's source launcher.
 *
 * Arguments: BASE_DIR AAR_DIR CLASSES_DIR [RES_DIR]. Unpacks each AAR's classes.jar into
 * CLASSES_DIR and, when RES_DIR is given, its res/ folder and manifest package, then runs aapt.
 *
 * aapt packages src/main (manifest, res, assets) with every AAR's res as an overlay against
 * Debian's framework-res.apk into target/app.apk, and writes R only for the AARs' own packages.
 */
public class AndroidBuild {

    public static void main(String[] args) throws Exception {
        File aars = new File(args[1]);
        File classes = new File(args[2]);
        File resOut = args.length > 3 ? new File(args[3]) : null;
        List<String> packages = new ArrayList<>();
        File[] files = aars.listFiles();
        // listFiles gives null when the AAR path is not a readable directory; the build then
        // unpacks nothing, but aapt still runs if a resource folder was given.
        if (files == null) {
            files = new File[0];
        }
        // Sorting makes the run repeatable: with REPLACE_EXISTING, a class path found in two AARs
        // ends up holding the copy from the AAR whose file name sorts last.
        Arrays.sort(files);
        for (File aar : files) {
            if (!aar.getName().endsWith(".aar")) {
                continue;
            }
            // The AAR name minus ".aar" becomes its res subfolder, e.g. lib-1.0.aar unpacks to
            // RES_DIR/lib-1.0/res/...
            String name = aar.getName().substring(0, aar.getName().length() - 4);
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry jar = zip.getEntry("classes.jar");
                if (jar != null) {
                    unzip(zip.getInputStream(jar), classes.toPath());
                }
                if (resOut != null && zip.getEntry("AndroidManifest.xml") != null) {
                    String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(),
                            StandardCharsets.UTF_8);
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    // An AAR contributes a package and a res subfolder only if its manifest has a
                    // package attribute and it holds a res file, so a manifest-only AAR gets no R
                    // class.
                    if (m.find() && hasRes(zip)) {
                        packages.add(m.group(1));
                        unzipRes(zip, new File(resOut, name).toPath());
                    }
                }
            }
        }
        if (resOut != null) {
            aapt(args[0], resOut, packages);
        }
    }

    private static boolean hasRes(ZipFile zip) {
        return zip.stream().anyMatch(e -> e.getName().startsWith("res/") && !e.isDirectory());
    }

    private static void unzipRes(ZipFile zip, Path dest) throws IOException {
        for (ZipEntry e : java.util.Collections.list(zip.entries())) {
            if (e.getName().startsWith("res/") && !e.isDirectory()) {
                Path out = dest.resolve(e.getName());
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Copies one nested jar from its stream; Files.copy reads from zin only up to the end of the
     * current entry, so each entry goes to its own file.
     */
    private static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
                // META-INF entries such as the jar manifest and signature files are left out of
                // the shared classes folder.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                Path out = dest.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void aapt(String base, File resOut, List<String> packages) throws Exception {
        File target = new File(base, "target");
        File gen = new File(target, "generated-sources/aapt");
        gen.mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "--auto-add-overlay",
                "-M", base + "/src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-A", base + "/src/main/assets",
                "-S", base + "/src/main/res"));
        File[] dirs = resOut.listFiles();
        // Each subfolder here is one AAR's unpacked tree, added as one more -S folder after
        // src/main/res in sorted name order.
        Arrays.sort(dirs);
        for (File dir : dirs) {
            cmd.add("-S");
            cmd.add(new File(dir, "res").getPath());
        }
        cmd.addAll(Arrays.asList("-F", new File(target, "app.apk").getPath(), "-m", "-J", gen.getPath(),
                "--custom-package", "aapt.unused", "--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output to the build log; a non-zero exit stops the build and
        // shows the full command.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + cmd);
        }
        // The app's own R.java is hand-written; only the AARs' R classes are kept.
        new File(gen, "aapt/unused/R.java").delete();
        new File(gen, "aapt/unused").delete();
        new File(gen, "aapt").delete();
    }
}
