// Build step run by pom.xml (exec-maven-plugin): unpacks the AAR libraries, compiles the app's and the
// libraries' resources with Debian's aapt into the resource apk that Robolectric reads, compiles the
// libraries' R classes and writes Robolectric's test config. JDK only.
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs as one build step that main drives from start to finish, and skips all of it when the
 * resource apk is newer than every watched input. Unpacking each library archive fills the class
 * folders and a per-package symbol map, and rewrites library resources into a form the older aapt
 * accepts. A small extension apk supplies newer framework attrs and colors. A single aapt run over
 * the app and library resources then emits the R.txt whose ids become the only source of truth.
 * The hand-written app R is checked against those ids, and every library's R class is regenerated
 * from them, so app and library code agree on each id.
 */
public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), out = Path.of(args[1]);
        String androidAll = args[2];
        Path apk = out.resolve("resources.ap_");
        // Inputs must be strictly older than the apk, so an input with the same millisecond
        // timestamp forces a rebuild.
        if (Files.exists(apk) && newest(base.resolve("pom.xml"), base.resolve("tools"), base.resolve("src/main/AndroidManifest.xml"),
                base.resolve("src/main/res"), base.resolve("src/main/assets")) < Files.getLastModifiedTime(apk).toMillis()) return;
        // Only file names are kept, so a library found here has its classes exploded into classes,
        // while any other library under aar/all goes to test-classes.
        Set<String> mainAars = names(out.resolve("aar/main"));
        Map<String, Map<String, String>> libSymbols = new TreeMap<>(); // package -> "type name" -> R.txt line
        List<Path> libRes = new ArrayList<>();
        try (Stream<Path> aars = Files.list(out.resolve("aar/all"))) {
            // Sorting makes the order of the -S folders and of the symbol maps the same on every
            // run.
            for (Path aar : aars.sorted().collect(Collectors.toList())) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path dest = out.resolve(mainAars.contains(aar.getFileName().toString()) ? "classes" : "test-classes");
                Path res = out.resolve("aar-res").resolve(name);
                String pkg = unpack(aar, dest, res);
                if (Files.isDirectory(res.resolve("res"))) libRes.add(res.resolve("res"));
                Path rtxt = res.resolve("R.txt");
                if (pkg != null && Files.exists(rtxt)) {
                    Map<String, String> m = libSymbols.computeIfAbsent(pkg, k -> new TreeMap<>());
                    for (String line : Files.readAllLines(rtxt)) {
                        // An R.txt line looks like "int color accent 0x7f050001"; the limit of 4
                        // keeps an array value such as "{ 0x7f010000, 0x7f010001 }" whole in the
                        // last part, and the key becomes "color accent".
                        String[] p = line.split(" ", 4);
                        if (p.length >= 3) m.put(p[1] + " " + p[2], line);
                    }
                }
            }
        }
        Path ext = frameworkExtension(out, androidAll);
        Path gen = out.resolve("aapt");
        Files.createDirectories(gen);
        // -m creates package folders under the -J output, and --auto-add-overlay lets a later -S
        // folder add resources that the earlier ones lack instead of failing.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-S", base.resolve("src/main/res").toString()));
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        // The second -I makes references to newer framework attrs resolve, and
        // --output-text-symbols writes the R.txt that is read just below.
        cmd.addAll(List.of("-I", FRAMEWORK, "-I", ext.toString(), "-J", gen.toString(),
            "--output-text-symbols", gen.toString(), "-F", apk.toString()));
        run(cmd);
        Map<String, String> merged = new HashMap<>();
        for (String line : Files.readAllLines(gen.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            // The merged keys use the same "type name" form as the library keys, so the two checks
            // below can look up library symbols directly.
            merged.put(p[1] + " " + p[2], line);
        }
        // This runs before the library R classes and the test config are written, so a mismatch
        // stops the build before either exists.
        checkAppR(base.resolve("src/main/java/com/zalsaren/R.java"), merged);
        compileLibraryR(out, libSymbols, merged);
        Path cfg = out.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
            + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=com.zalsaren\n");
    }

    /** Newest modification time of the given files and of everything under the given folders. */
    static long newest(Path... paths) throws IOException {
        // Missing paths add nothing, and Files.walk also yields the folders themselves, so an
        // empty list of existing inputs returns 0.
        long t = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : (Iterable<Path>) s::iterator) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return t;
    }

    static Set<String> names(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) { return s.map(p -> p.getFileName().toString()).collect(Collectors.toSet()); }
    }

    /** Explodes classes.jar and libs/*.jar into dest, copies res/ (rewritten for aapt 1) and R.txt; returns the package. */
    static String unpack(Path aar, Path dest, Path resOut) throws IOException {
        String pkg = null;
        // Values files are held apart because every macro has to be collected from all of them
        // before any file is expanded; TreeMap keeps the write order stable.
        Map<String, byte[]> values = new TreeMap<>(), others = new TreeMap<>();
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                byte[] data = zip.getInputStream(e).readAllBytes();
                // Class files from several jars land in one folder, and a later jar overwrites any
                // entry with the same name.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) explode(data, dest);
                else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(data, "UTF-8"));
                    // pkg stays null when no manifest or package attribute is found; the caller
                    // then records no symbols for this archive, although R.txt is still copied.
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) write(resOut.resolve(n), data);
                else if (n.startsWith("res/")) (n.startsWith("res/values") ? values : others).put(n, data);
            }
        }
        Map<String, String> macros = new HashMap<>();
        // For example, <macro name="m">@string/x</macro> records m as "@string/x"; the leading \s*
        // also removes the definition's indentation when it is stripped below.
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Map.Entry<String, byte[]> v : values.entrySet()) {
            Matcher m = macro.matcher(new String(v.getValue(), "UTF-8"));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Map.Entry<String, byte[]> v : values.entrySet()) {
            String s = expand(new String(v.getValue(), "UTF-8"), macros);
            // Macro definitions are removed only after expansion, so values that use a macro
            // already hold its text.
            s = macro.matcher(s).replaceAll("");
            // Example rewrites: <id name="a"/> becomes <item type="id" name="a"/>; format is
            // dropped from android: attrs; <dimen name="w">50%</dimen> becomes a dimen item with
            // format fraction.
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                 .replaceAll("<id name=\"([^\"]+)\">([^<]*)</id>", "<item type=\"id\" name=\"$1\">$2</item>")
                 .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                 .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                 .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            write(resOut.resolve(v.getKey()), s.getBytes("UTF-8"));
        }
        for (Map.Entry<String, byte[]> o : others.entrySet()) {
            byte[] data = o.getValue();
            // XML outside values gets macros expanded, and "@id/" becomes "@+id/" so that any id
            // it references is created if not declared; other files are copied byte for byte.
            if (o.getKey().endsWith(".xml")) data = expand(new String(data, "UTF-8"), macros).replace("\"@id/", "\"@+id/").getBytes("UTF-8");
            write(resOut.resolve(o.getKey()), data);
        }
        return pkg;
    }

    static String expand(String s, Map<String, String> macros) {
        Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(expand(macros.getOrDefault(m.group(1), m.group()), macros)));
        return m.appendTail(sb).toString();
    }

    static void explode(byte[] jar, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Manifests and signature files are skipped because many jars share these names,
                // and the contents of each describe only its own jar.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                write(dest.resolve(n), in.readAllBytes());
            }
        }
    }

    static void write(Path p, byte[] data) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /**
     * framework-res.apk is API 29: public android resources of android-all (API 35) that it lacks, such as
     * attr/lStar or the system_* colours, are declared with android-all's ids in a small "android" package.
     */
    static Path frameworkExtension(Path out, String androidAll) throws Exception {
        Path dir = out.resolve("android-ext"), apk = out.resolve("android-ext.apk");
        Set<String> known = new HashSet<>(); // "type name", and "type" -> its type byte
        Map<String, Integer> typeIds = new HashMap<>();
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        // Matches dump lines of the form "spec resource 0x01TTEEEE android:type/name:", capturing
        // the type byte TT, the type with any ^ and -private removed, and the entry name; for
        // example, 0x01010000 android:attr/theme gives "attr theme" and attr mapped to 0x01.
        Matcher spec = Pattern.compile("spec resource 0x01([0-9a-f]{2})[0-9a-f]{4} android:\\^?(\\w+)(?:-private)?/(\\S+):").matcher("");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) if (spec.reset(line).find()) {
                known.add(spec.group(2) + " " + spec.group(3));
                // Type bytes come only from public specs, so a private type does not set the byte
                // that new fields must match.
                if (!line.contains("-private/")) typeIds.put(spec.group(2), Integer.parseInt(spec.group(1), 16));
            }
        }
        // The process is waited on only after its output has been read to the end, so a full pipe
        // cannot stall it.
        p.waitFor();
        StringBuilder pub = new StringBuilder(), defs = new StringBuilder();
        // The null parent makes android.R load from the android-all jar alone, not from this
        // tool's class path.
        try (URLClassLoader cl = new URLClassLoader(new URL[] {Path.of(androidAll).toUri().toURL()}, null)) {
            for (String type : List.of("attr", "color")) {
                for (java.lang.reflect.Field f : cl.loadClass("android.R$" + type).getFields()) {
                    int id = f.getInt(null);
                    // A field is added only when the framework lacks it and its id's type byte
                    // (bits 16 to 23) equals the framework's byte for that type, so each new id
                    // fits the existing type table.
                    if (known.contains(type + " " + f.getName()) || ((id >> 16) & 0xff) != typeIds.get(type)) continue;
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, f.getName(), id));
                    // Only the names and ids matter, so attrs accept every format and colors get a
                    // fixed black.
                    defs.append(type.equals("attr")
                        ? "  <attr name=\"" + f.getName() + "\" format=\"reference|color|dimension|float|integer|boolean|string|fraction\"/>\n"
                        : "  <color name=\"" + f.getName() + "\">#FF000000</color>\n");
                }
            }
        }
        // Naming the package "android" and giving explicit public ids makes each added entry take
        // android-all's exact id.
        write(dir.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n".getBytes());
        write(dir.resolve("res/values/values.xml"), ("<resources>\n" + defs + pub + "</resources>\n").getBytes());
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
            "-S", dir.resolve("res").toString(), "-I", FRAMEWORK, "-F", apk.toString()));
        return apk;
    }

    /** The hand-written com.zalsaren.R keeps its values: each must match the compiled table. */
    static void checkAppR(Path rJava, Map<String, String> merged) throws IOException {
        // type holds the most recent nested class name; a field seen before any class is looked up
        // with a null type and reported as wrong.
        String type = null;
        List<String> wrong = new ArrayList<>();
        Matcher cls = Pattern.compile("class (\\w+) \\{").matcher(""), field = Pattern.compile("int (\\w+) = (0x[0-9a-fA-F]+);").matcher("");
        for (String line : Files.readAllLines(rJava)) {
            if (cls.reset(line).find()) type = cls.group(1);
            else if (field.reset(line).find()) {
                String got = merged.get(type + " " + field.group(1));
                // The source hex is lower-cased before it is compared with the end of the R.txt
                // line; all mismatches are collected so one failure lists them all.
                if (got == null || !got.endsWith(" " + field.group(2).toLowerCase())) wrong.add(type + "/" + field.group(1) + " -> " + got);
            }
        }
        if (!wrong.isEmpty()) throw new IllegalStateException("R.java differs from the resource table: " + wrong);
    }

    /** One R class per library package, with the ids of the merged table, compiled into target/classes. */
    static void compileLibraryR(Path out, Map<String, Map<String, String>> libs, Map<String, String> merged) throws Exception {
        Path src = out.resolve("generated-sources/library-r");
        List<String> files = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> lib : libs.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String key : lib.getValue().keySet()) {
                String line = merged.get(key);
                // Library symbols missing from the merged table are left out of the generated
                // class.
                if (line == null) continue;
                String[] p = line.split(" ", 4);
                // Array values need "new int[]" in front of the braces from R.txt, and such fields
                // are not final, while plain ints are static final.
                String value = p[0].equals("int[]") ? "new int[] " + p[3] : p[3];
                types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("    public static ").append(p[0].equals("int[]") ? "int[] " : "final int ").append(p[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder sb = new StringBuilder("package " + lib.getKey() + ";\npublic final class R {\n");
            // The TreeMap makes the nested classes come out in alphabetical order.
            types.forEach((t, body) -> sb.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
            Path f = src.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            write(f, sb.append("}\n").toString().getBytes());
            files.add(f.toString());
        }
        // Every library R goes into classes, including those whose library classes went to
        // test-classes.
        List<String> cmd = new ArrayList<>(List.of("-nowarn", "-d", out.resolve("classes").toString()));
        cmd.addAll(files);
        // The null arguments make javac use the standard input, output and error streams; any
        // nonzero result fails the build.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, cmd.toArray(new String[0])) != 0)
            throw new IllegalStateException("library R classes did not compile");
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends the tool's output to the build log, and the message names only the first
        // two words, such as "aapt package".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }
}
