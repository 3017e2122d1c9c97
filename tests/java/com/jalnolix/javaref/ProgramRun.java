package com.jalnolix.javaref;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

/**
 * Starts the program of the module under test in a JVM of its own, since main ends in System.exit
 * and keeps its options in static fields, and makes the shared inputs: the sources of tests/data
 * compiled into a class folder and jars.
 */
record ProgramRun(int exitCode, String out, String err) {

    static final Path CLASSES = Path.of("target/classes").toAbsolutePath();
    static final Path TEST_CLASSES = Path.of("target/test-classes").toAbsolutePath();
    static Path inputs;

    /** Runs Program with the arguments in the folder dir. */
    static ProgramRun run(Path dir, String... args) throws Exception {
        return launch(dir, List.of(), "com.jalnolix.javaref.Program", null, args);
    }

    /** Runs a main class with JVM options and standard input; stdin may be null. */
    static ProgramRun launch(Path dir, List<String> jvmOptions, String mainClass, byte[] stdin, String... args)
            throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", CLASSES + java.io.File.pathSeparator + TEST_CLASSES, mainClass));
        command.addAll(Arrays.asList(args));
        Path outFile = Files.createTempFile(dir, "out", ".txt");
        Path errFile = Files.createTempFile(dir, "err", ".txt");
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectOutput(outFile.toFile()).redirectError(errFile.toFile()).start();
        try (OutputStream in = process.getOutputStream()) {
            if (stdin != null)
                in.write(stdin);
        }
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("no end: " + command);
        }
        // The console is written in Cp850, messages of -msgmode in UTF-8.
        Charset errCharset = Arrays.asList(args).contains("-msgmode") ? StandardCharsets.UTF_8 : Charset.forName("Cp850");
        ProgramRun result = new ProgramRun(process.exitValue(), Files.readString(outFile, Charset.forName("Cp850")),
                Files.readString(errFile, errCharset));
        Files.delete(outFile);
        Files.delete(errFile);
        return result;
    }

    /**
     * Compiles tests/data once into inputs/classes, renames the field xnum of demo.Keywords to
     * enum, and packs demo.jar (the demo package), ext.jar (the ext package) and own.jar (demo
     * classes under the program's own Implementation-Title).
     */
    static synchronized Path inputs() throws Exception {
        if (inputs != null)
            return inputs;
        Path dir = Files.createTempDirectory("javaref-inputs").toRealPath();
        Path classes = dir.resolve("classes");
        Files.createDirectories(classes);
        List<String> sources = new ArrayList<>(List.of("-d", classes.toString()));
        try (Stream<Path> files = Files.walk(Path.of("../tests/data"))) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> sources.add(p.toString()));
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, sources.toArray(new String[0])) != 0)
            throw new AssertionError("test inputs do not compile");
        Path keywords = classes.resolve("demo/Keywords.class");
        Files.write(keywords, new String(Files.readAllBytes(keywords), StandardCharsets.ISO_8859_1)
                .replace("xnum", "enum").getBytes(StandardCharsets.ISO_8859_1));
        jar(dir.resolve("demo.jar"), classes, "demo", null);
        jar(dir.resolve("ext.jar"), classes, "ext", null);
        jar(dir.resolve("own.jar"), classes, "demo", "com.jalnolix.JavaRef");
        inputs = dir;
        return dir;
    }

    private static void jar(Path jar, Path classes, String pkg, String title) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (title != null)
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, title);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
                Stream<Path> files = Files.list(classes.resolve(pkg))) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                out.putNextEntry(new JarEntry(pkg + "/" + file.getFileName()));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
    }
}
