/*
 * Each test starts Program in a separate JVM through ProgramRun, with the test's own temporary
 * folder as working directory, and checks the exit code and the text of stdout and stderr. Inputs
 * come from one shared folder that ProgramRun.inputs builds on first use and input resolves names
 * in, so all tests of a JVM reuse the same compiled classes and jars. Section comments group the
 * tests by the job or option they cover.
 */
package com.jalnolix.javaref;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each job of the tool against the program of the module under test. */
class ProgramTest {

    /**
     * JUnit gives each test a fresh folder, and it becomes the working directory of every launched
     * program, so relative paths given to -out:, -@ and plain files end up in it.
     */
    @TempDir
    Path dir;

    /**
     * The first call builds the shared inputs; an empty name resolves to the inputs folder itself,
     * which the extension-folder test relies on.
     */
    private static String input(String name) throws Exception {
        return ProgramRun.inputs().resolve(name).toString();
    }

    /**
     * Runs Program with arguments only, with no JVM options and no standard input.
     */
    private ProgramRun run(String... args) throws Exception {
        return ProgramRun.run(dir, args);
    }

    /**
     * Each part is checked on its own, so a failure names the first missing part and shows the
     * whole text; the supplier builds that message only on failure.
     */
    private static void assertContains(String text, String... parts) {
        for (String part : parts)
            assertTrue(text.contains(part), () -> "missing '" + part + "' in:\n" + text);
    }

    /**
     * Counterpart of assertContains that fails on the first part found.
     */
    private static void assertLacks(String text, String... parts) {
        for (String part : parts)
            assertFalse(text.contains(part), () -> "unexpected '" + part + "' in:\n" + text);
    }

    // 1. Help

    @Test
    void helpListsEveryOptionAndEndsWithZero() throws Exception {
        // All three spellings of help must give the same full usage with exit code 0.
        for (String help : List.of("-help", "-?", "/?")) {
            ProgramRun result = run(help);
            assertEquals(0, result.exitCode());
            assertContains(result.out(), "java -jar JavaRef15.jar", "-@", "-bin:", "-ref:", "*", "<n>:", "-add",
                    "-add:", "-out:", "-encoding:", "-locale:", "-version:", "-listtypes", "-listenc", "-listjre",
                    "-onlytypes", "-onlyvisible", "-public", "-protected", "-package", "-private", "-noannotations",
                    "-nojavalang", "-nopackage", "-noheaders", "-msgmode", "-stacktrace", "-help", "-?", "/?");
            // Checked over stdout and stderr joined, so the mark in either stream fails.
            assertLacks(result.out() + result.err(), "!");
        }
    }

    /**
     * An unknown option gives exit code 1, the error alone on stderr and the usage on stdout, and
     * the type after it is not printed, so parsing stops before any reflection.
     */
    @Test
    void unknownOptionIsReportedBeforeTheUsage() throws Exception {
        ProgramRun result = run("-bogus", "java.lang.Runnable");
        assertEquals(1, result.exitCode());
        assertEquals("Error: Invalid option -bogus.", result.err().trim());
        assertTrue(result.out().startsWith("Usage:"));
        assertLacks(result.out(), "interface Runnable");
    }

    // 2. Named types of the runtime

    @Test
    void runtimeTypePrintsHeaderPackageAndMembers() throws Exception {
        // A type of the runtime needs no binary option at all.
        ProgramRun result = run("java.lang.Runnable");
        assertEquals(0, result.exitCode());
        String[] lines = result.out().split("\\R");
        assertTrue(lines[0].startsWith("// Runnable.java: "), lines[0]);
        assertEquals("package java.lang;", lines[2]);
        assertContains(result.out(), "public interface Runnable", "\tvoid run();");
    }

