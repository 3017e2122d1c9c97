package com.jalnolix.javaref;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The main entry point for JavaRef.
 */
public class Program {

    static ArrayList referencedBinaries = null;
    static ArrayList reflectionBinaries = null;
    static ArrayList typeNames = null;
    static String outputFolder = null;
    static boolean listTypes = false;
    static boolean listEncodings = false;
    static boolean listJre = false;
    static boolean onlyTypes = false;
    static int visibilityLevel = 0;
    static boolean addReferencedTypes = false;
    static ArrayList addPatterns = null;
    static boolean noAnnotations = false;
    static boolean noJavaLang = false;
    static boolean noPackage = false;
    static boolean noHeaders = false;
    static int javaVersion = 0x105;
    static CharsetEncoder outputEncoder = null;
    static byte[] outputBom = null;
    static boolean messageMode = false;
    static boolean printStackTrace = false;
    static boolean quitRequested = false;
    static boolean errorReported = false;
    static InputStreamReader stdinReader = new InputStreamReader(System.in);
    static PrintStream stdoutStream = System.out;
    static PrintStream stderrStream = System.err;
    static PrintStream messageStream = System.err;
    static PrintStream currentOutput = null;
    static CharsetEncoder currentEncoder = null;
    static CharsetEncoder defaultEncoder = Charset.defaultCharset().newEncoder();
    static String lineSeparator = System.getProperty("line.separator");
    static String indent = "";
    static String currentPackage = "";
    static HashMap loadedTypes = new HashMap();
    static HashMap candidateTypes = new HashMap();
    static ArrayList binaryPathsSorted = new ArrayList();
    static ArrayList binaryPaths = new ArrayList();
    static HashMap bootClassMap = null;
    static final HashSet simpleTypes;
    static final HashSet primitiveNames;
    static final HashSet javaKeywords;
    static final String runtimeVersion = "Java Runtime " + System.getProperty("java.runtime.version");

    static {
        // Types whose values can be written as Java constant expressions.
        simpleTypes = new HashSet();
        simpleTypes.add(boolean.class);
        simpleTypes.add(byte.class);
        simpleTypes.add(short.class);
        simpleTypes.add(int.class);
        simpleTypes.add(long.class);
        simpleTypes.add(char.class);
        simpleTypes.add(float.class);
        simpleTypes.add(double.class);
        simpleTypes.add(void.class);
        simpleTypes.add(Boolean.class);
        simpleTypes.add(Byte.class);
        simpleTypes.add(Short.class);
        simpleTypes.add(Integer.class);
        simpleTypes.add(Long.class);
        simpleTypes.add(Character.class);
        simpleTypes.add(Float.class);
        simpleTypes.add(Double.class);
        simpleTypes.add(String.class);

        primitiveNames = new HashSet();
        primitiveNames.add("boolean");
        primitiveNames.add("byte");
        primitiveNames.add("short");
        primitiveNames.add("int");
        primitiveNames.add("long");
        primitiveNames.add("char");
        primitiveNames.add("float");
        primitiveNames.add("double");
        primitiveNames.add("void");

        javaKeywords = new HashSet();
        javaKeywords.add("byte");
        javaKeywords.add("public");
        javaKeywords.add("case");
        javaKeywords.add("short");
        javaKeywords.add("while");
        javaKeywords.add("break");
        javaKeywords.add("new");
        javaKeywords.add("instanceof");
        javaKeywords.add("implements");
        javaKeywords.add("synchronized");
        javaKeywords.add("const");
        javaKeywords.add("float");
        javaKeywords.add("package");
        javaKeywords.add("return");
        javaKeywords.add("throw");
        javaKeywords.add("null");
        javaKeywords.add("protected");
        javaKeywords.add("class");
        javaKeywords.add("throws");
        javaKeywords.add("do");
        javaKeywords.add("strictfp");
        javaKeywords.add("super");
        javaKeywords.add("transient");
        javaKeywords.add("native");
        javaKeywords.add("interface");
        javaKeywords.add("final");
        javaKeywords.add("if");
        javaKeywords.add("double");
        javaKeywords.add("volatile");
        javaKeywords.add("assert");
        javaKeywords.add("catch");
        javaKeywords.add("try");
        javaKeywords.add("goto");
        javaKeywords.add("enum");
        javaKeywords.add("int");
        javaKeywords.add("for");
        javaKeywords.add("extends");
        javaKeywords.add("boolean");
        javaKeywords.add("char");
        javaKeywords.add("private");
        javaKeywords.add("default");
        javaKeywords.add("false");
        javaKeywords.add("this");
        javaKeywords.add("static");
        javaKeywords.add("abstract");
        javaKeywords.add("continue");
        javaKeywords.add("finally");
        javaKeywords.add("else");
        javaKeywords.add("import");
        javaKeywords.add("void");
        javaKeywords.add("switch");
        javaKeywords.add("true");
        javaKeywords.add("long");
    }

    /**
     * The main entry point.
     * @param args
     *            the arguments String array.
     */
    public static void main(String args[]) {
        boolean error = false;
        try {
            // Create string writers for stdout and stderr with defined encoding.
            if (Charset.isSupported("Cp850")) {
                defaultEncoder = Charset.forName("Cp850").newEncoder();
                stdinReader = new InputStreamReader(new FileInputStream(FileDescriptor.in), "Cp850");
                stdoutStream = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "Cp850");
                stderrStream = new PrintStream(new FileOutputStream(FileDescriptor.err), true, "Cp850");
            }

            // Create string writers for standard message mode output.
            if (Charset.isSupported("UTF-8")) {
                messageStream = new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8");
            }

            // Redirect the System streams to NUL if available.
            try {
                System.setIn(new FileInputStream("NUL"));
                System.setOut(new PrintStream(new FileOutputStream("NUL")));
                System.setErr(new PrintStream(new FileOutputStream("NUL")));
            } catch (FileNotFoundException e) {
                // Ignore
            }

            // Parse command line.
            for (String argument : args) {
                if (!processArgument(argument)) {
                    error = true;
                    break;
                }
            }

            if (!error) {

                if (referencedBinaries != null && reflectionBinaries == null && typeNames == null) {
                    warning(Messages.getMessage("IgnoringReferencedBinaries"));
                    referencedBinaries = null;
                }

                if (reflectionBinaries == null) {
                    if (listTypes) {
                        error(Messages.getMessage("MissingBinaryForTypeListing"));
                        error = true;
                        quitRequested = true;
                    } else if (!listTypes && !listEncodings && !listJre && typeNames == null) {
                        error(Messages.getMessage("MissingBinaryForReflection"));
                        error = true;
                        quitRequested = true;
                    }
                } else if ((listEncodings || listJre) && !listTypes) {
                    warning(Messages.getMessage("IgnoringUnapplicableBinaries"));
                    reflectionBinaries = null;
                    referencedBinaries = null;
                }

                if (!error && outputFolder != null) {
                    if (listTypes || listEncodings || listJre) {
                        warning(Messages.getMessage("IgnoringUnapplicableOutputFolder"));
                        outputFolder = null;
                    } else {
                        File file = new File(outputFolder);
                        if (!file.exists() && !file.mkdir() || !file.isDirectory()) {
                            throw new IOException(Messages.formatMessage("IOException.CreateDirectory", outputFolder));
                        }
                    }
                }

                if (!error && addReferencedTypes && (listTypes || listEncodings || listJre)) {
                    warning(Messages.getMessage("IgnoringUnapplicableAddRefOption"));
                    addReferencedTypes = false;
                    addPatterns = null;
                }

                if (!error && outputFolder == null && outputEncoder != null) {
                    warning(Messages.getMessage("IgnoringUnapplicableEncodingOption"));
                    outputEncoder = null;
                    outputBom = null;
                }

                if (!error && typeNames != null && (listTypes || listEncodings || listJre)) {
                    warning(Messages.getMessage("IgnoringUnapplicableTypeNames"));
                    typeNames = null;
                }
            }
        } catch (Exception e) {
            reportException(e);
            error = true;
        }
        if (quitRequested) {
            printHelp();
            System.exit(errorReported ? 1 : 0);
        }
        if (error) {
            System.exit(1);
        }

