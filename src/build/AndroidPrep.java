// Build step run by Maven (exec-maven-plugin, phase generate-sources) with the JDK's
// single-file source launcher:  java src/build/AndroidPrep.java <basedir> <targetdir> <pkg:pkg...>
// (the packages that get an R besides the AARs' own; Debian packages aapt, android-framework-res)
// 1. npm pack cordova-android (once) and untar it into target/cordova-android
// 2. unpack classes.jar (and libs/*.jar) of every AAR in target/aars into target/classes
// 3. copy the AARs' res/ into target/aar-res, rewritten for Debian's aapt (v1)
// 4. pin the ids of a hand-kept R.java of the manifest package (res/values/public.xml)
// 5. run aapt: R.java for the other packages + target/app.ap_ (resources for Robolectric)
// 6. write target/test-classes/com/android/tools/test_config.properties
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * All work runs in main in a fixed order: the Cordova package, two passes over the AARs,
 * public.xml pinning, one aapt run, then the R subclasses and the properties file. The static
 * helpers below share no state beyond the paths main passes them.
 */
public class AndroidPrep {
  /**
   * An AAR resource folder whose -vN qualifier is above this number is skipped in the second pass.
   * For example, values-v31 is dropped and values-v28 is kept.
   */
  static final int FRAMEWORK_API = 29; // Debian's android-framework-res is Android 10
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
  static final String CORDOVA = "cordova-android@9.1.0";