    @Test
    void refusedTypesFailWithTheirMessages() throws Exception {
        // Three kinds of refusal in one run: a primitive, a binary name of a nested type, and the
        // program's own class, refused through a SecurityException; with all of them failing the
        // exit code is 1 and stdout stays empty.
        ProgramRun all = run("int", "java.util.Map$Entry", "com.jalnolix.javaref.Program");
        assertEquals(1, all.exitCode());
        assertContains(all.err(), "Error: int is a primitive type",
                "Error: java.util.Map$Entry is a nested type",
                "Error: Cannot reflect the type com.jalnolix.javaref.Program.",
                "Reason: SecurityException: Access to com.jalnolix.javaref.Program is forbidden.",
                "3 of 3 types failed.");
        assertEquals("", all.out());

        // With one failure out of two, the good type still prints and the exit code stays 0.
        ProgramRun some = run("int", "java.lang.Runnable");
        assertEquals(0, some.exitCode());
        assertContains(some.err(), "1 of 2 types failed.");
        assertContains(some.out(), "interface Runnable");
    }

    // 3. Every top-level type of a binary, to the console

    @Test
    void binaryJarAndClassFolderPrintTheSameSources() throws Exception {
        // -noheaders drops the dated header comment, so this output can be compared as plain text
        // with the folder output below.
        ProgramRun jar = run("-noheaders", "-bin:" + input("demo.jar"));
        assertEquals(0, jar.exitCode(), jar.err());
        // The expected strings show the printing rules: qualified type names, constant values with
        // escapes and array literals, parameters named p1, p2 and pa for varargs, enum constants
        // with their constructor arguments, and the constant body of BLUE.
        assertContains(jar.out(),
                "public class Shapes<T extends java.lang.Number> implements java.lang.Comparable<demo.Shapes<T>>",
                "public static final int COUNT = 3;",
                "public static final java.lang.String NAME = \"sha\\\"pe\\n\";",
                "public static final int[] ARR = {1,2};",
                "public static final int[] ZERO = new int[5];",
                "protected java.util.List<? extends T> items;",
                "public Shapes(T p1, java.lang.String...pa)",
                "public <R extends java.lang.Comparable<R>> R pick(R p1, R p2) throws java.io.IOException",
                "public static class Nested", "public class Inner", "public Inner(int p1)",
                "public enum Color\n\t{\n\t\tRED,\n\t\tBLUE\n\t\t{\n\t\t\tpublic java.lang.String toString()",
                "\tMERCURY(3.5E23d,2),\n\tVENUS(4.5E24d,6)\n",
                "public @interface Marker", "short[] levels() default {1};", "int priority() default 5;",
                "public interface Tagged", "levels={4,5}", "public interface Plain",
                "package demo;", "class Other");
        // A short[] member that equals its default is left out.
        String plain = jar.out().lines().filter(l -> l.contains("interface Plain")).findFirst().get();
        // Plain's value differs from its default, so it is kept.
        assertContains(plain, "value=\"same\"");
        assertLacks(plain, "levels");

        // The class folder holds both packages, so Sub resolves demo.Keywords without -ref:, and
        // the jar output must appear unchanged as one block within this output.
        ProgramRun folder = run("-noheaders", "-bin:" + input("classes"));
        assertEquals(0, folder.exitCode(), folder.err());
        assertContains(folder.out(), jar.out());
        assertContains(folder.out(), "public class Sub extends demo.Keywords");
    }

    // 4. Sources written with -out:

    @Test
    void outWritesOneFilePerTypeInPackageFolders() throws Exception {
        // With -out:, declarations go to files and stdout gets only one progress line per type and
        // a count, so no source text such as Shapes<T reaches the console.
        ProgramRun result = run("-bin:" + input("demo.jar"), "-out:src");
        assertEquals(0, result.exitCode(), result.err());
        assertContains(result.out(), "Reflecting demo.Keywords", "Reflecting demo.Other", "Reflecting demo.Planet",
                "Reflecting demo.Shapes", "Types reflected: 4.");
        // Files are placed by package under the -out: folder, and each keeps its header since
        // -noheaders is not given.
        String other = Files.readString(dir.resolve("src/demo/Other.java"));
        assertTrue(other.startsWith("// Other.java: "), other);
        assertContains(other, "package demo;", "class Other");
        assertTrue(Files.exists(dir.resolve("src/demo/Shapes.java")));
        assertLacks(result.out(), "Shapes<T");
    }