        try {

            if (javaVersion < 0x102) {
                javaKeywords.remove("strictfp");
            }
            if (javaVersion < 0x104) {
                javaKeywords.remove("assert");
            }
            if (javaVersion < 0x105) {
                javaKeywords.remove("enum");
            }

            if (!listTypes && !listEncodings && !listJre && messageMode) {
                emitMessage(ReportKind.INFO, Messages.formatMessage("RuntimeInfo", System.getProperty("java.runtime.version")));
            }

            TreeMap symbols = new TreeMap();
            HashSet warned = new HashSet();
            if (reflectionBinaries != null) {
                for (Object item : reflectionBinaries) {
                    String binary = (String) item;
                    collectTypes(binary, symbols, warned);
                }
            }

            // Handle -listtypes switch.
            if (listTypes) {
                for (Object item : symbols.keySet()) {
                    String symbol = (String) item;
                    if (messageMode) {
                        emitMessage(ReportKind.LISTED_TYPENAME, symbol);
                    } else {
                        printLine(symbol);
                    }
                }
            }

            // Handle -listenc switch.
            if (listEncodings) {
                SortedMap charsets = Charset.availableCharsets();
                ArrayList supported = new ArrayList();
                for (Object value : charsets.values()) {
                    Charset charset = (Charset) value;
                    int i = Collections.binarySearch(supported, charset.name());
                    if (i < 0) {
                        supported.add(~i, charset.name());
                    }
                }
                supported.add(0, "default");
                supported.add(1, "locale");
                for (Object value : supported) {
                    String name = (String) value;
                    if (messageMode) {
                        emitMessage(ReportKind.LISTED_ENCODING, name);
                    } else {
                        printLine(name);
                    }
                }
            }

            // Handle -listjre switch.
            if (listJre) {
                addJreBinaries();
                for (Object item : binaryPaths) {
                    String path = (String) item;
                    if (messageMode) {
                        emitMessage(ReportKind.LISTED_BINARY, path);
                    } else {
                        printLine(path);
                    }
                }
            }

            if (!listTypes && !listEncodings && !listJre) {
                // Setup the class loader.
                ArrayList binaries = new ArrayList();
                ClassLoader loader = ClassLoader.getSystemClassLoader();
                if (referencedBinaries != null) {
                    for (Object value : referencedBinaries) {
                        FileClassLoader fileLoader = loadBinary(loader, (String) value);
                        binaries.add(fileLoader);
                        loader = fileLoader;
                    }
                }

                int count = 0;
                int errors = 0;
                int steps = 0;
                steps += symbols.size();
                if (typeNames != null) {
                    steps += typeNames.size();
                }
                emitMessage(ReportKind.STEP_COUNT, Integer.toString(steps));
                for (Object value : symbols.entrySet()) {
                    Map.Entry entry = (Map.Entry) value;
                    String name = (String) entry.getKey();
                    String binary = (String) entry.getKey() + ", " + (String) entry.getValue();
                    count++;
                    if (!reflectType(loader, name, binary, null)) {
                        errors++;
                    }
                    emitMessage(ReportKind.STEP, "");
                }

                if (typeNames != null) {
                    for (Object value : typeNames) {
                        String name = (String) value;
                        String binary = null;
                        int index = name.indexOf(':');
                        if (index != -1) {
                            int number = -1;
                            try {
                                number = Integer.parseInt(name.substring(0, index).trim());
                            } catch (Exception e) {
                                number = -1;
                            }
                            if (number < 1 || number > binaries.size() || index == name.length() - 1) {
                                error(Messages.formatMessage("InvalidQualifedTypename", name));
                                count++;
                                errors++;
                                continue;
                            }
                            name = name.substring(index + 1).trim();
                            binary = name + ", " + ((FileClassLoader) binaries.get(number - 1)).canonicalPath;
                        }
                        if (!loadedTypes.containsKey(name)) {
                            count++;
                            if (!reflectType(loader, name, binary, null)) {
                                errors++;
                            }
                        } else if (binary != null && !binary.equals(loadedTypes.get(name))) {
                            // If duplicate warn.
                            if (!warned.contains(binary)) {
                                warned.add(binary);
                                warning(Messages.formatMessage("IgnoringMultipleDefinedType", name, binary.substring(binary.indexOf(',') + 1).trim()));
                            }
                        }
                        emitMessage(ReportKind.STEP, "");
                    }
                }

                boolean dependent = addReferencedTypes;
                while (dependent && candidateTypes.size() != 0) {
                    dependent = false;
                    TreeMap map = new TreeMap();
                    for (Object value : candidateTypes.entrySet()) {
                        Map.Entry entry = (Map.Entry) value;
                        if (!(Boolean) entry.getValue()) {
                            continue;
                        }
                        Class type = (Class) entry.getKey();
                        String name = type.getName();
                        String binary = binaryEntry(type);
                        if (!loadedTypes.containsKey(name) || !((String) loadedTypes.get(name)).equals(binary)) {
                            map.put(binary, type);
                        }
                    }
                    candidateTypes.clear();
                    emitMessage(ReportKind.STEP_COUNT, Integer.toString(map.size()));

                    for (Object value : map.entrySet()) {
                        Map.Entry entry = (Map.Entry) value;
                        Class type = (Class) entry.getValue();
                        String name = type.getName();
                        String binary = (String) entry.getKey();
                        if (!loadedTypes.containsKey(name)) {
                            count++;
                            if (!reflectType(loader, name, binary, type)) {
                                errors++;
                            }
                            dependent = true;
                        } else if (binary != null && !binary.equals(loadedTypes.get(name))) {
                            // If duplicate warn.
                            if (!warned.contains(binary)) {
                                warned.add(binary);
                                warning(Messages.formatMessage("IgnoringMultipleDefinedType", name, binary.substring(binary.indexOf(',') + 1).trim()));
                            }
                        }
                        emitMessage(ReportKind.STEP, "");
                    }
                }
                if (!messageMode) {
                    if (errors != 0) {
                        printErrorLine(Messages.formatMessage("FailureSummary", errors, count));
                        error = (count == errors);
                    } else {
                        if (outputFolder != null) {
                            printLine(Messages.formatMessage("SuccessSummary", count));
                        }
                    }
                }
            }
        } catch (Exception e) {
            reportException(e);
            error = true;
        }
        if (error) {
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Loads a text file and parses the command line arguments including from a file
     * @param reader
     *            The reader for the file to load.
     * @return true if successful, otherwise false.
     */
    static boolean processArgumentReader(InputStreamReader reader) throws IOException {
        BufferedReader buffered = new BufferedReader(reader);
        for (String line = buffered.readLine(); line != null; line = buffered.readLine()) {
            if (!processArgument(line)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads and parses the command line arguments.
     *
     * @param arg
     *            The command line argument to parse.
     * @return <code>true</code> if the arguments could be successfully parsed, otherwise <code>false</code>.
     */
    static boolean processArgument(String arg) throws IOException {
        if (arg == null || arg.equals("")) {
            return true;
        }

        // Read from file option.
        if (arg.startsWith("-@")) {
            if (arg.length() == 2) {
                return processArgumentReader(stdinReader);
            }

            String path = arg.substring(2);

            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(path));
            try {
                if (stream.markSupported()) {
                    stream.mark(4);
                    byte[] bom = new byte[4];
                    int read = stream.read(bom);
                    stream.reset();
                    if (read >= 2 && bom[0] == (byte) 0xfe && bom[1] == (byte) 0xff) {
                        stream.read(new byte[2]);
                        return processArgumentReader(new InputStreamReader(stream, "UTF-16BE"));
                    }
                    if (read >= 4 && bom[0] == (byte) 0xff && bom[1] == (byte) 0xfe && bom[2] == (byte) 0x00 && bom[3] == (byte) 0x00) {
                        stream.read(new byte[4]);
                        return processArgumentReader(new InputStreamReader(stream, "UTF-32LE"));
                    }
                    if (read >= 2 && bom[0] == (byte) 0xff && bom[1] == (byte) 0xfe) {
                        stream.read(new byte[2]);
                        return processArgumentReader(new InputStreamReader(stream, "UTF-16LE"));
                    }
                    if (read >= 3 && bom[0] == (byte) 0xef && bom[1] == (byte) 0xbb && bom[2] == (byte) 0xbf) {
                        stream.read(new byte[3]);
                        return processArgumentReader(new InputStreamReader(stream, "UTF-8"));
                    }
                    if (read >= 4 && bom[0] == (byte) 0x00 && bom[1] == (byte) 0x00 && bom[2] == (byte) 0xfe && bom[3] == (byte) 0xff) {
                        stream.read(new byte[4]);
                        return processArgumentReader(new InputStreamReader(stream, "UTF-32BE"));
                    }
                }
                return processArgumentReader(new InputStreamReader(stream));
            } finally {
                stream.close();
            }
        }

        // The -bin and -ref option.
        if (arg.startsWith("-bin:") || arg.startsWith("-ref:")) {
            // Binaries given with -bin are always reflected.
            boolean bin = arg.startsWith("-bin:");

            String paths[] = arg.substring(arg.indexOf(':') + 1).split(";");

            for (String path : paths) {
                path = path.trim();
                if (path.equals("")) {
                    continue;
                }
                if (path.equals("#") || path.equals("#*") || path.equals("*") || path.equals("*#")) {
                    error(Messages.formatMessage("InvalidBinaryName", path));
                    return false;
                }

                boolean reflection = bin;
                if (path.startsWith("*")) {
                    if (bin) {
                        error(Messages.formatMessage("InvalidReflectionBinaryName", path));
                        return false;
                    }
                    reflection = true;
                    path = path.substring(1);
                }

                if (referencedBinaries == null) {
                    referencedBinaries = new ArrayList();
                }
                for (Object item : referencedBinaries) {
                    String binary = (String) item;
                    if (binary.compareToIgnoreCase(path) == 0) {
                        error(Messages.formatMessage("InvalidMultipleReferencedBinaryName", path));
                        return false;
                    }
                }
                referencedBinaries.add(path);
                if (reflection) {
                    if (reflectionBinaries == null) {
                        reflectionBinaries = new ArrayList();
                    }
                    for (Object item : reflectionBinaries) {
                        String binary = (String) item;
                        if (binary.compareToIgnoreCase(path) == 0) {
                            error(Messages.formatMessage("InvalidMultipleReflectionBinaryName", path));
                            return false;
                        }
                    }
                    reflectionBinaries.add(path);
                }
            }
            return true;
        }

        // The -add option.
        if (arg.startsWith("-add")) {
            addReferencedTypes = true;
            // Check for patterns.
            if (arg.indexOf(':') != -1) {
                addPatterns = new ArrayList();
                String patterns[] = arg.substring(arg.indexOf(':') + 1).split(";");
                for (String pattern : patterns) {
                    pattern = pattern.trim();
                    String match = '^' + toRegex(pattern) + '$';
                    if (!addPatterns.contains(match)) {
                        addPatterns.add(match);
                    } else if (!pattern.equals("")) {
                        warning(Messages.formatMessage("IgnoringMultipleGivenPackagePrefix", pattern));
                    }
                }
                if (addPatterns.size() == 0) {
                    addReferencedTypes = false;
                    addPatterns = null;
                }
            }
            return true;
        }

        // The -out option.
        if (arg.startsWith("-out:")) {
            outputFolder = arg.substring(arg.indexOf(':') + 1);
            if (outputFolder.equals("")) {
                error(Messages.formatMessage("InvalidOutputFolder", outputFolder));
                return false;
            }
            return true;
        }

        // The -encoding option.
        if (arg.startsWith("-encoding:")) {
            String name = arg.substring(arg.indexOf(':') + 1);
            if (name.equals("default") || name.equals("locale")) {
                outputEncoder = Charset.defaultCharset().newEncoder();
            } else if (!Charset.isSupported(name)) {
                error(Messages.formatMessage("UnsupportedCharsetEncoding", name));
                return false;
            } else {
                outputEncoder = Charset.forName(name).newEncoder();
            }
            if (name.compareToIgnoreCase("UTF-16BE") == 0) {
                outputBom = new byte[] { (byte) 0xfe, (byte) 0xff };
            } else if (name.compareToIgnoreCase("UTF-16LE") == 0) {
                outputBom = new byte[] { (byte) 0xff, (byte) 0xfe };
            } else if (name.compareToIgnoreCase("UTF-8") == 0) {
                outputBom = new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
            } else if (name.compareToIgnoreCase("UTF-32BE") == 0) {
                outputBom = new byte[] { 0, 0, (byte) 0xfe, (byte) 0xff };
            } else if (name.compareToIgnoreCase("UTF-32LE") == 0) {
                outputBom = new byte[] { (byte) 0xff, (byte) 0xfe, 0, 0 };
            } else {
                outputBom = null;
            }
            return true;
        }

        // The -locale option.
        if (arg.startsWith("-locale:")) {
            String name = arg.substring(arg.indexOf(':') + 1);
            String[] fields = name.split("\\.|_");
            if (fields.length == 1) {
                Locale.setDefault(new Locale(fields[0]));
            } else if (fields.length == 2) {
                Locale.setDefault(new Locale(fields[0], fields[1]));
            } else if (fields.length == 3) {
                Locale.setDefault(new Locale(fields[0], fields[1], fields[2]));
            } else {
                Locale.setDefault(new Locale(name));
            }
            Messages.reloadBundle();
            return true;
        }

        // The -version option.
        if (arg.startsWith("-version:")) {
            String version = arg.substring(arg.indexOf(':') + 1);
            if (version.equals("1.1")) {
                javaVersion = 0x101;
            } else if (version.equals("1.2")) {
                javaVersion = 0x102;
            } else if (version.equals("1.3")) {
                javaVersion = 0x103;
            } else if (version.equals("1.4")) {
                javaVersion = 0x104;
            } else if (version.equals("1.5")) {
                javaVersion = 0x105;
            } else if (version.equals("1.6")) {
                javaVersion = 0x106;
            } else {
                error(Messages.formatMessage("UnsupportedJavaVersion", version));
                quitRequested = true;
            }
            return true;
        }

        // The -listtypes option.
        if (arg.equals("-listtypes")) {
            listTypes = true;
            return true;
        }

        // The -listenc option.
        if (arg.equals("-listenc")) {
            listEncodings = true;
            return true;
        }

        // The -listjre option.
        if (arg.equals("-listjre")) {
            listJre = true;
            return true;
        }

        // The -onlytypes option.
        if (arg.equals("-onlytypes")) {
            onlyTypes = true;
            return true;
        }

        // The -onlyvisible option.
        if (arg.equals("-onlyvisible")) {
            visibilityLevel = 3;
            return true;
        }

        // The -noannotations option.
        if (arg.equals("-noannotations")) {
            noAnnotations = true;
            return true;
        }

        // The -nojavalang option.
        if (arg.equals("-nojavalang")) {
            noJavaLang = true;
            return true;
        }

        // The -nopackage option.
        if (arg.equals("-nopackage")) {
            noPackage = true;
            return true;
        }

        // The -noheaders option.
        if (arg.equals("-noheaders")) {
            noHeaders = true;
            return true;
        }

        // The visibility options.
        if (arg.equals("-public")) {
            visibilityLevel = 3;
            return true;
        } else if (arg.equals("-protected")) {
            visibilityLevel = 2;
            return true;
        } else if (arg.equals("-package")) {
            visibilityLevel = 1;
            return true;
        } else if (arg.equals("-private")) {
            visibilityLevel = 0;
            return true;
        }

        // The -msgmode option.
        if (arg.equals("-msgmode")) {
            messageMode = true;
            return true;
        }

        // The -stacktrace option.
        if (arg.equals("-stacktrace")) {
            printStackTrace = true;
            return true;
        }

        // The -? -help option.
        if (arg.equals("-?") || arg.equals("/?") || arg.equals("-help")) {
            quitRequested = true;
            return false;
        }

        // Type name argument?
        if (arg.charAt(0) == '-') {
            error(Messages.formatMessage("InvalidOption", arg));
            quitRequested = true;
            return false;
        }

        // Add to the typenames list.
        if (typeNames == null) {
            typeNames = new ArrayList();
        }

        int i = Collections.binarySearch(typeNames, arg);
        if (i < 0) {
            typeNames.add(~i, arg);
        } else {
            warning(Messages.formatMessage("IgnoringMultipleGivenTypename", arg));
        }

        return true;
    }

    /**
     * Prints the command line help.
     */
    static void printHelp() {
        // Flush stderr first and then print to stdout.
        stderrStream.flush();
        stdoutStream.println(Messages.formatMessage("Help", "JavaRef15.jar").trim());
        stdoutStream.flush();
    }

    /**
     * Prints the given string to the output stream in non-message mode.
     * @param line
     *            The string to print.
     */
    static void printLine(String line) {
        if (!messageMode) {
            stdoutStream.println(line);
        }
    }

    /**
     * Prints the given string to the errors stream in non-message mode.
     * @param line
     *            The string to print.
     */
    static void printErrorLine(String line) {
        if (!messageMode) {
            stdoutStream.flush();
            stderrStream.println(line);
            stderrStream.flush();
        }
    }

    /**
     * Reports the given warning string.
     * @param text
     *            The warning text to report.
     */
    static void warning(String text) {
        report(ReportKind.WARNING, text, null);
    }

    /**
     * Reports the given warning string and exception.
     * @param text
     *            The warning text to report.
     * @param cause
     *            The exception to report.
     */
    static void warningWithCause(String text, Throwable cause) {
        report(ReportKind.WARNING, text, cause);
    }

    /**
     * Reports the given error string.
     * @param text
     *            The message text to report.
     */
    static void error(String text) {
        report(ReportKind.ERROR, text, null);
    }

    /**
     * Reports the given exceptions.
     * @param exception
     *            The exception to report.
     */
    static void reportException(Throwable exception) {
        report(ReportKind.ERROR, null, exception);
    }

    /**
     * Reports the given string text and exception.
     * @param text
     *            The string message to report.
     * @param exception
     *            The exception to report.
     */
    static void reportError(String text, Throwable exception) {
        report(ReportKind.ERROR, text, exception);
    }

    /**
     * Returnes the name of the exception.
     * @param ex
     *            The exception.
     * @return The text.
     */
    private static String getExceptionName(Throwable ex) {
        Class cl = ex.getClass();
        if (cl == RefException.class) {
            return "RefException";
        }
        try {
            return cl.getSimpleName();
        } catch (Exception e) {
            // Ignore.
        }
        try {
            return cl.toString();
        } catch (Exception e) {
            // Ignore.
        }
        return "???Exception";
    }

    /**
     * Reports the given errors or warning.
     * @param kind
     *            The kind of message.
     * @param text
     *            The text string to report.
     * @param exception
     *            The exception to report.
     */
    private static void report(ReportKind kind, String text, Throwable exception) {
        StringBuilder builder = new StringBuilder();
        if (kind == ReportKind.ERROR) {
            errorReported = true;
        }

        // Standard mode.
        if (!messageMode) {
            if (kind == ReportKind.ERROR) {
                builder.append(Messages.getMessage("ErrorStart"));
            } else if (kind == ReportKind.WARNING) {
                builder.append(Messages.getMessage("WarningStart"));
            }
        }

        // Add error message text if any.
        if (text == null || text.equals("")) {
            if (exception != null) {
                if (RefException.class.isAssignableFrom(exception.getClass())) {
                    builder.append(exception.getMessage() + lineSeparator);
                } else if (exception.getMessage() != null && !exception.getMessage().equals("")) {
                    builder.append(exception.getMessage());
                    builder.append(" (" + getExceptionName(exception) + ")" + lineSeparator);
                } else {
                    builder.append(getExceptionName(exception) + lineSeparator);
                }
                if (printStackTrace) {
                    appendStackTrace(builder, exception);
                }
                exception = exception.getCause();
            } else {
                builder.append(lineSeparator);
            }
        } else {
            builder.append(text + lineSeparator);
        }

        // Add cause exceptions if any.
        while (exception != null) {
            builder.append(Messages.getMessage("ReasonStart") + getExceptionName(exception));
            if (exception.getMessage() != null && !exception.getMessage().equals("")) {
                builder.append(": " + exception.getMessage());
            }
            builder.append(lineSeparator);

            if (printStackTrace) {
                appendStackTrace(builder, exception);
            }
            exception = exception.getCause();
        }

        if (messageMode) {
            // Message mode.
            emitMessage(kind, builder.toString());
        } else {
            // Standard mode.
            stdoutStream.flush();
            stderrStream.print(builder.toString());
            stderrStream.flush();
        }
    }

    /**
     * Appends stack trace lines for the given exception.
     * @param builder
     *            The StringBuilder to append the stack trace to.
     * @param ex
     *            The exception.
     */
    private static void appendStackTrace(StringBuilder builder, Throwable ex) {
        StackTraceElement[] elements = ex.getStackTrace();
        for (StackTraceElement element : elements) {
            builder.append("   at " + element.toString() + lineSeparator);
        }
    }

    /**
     * Report a message in message mode.
     * @param kind
     *            The kind of the message to emit.
     * @param message
     *            The message body.
     */
    static void emitMessage(ReportKind kind, String message) {
        // Emits a message in special message mode.

        if (messageMode) {
            // Special processing to make sure entire message is in
            // single line here:
            String text = message.replace("\r", "");
            text = text.replace('\n', '\b');

            // Remove any leading or trailing newlines:
            while (text.startsWith("\b")) {
                text = text.substring(1);
            }
            while (text.endsWith("\b") || text.endsWith(" ") || text.endsWith("\t")) {
                text = text.substring(0, text.length() - 1);
            }
            String line = String.format("%%%s%%%s", kind.toString(), text);
            messageStream.println(line);
            messageStream.flush();
        }
    }

    /**
     * Builds the boot class map if needed.
     */
    static void buildBootClassMap() {
        try {
            addJreBinaries();
        } catch (IOException e) {
            // Ignore
        }

        bootClassMap = new HashMap();
        for (Object path : binaryPaths) {
            try {
                collectTypes((String) path, bootClassMap, null);
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Loads a JAR binary or a directory.
     * @param loader
     *            The loader.
     * @param path
     *            The path to the file or directory.
     * @return The loader.
     * @exception RefException
     *                Thrown on error.
     */
    static FileClassLoader loadBinary(ClassLoader loader, String path) throws RefException {
        try {
            File file = new File(path);
            if (!file.exists()) {
                throw new FileNotFoundException(path);
            }
            if (!file.isDirectory()) {
                openJar(file).close();
            }
            return new FileClassLoader(file, loader);
        } catch (Exception e) {
            throw new RefException(Messages.formatMessage("RefException.LoadBinaryFailed", path));
        }
    }

    /**
     * Determines if the given file is a JAR file.
     * @param file
     *            The file object to probe.
     * @return <code>true</code> if the file is a JAR file, otherwise <code>false</code>.
     */
    static boolean isBinaryFile(File file) throws IOException {
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        String name = file.getName().toLowerCase();
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            try {
                openJar(file).close();
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Opens a JAR file; the JavaRef binary itself is refused.
     * @param file
     *            The file object to probe.
     * @return The secured jar file.
     * @exception SecurityException
     *                Thrown on error.
     */
    static JarFile openJar(File file) throws IOException {
        JarFile jar = new JarFile(file, false);
        try {
            Manifest manifest = jar.getManifest();
            String text;
            if (manifest != null && (text = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_TITLE)) != null && text.equals("com.jalnolix.JavaRef")) {
                // The JavaRef library itself may not be reflected.
                throw new SecurityException(Messages.formatMessage("SecurityException.AccessForbidden", file.getAbsolutePath()));
            }
        } catch (IOException | SecurityException e) {
            jar.close();
            throw e;
        }
        return jar;
    }

    /**
     * Add the JRE binaries to the binaries list.
     * @exception IOException
     *                Thrown on error.
     */
    static void addJreBinaries() throws IOException {
        // Get the bootclass path.
        String paths = System.getProperty("sun.boot.class.path");
        if (paths != null && !paths.equals("")) {
            addBootClassPath(paths);
        } else {
            warning(Messages.getMessage("PropertyClassPathNotSet"));
        }

        // Add the extension.
        paths = System.getProperty("java.ext.dirs");
        if (paths != null && !paths.equals("")) {
            addExtensionDirs(paths);
        } else {
            warning(Messages.getMessage("PropertyExtDirNotSet"));
        }
    }

    /**
     * Adds every JAR file in the BootClassPath to the binaryPaths list.
     * @param paths
     *            The BootClassPath.
     * @exception IOException
     *                Thrown on error.
     */
    static void addBootClassPath(String paths) throws IOException {
        String[] dirs = paths.split(File.pathSeparator);
        for (String dir : dirs) {
            File file = new File(dir);
            if (!file.exists()) {
                continue;
            }
            if (file.isDirectory()) {
                addBinaryPath(file.getCanonicalPath());
            } else if (isBinaryFile(file)) {
                addBinaryPath(file.getCanonicalPath());
            }
        }
    }

    /**
     * Adds every JAR file in the extension paths to the binaryPaths list.
     * @param paths
     *            The extension pats.
     * @exception IOException
     *                Thrown on error.
     */
    static void addExtensionDirs(String paths) throws IOException {
        String[] dirs = paths.split(File.pathSeparator);
        for (String dir : dirs) {
            File dirFile = new File(dir);
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                continue;
            }
            File[] files = dirFile.listFiles();
            for (File file : files) {
                if (file.isFile() && isBinaryFile(file)) {
                    addBinaryPath(file.getCanonicalPath());
                }
            }
        }
    }

    /**
     * Adds fully path to the JAR file in both the binaryPathsSorted and binaryPaths list.
     * @param jar
     *            The canonical path to the JAR.
     */
    static void addBinaryPath(String jar) {
        int index = Collections.binarySearch(binaryPathsSorted, jar);
        if (index < 0) {
            binaryPathsSorted.add(~index, jar);
            binaryPaths.add(jar);
        }
    }

    /**
     * Converts a path or file name to a classname. Returns null if the name is invalid if strictTypes is true for example if type names with $ (nested types) or - (invalid characters) are disabled.
     * @param name
     *            The name to convert.
     * @param strictTypes
     *            If true, restrict to be a valid classname without invalid characters.
     */
    static String toClassName(String name, boolean strictTypes) {
        if (name == null || !name.endsWith(".class")) {
            return null;
        }

        name = name.substring(0, name.length() - 6);

        if (strictTypes) {
            if (name.indexOf('$') != -1) {
                return null;
            }
            if (name.indexOf('-') != -1) {
                return null;
            }
        }
        return name.replace('/', '.');
    }

    /**
     * Collects all type names within the given JAR file or directory.
     * @param path
     *            The path to the file.
     * @param map
     *            The map to fill in.
     * @param warned
     *            The set of already warned duplicate definitions.
     * @exception IOException
     *                Thrown on error.
     */
    static void collectTypes(String path, final Map map, final Set warned) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        final String canonicalPath = file.getCanonicalPath();

        if (file.isDirectory()) {
            // For a directory:
            FileFilter fileFilter = new FileFilter() {
                private String binaryPath = canonicalPath;
                private Map typeBinaries = map;
                private Set duplicateKeys = warned;
                private String packagePath = "";

                public final boolean accept(File pathname) {
                    if (pathname.isDirectory()) {
                        String save = packagePath;
                        if (!packagePath.equals("")) {
                            packagePath += "/";
                        }
                        packagePath += pathname.getName();
                        pathname.listFiles(this);
                        packagePath = save;
                    } else if (!pathname.isFile()) {
                        return false;
                    } else {
                        String name = pathname.getName();
                        if (!name.endsWith(".class")) {
                            return false;
                        } else {
                            String file;
                            if (packagePath.equals("")) {
                                file = name;
                            } else {
                                file = packagePath + "/" + name;
                            }
                            String className = toClassName(file, true);
                            if (className == null) {
                                return false;
                            }
                            if (typeBinaries.containsKey(className)) {
                                String key = className + ", " + binaryPath;
                                if (duplicateKeys != null && !duplicateKeys.contains(key)) {
                                    duplicateKeys.add(key);
                                    warning(Messages.formatMessage("IgnoringMultipleDefinedType", className, binaryPath));
                                }
                            } else {
                                typeBinaries.put(className, binaryPath);
                            }
                        }
                    }
                    return false;
                }
            };
            file.listFiles(fileFilter);
        } else {
            // For a JAR/ZIP File:
            JarFile jar = openJar(file);
            for (Enumeration en = jar.entries(); en.hasMoreElements();) {
                JarEntry entry = (JarEntry) en.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String fileName = entry.getName();
                String className = toClassName(fileName, true);
                if (className == null) {
                    continue;
                }
                if (map.containsKey(className)) {
                    String key = className + ", " + canonicalPath;
                    if (warned != null && !warned.contains(key)) {
                        warned.add(key);
                        warning(Messages.formatMessage("IgnoringMultipleDefinedType", className, canonicalPath));
                    }
                } else {
                    map.put(className, canonicalPath);
                }
            }
            jar.close();
        }
    }

    /**
     * Creates source code file for the given type.
     * @param loader
     *            The loader.
     * @param className
     *            The name of the type.
     * @param binaryPath
     *            Binary entry.
     * @param type
     *            Optional the class type.
     * @return <code>true</code> if the type could be reflected, otherwise <code>false</code>.
     * @exception IOException
     *                Thrown on error.
     */
    static boolean reflectType(ClassLoader loader, String className, String binaryPath, Class type) throws IOException {

        if (loadedTypes.containsKey(className)) {
            return false;
        }
        loadedTypes.put(className, binaryPath);

        if (messageMode) {
            emitMessage(ReportKind.INFO_REFLECTING_TYPE, className);
        } else if (outputFolder != null) {
            printLine(Messages.formatMessage("ReflectingTypeInfo", className));
        }

        try {
            if (primitiveNames.contains(className)) {
                error(Messages.formatMessage("TypeIsInvalidPrimitiveType", className));
                return false;
            }

            if (type == null) {
                type = Class.forName(className, false, loader);

                if (binaryPath != null) {
                    String entry = binaryEntry(type);
                    if (!binaryPath.equals(entry)) {
                        String expectedBinary = binaryPath.substring(binaryPath.indexOf(',') + 2);
                        String returnedBinary = entry.substring(entry.indexOf(',') + 2);
                        throw new RefException(Messages.formatMessage("TypeFromUnexpectedBinary", returnedBinary, expectedBinary));
                    }
                }
            }
            if (binaryPath == null) {
                binaryPath = binaryEntry(type);
                loadedTypes.put(className, binaryPath);
            }

            if (className.startsWith("jalnolix.javaref.") || type.equals(Program.class)) {
                throw new SecurityException(Messages.formatMessage("SecurityException.AccessForbidden", className));
            }

            if (type.isArray()) {
                error(Messages.formatMessage("TypeIsInvalidArrayType", className));
                return false;
            }
            if (type.isLocalClass()) {
                error(Messages.formatMessage("TypeIsInvalidLocalType", className));
                return false;
            }
            if (type.isAnonymousClass()) {
                error(Messages.formatMessage("TypeIsInvalidAnonymousType", className));
                return false;
            }
            if (type.isPrimitive()) {
                error(Messages.formatMessage("TypeIsInvalidPrimitiveType", className));
                return false;
            }
            if (type.isSynthetic()) {
                error(Messages.formatMessage("TypeIsInvalidSyntheticType", className));
                return false;
            }
            if (type.getDeclaringClass() != null) {
                error(Messages.formatMessage("TypeIsInvalidNestedType", className));
                return false;
            }
            if (!isVisibleType(type, getClassVisibility(type))) {
                return false;
            }

            int modifiers = type.getModifiers();
            if (Modifier.isStatic(modifiers)) {
                error(Messages.formatMessage("TypeIsInvalidNestedType", className));
                return false;
            }

            indent = "";
            currentPackage = getPackageName(type, false);
        } catch (Exception e) {
            reportError(Messages.formatMessage("LoadTypeForReflection", className), e);
            return false;
        } catch (LinkageError e) {
            reportError(Messages.formatMessage("LoadTypeForReflection", className), e);
            return false;
        } catch (InternalError e) {
            reportError(Messages.formatMessage("LoadTypeForReflection", className), e);
            return false;
        }

        String fileName;

        // Setup the encoding.
        CharsetEncoder encoder = Charset.defaultCharset().newEncoder();
        currentEncoder = encoder;

        // Create the file name and output folder.
        String folder = outputFolder != null ? outputFolder : "";
        if (currentPackage != null && !currentPackage.equals("")) {
            if (!folder.equals("")) {
                folder += File.separatorChar;
            }
            folder += escapeQualifiedName(currentPackage).replace("\\u", "%").replace('.', File.separatorChar);
        }

        if (!folder.equals("")) {
            folder += File.separatorChar;
        }
        fileName = folder + getTypeName(type, true).replace("\\u", "%") + ".java";

        // Reopen output stream.
        if (outputFolder != null) {
            String path = new File(fileName).getParent();
            File file = new File(path);
            if (!file.exists() && !file.mkdirs() || !file.isDirectory()) {
                throw new IOException(Messages.formatMessage("IOException.CreateDirectory", file.getPath()));
            }
            if (outputEncoder != null) {
                encoder = outputEncoder;
            } else {
                encoder = Charset.defaultCharset().newEncoder();
            }
            currentEncoder = encoder;
            currentOutput = new PrintStream(fileName, currentEncoder.charset().toString());
            if (outputBom != null) {
                currentOutput.write(outputBom);
            }
        } else {
            currentEncoder = defaultEncoder;
            currentOutput = stdoutStream;
        }

        boolean error = false;
        try {
            if (!noHeaders) {
                Date date = new Date();
                String dateString = DateFormat.getDateInstance(DateFormat.FULL).format(date);
                String timeString = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
                currentOutput.println(Messages.formatMessage("SourceFileHeader", escapeQualifiedName(new File(fileName).getName()), dateString + " " + timeString).trim());
                currentOutput.println();
            }
            printPackage(currentPackage);
            if (messageMode) {
                // Add the JAR path to the output file.
                currentOutput.println(MessageFormat.format("/** {0} */", getBinaryPath(type).replace('\\', '/')));
            }
            printType(type, false);
            currentOutput.flush();
            if (outputFolder != null && currentOutput.checkError()) {
                throw new IOException(Messages.formatMessage("IOException.Write", fileName));
            }
        } catch (Exception e) {
            reportException(e);
            error = true;
        } catch (LinkageError e) {
            reportException(e);
            error = true;
        } catch (InternalError e) {
            reportException(e);
            error = true;
        }

        // Finish.
        finally {
            if (outputFolder != null) {
                try {
                    currentOutput.close();
                } catch (Exception e) {
                    if (!error) {
                        reportException(e);
                    }
                    error = true;
                }
                currentOutput = stdoutStream;
            }
        }

        if (outputFolder != null && error) {
            File file = new File(fileName);
            file.delete();
        }
        if (!error && messageMode) {
            emitMessage(ReportKind.INFO_CREATED_SOURCE, fileName);
        }
        if (error) {
            return false;
        }
        return true;
    }

    /**
     * Writes a package statement to the file.
     * @param name
     *            The package name.
     */
    static void printPackage(String name) {
        if (name == null || name.equals("")) {
            return;
        }
        currentOutput.println("package " + escapeQualifiedName(name) + ";");
        currentOutput.println();
    }

    /**
     * Checks if the type can be reflected by JavaRef.
     * @param type
     *            The type to check.
     * @return <code>true</code> if it may be reflected, otherwise <code>false</code>.
     */
    static boolean isReflectable(Class type) {
        if (!isIdentifier(getTypeName(type, false))) {
            return false;
        }
        if (!isVisibleType(type, getClassVisibility(type))) {
            return false;
        }

        return true;
    }

    /**
     * Writes a type to the output file.
     * @param type
     *            The type to write.
     * @param nestedType
     *            Is it a nested type.
     */
    static void printType(Class type, boolean nestedType) {
        if (type.isSynthetic()) {
            return;
        }

        // Enforce valid nested types.
        if (nestedType && type.getName().indexOf('$') == -1) {
            warning(Messages.formatMessage("IgnoringInvalidNestedType", type.getName()));
            return;
        }

        // Check for legal type name.
        if (!isIdentifier(getTypeName(type, false))) {
            return;
        }

        if (type.isAnnotation()) {
            printAnnotationType(type);
        } else if (type.isInterface()) {
            printInterface(type);
        } else if (type.isEnum()) {
            printEnum(type);
        } else if (!type.isAnonymousClass() && !type.isLocalClass() && !type.isSynthetic()) {
            printClass(type);
        }
    }

    /**
     * Writes a type.
     * @param type
     *            The type to write.
     */
    static void printClass(Class type) {
        String typeName = getTypeName(type, true);
        int visibility = getClassVisibility(type);
        int modifiers = getClassModifiers(type);

        if (!isVisibleType(type, visibility)) {
            return;
        }

        Type superType = type.getGenericSuperclass();
        if (superType == Object.class) {
            superType = null;
        }
        Type[] interfaces = type.getGenericInterfaces();
        TypeVariable typeParameters[] = type.getTypeParameters();
        if (type.getDeclaringClass() != null && type.getDeclaringClass().isInterface()) {
            modifiers &= ~Modifier.STATIC;
        }

        currentOutput.print(indent);
        printAnnotations(type.getDeclaredAnnotations());
        printVisibility(type.getDeclaringClass(), visibility);
        printModifiers(modifiers);
        currentOutput.print("class " + typeName);
        printTypeParameters(typeParameters, false);
        printSuperclass(superType);
        printImplements(interfaces);
        currentOutput.print(MessageFormat.format("{0}{1}{2}{0}", lineSeparator, indent, "{"));
        String save = indent;
        indent += "\t";

        {
            // Print nested types.
            Class[] types = type.getDeclaredClasses();
            for (Class nested : types) {
                printType(nested, true);
            }
        }

        if (!onlyTypes) {
            {
                // Print instance fields.
                Field[] fields = type.getDeclaredFields();
                for (Field field : fields) {
                    printField(field);
                }
            }

            {
                // Print constructors.
                Constructor[] ctors = type.getDeclaredConstructors();
                for (Constructor ctor : ctors) {
                    printConstructor(ctor);
                }
            }

            {
                // Print Methods.
                Method[] methods = type.getDeclaredMethods();
                for (Method method : methods) {
                    printMethod(method);
                }
            }
        }

        indent = save;
        currentOutput.print(MessageFormat.format("{0}{1}{2}", indent, "}", lineSeparator));
    }

    /**
     * Writes an interface.
     * @param type
     *            The type to write.
     */
    static void printInterface(Class type) {
        String typeName = getTypeName(type, true);
        int visibility = getClassVisibility(type);
        int modifiers = getClassModifiers(type);

        if (!isVisibleType(type, visibility)) {
            return;
        }

        Type[] interfaces = type.getGenericInterfaces();
        TypeVariable typeParameters[] = type.getTypeParameters();
        // Drop abstract and static.
        modifiers &= ~(1 | 8);

        currentOutput.print(indent);
        printAnnotations(type.getDeclaredAnnotations());
        printVisibility(type.getDeclaringClass(), visibility);
        printModifiers(modifiers);
        currentOutput.print("interface " + typeName);
        printTypeParameters(typeParameters, false);
        printBounds(interfaces);
        currentOutput.print(MessageFormat.format("{0}{1}{2}{0}", lineSeparator, indent, "{"));
        String save = indent;
        indent += "\t";

        {
            // Print nested types.
            Class[] types = type.getDeclaredClasses();
            for (Class nested : types) {
                printType(nested, true);
            }
        }

        if (!onlyTypes) {
            {
                // Print instance fields.
                Field[] fields = type.getDeclaredFields();
                for (Field field : fields) {
                    printField(field);
                }
            }

            {
                // Print Methods.
                Method[] methods = type.getDeclaredMethods();
                for (Method method : methods) {
                    printMethod(method);
                }
            }
        }

        indent = save;
        currentOutput.print(MessageFormat.format("{0}{1}{2}", indent, "}", lineSeparator));
    }

    /**
     * Writes an enumeration type.
     * @param type
     *            The type to write.
     */
    static void printEnum(Class type) {
        String typeName = getTypeName(type, true);
        int visibility = getClassVisibility(type);
        int modifiers = getClassModifiers(type);

        if (!isVisibleType(type, visibility)) {
            return;
        }

        Type[] interfaces = type.getGenericInterfaces();
        // Drop abstract, final and static.
        modifiers &= ~(1 | 2 | 8);

        currentOutput.print(indent);
        printAnnotations(type.getDeclaredAnnotations());
        printVisibility(type.getDeclaringClass(), visibility);
        printModifiers(modifiers);
        currentOutput.print("enum " + typeName);
        printImplements(interfaces);

        // See if we can identify constructor.
        ArrayList ctorFields = null;
        if (type.getDeclaredConstructors().length == 1) {
            Constructor ctor = type.getDeclaredConstructors()[0];
            if (ctor.getTypeParameters().length == 0 && ctor.getGenericParameterTypes().length != 0) {

                // Constructor has values, see if they may be matched up with declared fields.
                ctorFields = new ArrayList(ctor.getGenericParameterTypes().length);

                // Parameters 0 and 1 of enumeration constructors are skipped.
                Class[] parameterTypes = ctor.getParameterTypes();
                paramLoop: for (int j = 2; j < parameterTypes.length && isConstantType(parameterTypes[j]); j++) {

                    Field fieldMatch = null;
                    Field[] fields = type.getDeclaredFields();
                    for (Field field : fields) {
                        if (field.getGenericType().equals(parameterTypes[j])) {
                            // Check that there is not already a
                            // matching field:
                            if (fieldMatch != null) {
                                // Multiple matches, no identification
                                // possible.
                                break paramLoop;
                            }
                            // First match:
                            fieldMatch = field;
                        }
                    }

                    // check function signatures:
                    for (int i = 0; i < ctorFields.size(); i++) {
                        if (((Field) ctorFields.get(i)).getGenericType().equals(parameterTypes[j])) {
                            // Field already matched to earlier ctor arg.
                            break paramLoop;
                        }
                    }

                    if (fieldMatch != null) {
                        // We have one and only one field definitively
                        // identified as constructor field.
                        ctorFields.add(fieldMatch);
                    }
                }

                // Check match up:
                if (ctorFields.size() != ctor.getGenericParameterTypes().length) {
                    ctorFields = null;
                }
            }
        }
        currentOutput.print(MessageFormat.format("{0}{1}{2}{0}", lineSeparator, indent, "{"));
        String save = indent;
        indent += "\t";

        // Constants:
        {
            boolean comma = false;
            Field[] fields = type.getDeclaredFields();
            Object[] values;
            try {
                values = type.getEnumConstants();
            } catch (ExceptionInInitializerError e) {
                values = new Object[0];
                warningWithCause(Messages.formatMessage("InitializeEnumFailed", typeName), e.getCause());
            }
            Field[] valueFields = findEnumFields(type, fields, values);
            HashSet knownFields = new HashSet();

            int index = 0;
            for (Object value : values) {
                if (comma) {
                    currentOutput.println(",");
                }
                // Try to find field that contains this value.
                Field field = valueFields[index++];
                if (field != null) {
                    knownFields.add(field);
                }

                // Print value:
                printEnumConstant(value, ctorFields, field);
                comma = true;
            }
            if (comma) {
                currentOutput.println("");
            }

            // Counts the members after the constants; the first one is preceded by ';'.
            int members = 0;
            int fieldCount = 0;

            // Print nested types.
            {
                Class[] types = type.getDeclaredClasses();
                for (Class nested : types) {
                    if (members++ == 0) {
                        currentOutput.println(indent + ";");
                    }
                    printType(nested, true);
                }
            }

            if (!onlyTypes) {
                {
                    // Print members that are not already printed via the
                    // enumeration constants.
                    Field[] declaredFields = type.getDeclaredFields();
                    for (Field def : declaredFields) {
                        if (!knownFields.contains(def) && !isHiddenField(def)) {

                            if (members++ == 0) {
                                currentOutput.println(indent + ";");
                            }
                            printField(def);
                            fieldCount++;
                        }
                    }
                }
                {
                    // Print Constructors.
                    Constructor[] ctors = type.getDeclaredConstructors();
                    for (Constructor def : ctors) {
                        if (!isHiddenConstructor(def, fieldCount)) {

                            if (members++ == 0) {
                                currentOutput.println(indent + ";");
                            }
                            printConstructor(def);
                        }
                    }
                }
                {
                    // Print Methods.
                    Method[] methods = type.getDeclaredMethods();
                    for (Method method : methods) {
                        if (!isHiddenMethod(method)) {
                            if (members++ == 0) {
                                currentOutput.println(indent + ";");
                            }
                            printMethod(method);
                        }
                    }
                }
            }
        }

        indent = save;
        currentOutput.print(MessageFormat.format("{0}{1}{2}", indent, "}", lineSeparator));
    }

    /**
     * Returns the fields for the enumeration constants.
     * @param type
     *            The enumeration type.
     * @param fields
     *            The declared fields of the type.
     * @param constants
     *            The array of enumeration values.
     * @return The fields reflected from the given enumeration type that correspond to the enumeration constants.
     */
    static Field[] findEnumFields(Class type, Field[] fields, Object[] constants) {
        Field[] valueFields = new Field[constants.length];

        // First attempt to identify via equality:
        try {
            int index = 0;
            for (Object value : constants) {
                for (Field field : fields) {
                    // Only static final fields are considered:
                    int mod = field.getModifiers();
                    if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod) || !Modifier.isFinal(mod)) {
                        continue;
                    }

                    if (!field.getType().equals(type)) {
                        continue;
                    }

                    if (field.get(null).equals(value)) {
                        valueFields[index] = field;
                        break;
                    }
                }

                if (valueFields[index] == null) {
                    // Problem, automatic identification not possible.
                    break;
                }
                index++;
            }

            if (index == constants.length) {
                // We have a reliable matching result.
                return valueFields;
            }
        } catch (IllegalAccessException e) {
            // Ignore
        }

        // Attempt to get via names:
        try {
            int index = 0;
            for (Object value : constants) {
                valueFields[index++] = type.getDeclaredField(value.toString());
            }
            return valueFields;
        } catch (NoSuchFieldException e) {
            // Ignore
        }

        // Try to find fields by type only. This may be ambiguous, should the user have defined additional static final fields
        // of the enumeration type, but the indexing order for these fields is still guaranteed to be correct.
        int index = 0;
        for (Field field : fields) {
            // Only static final fields are considered:
            int mod = field.getModifiers();
            if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod) || !Modifier.isFinal(mod)) {
                continue;
            }

            if (!field.getType().equals(type)) {
                continue;
            }

            valueFields[index++] = field;
            if (index == constants.length) {
                // All constants are assigned.
                return valueFields;
            }
        }

        return new Field[constants.length];
    }

    /**
     * Returns the field for the given enumeration constants.
     * @param type
     *            The enumeration type.
     * @param fields
     *            The declared fields of the type.
     * @param constant
     *            The enumeration value.
     * @return The field reflected from the given enumeration type that correspond to the enumeration constant.
     */
    static Field findEnumField(Class type, Field[] fields, Object constant) {
        try {
            Object[] constants = type.getEnumConstants();
            Field[] constantFields = findEnumFields(type, fields, constants);

            int index = 0;
            while (index < constants.length) {
                if (constants[index].equals(constant)) {
                    return constantFields[index];
                }
                index++;
            }
        } catch (ExceptionInInitializerError e) {
            // Ignore.
        }
        return null;
    }

    /**
     * Writes a Constant information.
     * @param value
     *            The enumeration constant value.
     * @param fields
     *            The constructor parameters.
     * @param field
     *            The field that the value is assigned to.
     */
    static void printEnumConstant(Object value, ArrayList fields, Field field) {
        String name = (field != null) ? field.getName() : value.toString();
        Class type = value.getClass();

        currentOutput.print(indent);

        if (field != null) {
            printAnnotations(field.getDeclaredAnnotations());
        }

        currentOutput.print(name);

        if (fields != null && fields.size() != 0) {
            // Print call to ctor arguments:
            int count = 0;
            currentOutput.print('(');
            for (Object item : fields) {
                Field ctorField = (Field) item;

                if (count++ > 0) {
                    currentOutput.print(",");
                }

                boolean error = true;
                try {
                    try {
                        ctorField.setAccessible(true);
                    } catch (RuntimeException e) {
                        // Ignore
                    }

                    printValueDetailed(null, ctorField.getGenericType(), ctorField.get(value), false, true);
                    error = false;
                } catch (IllegalAccessException e) {
                    // Ignore
                } catch (LinkageError e) {
                    // Ignore
                }
                if (error) {
                    printValueDetailed(null, ctorField.getGenericType(), null, false, true);
                    currentOutput.print("/* no access */");
                }
            }

            currentOutput.print(')');
        }

        if (type.isAnonymousClass()) {
            // Print class extension body:
            currentOutput.print(MessageFormat.format("{0}{1}{2}{0}", lineSeparator, indent, "{"));
            String save = indent;
            indent += "\t";

            // Print nested types.
            Class[] types = type.getDeclaredClasses();
            for (Class nested : types) {
                printType(nested, true);
            }

            if (!onlyTypes) {
                {
                    // Print instance fields.
                    Field[] declaredFields = type.getDeclaredFields();
                    for (Field def : declaredFields) {
                        printField(def);
                    }
                }

                {
                    // Print constructors.
                    Constructor[] ctors = type.getDeclaredConstructors();
                    for (Constructor ctor : ctors) {
                        printConstructor(ctor);
                    }
                }

                {
                    // Print Methods.
                    Method[] methods = type.getDeclaredMethods();
                    for (Method method : methods) {
                        printMethod(method);
                    }
                }
            }
            indent = save;
            currentOutput.print(MessageFormat.format("{0}{1}", indent, "}"));
        }
    }

    /**
     * Writes an annotation type to the output file.
     * @param type
     *            The type to write.
     */
    static void printAnnotationType(Class type) {
        String typeName = getTypeName(type, true);
        int visibility = getClassVisibility(type);
        int modifiers = getClassModifiers(type);

        if (!isVisibleType(type, visibility)) {
            return;
        }

        // Drop abstract and static.
        modifiers &= ~(1 | 8);

        currentOutput.print(indent);
        printAnnotations(type.getDeclaredAnnotations());
        printVisibility(type.getDeclaringClass(), visibility);
        printModifiers(modifiers);
        currentOutput.print("@interface " + typeName);
        currentOutput.print(MessageFormat.format("{0}{1}{2}{0}", lineSeparator, indent, "{"));
        String save = indent;
        indent += "\t";

        {
            // Print nested types.
            Class[] types = type.getDeclaredClasses();
            for (Class nested : types) {
                printType(nested, true);
            }
        }

        if (!onlyTypes) {
            {
                // Print instance fields.
                Field[] fields = type.getDeclaredFields();
                for (Field field : fields) {
                    printField(field);
                }
            }

            {
                // Print Methods.
                Method[] methods = type.getDeclaredMethods();
                for (Method method : methods) {
                    printMethod(method);
                }
            }
        }

        indent = save;
        currentOutput.print(MessageFormat.format("{0}{1}{2}", indent, "}", lineSeparator));
    }

    /**
     * Writes a field to the output file.
     * @param field
     *            The field to write.
     */
    static void printField(Field field) {
        if (field.isSynthetic()) {
            return;
        }

        // Check for legal type name.
        if (!isLegalName(getFieldName(field, false))) {
            return;
        }

        String fieldName = getFieldName(field, true);
        int visibility = getFieldVisibility(field);
        int modifiers = getFieldModifiers(field);

        if (!isVisibleLevel(visibility)) {
            return;
        }
        if (field.getDeclaringClass() != null && field.getDeclaringClass().isInterface()) {
            // Interface constants are implicitly final and static.
            modifiers &= ~(2 | 8);
        }

        printAnnotations(field.getDeclaredAnnotations());
        currentOutput.print(indent);
        printVisibility(field.getDeclaringClass(), visibility);
        printModifiers(modifiers);
        printTypeName(field.getGenericType());
        currentOutput.print(" " + fieldName);

        if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
            boolean error = true;
            try {
                try {
                    field.setAccessible(true);
                } catch (RuntimeException e) {
                    // Ignore
                }
                printFieldValue(field.getDeclaringClass(), field.getType(), field.get(null));
                error = false;
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (LinkageError e) {
                // Ignore
            }

            if (error) {
                printFieldValue(field.getDeclaringClass(), field.getType(), null);
                currentOutput.print(" /* no access */");
            }
        }
        currentOutput.print(";" + lineSeparator);
    }

    /**
     * Writes a constructor to the output file.
     * @param ctor
     *            The constructor to write.
     */
    static void printConstructor(Constructor ctor) {
        if (ctor.isSynthetic()) {
            return;
        }

        // Check for legal type name.
        if (!isLegalName(getConstructorName(ctor, false))) {
            return;
        }

        String name = getConstructorName(ctor, true);
        int visibility = getConstructorVisibility(ctor);
        int modifiers = getConstructorModifiers();

        if (!isVisibleLevel(visibility)) {
            return;
        }

        if (ctor.getDeclaringClass() != null && ctor.getDeclaringClass().isEnum()) {
            visibility = 1;
        }

        currentOutput.print(indent);
        printAnnotations(ctor.getDeclaredAnnotations());
        printVisibility(ctor.getDeclaringClass(), visibility);
        printModifiers(modifiers);
        printTypeParameters(ctor.getTypeParameters(), true);
        currentOutput.print(name);
        boolean isInnerCtor = false;
        if (ctor.getDeclaringClass().getDeclaringClass() != null) {
            isInnerCtor = !Modifier.isStatic(ctor.getDeclaringClass().getModifiers());
            if (isInnerCtor) {
                if (ctor.getGenericParameterTypes().length < ctor.getParameterTypes().length) {
                    isInnerCtor = false;
                }
            }
        }

        boolean isVarArgs = ctor.isVarArgs();
        printParameters(ctor.getParameterAnnotations(), ctor.getGenericParameterTypes(), isInnerCtor, isVarArgs);
        printThrows(ctor.getGenericExceptionTypes());
        printEmptyBody();
    }

    /**
     * Writes a method to the output file.
     * @param method
     *            The method to write.
     */
    static void printMethod(Method method) {
        if (method.isSynthetic() || method.isBridge()) {
            return;
        }

        // Check for legal type name.
        if (!isLegalName(getMethodName(method, false))) {
            return;
        }

        String name = getMethodName(method, true);
        int visibility = getMethodVisibility(method);
        int modifiers = getMethodModifiers(method);

        if (!isVisibleLevel(visibility)) {
            return;
        }

        if (method.getDeclaringClass() != null && method.getDeclaringClass().isInterface()) {
            // Interface methods are implicitly abstract.
            modifiers &= ~1;
        }

        currentOutput.print(indent);
        printAnnotations(method.getDeclaredAnnotations());
        printVisibility(method.getDeclaringClass(), visibility);
        printModifiers(modifiers);
        printTypeParameters(method.getTypeParameters(), true);
        printTypeName(method.getGenericReturnType());
        currentOutput.print(" " + name);

        boolean isVarArgs = method.isVarArgs();
        printParameters(method.getParameterAnnotations(), method.getGenericParameterTypes(), false, isVarArgs);
        printDefault(method.getGenericReturnType(), method.getDefaultValue());
        printThrows(method.getGenericExceptionTypes());
        printMethodBody(method);
    }

    /**
     * Prints the list of parameters of a constructor or method.
     * @param annotationSets
     *            The annotions of the parameters.
     * @param parameters
     *            The type of the parameters.
     * @param skipFirst
     *            <code>true</code> if the first parameter has to be skipped.
     * @param varArgs
     *            <code>true</code> if the last parameter is a variable argument list.
     */
    static void printParameters(Annotation[][] annotationSets, Type[] parameters, boolean skipFirst, boolean varArgs) {
        Annotation[] annotations;
        int index = 0;
        int count = 0;
        currentOutput.print('(');
        for (Type type : parameters) {
            annotations = null;
            if (annotationSets != null && index < annotationSets.length) {
                annotations = annotationSets[index];
            }
            index++;
            if (skipFirst) {
                skipFirst = false;
            } else {
                if (count++ > 0) {
                    currentOutput.print(", ");
                }
                boolean isVarArg = varArgs && (index == parameters.length);
                printParameter(annotations, type, (isVarArg ? "pa" : String.format("p%d", count)), isVarArg);
            }
        }
        currentOutput.print(')');
    }

    /**
     * Prints the given method or constructor parameter.
     * @param annotations
     *            The array of annotations.
     * @param type
     *            The type of the parameter.
     * @param name
     *            The name of the parameter.
     * @param varArgs
     *            <code>true</code> if the last parameter is a variable argument.
     */
    static void printParameter(Annotation[] annotations, Type type, String name, boolean varArgs) {
        printAnnotations(annotations);
        if (varArgs) {
            printTypeName(getElementType(type));
        } else {
            printTypeName(type);
        }
        if (varArgs) {
            currentOutput.print("...");
        } else {
            currentOutput.print(' ');
        }
        currentOutput.print(name);
    }

    /**
     * Prints the type parameters.
     * @param typeParameters
     *            The type parameters.
     * @param newLine
     *            If true, a space is appended.
     */
    static void printTypeParameters(TypeVariable[] typeParameters, boolean space) {
        if (typeParameters == null || typeParameters.length == 0) {
            return;
        }
        int count = 0;
        currentOutput.print('<');
        for (TypeVariable typeParam : typeParameters) {
            if (count++ > 0) {
                currentOutput.print(", ");
            }
            currentOutput.print(typeParam.getName());
            printExtends(typeParam.getBounds());
        }
        currentOutput.print('>');
        if (space) {
            currentOutput.print(' ');
        }
    }

    /**
     * Prints the Bounds information.
     * @param bounds
     *            The type bounds of the type parameter.
     */
    static void printExtends(Type[] bounds) {
        if (bounds == null || bounds.length == 0) {
            return;
        }
        if (bounds.length == 1 && bounds[0] == Object.class) {
            return;
        }
        int count = 0;
        currentOutput.print(" extends ");
        for (Type boundType : bounds) {
            if (count++ > 0) {
                currentOutput.print(" & ");
            }
            printTypeName(boundType);
        }
    }

    /**
     * Prints the extended interfaces.
     * @param bounds
     *            The types of the extended interfaces.
     */
    static void printBounds(Type[] bounds) {
        if (bounds == null || bounds.length == 0) {
            return;
        }
        if (bounds.length == 1 && bounds[0] == Object.class) {
            return;
        }
        int count = 0;
        currentOutput.print(" extends ");
        for (Type boundType : bounds) {
            if (count++ > 0) {
                currentOutput.print(", ");
            }
            printTypeName(boundType);
        }
    }

    /**
     * Prints the super type.
     * @param superType
     *            The super type.
     */
    static void printSuperclass(Type superType) {
        if (superType == null || superType == Object.class) {
            return;
        }
        currentOutput.print(" extends ");
        printTypeName(superType);
    }

    /**
     * Prints the implemented interfaces.
     * @param bounds
     *            The types of the interfaces.
     */
    static void printImplements(Type[] bounds) {
        if (bounds == null || bounds.length == 0) {
            return;
        }
        int count = 0;
        currentOutput.print(" implements ");
        for (Type boundType : bounds) {
            if (count++ > 0) {
                currentOutput.print(", ");
            }
            printTypeName(boundType);
        }
    }

    /**
     * Prints the annotation or method default values.
     * @param type
     *            The type of the defaults.
     * @param defaultValue
     *            The default value.
     */
    static void printDefault(Type type, Object defaultValue) {
        if (type == null || defaultValue == null) {
            return;
        }

        currentOutput.print(" default ");
        printValue(null, type, defaultValue);
    }

    /**
     * Prints the thrown exceptions.
     * @param exceptionTypes
     *            The exception types.
     */
    static void printThrows(Type[] exceptionTypes) {
        if (exceptionTypes == null || exceptionTypes.length == 0) {
            return;
        }
        if (exceptionTypes.length == 1 && exceptionTypes[0] == Object.class) {
            return;
        }
        int count = 0;
        currentOutput.print(" throws ");
        for (Type exceptionType : exceptionTypes) {
            if (count++ > 0) {
                currentOutput.print(", ");
            }
            printTypeName(exceptionType);
        }
    }

    /**
     * Prints the type name.
     * @param type
     *            The type to print.
     */
    static void printTypeName(Type type) {
        currentOutput.print(typeToString(type, true));
    }

    /**
     * Prints the field value.
     * @param declaringClass
     *            The declaring class of the field.
     * @param type
     *            The value type to write.
     * @param value
     *            The value of the field.
     */
    static void printFieldValue(Class declaringClass, Type type, Object value) {
        if (type == null) {
            return;
        }

        currentOutput.print(" = ");
        printValue(declaringClass, type, value);
    }

    /**
     * Checks if the given type denotes a value that may be expressed an an expression in Java.
     * @param type
     *            The type to check for recognition.
     * @return <code>true</code> if the type is recognized, <code>false</code> otherwise.
     */
    static boolean isConstantType(Type type) {
        if (type instanceof Class) {
            Class cl = (Class) type;
            if (cl.isArray()) {
                return isConstantType(cl.getComponentType());
            }
            if (simpleTypes.contains(cl)) {
                return true;
            }
            if (cl == Class.class || cl.isEnum()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints the given value.
     * @param fieldType
     *            The type of the assigned field.
     * @param type
     *            The type of the value.
     * @param value
     *            The value to print.
     */
    static void printValue(Type fieldType, Type type, Object value) {
        printValueDetailed(fieldType, type, value, false, false);
    }

    /**
     * Prints the given value in more detail.
     * @param fieldType
     *            The type of the assigned field.
     * @param type
     *            The type of the value.
     * @param value
     *            The value to print.
     * @param inArrays
     *            Flag that decides whether the type should be omitted to allow for come concise array printing.
     * @param forceNew
     *            If set, the new keyword is enforced.
     */
    static void printValueDetailed(Type fieldType, Type type, Object value, boolean inArrays, boolean forceNew) {
        if (type instanceof Class) {
            Class cl = (Class) type;
            if (cl.isArray() && value != null) {

                // Called to determine base type and print accordingly.
                Class base = cl;

                while (base.isArray()) {
                    base = base.getComponentType();
                }

                if (simpleTypes.contains(base) || base.isEnum() || base == String.class || base.isAnnotation()) {
                    // See if we can use short syntax:
                    boolean noNew = false;
                    int index = 0;
                    int length = Array.getLength(value);
                    if (!inArrays) {
                        if (!cl.getComponentType().isPrimitive()) {
                            while (index < length && Array.get(value, index) == null) {
                                index++;
                            }
                        } else {
                            if (cl.getComponentType() == char.class) {
                                while (index < length && Array.getChar(value, index) == '\u0000') {
                                    index++;
                                }
                            } else if (cl.getComponentType() == boolean.class) {
                                while (index < length && Array.getBoolean(value, index) == false) {
                                    index++;
                                }
                            } else {
                                while (index < length && Array.getDouble(value, index) == 0.0) {
                                    index++;
                                }
                            }
                        }
                        if (index != length) {
                            noNew = true;
                        }
                    }

                    if (!inArrays && !noNew && (length > 3)) {
                        base = cl.getComponentType();
                        int count = 0;
                        while (base.isArray()) {
                            base = base.getComponentType();
                            count++;
                        }
                        currentOutput.printf("new %s[%d]", typeToString(base), length);
                        while (count-- != 0) {
                            currentOutput.print("[]");
                        }
                        return;
                    } else {
                        if (forceNew) {
                            currentOutput.printf("new %s[]", typeToString(cl.getComponentType()));
                        }
                        currentOutput.print('{');

                        for (index = 0; index < length; index++) {
                            if (index != 0) {
                                currentOutput.print(',');
                            }
                            printValueDetailed(fieldType, cl.getComponentType(), Array.get(value, index), inArrays, false);
                        }
                        currentOutput.print('}');
                        return;
                    }
                }
            }

            // Primitive and boxed types.
            if (cl == Boolean.TYPE) {
                if (value == null) {
                    currentOutput.print("false");
                } else {
                    currentOutput.print(((Boolean) value).toString());
                }
                return;
            }
            if (cl == Boolean.class) {
                if (value == null) {
                    currentOutput.print("null");
                } else {
                    currentOutput.print(((Boolean) value).toString());
                }
                return;
            }
            if (cl == Byte.TYPE) {
                if (value == null) {
                    currentOutput.print("0");
                } else {
                    currentOutput.print(((Byte) value).toString());
                }
                return;
            }
            if (cl == Byte.class) {
                if (value == null) {
                    currentOutput.print("null");
                } else {
                    currentOutput.print(((Byte) value).toString());
                }
                return;
            }
            if (cl == Short.TYPE) {
                if (value == null) {
                    currentOutput.print("0");
                } else {
                    currentOutput.print(((Short) value).toString());
                }
                return;
            }
            if (cl == Short.class) {
                if (value == null) {
                    currentOutput.print("null");
                } else {
                    currentOutput.print(((Short) value).toString());
                }
                return;
            }
            if (cl == Integer.TYPE) {
                if (value == null) {
                    currentOutput.print("0");
                } else {
                    currentOutput.print(((Integer) value).toString());
                }
                return;
            }
            if (cl == Integer.class) {
                if (value == null) {
                    currentOutput.print("null");
                } else {
                    currentOutput.print(((Integer) value).toString());
                }
                return;
            }
            if (cl == Long.TYPE) {
                if (value == null) {
                    currentOutput.print("0L");
                } else {
                    currentOutput.print(((Long) value).toString() + 'L');
                }
                return;
            }
            if (cl == Long.class) {
                if (value == null) {
                    currentOutput.print("null");
                } else {
                    currentOutput.print(((Long) value).toString() + 'L');
                }
                return;
            }
            if (cl == Character.TYPE) {
                if (value == null) {
                    currentOutput.print("'\\0'");
                } else {
                    currentOutput.print('\'');
                    printCharLiteral(((Character) value).charValue(), '\'');
                    currentOutput.print('\'');
                }
                return;
            }
            if (cl == Character.class) {
                if (value == null) {
                    currentOutput.print("null");
                } else {
                    currentOutput.print('\'');
                    printCharLiteral(((Character) value).charValue(), '\'');
                    currentOutput.print('\'');
                }
                return;
            }
            if (cl == Float.TYPE) {
                if (value == null) {
                    currentOutput.print("0.0f");
                } else {
                    Float f = (Float) value;

                    if (fieldType == null || fieldType != Float.class) {

                        if (Float.isNaN(f.floatValue())) {
                            currentOutput.print("java.lang.Float.NaN");
                        } else if (f.floatValue() == Float.MIN_VALUE) {
                            currentOutput.print("java.lang.Float.MIN_VALUE");
                        } else if (f.floatValue() == Float.MAX_VALUE) {
                            currentOutput.print("java.lang.Float.MAX_VALUE");
                        } else if (f.floatValue() == Float.NEGATIVE_INFINITY) {
                            currentOutput.print("java.lang.Float.NEGATIVE_INFINITY");
                        } else if (f.floatValue() == Float.POSITIVE_INFINITY) {
                            currentOutput.print("java.lang.Float.POSITIVE_INFINITY");
                        } else {
                            currentOutput.print(((Float) value).toString() + 'f');
                        }
                    } else {
                        if (f.compareTo(Float.MIN_VALUE) > 0 && f.compareTo(Float.MAX_VALUE) < 0) {
                            currentOutput.print(((Float) value).toString() + 'f');
                        } else {
                            currentOutput.print("0.0f /* not printable! */");
                        }
                    }
                }
                return;
            }
            if (cl == Float.class) {
                if (value == null) {
                    currentOutput.print("null");
                } else {
                    Float f = (Float) value;

                    if (fieldType == null || fieldType != Float.class) {
                        if (Float.isNaN(f.floatValue())) {
                            currentOutput.print("java.lang.Float.NaN");
                        } else if (f.floatValue() == Float.MIN_VALUE) {
                            currentOutput.print("java.lang.Float.MIN_VALUE");
                        } else if (f.floatValue() == Float.MAX_VALUE) {
                            currentOutput.print("java.lang.Float.MAX_VALUE");
                        } else if (f.floatValue() == Float.NEGATIVE_INFINITY) {
                            currentOutput.print("java.lang.Float.NEGATIVE_INFINITY");
                        } else if (f.floatValue() == Float.POSITIVE_INFINITY) {
                            currentOutput.print("java.lang.Float.POSITIVE_INFINITY");
                        } else {
                            currentOutput.print(((Float) value).toString() + 'f');
                        }
                    } else {
                        if (f.compareTo(Float.MIN_VALUE) > 0 && f.compareTo(Float.MAX_VALUE) < 0) {
                            currentOutput.print(((Float) value).toString() + 'f');
                        } else {
                            currentOutput.print("null /* not printable! */");
                        }
                    }
                }
                return;
            }
            if (cl == Double.TYPE) {
                if (value == null) {
                    currentOutput.print("0.0d");
                } else {
                    Double d = (Double) value;

                    if (fieldType == null || fieldType != Double.class) {

                        if (Double.isNaN(d.doubleValue())) {
                            currentOutput.print("java.lang.Double.NaN");
                        } else if (d.doubleValue() == Double.MIN_VALUE) {
                            currentOutput.print("java.lang.Double.MIN_VALUE");
                        } else if (d.doubleValue() == Double.MAX_VALUE) {
                            currentOutput.print("java.lang.Double.MAX_VALUE");
                        } else if (d.doubleValue() == Double.NEGATIVE_INFINITY) {
                            currentOutput.print("java.lang.Double.NEGATIVE_INFINITY");
                        } else if (d.doubleValue() == Double.POSITIVE_INFINITY) {
                            currentOutput.print("java.lang.Double.POSITIVE_INFINITY");
                        } else {
                            currentOutput.print(((Double) value).toString() + 'd');
                        }
                    } else {
                        if (d.compareTo(Double.MIN_VALUE) > 0 && d.compareTo(Double.MAX_VALUE) < 0) {
                            currentOutput.print(((Double) value).toString() + 'd');
                        } else {
                            currentOutput.print("0.0d /* not printable! */");
                        }
                    }
                }
                return;
            }
            if (cl == Double.class) {
                if (value == null) {
                    currentOutput.print("null");
                } else {
                    Double d = (Double) value;
                    if (fieldType == null || fieldType != Double.class) {
                        if (Double.isNaN(d.doubleValue())) {
                            currentOutput.print("java.lang.Double.NaN");
                        } else if (d.doubleValue() == Double.MIN_VALUE) {
                            currentOutput.print("java.lang.Double.MIN_VALUE");
                        } else if (d.doubleValue() == Double.MAX_VALUE) {
                            currentOutput.print("java.lang.Double.MAX_VALUE");
                        } else if (d.doubleValue() == Double.NEGATIVE_INFINITY) {
                            currentOutput.print("java.lang.Double.NEGATIVE_INFINITY");
                        } else if (d.doubleValue() == Double.POSITIVE_INFINITY) {
                            currentOutput.print("java.lang.Double.POSITIVE_INFINITY");
                        } else {
                            currentOutput.print(((Double) value).toString() + 'd');
                        }
                    } else {
                        if (d.compareTo(Double.MIN_VALUE) > 0 && d.compareTo(Double.MAX_VALUE) < 0) {
                            currentOutput.print(((Double) value).toString() + 'd');
                        } else {
                            currentOutput.print("null /* not printable! */");
                        }
                    }
                }
                return;
            }
            if (cl == String.class) {
                if (value == null) {
                    currentOutput.print("null");
                } else {
                    currentOutput.print('"');
                    char[] chars = ((String) value).toCharArray();
                    for (char c : chars) {
                        printCharLiteral(c, '"');
                    }
                    currentOutput.print('"');
                }
                return;
            }
            if (cl == Class.class) {
                if (value == null) {
                    currentOutput.print("null");
                } else {
                    currentOutput.print(typeToString((Class) value) + ".class");
                }
                return;
            }

            if (cl.isEnum()) {
                if (value == null) {
                    currentOutput.print("null");
                } else {
                    currentOutput.print(typeToString(cl) + '.');
                    Field[] fields = cl.getDeclaredFields();
                    Field valueField = findEnumField(cl, fields, value);
                    if (valueField != null) {
                        currentOutput.print(valueField.getName());
                    } else {
                        currentOutput.print(value.toString());
                    }
                }
                return;
            }

            if (cl.isAnnotation()) {
                printAnnotation((Annotation) value);
                return;
            }

            if (value == null) {
                currentOutput.print("null");
            } else {
                currentOutput.print("null /* too complex */");
            }
            return;
        }

        if (value == null) {
            currentOutput.print("null");
        } else {
            currentOutput.print("null /* too complex */");
        }
    }

    /**
     * Prints a character as part of a character or string literal.
     * @param c
     *            The character to print.
     * @param quote
     *            The delimiting quote.
     */
    static void printCharLiteral(int c, char quote) {
        if (isPrintable(c)) {
            if (c == quote || c == '\\') {
                currentOutput.printf("%c%c", '\\', (char) c);
            } else {
                currentOutput.print(Character.toChars(c));
            }
        } else {
            if (c == 0) {
                currentOutput.print("\\0");
            } else if (c == '\b') {
                currentOutput.print("\\b");
            } else if (c == '\f') {
                currentOutput.print("\\f");
            } else if (c == '\n') {
                currentOutput.print("\\n");
            } else if (c == '\r') {
                currentOutput.print("\\r");
            } else if (c == '\t') {
                currentOutput.print("\\t");
            } else {
                char[] cs = Character.toChars(c);
                for (char ch : cs) {
                    currentOutput.printf("\\u%04x", (int) ch);
                }
            }
        }
    }

    /**
     * Prints an empty method or constructor body.
     */
    static void printEmptyBody() {
        currentOutput.print(MessageFormat.format("{0}{1}{2}{0}{1}{3}{0}", lineSeparator, indent, "{", "}"));
    }

    /**
     * Prints the method body.
     * @param method
     *            The method.
     */
    static void printMethodBody(Method method) {
        int modifiers = method.getModifiers();
        if (Modifier.isAbstract(modifiers) || Modifier.isNative(modifiers)) {
            currentOutput.println(';');
        } else {
            currentOutput.print(MessageFormat.format("{0}{1}{2}{0}{1}{3}{0}", lineSeparator, indent, "{", "}"));
        }
    }

    /**
     * Checks if a name is a legal member name.
     * @param name
     *            The name to check.
     * @return true if legal.
     */
    static boolean isLegalName(String name) {
        return isIdentifier(name);
    }

    /**
     * Checks if the given name is an identifier meaning it starts with a character but does not contain white space.
     * @param name
     *            The name to check.
     * @return true if it is an identifier.
     */
    static boolean isIdentifier(String name) {
        return isIdentifierRange(name, 0, name.length());
    }

    /**
     * Checks if a part of a string is an identifier meaning it starts with a character but does not contain white space.
     * @param text
     *            The text to check.
     * @param start
     *            The optional start index.
     * @param end
     *            The optional end index.
     * @return true if it is an identifier.
     */
    static boolean isIdentifierRange(String text, int start, int end) {
        if ((end - start) == 0) {
            return false;
        }
        if (primitiveNames.contains(text.substring(start, end))) {
            return false;
        }

        if (Character.isJavaIdentifierStart(text.charAt(start++))) {
            while (start < end) {
                if (Character.isJavaIdentifierPart(text.charAt(start++))) {
                    continue;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks if the give field is hidden.
     * @param field
     *            The field to check.
     * @return true if it is hidden.
     */
    static boolean isHiddenField(Field field) {
        if (field.isSynthetic()) {
            return true;
        }
        int modifiers = field.getModifiers();
        if (Modifier.isFinal(modifiers) && Modifier.isStatic(modifiers)) {
            if (field.getName() == "$VALUES") {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the given constructor is hidden.
     * @param ctor
     *            The constructor to check.
     * @param fields
     *            The number of fields.
     * @return true if it is hidden.
     */
    static boolean isHiddenConstructor(Constructor ctor, int fields) {
        if (ctor.isSynthetic()) {
            return true;
        }
        if (fields == 0 && ctor.getGenericParameterTypes().length == 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the given method is hidden; the generated enumeration methods valueOf and values are hidden.
     * @param method
     *            The method to check.
     * @return true if it is hidden.
     */
    static boolean isHiddenMethod(Method method) {
        if (method.isSynthetic() || method.isBridge()) {
            return true;
        }

        String name = method.getName();
        if (name == "valueOf") {
            if (method.getReturnType() == method.getDeclaringClass() && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == String.class) {
                return true;
            }
        } else if (name == "values") {
            if (method.getReturnType().isArray() && method.getReturnType().getComponentType() == method.getDeclaringClass() && method.getParameterTypes().length == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the combination of the qualified typename, a comma and the path.
     * @param type
     *            The type in question.
     * @return The binary entry.
     */
    static String binaryEntry(Class type) {
        return type.getName() + ", " + getBinaryPath(type);
    }

    /**
     * Returns the JAR path.
     * @param type
     *            The type in question.
     * @return The canonical path.
     */
    static String getBinaryPath(Class type) {
        Class base = type;

        if (base.isArray()) {
            base = base.getComponentType();
        }

        String path;
        ClassLoader loader = base.getClassLoader();
        if (loader != null && loader.getClass() == FileClassLoader.class) {
            FileClassLoader fileLoader = (FileClassLoader) loader;
            return fileLoader.canonicalPath;
        }

        if (bootClassMap == null) {
            buildBootClassMap();
        }

        while (base.getDeclaringClass() != null) {
            base = base.getDeclaringClass();
        }

        path = (String) bootClassMap.get(base.getName());
        if (path != null) {
            return path;
        }

        return runtimeVersion;
    }

    /**
     * Returns the package name for a type.
     * @param type
     *            The type to examine.
     * @param toAscii
     *            Whether or not to translate the package name into ASCII.
     * @return The package name.
     */
    static String getPackageName(Class type, boolean toAscii) {
        Class base = type;
        while (base.getDeclaringClass() != null) {
            base = base.getDeclaringClass();
        }

        String name = base.getName();
        int index;
        if ((index = name.indexOf('$')) != -1) {

            name = name.substring(0, index);
        }
        int start = name.lastIndexOf('.');
        if (start == -1) {
            return "";
        }
        String result = name.substring(0, start);
        if (toAscii) {
            return escapeQualifiedName(result);
        }
        return result;
    }

    /**
     * Returns the type name.
     * @param type
     *            The type to examine.
     * @param toAscii
     *            Whether or not to translate the type name into ASCII.
     * @return The type name.
     */
    static String getTypeName(Class type, boolean toAscii) {
        String name = type.getSimpleName();
        if (toAscii) {
            return escapeName(name);
        }
        return name;
    }

    /**
     * Returns the field name.
     * @param field
     *            The field to examine.
     * @param toAscii
     *            Whether or not to translate the field name into ASCII.
     * @return The field name.
     */
    static String getFieldName(Field field, boolean toAscii) {
        String name = field.getName();
        if (toAscii) {
            return escapeName(name);
        }
        return name;
    }

    /**
     * Returns the method name.
     * @param method
     *            The method to examine.
     * @param toAscii
     *            Whether or not to translate the method name into ASCII.
     * @return The method name.
     */
    static String getMethodName(Method method, boolean toAscii) {
        String name = method.getName();
        if (toAscii) {
            return escapeName(name);
        }
        return name;
    }

    /**
     * Returns the constructor name.
     * @param ctor
     *            The constructor to examine.
     * @param toAscii
     *            Whether or not to translate the constructor name into ASCII.
     */
    static String getConstructorName(Constructor ctor, boolean toAscii) {
        Class type;
        String name = (type = ctor.getDeclaringClass()) != null ? type.getSimpleName() : ctor.getName();
        if (toAscii) {
            return escapeName(name);
        }
        return name;
    }

    /**
     * Escapes a qualified name.
     * @param name
     *            The name to escape.
     * @return The escaped name.
     */
    static String escapeQualifiedName(String name) {
        StringBuilder result = new StringBuilder(name.length() + 3);
        StringBuilder part = null;
        String escape = ".<>[]";
        for (char c : name.toCharArray()) {
            if (escape.indexOf(c) != -1) {
                if (part != null) {
                    result.append(escapeName(part.toString()));
                    part = null;
                }
                result.append(c);
                continue;
            }
            if (part == null) {
                part = new StringBuilder();
            }
            part.append(c);
        }
        if (part != null) {
            result.append(escapeName(part.toString()));
        }
        return result.toString();
    }

    /**
     * Escapes a name.
     * @param name
     *            The name to escape.
     * @return The escaped name.
     */
    static String escapeName(String name) {
        if (javaKeywords.contains(name) && !primitiveNames.contains(name)) {
            return "$" + name + "$";
        }

        StringBuffer buffer = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (isPrintable(c)) {
                buffer.append(c);
                continue;
            }
            String s = Integer.toHexString(c);
            buffer.append("\\u");
            buffer.append("0000".substring(s.length()));
            buffer.append(s);
        }
        return buffer.toString();
    }

    /**
     * Turns a matching pattern with '*' and '?' into a Java regex.
     * @param pattern
     *            The pattern string.
     * @return The Java regular expression.
     */
    static String toRegex(String pattern) {
        if (pattern == null) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        char[] chars = pattern.toCharArray();
        for (char c : chars) {
            if (c == '*') {
                buffer.append(".*");
            } else if (c == '?') {
                buffer.append('.');
            } else if ("+()^$.{}[]|\\".indexOf(c) != -1) {
                buffer.append('\\').append(c);
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Checks if a character is printable.
     * @param c
     *            The character to check.
     * @return true if printable.
     */
    static boolean isPrintable(int c) {
        if (Character.isISOControl(c)) {
            return false;
        }
        String s = new String(Character.toChars(c));
        if (!currentEncoder.canEncode(s)) {
            return false;
        }
        if (Character.isLetterOrDigit(c)) {
            return true;
        }
        int type = Character.getType(c);
        if (type != Character.SPACE_SEPARATOR && type != Character.CURRENCY_SYMBOL && type != Character.MATH_SYMBOL
                && type != Character.MODIFIER_SYMBOL && type != Character.OTHER_SYMBOL && type != Character.CONNECTOR_PUNCTUATION
                && type != Character.DASH_PUNCTUATION && type != Character.START_PUNCTUATION && type != Character.END_PUNCTUATION
                && type != Character.INITIAL_QUOTE_PUNCTUATION && type != Character.FINAL_QUOTE_PUNCTUATION
                && type != Character.OTHER_PUNCTUATION) {
            return false;
        }
        return true;
    }

    /**
     * Checks depending on the currently set visibility level if a type is visible.
     * @param type
     *            The type to check.
     * @param visibility
     *            The visibility level.
     * @return true if visible.
     */
    static boolean isVisibleType(Class type, int visibility) {
        if (visibilityLevel == 0) {
            return true;
        }
        Class declaring = type;
        while (declaring != null) {
            if (visibility >= visibilityLevel) {
                visibility = getClassVisibility(declaring = declaring.getDeclaringClass());
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks depending on the currently set visibility level if a class member is visible.
     * @param visibility
     *            The visibility level.
     * @return true if visible.
     */
    static boolean isVisibleLevel(int visibility) {
        if (visibility >= visibilityLevel) {
            return true;
        }
        return false;
    }

    /**
     * Checks for equality of scalar values and arrays of scalar values.
     * @param a
     *            The left object.
     * @param b
     *            The right object.
     * @return true if equal.
     */
    static boolean valuesEqual(Object a, Object b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        Class type = a.getClass();
        if (!type.equals(b.getClass())) {
            return false;
        }
        if (type.isArray()) {
            if ((type = type.getComponentType()) == Boolean.TYPE) {
                return Arrays.equals((boolean[]) a, (boolean[]) b);
            }
            if (type == Byte.TYPE) {
                return Arrays.equals((byte[]) a, (byte[]) b);
            }
            if (type == Character.TYPE) {
                return Arrays.equals((char[]) a, (char[]) b);
            }
            if (type == Double.TYPE) {
                return Arrays.equals((double[]) a, (double[]) b);
            }
            if (type == Float.TYPE) {
                return Arrays.equals((float[]) a, (float[]) b);
            }
            if (type == Integer.TYPE) {
                return Arrays.equals((int[]) a, (int[]) b);
            }
            if (type == Long.TYPE) {
                return Arrays.equals((long[]) a, (long[]) b);
            }
            if (type == Short.TYPE) {
                return Arrays.equals((short[]) a, (short[]) b);
            }
            return Arrays.deepEquals((Object[]) a, (Object[]) b);
        }
        if (a == b || a.equals(b)) {
            return true;
        }
        return false;
    }

    /**
     * Prints annotations.
     * @param annotations
     *            The annotation list.
     */
    static void printAnnotations(Annotation[] annotations) {
        if (noAnnotations) {
            return;
        }
        if (annotations == null || annotations.length == 0) {
            return;
        }
        for (Annotation annotation : annotations) {
            printAnnotation(annotation);
            currentOutput.print(' ');
        }
    }

    /**
     * Print an annotation.
     * @param annotation
     *            The annotation instance to print.
     */
    static void printAnnotation(Annotation annotation) {
        if (annotation == null) {
            return;
        }
        Class type = annotation.annotationType();
        currentOutput.printf("@%s", typeToString(type));

        int index = 0;
        Method[] methods = type.getDeclaredMethods();
        for (Method method : methods) {
            try {
                if (method.getDeclaringClass() == Annotation.class) {
                    continue;
                }
                Type returnType = method.getGenericReturnType();
                Object value = method.invoke(annotation);

                if (valuesEqual(value, method.getDefaultValue())) {
                    continue;
                }
                if (index++ == 0) {
                    currentOutput.print('(');
                } else {
                    currentOutput.print(',');
                }
                if (!method.getName().equals("value") || type.getDeclaredMethods().length > 1) {
                    currentOutput.print(method.getName() + '=');
                }

                printValueDetailed(null, returnType, value, true, false);
            } catch (Exception e) {
                // Ignore
            }
        }
        if (index != 0) {
            currentOutput.print(')');
        }
    }

    /**
     * Returns the class visibility.
     * @param type
     *            The type to check.
     * @return The visibility level.
     */
    static int getClassVisibility(Class type) {
        if (type == null) {
            return 0;
        }
        int modifiers = type.getModifiers();
        if (Modifier.isPublic(modifiers)) {
            return 3;
        }
        if (Modifier.isProtected(modifiers)) {
            return 2;
        }
        if (Modifier.isPrivate(modifiers)) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns the field visibility.
     * @param field
     *            The field to check.
     * @return The visibility level.
     */
    static int getFieldVisibility(Field field) {
        if (field == null) {
            return 0;
        }
        int modifiers = field.getModifiers();
        if (Modifier.isPublic(modifiers)) {
            return 3;
        }
        if (Modifier.isProtected(modifiers)) {
            return 2;
        }
        if (Modifier.isPrivate(modifiers)) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns the constructor visibility.
     * @param constructor
     *            The constructor to check.
     * @return The visibility level.
     */
    static int getConstructorVisibility(Constructor constructor) {
        if (constructor == null) {
            return 0;
        }
        int modifiers = constructor.getModifiers();
        if (Modifier.isPublic(modifiers)) {
            return 3;
        }
        if (Modifier.isProtected(modifiers)) {
            return 2;
        }
        if (Modifier.isPrivate(modifiers)) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns the method visibility.
     * @param method
     *            The method to check.
     * @return The visibility level.
     */
    static int getMethodVisibility(Method method) {
        if (method == null) {
            return 0;
        }
        int modifiers = method.getModifiers();
        if (Modifier.isPublic(modifiers)) {
            return 3;
        }
        if (Modifier.isProtected(modifiers)) {
            return 2;
        }
        if (Modifier.isPrivate(modifiers)) {
            return 0;
        }
        return 1;
    }

    /**
     * Prints the visibility keywords.
     * @param type
     *            The parent type.
     * @param visibility
     *            The visibility level.
     */
    static void printVisibility(Class type, int visibility) {
        if (type != null && type.isInterface()) {
            return;
        }

        if (visibility == 3) {
            currentOutput.print("public ");
        } else if (visibility == 2) {
            currentOutput.print("protected ");
        } else if (visibility == 0) {
            currentOutput.print("private ");
        }
    }

    /**
     * Returns the class modifiers.
     * @param type
     *            The type to check.
     * @return The modifier level.
     */
    static int getClassModifiers(Class type) {
        int result = 0;
        if (type == null) {
            return result;
        }

        int modifiers = type.getModifiers();
        if (Modifier.isAbstract(modifiers)) {
            result |= 1;
        }
        if (Modifier.isFinal(modifiers)) {
            result |= 2;
        }
        if (Modifier.isStatic(modifiers)) {
            result |= 8;
        }
        if (Modifier.isStrict(modifiers)) {
            result |= 16;
        }

        return result;
    }

    /**
     * Returns the field modifiers.
     * @param field
     *            The field to check.
     * @return The modifier level.
     */
    static int getFieldModifiers(Field field) {
        int result = 0;
        if (field == null) {
            return result;
        }

        int modifiers = field.getModifiers();
        if (Modifier.isAbstract(modifiers)) {
            result |= 1;
        }
        if (Modifier.isFinal(modifiers)) {
            result |= 2;
        }
        if (Modifier.isStatic(modifiers)) {
            result |= 8;
        }
        if (Modifier.isTransient(modifiers)) {
            result |= 64;
        }
        if (Modifier.isVolatile(modifiers)) {
            result |= 128;
        }

        return result;
    }

    /**
     * Returns the constructor modifiers.
     * @return The modifier level.
     */
    static int getConstructorModifiers() {
        return 0;
    }

    /**
     * Returns the method modifiers.
     * @param method
     *            The method to check.
     * @return The modifier level.
     */
    static int getMethodModifiers(Method method) {
        int result = 0;
        if (method == null) {
            return result;
        }

        int modifiers = method.getModifiers();
        if (Modifier.isAbstract(modifiers)) {
            result |= 1;
        }
        if (Modifier.isFinal(modifiers)) {
            result |= 2;
        }
        if (Modifier.isNative(modifiers)) {
            result |= 4;
        }
        if (Modifier.isStatic(modifiers)) {
            result |= 8;
        }
        if (Modifier.isStrict(modifiers)) {
            result |= 16;
        }
        if (Modifier.isSynchronized(modifiers)) {
            result |= 32;
        }

        return result;
    }

    /**
     * Prints the modifier keywords.
     * Bits: 1 abstract, 2 final, 4 native, 8 static, 16 strictfp, 32 synchronized, 64 transient, 128 volatile.
     * @param modifiers
     *            The modifier level.
     */
    static void printModifiers(int modifiers) {
        if ((modifiers & 8) != 0) {
            currentOutput.print("static ");
        }
        if ((modifiers & 1) != 0) {
            currentOutput.print("abstract ");
        }
        if ((modifiers & 2) != 0) {
            currentOutput.print("final ");
        }
        if ((modifiers & 4) != 0) {
            currentOutput.print("native ");
        }
        if ((modifiers & 32) != 0) {
            currentOutput.print("synchronized ");
        }
        if ((modifiers & 64) != 0) {
            currentOutput.print("transient ");
        }
        if ((modifiers & 128) != 0) {
            currentOutput.print("volatile ");
        }
        if ((modifiers & 16) != 0) {
            currentOutput.print("strictfp ");
        }
    }

    /**
     * Returns the entry type if it is an array.
     * @param type
     *            The type to check.
     * @return The element type.
     */
    static Type getElementType(Type type) {
        Class cl;
        if (type instanceof GenericArrayType) {
            return ((GenericArrayType) type).getGenericComponentType();
        }
        if (type instanceof Class) {
            if ((cl = (Class) type).isArray()) {
                return cl.getComponentType();
            }
        }
        return type;
    }

    /**
     * Returns the type name with escape characters.
     * @param type
     *            The type to convert.
     * @return The string name of the type.
     */
    static String typeToString(Type type) {
        StringBuilder builder = new StringBuilder();
        appendType(builder, type, true, true);
        return builder.toString();
    }

    /**
     * Returns the type name with escape characters.
     * @param type
     *            The type to convert.
     * @param toAscii
     *            Whether or not to translate the type name into ASCII.
     * @return The string name of the type.
     */
    static String typeToString(Type type, boolean toAscii) {
        StringBuilder builder = new StringBuilder();
        appendType(builder, type, toAscii, true);
        return builder.toString();
    }

    /**
     * Appends the string representations of a type to a string builder.
     * @param builder
     *            The string builder.
     * @param type
     *            The type to change.
     * @param toAscii
     *            Whether or not to translate the type name into ASCII.
     * @param first
     *            States if the type is the first in a sequence.
     */
    static void appendType(StringBuilder builder, Type type, boolean toAscii, boolean first) {
        int index = builder.length();
        try {
            if (type instanceof ParameterizedType) {
                // First know if nested or forwards qualification is needed.
                ParameterizedType entry = (ParameterizedType) type;
                Type owner = entry.getOwnerType();
                if (owner != null) {

                    // No owner is written if
                    // - the owner is an anonymous class
                    // - all type arguments of the parameterized owners are type variables of the owners themselves.

                    boolean isOwned = true;

                    if (owner instanceof ParameterizedType) {
                        ParameterizedType parameterizedOwner = (ParameterizedType) owner;
                        isOwned = false;
                        while (!isOwned) {

                            Type arguments[] = parameterizedOwner.getActualTypeArguments();

                            // Check all args:
                            for (Type arg : arguments) {
                                if (!(arg instanceof TypeVariable)) {
                                    // Must be qualified:
                                    isOwned = true;
                                    break;
                                }

                                TypeVariable var = (TypeVariable) arg;
                                if (!var.getGenericDeclaration().equals(parameterizedOwner.getRawType())) {
                                    isOwned = true;
                                    break;
                                }
                            }

                            // continue for the case of multiple nesting:
                            Type outerOwner = parameterizedOwner.getOwnerType();
                            if (outerOwner != null && outerOwner instanceof ParameterizedType) {
                                parameterizedOwner = (ParameterizedType) outerOwner;
                            } else {
                                break;
                            }
                        }
                    } else if (owner instanceof Class) {
                        Class cl = (Class) owner;
                        if (cl.isAnonymousClass()) {
                            isOwned = false;
                        }
                    }
                    if (isOwned) {
                        appendType(builder, owner, toAscii, true);
                        builder.append('.');
                    }
                    builder.append(getTypeName((Class) entry.getRawType(), toAscii));
                } else {
                    appendType(builder, entry.getRawType(), toAscii, true);
                }

                if (entry.getActualTypeArguments().length != 0) {
                    builder.append('<');
                    int argCount = 0;
                    for (Type parameterizedType : entry.getActualTypeArguments()) {
                        if (argCount++ != 0) {
                            builder.append(',');
                        }
                        appendType(builder, parameterizedType, toAscii, true);
                    }
                    builder.append('>');
                }

                if (addReferencedTypes) {
                    Class cl = (Class) entry.getRawType();
                    while (cl.getDeclaringClass() != null) {
                        cl = cl.getDeclaringClass();
                    }
                    if (!cl.isAnonymousClass() && !cl.isLocalClass() && !cl.isSynthetic() && !cl.isPrimitive()) {
                        addCandidate(cl);
                    }
                }
                return;
            }

            if (type instanceof GenericArrayType) {
                GenericArrayType arrayType = (GenericArrayType) type;
                appendType(builder, arrayType.getGenericComponentType(), toAscii, true);
                builder.append("[]");
                return;
            }

            if (type instanceof TypeVariable) {
                TypeVariable entry = (TypeVariable) type;
                builder.append(toAscii ? escapeName(entry.getName()) : entry.getName());
                return;
            }

            if (type instanceof Class) {
                Class entry = (Class) type;
                if (entry.isArray()) {
                    appendType(builder, entry.getComponentType(), toAscii, true);
                    builder.append("[]");
                    return;
                }

                Class declaringClass = entry.getDeclaringClass();
                if (declaringClass != null) {
                    if (!declaringClass.isAnonymousClass()) {
                        appendType(builder, declaringClass, toAscii, true);
                        builder.append('.');
                    }
                    builder.append(getTypeName(entry, toAscii));
                    return;
                }

                if (first && (noPackage || noJavaLang)) {
                    String packageName = getPackageName(entry, false);
                    if (!(noPackage && packageName.equals(currentPackage))) {
                        if (!(noJavaLang && packageName.equals("java.lang"))) {
                            if (!packageName.equals("")) {
                                builder.append(toAscii ? escapeQualifiedName(packageName) : packageName);
                                builder.append('.');
                            }
                        }
                    }
                    builder.append(getTypeName(entry, toAscii));
                } else {
                    builder.append(toAscii ? escapeQualifiedName(entry.getName()) : entry.getName());
                }

                if (addReferencedTypes) {
                    if (!entry.isAnonymousClass() && !entry.isLocalClass() && !entry.isSynthetic() && !entry.isPrimitive()) {
                        addCandidate(entry);
                    }
                }
                return;
            }

            if (type instanceof WildcardType) {
                WildcardType wildcard = (WildcardType) type;
                builder.append('?');
                Type[] bounds = null;
                if ((bounds = wildcard.getUpperBounds()) != null && bounds.length != 0) {
                    if (bounds[0] != Object.class) {
                        builder.append(" extends ");
                        appendType(builder, bounds[0], toAscii, true);
                        return;
                    }
                }
                if ((bounds = wildcard.getLowerBounds()) != null && bounds.length != 0) {
                    if (bounds[0] != Object.class) {
                        builder.append(" super ");
                        appendType(builder, bounds[0], toAscii, true);
                    }
                }
                return;
            }

            builder.append(toAscii ? escapeQualifiedName(type.toString()) : type.toString());
        } catch (InternalError e) {
            warning(Messages.formatMessage("ReplacedDefectTypeReference", type.toString(), "defect_type"));
            builder.delete(index, builder.length());
            builder.append("defect_type");
        }
    }

    /**
     * This method registers candidates for the `-add` command line option.
     * @param type
     *            The detected candidate type.
     */
    static void addCandidate(Class type) {
        if (candidateTypes.containsKey(type)) {
            return;
        }
        if (!isReflectable(type)) {
            candidateTypes.put(type, false);
            return;
        }
        if (addPatterns != null) {
            String name = getPackageName(type, false);
            boolean found = false;
            for (Object pattern : addPatterns) {
                if (name.matches((String) pattern)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                candidateTypes.put(type, false);
                return;
            }
        }
        candidateTypes.put(type, true);
    }
}