  public static void main(String[] a) throws Exception {
    Path base = Paths.get(a[0]), target = Paths.get(a[1]);
    // This is a mutable copy because AAR packages are appended to it later, and the app package is
    // inserted or removed. With no third argument it starts empty. Whatever entry is first after
    // those changes becomes the master R.
    List<String> extraPkgs = new ArrayList<>(Arrays.asList(a.length > 2 ? a[2].split(":") : new String[0]));
    cordova(target);
    Path classes = target.resolve("classes"), aarRes = target.resolve("aar-res");
    Files.createDirectories(classes);
    // The resource copy is rebuilt on every run, so files from an AAR no longer in target/aars do
    // not remain. The classes folder is only created, so its earlier files stay and are
    // overwritten entry by entry.
    deleteTree(aarRes);
    // Maps a macro name to its trimmed value. It is filled from every AAR before any resource is
    // written, so a file in one AAR can use an @macro/ defined in another. A name defined twice
    // keeps the value from the later AAR in sorted order.
    Map<String, String> macros = new HashMap<>();
    List<Path> aars;
    // The AARs are sorted by path, so both passes, the -S order and the last-wins macro map come
    // out the same on every run.
    try (Stream<Path> s = Files.list(target.resolve("aars"))) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    for (Path aar : aars) {               // first pass: classes and <macro>s
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          // Jars are extracted straight into classes, so an entry from a later AAR overwrites the
          // same path from an earlier one.
          if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) unjar(z.getInputStream(e), classes);
          if (e.getName().matches("res/values[^/]*/[^/]+\\.xml")) {
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(read(z, e));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
          }
        }
      }
    }
    // Holds one -S for each AAR that had resources, in sorted AAR order. They are appended after
    // the app's own resource folders.
    List<String> sArgs = new ArrayList<>();
    for (Path aar : aars) {               // second pass: resources
      // Only names the output folder. Note that replace drops every ".aar" in the file name, not
      // only the suffix.
      String name = aar.getFileName().toString().replace(".aar", "");
      Path out = aarRes.resolve(name);
      boolean hasRes = false, hasR = false; String pkg = null;
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String n = e.getName();
          // An AAR counts as having an R only if its R.txt is non-empty.
          if (n.equals("R.txt")) hasR = e.getSize() > 0;
          if (n.equals("AndroidManifest.xml")) { Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(z, e)); if (m.find()) pkg = m.group(1); }
          if (!n.startsWith("res/") || e.isDirectory()) continue;
          // The resource folder name, e.g. res/drawable-hdpi/x.png gives drawable-hdpi.
          String dir = n.split("/")[1];
          // Matches a version qualifier that is followed by another qualifier or by the end. For
          // example, values-night-v30 gives 30, which is above 29, so the folder is skipped.
          Matcher v = Pattern.compile("-v(\\d+)(-|$)").matcher(dir);
          if (v.find() && Integer.parseInt(v.group(1)) > FRAMEWORK_API) continue;  // needs a newer framework
          Path f = out.resolve(n); Files.createDirectories(f.getParent()); hasRes = true;
          // Non-XML files such as images are copied byte for byte and get no rewriting or macro
          // expansion.
          if (!n.endsWith(".xml")) { try (InputStream in = z.getInputStream(e)) { Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING); } continue; }
          String t = read(z, e);
          if (dir.startsWith("values")) {
            t = t.replaceAll("\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "");        // aapt2-only
            t = t.replaceAll("<id name=", "<item type=\"id\" name=");                 // aapt2-only tag
            // A percentage dimen becomes a fraction item with the same text, e.g. 50% stays 50%
            // but is typed as a fraction.
            t = t.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            // Drops the format from re-declared android: attrs. The pattern only matches when
            // format comes before name.
            t = t.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\""); // re-declared android attrs
            t = t.replaceAll("\\s*<attr name=\"android:lStar\"/>", "");               // API 31 attr, missing in framework 29
          } else {
            // Outside values folders, every @id/ reference becomes @+id/, so aapt creates the id
            // where it is used even if no values file declares it.
            t = t.replace("\"@id/", "\"@+id/");                                        // forward id references
          }
          // Every @macro/name is replaced by the value from the first pass, and quoteReplacement
          // keeps $ and \ literal. A name that no AAR defined gives null, which quoteReplacement
          // rejects with an exception, so the build stops.
          Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(t);
          StringBuilder sb = new StringBuilder();
          while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.get(m.group(1))));
          m.appendTail(sb);
          Files.write(f, sb.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      // Points at out/res, the rewritten copy of this AAR's res folder.
      if (hasRes) { sArgs.add("-S"); sArgs.add(out.resolve("res").toString()); }
      // A package is added once, and only when the AAR has both a non-empty R.txt and a manifest
      // package.
      if (hasR && pkg != null && !extraPkgs.contains(pkg)) extraPkgs.add(pkg);
    }
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
    // The result of find is not checked, so a manifest without package= makes group throw
    // IllegalStateException.
    pm.find(); String appPkg = pm.group(1);
    Path handR = base.resolve("src/main/java/" + appPkg.replace('.', '/') + "/R.java");
    Path genRes = target.resolve("generated-res");
    deleteTree(genRes);
    // -f overwrites, -m writes R.java into package folders under -J, and --auto-add-overlay lets
    // later -S folders add new resources as well as override. The -S folders follow in this order:
    // the app's res, the pinned public.xml folder, then the AAR folders.
    List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", FRAMEWORK, "-F", target.resolve("app.ap_").toString()));
    if (Files.isDirectory(base.resolve("src/main/res"))) { cmd.add("-S"); cmd.add(base.resolve("src/main/res").toString()); }
    if (Files.exists(handR)) {   // hand-kept R of the manifest package: pin its ids, do not generate that R
      // Keys have the form type/name, e.g. string/app_name, and are compared with the nested class
      // and field names of the R.java.
      Set<String> defined = definedResources(base.resolve("src/main/res"));
      StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      // The current nested class, carried from line to line. The scan only works where each class
      // header and each field declaration sit on one line.
      String type = null;
      for (String line : Files.readAllLines(handR)) {
        Matcher c = Pattern.compile("class\\s+(\\w+)\\s*\\{").matcher(line);
        // The outer class R is not taken as a type, and fields before the first nested class are
        // ignored because type is still null.
        if (c.find() && !c.group(1).equals("R")) type = c.group(1);
        Matcher f = Pattern.compile("static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)").matcher(line);
        if (f.find() && type != null && defined.contains(type + "/" + f.group(1))) {   // aapt stops on a public name it lacks
          // Reads a decimal or hex id. For example, 0x7f0b0001 parses to 2131427329 and %08x
          // writes it back as 0x7f0b0001. A long holds hex values above 0x7fffffff without
          // overflow.
          long id = f.group(2).startsWith("0x") ? Long.parseLong(f.group(2).substring(2), 16) : Long.parseLong(f.group(2));
          pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, f.group(1), id));
        }
      }
      Files.createDirectories(genRes.resolve("values"));
      Files.write(genRes.resolve("values/public.xml"), pub.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
      // Adding this folder as an -S lets its public.xml fix those ids for the app package.
      cmd.add("-S"); cmd.add(genRes.toString());
      // The app package gets no generated R, because its own R.java is compiled instead.
      extraPkgs.remove(appPkg);
    } else if (!extraPkgs.contains(appPkg)) {
      // Without a hand-kept R the app package goes first, so it becomes the master.
      extraPkgs.add(0, appPkg);
    }
    // aapt writes the full R once, for the first package; the others get R classes whose
    // nested classes extend it (the JVM finds inherited static fields), instead of 25 copies
    String master = extraPkgs.remove(0);
    // aapt writes the generated R.java under this package instead of the manifest's.
    cmd.add("--custom-package"); cmd.add(master);
    cmd.addAll(sArgs);
    if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
    Path gen = target.resolve("generated-sources/r");
    deleteTree(gen); Files.createDirectories(gen);
    cmd.add("-J"); cmd.add(gen.toString());
    // Runs in base. A non-zero exit stops the build before any R is rewritten.
    run(cmd, base);
    Path masterR = gen.resolve(master.replace('.', '/') + "/R.java");
    String t = new String(Files.readAllBytes(masterR), StandardCharsets.UTF_8);
    // androidx.core reads R.styleable.ColorStateListItem_android_lStar on API 31+: alias it to app:lStar
    t = t.replaceAll("(public static final int ColorStateListItem_lStar\\s*=\\s*(\\w+);)",
        "$1\n        public static final int ColorStateListItem_android_lStar = $2;");
    // Removing final lets the nested classes of the other packages' R extend these classes.
    t = t.replace("public static final class ", "public static class ");
    Files.write(masterR, t.getBytes(StandardCharsets.UTF_8));
    // Collects the nested type names. The pattern only matches because final was removed just
    // above.
    Matcher nested = Pattern.compile("public static class (\\w+) \\{").matcher(t);
    List<String> types = new ArrayList<>();
    while (nested.find()) types.add(nested.group(1));
    // For example, with master a.b, package c.d gets "class string extends a.b.R.string {}" and
    // one such class for every other type.
    for (String pkg : extraPkgs) {
      StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
      for (String ty : types) sb.append("    public static final class " + ty + " extends " + master + ".R." + ty + " {}\n");
      Path r = gen.resolve(pkg.replace('.', '/') + "/R.java");
      Files.createDirectories(r.getParent());
      Files.write(r, sb.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
    }
    // Robolectric reads this file from the test classpath to find the resource package, manifest,
    // assets and R package.
    Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Path assets = base.resolve("src/main/assets");
    // The paths are absolute, so they do not depend on the test's working directory. The assets
    // line is written even when the folder does not exist.
    Files.write(cfg, ("android_resource_apk=" + target.resolve("app.ap_").toAbsolutePath() + "\n"
        + "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
        + "android_merged_assets=" + assets.toAbsolutePath() + "\n"
        + "android_custom_package=" + appPkg + "\n").getBytes(StandardCharsets.UTF_8));
  }

  /** "type/name" of each resource that res/ defines: files by folder, values by tag (or type=). */
  static Set<String> definedResources(Path res) throws IOException {
    Set<String> out = new HashSet<>();
    // With no res folder the set is empty, so no id gets pinned.
    if (!Files.isDirectory(res)) return out;
    try (Stream<Path> s = Files.walk(res, 2)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        // Takes the folder name up to its first '-', so drawable-hdpi and values-fr count as
        // drawable and values.
        String dir = f.getParent().getFileName().toString().split("-")[0], name = f.getFileName().toString();
        // Drops the extension, and for nine-patches the .9 too, e.g. bg.9.png gives drawable/bg.
        if (!dir.equals("values")) { out.add(dir + "/" + name.replaceAll("(\\.9)?\\.[^.]+$", "")); continue; }
        // Matches any tag whose name= value is made of word characters only.
        Matcher m = Pattern.compile("<([\\w-]+)([^>]*)\\sname=\"(\\w+)\"([^>]*)>").matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
        while (m.find()) {
          Matcher ty = Pattern.compile("type=\"(\\w+)\"").matcher(m.group(2) + m.group(4));
          // A type= attribute wins over the tag, and string-array or integer-array count as array.
          // For example, <item type="id" name="x"/> gives id/x.
          out.add((ty.find() ? ty.group(1) : m.group(1).replaceAll("\\w+-array", "array")) + "/" + m.group(3));
        }
      }
    }
    return out;
  }

  /**
   * Returns at once when package/framework/src exists, so npm runs only on the first build. The
   * npm tarball unpacks into package/.
   */
  static void cordova(Path target) throws Exception {
    Path dir = target.resolve("cordova-android");
    if (Files.isDirectory(dir.resolve("package/framework/src"))) return;
    Files.createDirectories(dir);
    run(Arrays.asList("npm", "pack", CORDOVA, "--prefer-offline", "--silent", "--pack-destination", dir.toString()), target);
    try (Stream<Path> s = Files.list(dir)) {
      // Throws when npm left no .tgz. If there are several, the first one listed is used.
      Path tgz = s.filter(p -> p.toString().endsWith(".tgz")).findFirst().orElseThrow();
      run(Arrays.asList("tar", "-xzf", tgz.toString(), "-C", dir.toString()), target);
    }
  }

  static void unjar(InputStream in, Path dest) throws IOException {
    ZipInputStream z = new ZipInputStream(in);
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      // Directories and each jar's manifest are skipped. Parent folders are created as needed
      // below.
      if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
      Path f = dest.resolve(e.getName()).normalize();
      // normalize plus startsWith drops any entry whose name, such as ../x, would land outside
      // dest.
      if (!f.startsWith(dest)) continue;
      Files.createDirectories(f.getParent());
      // Copying from z reads only the current entry.
      Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static String read(ZipFile z, ZipEntry e) throws IOException {
    try (InputStream in = z.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  static void run(List<String> cmd, Path dir) throws Exception {
    // inheritIO passes the tool's output and errors to the build console.
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO();
    if (cmd.get(0).equals("npm")) pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);   // it prints the file name
    Process p = pb.start();
    // A non-zero exit throws with the whole command line in the message.
    if (p.waitFor() != 0) throw new IllegalStateException("failed (" + p.exitValue() + "): " + String.join(" ", cmd));
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse order deletes children before the directories that hold them.
    try (Stream<Path> s = Files.walk(p)) { for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q); }
  }
}