    @Test
    void encodingWritesTheCharsetWithItsByteOrderMark() throws Exception {
        // UTF-16LE output must start with FF FE, the little-endian byte order mark, followed by
        // text in that charset.
        assertEquals(0, run("-bin:" + input("demo.jar"), "-out:src", "-encoding:UTF-16LE").exitCode());
        byte[] bytes = Files.readAllBytes(dir.resolve("src/demo/Other.java"));
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE }, Arrays.copyOf(bytes, 2));
        assertContains(new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE), "package demo;");
    }

    @Test
    void encodingAndOutErrorsAreReported() throws Exception {
        // An unknown charset is an error with exit code 1.
        ProgramRun unknown = run("-bin:" + input("demo.jar"), "-out:src", "-encoding:NoSuchCharset");
        assertEquals(1, unknown.exitCode());
        assertContains(unknown.err(), "Error: Unsupported charset NoSuchCharset");

        // -encoding: without -out: only warns; the type still prints and the exit code stays 0.
        ProgramRun noOut = run("-encoding:UTF-8", "java.lang.Runnable");
        assertEquals(0, noOut.exitCode());
        assertContains(noOut.err(), "Warning: -encoding: is ignored without -out:.");
        assertContains(noOut.out(), "interface Runnable");

        // A plain file already named file stands where the output folder should go, so -out:
        // cannot create it.
        Files.writeString(dir.resolve("file"), "x");
        ProgramRun toFile = run("-out:file", "java.lang.Runnable");
        assertEquals(1, toFile.exitCode());
        assertContains(toFile.err(), "Error: Cannot create the folder file.");
    }

    // 5. Referenced binaries

    @Test
    void referencedBinariesResolveTheReflectedTypes() throws Exception {
        // ext.Sub extends demo.Keywords, so ext.jar alone fails with NoClassDefFoundError until
        // demo.jar is supplied through -ref:.
        ProgramRun alone = run("-bin:" + input("ext.jar"));
        assertEquals(1, alone.exitCode());
        assertContains(alone.err(), "Cannot reflect the type ext.Sub.", "Reason: NoClassDefFoundError: demo/Keywords");

        ProgramRun resolved = run("-ref:" + input("demo.jar"), "-bin:" + input("ext.jar"));
        assertEquals(0, resolved.exitCode(), resolved.err());
        assertContains(resolved.out(), "public class Sub extends demo.Keywords");

        // A * before a -ref: entry makes that binary reflected as with -bin:, so one option gives
        // the same declarations as the pair above; text from // to line end is blanked before
        // comparing.
        ProgramRun starred = run("-ref:" + input("demo.jar") + ";*" + input("ext.jar"));
        assertEquals(resolved.out().replaceAll("// .*", ""), starred.out().replaceAll("// .*", ""));
    }

    @Test
    void numberedTypeNamesPickTheirBinary() throws Exception {
        // The binaries of a -ref: list are numbered from 1 in their order, and n: before a type
        // name demands that the type come from binary n.
        String binaries = "-ref:" + input("demo.jar") + ";" + input("ext.jar");
        ProgramRun first = run(binaries, "1:demo.Planet");
        assertEquals(0, first.exitCode(), first.err());
        assertContains(first.out(), "public enum Planet");

        // demo.Planet is found in demo.jar, so naming binary 2 fails with a message naming both
        // binaries.
        ProgramRun other = run(binaries, "2:demo.Planet");
        assertEquals(1, other.exitCode());
        assertContains(other.err(), "The type comes from " + input("demo.jar") + ", not from " + input("ext.jar") + ".");

        // 3 exceeds the two binaries, x is no number and 1: names no type; each fails on its own
        // while the last name reflects, so the run ends with 0 and 3 of 4 failed.
        ProgramRun invalid = run(binaries, "3:demo.Planet", "x:demo.Shapes", "1:", "1:demo.Planet");
        assertEquals(0, invalid.exitCode());
        assertContains(invalid.err(), "Error: Invalid type name 3:demo.Planet", "Error: Invalid type name x:demo.Shapes",
                "Error: Invalid type name 1:", "3 of 4 types failed.");
    }

    @Test
    void invalidBinariesAreRefused() throws Exception {
        // A path that differs only in case counts as given twice, even across -bin: and -ref:.
        ProgramRun twice = run("-bin:" + input("demo.jar"), "-ref:" + input("demo.jar").toUpperCase());
        assertEquals(1, twice.exitCode());
        assertContains(twice.err(), "Error: The binary " + input("demo.jar").toUpperCase() + " is given more than once.");

        // A -ref: binary that cannot be loaded fails the run with exit code 1, although the named
        // type comes from the runtime.
        ProgramRun missing = run("-ref:none.jar", "java.lang.Runnable");
        assertEquals(1, missing.exitCode());
        assertContains(missing.err(), "Error: Cannot load the binary none.jar.");

        // The * prefix is refused in -bin:, and a bare * with no path is refused in -ref: too.
        ProgramRun starred = run("-bin:*" + input("demo.jar"));
        assertEquals(1, starred.exitCode());
        assertContains(starred.err(), "Error: Invalid binary name *" + input("demo.jar") + ": the * prefix");

        ProgramRun star = run("-ref:*");
        assertEquals(1, star.exitCode());
        assertContains(star.err(), "Error: Invalid binary name *.");
    }

    // 6. Referenced types with -add

    @Test
    void addPrintsReferencedTypesMatchingThePatterns() throws Exception {
        // Without -add, demo.Keywords only serves to resolve Sub and is not printed.
        String[] base = { "-onlytypes", "-noheaders", "-ref:" + input("demo.jar"), "-bin:" + input("ext.jar") };
        ProgramRun none = run(base);
        assertLacks(none.out(), "class Keywords");

        // A bare -add prints every type Sub refers to: its superclass from demo.jar and both
        // interfaces from the runtime.
        ProgramRun all = run(concat(base, "-add"));
        assertEquals(0, all.exitCode(), all.err());
        assertContains(all.out(), "class Sub", "public class Keywords", "public interface RandomAccess",
                "public interface Cloneable");

        // Patterns are separated by ;, and dem? and java.ut* let through demo.Keywords and
        // java.util.RandomAccess while java.lang.Cloneable matches neither.
        ProgramRun matching = run(concat(base, "-add:dem?;java.ut*"));
        assertEquals(0, matching.exitCode(), matching.err());
        assertContains(matching.out(), "class Sub", "public class Keywords", "public interface RandomAccess");
        assertLacks(matching.out(), "public interface Cloneable");
    }

    /**
     * Builds a new array with tail after head; neither input array is changed.
     */
    private static String[] concat(String[] head, String... tail) {
        String[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    // 7. -listtypes

    @Test
    void listTypesSortsAndWarnsAboutRedefinedTypes() throws Exception {
        // Names of all given binaries are printed once each and sorted; a type met again in a
        // later binary is warned about with that binary, so ext.jar before classes flags ext.Sub
        // and classes before demo.jar flags demo.Planet.
        ProgramRun result = run("-listtypes", "-bin:" + input("ext.jar") + ";" + input("classes"),
                "-bin:" + input("demo.jar"));
        assertEquals(0, result.exitCode());
        assertEquals(List.of("demo.Keywords", "demo.Other", "demo.Planet", "demo.Shapes", "ext.Sub"),
                result.out().lines().toList());
        assertContains(result.err(), "Warning: The type ext.Sub is defined again in " + input("classes"),
                "Warning: The type demo.Planet is defined again in " + input("demo.jar"));
    }

    /**
     * Without any -bin:, -listtypes is a usage error, with the usage on stdout.
     */
    @Test
    void listTypesWithoutBinaryIsRefused() throws Exception {
        ProgramRun result = run("-listtypes");
        assertContains(result.err(), "Error: -listtypes needs at least one binary given with -bin:.");
        assertTrue(result.out().startsWith("Usage:"));
    }

    // 8. -listenc

    @Test
    void listEncodingsStartsWithDefaultAndLocale() throws Exception {
        // The pseudo names default and locale come first, ahead of the charset names.
        List<String> names = run("-listenc").out().lines().toList();
        assertEquals(List.of("default", "locale"), names.subList(0, 2));
        assertTrue(names.contains("UTF-16LE") && names.contains("IBM850"), names.toString());
    }

    // 9. -listjre

    @Test
    void listJreListsTheBootClassPath() throws Exception {
        // The path mixes a jar, a folder, a missing jar and a single class file; only the jar and
        // the folder are expected, in their order.
        String path = String.join(java.io.File.pathSeparator, input("demo.jar"), input("classes"), "none.jar",
                input("classes/demo/Planet.class"));
        // The property is given with -D since this runtime otherwise leaves it unset, as the run
        // below shows.
        ProgramRun result = ProgramRun.launch(dir, List.of("-Dsun.boot.class.path=" + path),
                "com.jalnolix.javaref.Program", null, "-listjre");
        assertEquals(0, result.exitCode());
        assertEquals(List.of(input("demo.jar"), input("classes")), result.out().lines().toList());
        assertLacks(result.err(), "sun.boot.class.path");

        // With neither property set, -listjre prints nothing, warns about both and still ends with
        // 0.
        ProgramRun unset = run("-listjre");
        assertEquals(0, unset.exitCode());
        assertEquals("", unset.out());
        assertContains(unset.err(), "Warning: The runtime does not set sun.boot.class.path",
                "Warning: The runtime does not set java.ext.dirs");
    }

    @Test
    void listJreListsTheArchivesOfTheExtensionFolders() throws Exception {
        // ExtDirsLauncher sets java.ext.dirs before Program starts; the inputs folder holds the
        // three jars and classes holds none, and own.jar, which carries the program's own title,
        // is not expected. The lines are sorted so the listing order is not checked.
        ProgramRun result = ProgramRun.launch(dir, List.of(), "com.jalnolix.javaref.ExtDirsLauncher", null,
                input("") + java.io.File.pathSeparator + input("classes"), "-listjre");
        assertEquals(0, result.exitCode());
        assertEquals(List.of(input("demo.jar"), input("ext.jar")), result.out().lines().sorted().toList());
        assertLacks(result.err(), "java.ext.dirs");
    }

    // 10. Output options

    @Test
    void visibilityOptionsLetThroughTheirLevels() throws Exception {
        // Each case holds options, a member that must appear and one that must not; COUNT is
        // public, items protected, pkg package-private and hidden private. The last two cases show
        // that of two levels the one given last wins, and -onlyvisible acts like -public.
        String[][] cases = { { "-public", "COUNT", "items" }, { "-protected", "items", "pkg" },
                { "-package", "pkg", "hidden" }, { "-private", "hidden", null }, { "-onlyvisible", "COUNT", "items" },
                { "-public -private", "hidden", null }, { "-private -protected", "items", "pkg" } };
        for (String[] c : cases) {
            // The option string is split on spaces so a case can give several options; the space
            // before each name keeps it from matching inside longer words.
            ProgramRun result = run(concat(c[0].split(" "), "-ref:" + input("demo.jar"), "demo.Shapes"));
            assertEquals(0, result.exitCode(), c[0] + result.err());
            assertContains(result.out(), " " + c[1]);
            if (c[2] != null)
                assertLacks(result.out(), " " + c[2]);
        }
        // Visibility also filters top-level types: the package-private class Other is left out
        // with its header.
        ProgramRun hiddenType = run("-protected", "-bin:" + input("demo.jar"));
        assertContains(hiddenType.out(), "class Shapes");
        assertLacks(hiddenType.out(), "Other.java", "class Other");
    }

    @Test
    void printOptionsLeaveOutTheirParts() throws Exception {
        String shapes = "-ref:" + input("demo.jar");
        // The full run shows the parts that the options below remove.
        ProgramRun full = run(shapes, "demo.Shapes");
        assertContains(full.out(), "// Shapes.java", "package demo;", "@demo.Shapes.Marker(", "java.lang.String NAME",
                "demo.Shapes<T>", "int COUNT");

        // -noheaders makes the output start at the package line, -nojavalang drops java.lang. and
        // -nopackage the type's own package from names, while other packages such as java.util and
        // java.io stay qualified; -noannotations drops both Marker and Retention.
        ProgramRun reduced = run(shapes, "demo.Shapes", "-noannotations", "-nojavalang", "-nopackage", "-noheaders");
        assertEquals(0, reduced.exitCode());
        assertTrue(reduced.out().startsWith("package demo;"), reduced.out());
        assertContains(reduced.out(), "class Shapes<T extends Number> implements Comparable<Shapes<T>>",
                "public interface Tagged", "java.util.List<? extends T> items", "String NAME", "java.io.IOException");
        assertLacks(reduced.out(), "@Shapes.Marker", "@Retention", "java.lang.", "demo.");

        // -onlytypes keeps type declarations, nested ones included, and drops fields, methods and
        // annotation elements.
        ProgramRun onlyTypes = run(shapes, "demo.Shapes", "-onlytypes");
        assertContains(onlyTypes.out(), "public interface Tagged", "public static class Nested");
        assertLacks(onlyTypes.out(), "COUNT", "pick(", "levels()");
    }

    // 11. -version:

    @Test
    void versionSetsTheEscapedKeywords() throws Exception {
        // The inputs give demo.Keywords a field named enum; by default it is printed as $enum$,
        // and with -version:1.4, where enum is no keyword, as it is.
        String keywords = "-ref:" + input("demo.jar");
        assertContains(run(keywords, "demo.Keywords").out(), "public int $enum$;");
        assertContains(run(keywords, "-version:1.4", "demo.Keywords").out(), "public int enum;");

        // An unsupported version is a usage error: exit code 1 and the usage on stdout.
        ProgramRun unknown = run("-version:9", "java.lang.Runnable");
        assertEquals(1, unknown.exitCode());
        assertContains(unknown.err(), "Error: Unsupported Java version 9");
        assertTrue(unknown.out().startsWith("Usage:"));
    }

    // 12. -locale:

    @Test
    void localeSwitchesTheHeaderDate() throws Exception {
        // The expected date is formatted on the test side in the same way, with Locale.GERMAN and
        // the FULL style, and must appear in the first line.
        ProgramRun result = run("-locale:de", "java.lang.Runnable");
        String german = DateFormat.getDateInstance(DateFormat.FULL, Locale.GERMAN).format(new Date());
        assertContains(result.out().lines().findFirst().get(), german);
    }

    // 13. -msgmode

    @Test
    void messageModeReportsOneLinePerMessage() throws Exception {
        // With -msgmode all output goes to stderr as one %KEY%text line per message and stdout
        // stays empty; the run ends with 0 since demo.Planet succeeds.
        ProgramRun result = run("-msgmode", "-ref:" + input("demo.jar"), "-out:src", "demo.Planet", "demo.Missing");
        assertEquals(0, result.exitCode());
        assertEquals("", result.out());
        // The expected lines show demo.Missing handled before demo.Planet although given after it,
        // a %STEP% after each type, and the two lines of an error joined by a backspace character.
        assertEquals(List.of("%INFO%Java runtime " + System.getProperty("java.runtime.version"), "%STEP_COUNT%2",
                "%INFO_REFLECTING_TYPE%demo.Missing",
                "%ERROR%Cannot reflect the type demo.Missing.\b  Reason: ClassNotFoundException: demo.Missing",
                "%STEP%", "%INFO_REFLECTING_TYPE%demo.Planet",
                "%INFO_CREATED_SOURCE%src" + java.io.File.separator + "demo" + java.io.File.separator + "Planet.java",
                "%STEP%"), result.err().lines().toList());
        // The written source names the binary the type came from in a javadoc line.
        assertContains(Files.readString(dir.resolve("src/demo/Planet.java")), "/** " + input("demo.jar") + " */");

        // -listtypes in message mode sends each name to stderr as a %LISTED_TYPENAME% line.
        ProgramRun list = run("-msgmode", "-listtypes", "-bin:" + input("ext.jar"));
        assertEquals("", list.out());
        assertEquals("%LISTED_TYPENAME%ext.Sub", list.err().trim());
    }

    // 14. -stacktrace

    @Test
    void stackTraceAddsTheCallLines() throws Exception {
        // Call lines, indented with three spaces and at, appear only with -stacktrace.
        assertLacks(run("demo.Missing").err(), "   at ");
        assertContains(run("-stacktrace", "demo.Missing").err(), "Reason: ClassNotFoundException: demo.Missing",
                "   at ");
    }

    // 15. -@file and -@

    @Test
    void argumentFilesAndStandardInputAreRead() throws Exception {
        String arguments = "-noheaders\njava.lang.Runnable\n";
        // U+FEFF at the start is written as the byte order mark of each charset.
        Files.write(dir.resolve("utf8.txt"), ("\uFEFF" + arguments).getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("utf16.txt"), ("\uFEFF" + arguments).getBytes(StandardCharsets.UTF_16LE));
        // If the mark were kept, the first argument would not read as -noheaders and the output
        // would start with the header instead of the package line.
        for (String file : List.of("-@utf8.txt", "-@utf16.txt")) {
            ProgramRun result = run(file);
            assertEquals(0, result.exitCode(), file + result.err());
            assertTrue(result.out().startsWith("package java.lang;"), file + result.out());
        }
        // A bare -@ reads the arguments from standard input, one per line, here as ASCII bytes.
        ProgramRun stdin = ProgramRun.launch(dir, List.of(), "com.jalnolix.javaref.Program",
                arguments.getBytes(StandardCharsets.US_ASCII), "-@");
        assertEquals(0, stdin.exitCode(), stdin.err());
        assertTrue(stdin.out().startsWith("package java.lang;"), stdin.out());
    }

    // 16. The program's own archive

    @Test
    void ownArchiveIsRefused() throws Exception {
        // own.jar carries the program's own Implementation-Title, so it is refused with a
        // SecurityException as -bin: and cannot be loaded as -ref:.
        ProgramRun reflected = run("-bin:" + input("own.jar"));
        assertEquals(1, reflected.exitCode());
        assertContains(reflected.err(), "Error: Access to " + input("own.jar") + " is forbidden. (SecurityException)");

        ProgramRun referenced = run("-ref:" + input("own.jar"), "demo.Planet");
        assertEquals(1, referenced.exitCode());
        assertContains(referenced.err(), "Error: Cannot load the binary " + input("own.jar") + ".");
    }

    // Reflection on Java 9 and later

    @Test
    void inaccessibleRuntimeMembersPrintWithoutTheirValue() throws Exception {
        ProgramRun result = run("java.lang.Integer", "java.math.RoundingMode");
        assertEquals(0, result.exitCode(), result.err());
        assertLacks(result.err(), "Error");
        assertContains(result.out(), "private static final long serialVersionUID = 0L /* no access */;",
                "\tUP(0/* no access */),");
    }
}
