/*
 * Runs once per build in a fixed order: the runtime and test AAR lists are read, each AAR is
 * unpacked, the ids are gathered, and then aapt is called. Each AAR is unpacked under target/aars
 * by its file name, with a marker file per destination classes folder, so later runs skip that
 * unzip and copy. The res folders of runtime AARs are ranked by ORDER and passed to aapt after the
 * app's own res, followed by a generated values file. The AARs' manifest packages feed
 * --extra-packages. Any aapt failure aborts the build.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by exec-maven-plugin (generate-sources): Maven resolves AARs but puts none on a
 * class path, so this unpacks each AAR listed by dependency:list, copies its classes into
 * target/classes (test-only AARs into target/test-classes), rewrites the library resources that
 * Debian's aapt v1 cannot read as shipped, and links the app's resources with aapt, writing R
 * sources and target/resources.ap_.
 * Arguments: the project directory and the framework-res.apk to link against.
 */
public class PrepareAndroid {
    /** Libraries whose resources win over the ones they depend on come first. */
    private static final List<String> ORDER = List.of("library-", "materialish-progress", "material-",
            "preference-", "appcompat-", "constraintlayout-", "viewpager2-", "recyclerview-",
            "coordinatorlayout-", "drawerlayout-", "cardview-", "transition-", "fragment-", "activity-",
            "vectordrawable-", "customview-", "core-");

    /**
     * Matches any whitespace-free token ending in .aar; listAars then cuts at the last colon, so
     * group:name:aar:1.0:compile:/repo/x.aar yields /repo/x.aar.
     */
    private static final Pattern AAR = Pattern.compile("(\\S+\\.aar)");

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path target = project.resolve("target");
        List<Path> runtime = listAars(target.resolve("aars-runtime.txt"));
        List<Path> test = listAars(target.resolve("aars-test.txt"));
        // An AAR on both lists is unpacked only into target/classes.
        test.removeAll(runtime);

        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (Path aar : runtime) {
            Path dir = unpack(aar, target.resolve("aars"), target.resolve("classes"));
            Path res = dir.resolve("res");
            // AARs with no res files add neither an -S folder nor a package; one with resources
            // must declare a package, or manifestPackage throws.
            if (Files.isDirectory(res) && hasFiles(res)) {
                resDirs.add(res);
                packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }
        for (Path aar : test) {
            unpack(aar, target.resolve("aars"), target.resolve("test-classes"));
        }
        // List.sort is stable, so AARs of equal rank keep their dependency:list order.
        resDirs.sort((a, b) -> Integer.compare(rank(a), rank(b)));

        Path ids = target.resolve("aars/_ids/res/values");
        Files.createDirectories(ids);
        // The TreeSet holds each id once, sorted, so the generated file is the same on every run
        // with the same AARs.
        TreeSet<String> used = new TreeSet<>();
        for (Path res : resDirs) collectIds(res, used);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : used) xml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(ids.resolve("library_ids.xml"), xml.append("</resources>\n"));

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // aapt takes the first match among -S folders from left to right, so the app's res
        // overrides library res, and libraries override each other by rank. --auto-add-overlay
        // lets later folders also add new resources. -m with -J writes R sources, and -F writes
        // the packed resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args[1], "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-A", project.resolve("src/main/assets").toString(),
                "-S", project.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        cmd.add("-S");
        // This is the parent of the values folder, target/aars/_ids/res, because -S wants a res
        // root.
        cmd.add(ids.getParent().toString());
        cmd.add("--extra-packages");
        // The colon-joined packages make aapt write an R class for each library package as well as
        // the app's.
        cmd.add(String.join(":", packages));
        // inheritIO sends aapt's output to the Maven log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    /**
     * Ranks by the first ORDER prefix of the unpacked folder name. For example,
     * appcompat-resources-1.6.1 starts with appcompat- and gets 4. A name matching no prefix gets
     * the last rank, the same as core-.
     */
    private static int rank(Path res) {
        String name = res.getParent().getFileName().toString();
        for (int i = 0; i < ORDER.size(); i++) {
            if (name.startsWith(ORDER.get(i))) return i;
        }
        return ORDER.size() - 1;
    }

    private static List<Path> listAars(Path list) throws IOException {
        List<Path> aars = new ArrayList<>();
        // A missing list file gives an empty list. Paths that don't exist are skipped, and
        // duplicates are kept once, in first-seen order.
        if (!Files.exists(list)) return aars;
        for (String line : Files.readAllLines(list)) {
            Matcher m = AAR.matcher(line);
            while (m.find()) {
                String found = m.group(1);
                int colon = found.lastIndexOf(':');
                Path path = Path.of(colon >= 0 ? found.substring(colon + 1) : found);
                if (Files.exists(path) && !aars.contains(path)) aars.add(path);
            }
        }
        return aars;
    }

    private static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    private static String manifestPackage(Path manifest) throws IOException {
        // The first package="..." in the raw text is taken by regex, without parsing the XML.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    /** Unzips the AAR once, copies its jars' classes into classesDir and fixes its resources. */
    private static Path unpack(Path aar, Path aarsDir, Path classesDir) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = aarsDir.resolve(name);
        // The marker is named per destination, .done-classes or .done-test-classes. It is created
        // only after every step succeeds, so a run that fails partway is redone next time.
        Path done = dir.resolve(".done-" + classesDir.getFileName());
        if (Files.exists(done)) return dir;
        // The input stream is closed when unzip closes its ZipInputStream.
        unzip(Files.newInputStream(aar), dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        // All jars are extracted into one tree, so a later jar replaces a same-named class from an
        // earlier one.
        for (Path jar : jars) unzip(Files.newInputStream(jar), classesDir);
        Path res = dir.resolve("res");
        if (Files.isDirectory(res)) {
            try (Stream<Path> s = Files.walk(res)) {
                // fixResource runs only here, before the marker is made, so each AAR's XML is
                // rewritten once.
                for (Path f : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                    fixResource(f);
                }
            }
        }
        Files.createFile(done);
        return dir;
    }

    private static void unzip(InputStream in, Path into) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                Path out = into.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside into, such as ../x, are skipped.
                if (!out.startsWith(into)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else if (!e.getName().startsWith("META-INF/")) {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites what aapt v1 refuses: bare id tags and format on android: attrs in styleables. */
    private static void fixResource(Path f) throws IOException {
        String text = Files.readString(f, StandardCharsets.UTF_8);
        // Applies to every XML file. For example, <id name="x"/> becomes <item type="id"
        // name="x"/>.
        String fixed = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Only in values* folders, format="..." is removed from android: attrs in either attribute
        // order. <attr name="android:text" format="string"/> and <attr format="string"
        // name="android:text"/> both become <attr name="android:text"/>.
        if (f.getParent().getFileName().toString().startsWith("values")) {
            fixed = fixed.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
        }
        // Files are rewritten only when the text changed.
        if (!fixed.equals(text)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
    }

    private static void collectIds(Path res, TreeSet<String> ids) throws IOException {
        // Only quoted "@id/name" references count. @+id/ declarations and @android:id/ references
        // don't match.
        Pattern ref = Pattern.compile("\"@id/([A-Za-z0-9_]+)\"");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                Matcher m = ref.matcher(Files.readString(f, StandardCharsets.UTF_8));
                while (m.find()) ids.add(m.group(1));
            }
        }
    }
}
