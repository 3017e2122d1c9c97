package com.jalnolix.javaref;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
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
import java.lang.reflect.GenericSignatureFormatError;
import java.lang.reflect.Member;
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
import java.util.Collection;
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

public class Program {

	/* Command line argument options and state */
	private static ArrayList referencedBinaries = null; // referenced library binary names, the order is relevant
	private static ArrayList reflectedBinaries = null; // reflected library binary names
	private static ArrayList typeNames = null; // type names for reflection, sorted
	private static String outputDir = null; // output directory for saving source files, or null for standard output
	private static boolean listTypes = false; // list reflectable types?
	private static boolean listEncodings = false; // list supported encodings?
	private static boolean listJre = false; // list JRE binaries?
	private static boolean onlyTypes = false; // Only print types, no class members?
	private static int visibility = 0; // minimum access level for reflection: 0 private, 1 package, 2 protected, 3 public
	private static boolean addReferences = false; // automatically add referenced types for output?
	private static ArrayList packagePrefixes = null; // patterns of the package names whose types may be added
	private static boolean noAnnotations = false; // don't print annotations?
	private static boolean noJavaLang = false; // omit package java.lang in printed type names?
	private static boolean noPackage = false; // omit the current package in printed type names?
	private static boolean noHeaders = false; // omit created source file headers?
	/**
	 * The mapping runs 1.1 to 257, 1.4 to 260, 1.6 to 262. main removes newer keywords by
	 * comparing against it.
	 */
	private static int javaVersion = 261; // the targeted Java version, 257 for 1.1 up to 262 for 1.6
	private static CharsetEncoder outputEncoder = null; // the encoder given by the -encoding:<name> option
	private static byte[] bomBytes = null; // the bytes to write as file content prefix for Unicode BOM
	private static boolean messageMode = false; // -msgmode is given?
	private static boolean printStackTrace = false; // print Java stack trace on error?
	private static boolean showUsage = false; // output a -help message?
	private static boolean errorReported = false; // has an error message been written?

	/**
	 * These fields are replaced in main before System.in, System.out and System.err are
	 * redirected, so they keep writing to the console.
	 */
	private static InputStreamReader stdinReader = new InputStreamReader(System.in); // reference to standard input
	private static PrintStream stdOut = System.out; // reference to standard output
	private static PrintStream stdErr = System.err; // reference to standard error output
	private static PrintStream errorOut = System.err; // reference to the message output in -msgmode
	
	/* Output state */
	private static PrintStream out = null; // the stream to write to (either stdOut or a file)
	private static CharsetEncoder currentEncoder = null; // the current output encoder
	private static CharsetEncoder defaultEncoder = Charset.defaultCharset().newEncoder(); // the encoder of the console output
	private static String newline = System.getProperty("line.separator"); // platform newline string
	
	/* State that is reset when starting output of each new class */
	private static String indent = ""; // the current indent
	private static String currentPackage = ""; // the package of the current class being processed
	
	/* Common state */
	private static HashMap definedTypes = new HashMap(); // mapping between type names and "name, location" keys
	/**
	 * The value is Boolean.TRUE if the referenced class was selected for the next -add round.
	 */
	private static HashMap typeStates = new HashMap(); // referenced classes, mapped to whether they are selected for output
	private static ArrayList seenJarPaths = new ArrayList(); // sorted list of the added JRE binary paths for binary search
	private static ArrayList jarPaths = new ArrayList(); // paths of the JRE binaries in the order found
	/**
	 * Maps top-level class names to canonical paths and is filled on first use by classOriginOf.
	 */
	private static HashMap classOrigins = null; // mapping from qualified names of JRE classes to their binaries, built on first use

	private static HashSet primitiveTypes; // primitive types, their wrapper types and String
	private static HashSet primitiveNames; // names of primitive types
	private static HashSet keywords; // Java keywords and literals

	/* The origin reported for types of no known binary */
	private static String runtimeVersion = "Java Runtime " + System.getProperty("java.runtime.version");

	static {
		primitiveTypes = new HashSet();
		primitiveTypes.add(Boolean.TYPE);
		primitiveTypes.add(Byte.TYPE);
		primitiveTypes.add(Short.TYPE);
		primitiveTypes.add(Integer.TYPE);
		primitiveTypes.add(Long.TYPE);
		primitiveTypes.add(Character.TYPE);
		primitiveTypes.add(Float.TYPE);
		primitiveTypes.add(Double.TYPE);
		primitiveTypes.add(Void.TYPE);
		primitiveTypes.add(Boolean.class);
		primitiveTypes.add(Byte.class);
		primitiveTypes.add(Short.class);
		primitiveTypes.add(Integer.class);
		primitiveTypes.add(Long.class);
		primitiveTypes.add(Character.class);
		primitiveTypes.add(Float.class);
		primitiveTypes.add(Double.class);
		primitiveTypes.add(String.class);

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

		keywords = new HashSet();
		keywords.add("byte");
		keywords.add("public");
		keywords.add("case");
		keywords.add("short");
		keywords.add("while");
		keywords.add("break");
		keywords.add("new");
		keywords.add("instanceof");
		keywords.add("implements");
		keywords.add("synchronized");
		keywords.add("const");
		keywords.add("float");
		keywords.add("package");
		keywords.add("return");
		keywords.add("throw");
		keywords.add("null");
		keywords.add("protected");
		keywords.add("class");
		keywords.add("throws");
		keywords.add("do");
		keywords.add("strictfp");
		keywords.add("super");
		keywords.add("transient");
		keywords.add("native");
		keywords.add("interface");
		keywords.add("final");
		keywords.add("if");
		keywords.add("double");
		keywords.add("volatile");
		keywords.add("assert");
		keywords.add("catch");
		keywords.add("try");
		keywords.add("goto");
		keywords.add("enum");
		keywords.add("int");
		keywords.add("for");
		keywords.add("extends");
		keywords.add("boolean");
		keywords.add("char");
		keywords.add("private");
		keywords.add("default");
		keywords.add("false");
		keywords.add("this");
		keywords.add("static");
		keywords.add("abstract");
		keywords.add("continue");
		keywords.add("finally");
		keywords.add("else");
		keywords.add("import");
		keywords.add("void");
		keywords.add("switch");
		keywords.add("true");
		keywords.add("long");
	}

	/**
	 * Main entry routine. Parses arguments and creates Java source
	 * files for all or selected Java types.
	 * 
	 * @param args
	 *            command line args that control the program behaviour and selection of
	 *            types.
	 */
	public static void main(String[] args) {
		boolean failed = false;

		try {
			/*
			 * If Cp850 encoding is supported, use this encoding for the
			 * console streams
			 */
			if (Charset.isSupported("Cp850")) {
				// When Cp850 is supported, the console streams are rebuilt on the raw file
				// descriptors with it. defaultEncoder follows, so escaping for standard output
				// matches what stdOut can encode.
				defaultEncoder = Charset.forName("Cp850").newEncoder();
				stdinReader = new InputStreamReader(new FileInputStream(FileDescriptor.in), "Cp850");
				stdOut = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "Cp850");
				stdErr = new PrintStream(new FileOutputStream(FileDescriptor.err), true, "Cp850");
			}
			if (Charset.isSupported("UTF-8"))
				errorOut = new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8");

			/* Discard anything else written to the standard streams */
			try {
				// Output that other code writes to System.out or System.err is redirected to NUL.
				// The program itself writes only through stdOut, stdErr and errorOut, which were
				// bound to the file descriptors above, so this step must come after them. If NUL
				// cannot be opened, the standard streams stay unchanged.
				System.setIn(new FileInputStream("NUL"));
				System.setOut(new PrintStream(new FileOutputStream("NUL")));
				System.setErr(new PrintStream(new FileOutputStream("NUL")));
			} catch (FileNotFoundException error) {
			}

			/*
			 * Options start with '-', '-@' arguments read further arguments
			 * from a file or from standard input, all other arguments are type
			 * names. Stop at the first argument that fails.
			 */
			for (String arg : args) {
				if (!processArgument(arg)) {
					failed = true;
					break;
				}
			}

			if (!failed) {
				/* Referenced binaries are not needed if there is nothing to reflect */
				if (referencedBinaries != null && reflectedBinaries == null && typeNames == null) {
					warn(ResourceMessages.getMessage("IgnoringReferencedBinaries"));
					referencedBinaries = null;
				}
				
				/* Fail if there is nothing to list or reflect, ignore binaries that are not needed */
				if (reflectedBinaries == null) {
					if (listTypes) {
						// -listtypes needs at least one reflected binary. Without -bin:,
						// reflection also needs at least one type name.
						error(ResourceMessages.getMessage("MissingBinaryForTypeListing"));
						failed = true;
						showUsage = true;
					} else if (!(listTypes || listEncodings || listJre) && (typeNames == null)) {
						error(ResourceMessages.getMessage("MissingBinaryForReflection"));
						failed = true;
						showUsage = true;
					}
				} else if ((listEncodings || listJre) && !listTypes) {
					warn(ResourceMessages.getMessage("IgnoringUnapplicableBinaries"));
					reflectedBinaries = null;
					referencedBinaries = null;
				}
				
				/* Test that output directory exists and create it if necessary */
				if (!failed && outputDir != null) {
					if (listTypes || listEncodings || listJre) {
						warn(ResourceMessages.getMessage("IgnoringUnapplicableOutputFolder"));
						outputDir = null;
					} else {
						File dirTest = new File(outputDir);
						// By precedence this reads (!exists && !mkdir) || !isDirectory. Only the
						// last path level is created here, and a path that names an existing file
						// fails.
						if (!dirTest.exists() && !dirTest.mkdir() || !dirTest.isDirectory()) {
							throw new IOException(ResourceMessages.getMessage("IOException.CreateDirectory", outputDir));
						}
					}
				}
				
				/* Warn if there is a -add option when not making a reflection */
				if (!failed && addReferences && (listTypes || listEncodings || listJre)) {
					warn(ResourceMessages.getMessage("IgnoringUnapplicableAddRefOption"));
					addReferences = false;
					packagePrefixes = null;
				}
				
				/* Warn if there is an encoding option when not saving output */
				if (!failed && outputDir == null && outputEncoder != null) {
					warn(ResourceMessages.getMessage("IgnoringUnapplicableEncodingOption"));
					outputEncoder = null;
					bomBytes = null;
				}
				
				/* Warn if types are given along with list options */
				if (!failed && typeNames != null && (listTypes || listEncodings || listJre)) {
					warn(ResourceMessages.getMessage("IgnoringUnapplicableTypeNames"));
					typeNames = null;
				}
			}
		} catch (Exception error) {
			errorCause(error);
			failed = true;
		}

		/* -help => output help and terminate */
		if (showUsage) {
			// Help goes to stdOut. The exit code is 1 when showUsage was set by an error, such as
			// an invalid option or version, and 0 otherwise.
			stdErr.flush();
			stdOut.println(ResourceMessages.getMessage("Help", "JavaRef15.jar").trim());
			stdOut.flush();
			System.exit(errorReported ? 1 : 0);
		}

		/* If command line options are invalid, terminate with error code set */
		if (failed) {
			System.exit(1);
		}

		// Keywords introduced after the targeted version are removed, so names such as a field
		// called enum are printed unescaped. For example, -version:1.4 gives javaVersion 260:
		// "enum" is removed because 260 < 261, and "assert" stays.
		try {
			/* Remove the keywords not yet present in the targeted Java version */
			if (javaVersion < 258)
				keywords.remove("strictfp");
			if (javaVersion < 260)
				keywords.remove("assert");
			if (javaVersion < 261)
				keywords.remove("enum");

			if (!listTypes && !listEncodings && !listJre && messageMode)
				emitMessage(MessageKind.INFO, ResourceMessages.getMessage("RuntimeInfo", System.getProperty("java.runtime.version")));

			/*
			 * Collect the names of all types in the reflected binaries, sorted
			 * by name. With -listtypes, -listenc or -listjre the requested
			 * names are listed.
			 */
			TreeMap classMap = new TreeMap();
			// typeLocations holds the "name, location" keys already warned about, so each
			// duplicate definition is reported once across all phases.
			HashSet typeLocations = new HashSet();
			if (reflectedBinaries != null) {
				for (String location : (ArrayList<String>)reflectedBinaries) {
					collectClassNames(location, classMap, typeLocations);
				}
			}
			if (listTypes) {
				for (String name : (Set<String>)classMap.keySet()) {
					if (messageMode)
						emitMessage(MessageKind.LISTED_TYPENAME, name);
					else
						printLine(name);
				}
			}
			if (listEncodings) {
				SortedMap charsets = Charset.availableCharsets();
				ArrayList charsetNames = new ArrayList();
				for (Charset cset : (Collection<Charset>)charsets.values()) {
					// Insertion at the binary search point keeps charsetNames sorted and drops
					// repeated names.
					int index = Collections.binarySearch(charsetNames, cset.name());
					if (index < 0)
						charsetNames.add(-index - 1, cset.name());
				}
				// "default" and "locale" are listed first because -encoding accepts them as names.
				charsetNames.add(0, "default");
				charsetNames.add(1, "locale");
				for (String name : (ArrayList<String>)charsetNames) {
					if (messageMode)
						emitMessage(MessageKind.LISTED_ENCODING, name);
					else
						printLine(name);
				}
			}
			if (listJre) {
				addSystemJars();
				for (String name : (ArrayList<String>)jarPaths) {
					if (messageMode)
						emitMessage(MessageKind.LISTED_BINARY, name);
					else
						printLine(name);
				}
			}
			/*
			 * Reflect the types only if none of the list options is given.
			 */
			if (!listTypes && !listEncodings && !listJre) {
				ArrayList jarLoaders = new ArrayList();
				ClassPathLoader thisLoader;

				// Each referenced binary gets a loader whose parent is the loader of the previous
				// binary, and every type is loaded through the last one. The order of the
				// -bin:/-ref: entries therefore defines this chain and the "<n>:" indices.
				ClassLoader lastLoader = ClassLoader.getSystemClassLoader();
				if (referencedBinaries != null) {
					for (String jarName : (ArrayList<String>)referencedBinaries) {
						thisLoader = loadClassPathEntry(lastLoader, jarName);
						jarLoaders.add(thisLoader);
						lastLoader = thisLoader;
					}
				}

				int stepCount = 0, typeCount = 0, failCount = 0;
				
				stepCount = stepCount + classMap.size();
				if (typeNames != null)
					stepCount = stepCount + typeNames.size();
				// In -msgmode, STEP_COUNT announces how many STEP messages follow. Each -add round
				// below announces its own count.
				emitMessage(MessageKind.STEP_COUNT, Integer.toString(stepCount));

				/*
				 * Process all types found in the reflected binaries.
				 */
				for (Map.Entry entry : (Set<Map.Entry>)classMap.entrySet()) {
					String className = (String) entry.getKey();
					// The key has the form "name, canonical path". Later code cuts the path after
					// the first comma, and processType cuts after ", ", so this separator must
					// stay exactly as it is.
					String classLocation = (String) entry.getKey() + ", " + (String) entry.getValue();
					typeCount++;
					if (!processType(lastLoader, className, classLocation, null))
						failCount++;
					emitMessage(MessageKind.STEP, "");
				}

				/*
				 * Process all class names given on command line in sorted order.
				 * Skip duplicates, since they are already defined. A name may be
				 * prefixed by "<n>:" to select the n-th referenced binary.
				 */
				if (typeNames != null) {
					for (String originalName : (ArrayList<String>)typeNames) {
						String name = originalName;
						String typeLocation = null;
						int delimiter;
						if ((delimiter = originalName.indexOf(':')) != -1) {
							int loaderIndex;
							try {
								loaderIndex = Integer.parseInt(originalName.substring(0, delimiter).trim());
							} catch (Exception error) {
								loaderIndex = -1;
							}
							// The index is 1-based over the referenced binaries in command line
							// order, and a name must follow the colon. "2:a.B" loads a.B and
							// expects it from the second referenced binary. "0:a.B", "x:a.B" and
							// "2:" are counted as failed types.
							if (loaderIndex > 0 && loaderIndex <= jarLoaders.size() && delimiter != originalName.length() - 1) {
								name = originalName.substring(delimiter + 1).trim();
								typeLocation = name + ", " + ((ClassPathLoader) jarLoaders.get(loaderIndex - 1)).canonicalPath;
							} else {
								error(ResourceMessages.getMessage("InvalidQualifedTypename", originalName));
								typeCount++;
								failCount++;
								continue;
							}
						}
						if (!definedTypes.containsKey(name)) {
							typeCount++;
							if (!processType(lastLoader, name, typeLocation, null)) {
								failCount++;
							}
						} else {
							// A name given with an explicit binary that was already defined from
							// another location is skipped with a warning, issued once per key.
							if (typeLocation != null && !typeLocation.equals(definedTypes.get(name)) && !typeLocations.contains(typeLocation)) {
								typeLocations.add(typeLocation);
								warn(ResourceMessages.getMessage("IgnoringMultipleDefinedType", name, typeLocation.substring(typeLocation.indexOf(',') + 1).trim()));
							}
						}
						emitMessage(MessageKind.STEP, "");
					}
				}
				// With -add, printing a type calls appendTypeName, which records every referenced
				// top-level class in typeStates. Each round below processes the selected ones and
				// starts another round only if it processed at least one new type. The loop
				// therefore ends once a round adds nothing new.
				boolean newReferences = addReferences;

				/*
				 * Process all other referenced types that are found in the
				 * previously processed types.
				 */
				while (newReferences && typeStates.size() != 0) {
					newReferences = false;
					
					/*
					 * Collect the selected referenced types that are not yet
					 * processed, sorted by their location keys.
					 */
					Class refClass;
					// The TreeMap is keyed by "name, location", so each round runs in a stable
					// sorted order regardless of HashMap iteration.
					TreeMap selectedTypes = new TreeMap();
					for (Map.Entry entry : (Set<Map.Entry>)typeStates.entrySet()) {
						if (((Boolean) entry.getValue()).booleanValue()) {
							refClass = (Class)entry.getKey();
							String className = refClass.getName();
							String classLocation = typeKey(refClass);
							// A name already defined from a different location is still queued, so
							// the loop below can warn about the second definition.
							if (!definedTypes.containsKey(className) || !((String)definedTypes.get(className)).equals(classLocation))
								selectedTypes.put(classLocation, refClass);
						}
					}
					// typeStates is cleared before this round prints. It then collects only
					// references found by this round's types, and a class rejected earlier is
					// judged again when met again.
					typeStates.clear();
					emitMessage(MessageKind.STEP_COUNT, Integer.toString(selectedTypes.size()));
					for (Map.Entry entry : (Set<Map.Entry>)selectedTypes.entrySet()) {
						Class refType = (Class)entry.getValue();
						String className = refType.getName();
						String classLocation = (String) entry.getKey();
						if (!definedTypes.containsKey(className)) {
							typeCount++;
							if (!processType(lastLoader, className, classLocation, refType))
								failCount++;
							newReferences = true; // the processed type did possibly add new referenced types
						} else {
							if (classLocation != null && !classLocation.equals(definedTypes.get(className)) && !typeLocations.contains(classLocation)) {
								typeLocations.add(classLocation);
								warn(ResourceMessages.getMessage("IgnoringMultipleDefinedType", className, classLocation.substring(classLocation.indexOf(',') + 1).trim()));
							}
						}
						emitMessage(MessageKind.STEP, "");
					}
				}
				
				if (!messageMode) {
					if (failCount != 0) {
						String message = ResourceMessages.getMessage("FailureSummary", Integer.valueOf(failCount), Integer.valueOf(typeCount));
						if (!messageMode) {
							stdOut.flush();
							stdErr.println(message);
							stdErr.flush();
						}
						// The exit code becomes 1 only if every attempted type failed. A partial
						// failure prints the summary but still exits with 0.
						failed = (typeCount == failCount);
					} else if (outputDir != null)
						printLine(ResourceMessages.getMessage("SuccessSummary", Integer.valueOf(typeCount)));
				}
					
			}
		} catch (Exception error) {
			errorCause(error);
			failed = true;
		} catch (Error error) {
			errorCause(error);
			failed = true;
		}

		if (failed)
			System.exit(1);
		else
			System.exit(0);

	}

	/**
	 * Reads and processes command line arguments from a reader
	 * 
	 * @param reader
	 *            The reader to read command line arguments from
	 * @return True if successful, otherwise false
	 */
	private static boolean readArgumentStream(InputStreamReader reader)
			throws IOException {
		BufferedReader lineReader = new BufferedReader(reader);
		String line;
		while ((line = lineReader.readLine()) != null) {
			if (!processArgument(line))
				return false;
		}
		return true;
	}
	
	/**
	 * Process a single command line argument.
	 *  
	 * @param arg
	 *            The command line argument string to process
	 * @return True if successful, otherwise false
	 */
	private static boolean processArgument(String arg) throws IOException {
		/* Trivial case of empty or missing arguments */
		if (arg == null || arg.equals(""))
			return true;

		/* Process argument that starts with '-@' and is a file name */
		if (arg.startsWith("-@")) {
			// "-@" alone reads arguments line by line from standard input, and "-@file" reads them
			// from that file. Each line is one whole argument and is not split at spaces. Lines
			// may hold further "-@" arguments.
			if (arg.length() == 2)
				return readArgumentStream(stdinReader);
			
			String fileName = arg.substring(2);
			BufferedInputStream fileStream = new BufferedInputStream(new FileInputStream(fileName));
			try {
				/* Check if the argument stream starts with an UTF BOM, otherwise use the platform default encoding */
				if (fileStream.markSupported()) {
					byte bom[] = new byte[4];
					int amount;
				
					// mark/reset lets the first four bytes be inspected and then read again. A
					// recognised BOM is skipped so it does not become part of the first argument.
					// Without one, the file is read in the platform default charset.
					fileStream.mark(4);
					amount = fileStream.read(bom);
					fileStream.reset();
					if (amount >= 2 && bom[0] == ((byte) 0xFE) && bom[1] == ((byte) 0xFF)) {
						fileStream.read(new byte[2]); // skip BOM
						return readArgumentStream(new InputStreamReader(fileStream, "UTF-16BE"));
					} else if (amount >= 4 && bom[0] == ((byte) 0xFF) && bom[1] == ((byte) 0xFE) && bom[2] == 0 && bom[3] == 0) {
						fileStream.read(new byte[4]); // skip BOM
						return readArgumentStream(new InputStreamReader(fileStream, "UTF-32LE"));
					} else if (amount >= 2 && bom[0] == ((byte) 0xFF) && bom[1] == ((byte) 0xFE)) {
						fileStream.read(new byte[2]); // skip BOM
						return readArgumentStream(new InputStreamReader(fileStream, "UTF-16LE"));
					} else if (amount >= 3 && bom[0] == ((byte) 0xEF) && bom[1] == ((byte) 0xBB) && bom[2] == ((byte) 0xBF)) {
						fileStream.read(new byte[3]); // skip BOM
						return readArgumentStream(new InputStreamReader(fileStream, "UTF-8"));
					} else if (amount >= 4 && bom[0] == 0 && bom[1] == 0 && bom[2] == ((byte) 0xFE) && bom[3] == ((byte) 0xFF)) {
						fileStream.read(new byte[4]); // skip BOM
						return readArgumentStream(new InputStreamReader(fileStream, "UTF-32BE"));
					}
				}
				return readArgumentStream(new InputStreamReader(fileStream));
			} finally {
				fileStream.close();
			}
		}
		/* Process argument that starts with '-bin:' or '-ref:', and remember all reflected and referenced binaries */
		else if (arg.startsWith("-bin:") || arg.startsWith("-ref:")) {
			boolean reflectedBin = arg.startsWith("-bin:");
			// Everything after the first ':' is a ';'-separated list, and blank entries are
			// skipped. For example, "-bin:a.jar; ;b.jar" adds a.jar and b.jar.
			String[] binaries = arg.substring(arg.indexOf(':') + 1).split(";");

			/* Perform static sanity checks */
			for (String binary : binaries) {
				if (!(binary = binary.trim()).equals("")) {
					if (binary.equals("#") || binary.equals("#*") || binary.equals("*") || binary.equals("*#")) {
						error(ResourceMessages.getMessage("InvalidBinaryName", binary));
						return false;
					} else {
						// In -ref:, a "*x.jar" entry puts x.jar in both lists. -bin: entries
						// always go to both lists, so a '*' there is rejected.
						boolean isReflectedBinary = reflectedBin;
						/* In -ref:, a '*' prefix marks a binary that is reflected as well */
						if (binary.startsWith("*")) {
							if (reflectedBin) {
								error(ResourceMessages.getMessage("InvalidReflectionBinaryName", binary));
								return false;
							}
							binary = binary.substring(1);
							isReflectedBinary = true;
						}
						/* Test that -bin:/-ref: don't list any binary more than once */
						if (referencedBinaries == null) {
							referencedBinaries = new ArrayList();
						}
						// Names are compared ignoring case across all -bin: and -ref: arguments,
						// so "A.jar" and "a.jar" count as the same binary.
						for (String sibling : (ArrayList<String>)referencedBinaries) {
							if (sibling.compareToIgnoreCase(binary) == 0) {
								error(ResourceMessages.getMessage("InvalidMultipleReferencedBinaryName", binary));
								return false;
							}
						}
						// referencedBinaries keeps command line order, which defines the loader
						// chain and the "<n>:" indices used in main.
						referencedBinaries.add(binary);
						if (isReflectedBinary) {
							if (reflectedBinaries == null) {
								reflectedBinaries = new ArrayList();
							}
							for (String sibling : (ArrayList<String>)reflectedBinaries) {
								if (sibling.compareToIgnoreCase(binary) == 0) {
									error(ResourceMessages.getMessage("InvalidMultipleReflectionBinaryName", binary));
									return false;
								}
							}
							reflectedBinaries.add(binary);
						}
					}
				}
			}
		} /* Handle the other options */
		else if (arg.startsWith("-add")) {
			// -add without ':' selects every referenced type. With patterns, only types whose
			// package matches one of them are selected.
			addReferences = true;
			if (arg.indexOf(':') != -1) {
				packagePrefixes = new ArrayList();
				String[] prefixes = arg.substring(arg.indexOf(':') + 1).split(";");
				for (String prefix : prefixes) {
					prefix = prefix.trim();
					String oldPrefix = prefix;
					// Each pattern must match the whole package name. "java.util*" becomes
					// "^java\.util.*$", which matches java.util and java.util.concurrent but not
					// javax.util. An empty pattern becomes "^$" and matches only the default
					// package.
					prefix = "^" + wildcardToRegex(prefix) + "$";
					if (!packagePrefixes.contains(prefix))
						packagePrefixes.add(prefix);
					else if (!oldPrefix.equals(""))
						warn(ResourceMessages.getMessage("IgnoringMultipleGivenPackagePrefix", oldPrefix));
				}
				// If the list yields no patterns at all, as with "-add:;", -add is switched off
				// instead of selecting everything.
				if (packagePrefixes.size() == 0) {
					addReferences = false;
					packagePrefixes = null;
				}
			}
		} else if (arg.startsWith("-out:")) {
			// Only an empty name is rejected here. main checks the directory and creates it after
			// all arguments are read.
			outputDir = arg.substring(arg.indexOf(':') + 1);
			if (outputDir.equals("")) {
				error(ResourceMessages.getMessage("InvalidOutputFolder", outputDir));
				return false;
			}
		} else if (arg.startsWith("-encoding:")) {
			String cSetName = arg.substring(arg.indexOf(':') + 1);
			// "default" and "locale" both select the platform default charset.
			if (cSetName.equals("default") || cSetName.equals("locale")) {
				outputEncoder = Charset.defaultCharset().newEncoder();
			} else {
				if (!Charset.isSupported(cSetName)) {
					error(ResourceMessages.getMessage("UnsupportedCharsetEncoding", cSetName));
					return false;
				}
				outputEncoder = Charset.forName(cSetName).newEncoder();
			}
			// Only these five names, compared ignoring case, get a byte order mark. Any other
			// charset name gets none, including aliases of these.
			if (cSetName.compareToIgnoreCase("UTF-16BE") == 0)
				bomBytes = new byte[] { (byte) 0xFE, (byte) 0xFF }; 
			else if (cSetName.compareToIgnoreCase("UTF-16LE") == 0)
				bomBytes = new byte[] { (byte) 0xFF, (byte) 0xFE }; 
			else if (cSetName.compareToIgnoreCase("UTF-8") == 0)
				bomBytes = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }; 
			else if (cSetName.compareToIgnoreCase("UTF-32BE") == 0)
				bomBytes = new byte[] { 0, 0, (byte) 0xFE, (byte) 0xFF }; 
			else if (cSetName.compareToIgnoreCase("UTF-32LE") == 0)
				bomBytes = new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 }; 
			else
				bomBytes = null;
		} else if (arg.startsWith("-locale:")) {
			// The locale applies from here on. Messages produced by earlier arguments stay in the
			// previous locale.
			String localeName = arg.substring(arg.indexOf(':') + 1);
			// "de_DE" gives language "de" and country "DE". A third part becomes the variant. More
			// than three parts pass the whole string as the language.
			String[] localeParts = localeName.split("\\.|_");
			
			if (localeParts.length == 1)
				Locale.setDefault(new Locale(localeParts[0]));
			else if (localeParts.length == 2)
				Locale.setDefault(new Locale(localeParts[0], localeParts[1]));
			else if (localeParts.length == 3)
				Locale.setDefault(new Locale(localeParts[0], localeParts[1], localeParts[2]));
			else
				Locale.setDefault(new Locale(localeName));
			// Since the locale changed, we reload resources
			ResourceMessages.reload();
		} else if (arg.startsWith("-version:")) {
			String vName = arg.substring(arg.indexOf(':') + 1);
			if (vName.equals("1.1"))
				javaVersion = 257;
			else if (vName.equals("1.2"))
				javaVersion = 258;
			else if (vName.equals("1.3"))
				javaVersion = 259;
			else if (vName.equals("1.4"))
				javaVersion = 260;
			else if (vName.equals("1.5"))
				javaVersion = 261;
			else if (vName.equals("1.6"))
				javaVersion = 262;
			else {
				// An unknown version does not stop argument processing. javaVersion keeps its
				// previous value, and the help text is shown after all arguments are read.
				error(ResourceMessages.getMessage("UnsupportedJavaVersion", vName));
				showUsage = true;
			}
		} else if (arg.equals("-listtypes")) {
			listTypes = true;
		} else if (arg.equals("-listenc")) {
			listEncodings = true;
		} else if (arg.equals("-listjre")) {
			listJre = true;
		} else if (arg.equals("-onlytypes")) {
			onlyTypes = true;
		} else if (arg.equals("-onlyvisible")) {
			// -onlyvisible and -public both set level 3. Among -public, -protected, -package and
			// -private, the last one given wins.
			visibility = 3;
		} else if (arg.equals("-noannotations")) {
			noAnnotations = true;
		} else if (arg.equals("-nojavalang")) {
			noJavaLang = true;
		} else if (arg.equals("-nopackage")) {
			noPackage = true;
		} else if (arg.equals("-noheaders")) {
			noHeaders = true;
		} else if (arg.equals("-public")) {
			visibility = 3;
		} else if (arg.equals("-protected")) {
			visibility = 2;
		} else if (arg.equals("-package")) {
			visibility = 1;
		} else if (arg.equals("-private")) {
			visibility = 0;
		} else if (arg.equals("-msgmode")) {
			messageMode = true;
		} else if (arg.equals("-stacktrace")) {
			printStackTrace = true;
		} else if (arg.equals("-?") || arg.equals("/?") || arg.equals("-help")) {
			// Returning false stops reading further arguments. main then prints the help and exits
			// with 0 unless an error was reported before.
			showUsage = true;
			return false;
		} else {
			/*
			 * Any remaining argument should be a type name.
			 */
			if (arg.charAt(0) == '-') {
				// arg has at least one character here, since empty arguments return at the top.
				error(ResourceMessages.getMessage("InvalidOption", arg));
				showUsage = true;
				return false;
			}
			if (typeNames == null)
				typeNames = new ArrayList();
			// typeNames is kept sorted, so names are processed in sorted order. A repeated name is
			// warned about and kept once.
			int index = Collections.binarySearch(typeNames, arg);
			if (index < 0)
				typeNames.add(-index - 1, arg);
			else
				warn(ResourceMessages.getMessage("IgnoringMultipleGivenTypename", arg));
		}
		return true;
	}

	/**
	 * Print a text line to stdOut.
	 * 
	 * @param message
	 *            the text line to write to the standard output stream.
	 */
	private static void printLine(String message) {
		if (!messageMode)
			stdOut.println(message);
	}

	/**
	 * Print a warning message.
	 * 
	 * @param message
	 *            the warning message to write.
	 */
	static void warn(String message) {
		logMessage(MessageKind.WARNING, message, null);
	}

	/**
	 * Print a warning message.
	 * 
	 * @param message
	 *            the warning message to write.
	 * @param cause
	 *            The throwable that caused the warning.
	 */
	private static void warnWithCause(String message, Throwable cause) {
		logMessage(MessageKind.WARNING, message, cause);
	}

	/**
	 * Print an error message.
	 * 
	 * @param message
	 *            the error message to write.
	 */
	private static void error(String message) {
		logMessage(MessageKind.ERROR, message, null);
	}

	/**
	 * Print an error message.
	 * 
	 * @param cause
	 *            The error that caused the error message.
	 */
	private static void errorCause(Throwable cause) {
		logMessage(MessageKind.ERROR, null, cause);
	}

	/**
	 * Print an error message.
	 * 
	 * @param message
	 *            the error message to write.
	 * @param cause
	 *            The error that caused the error message.
	 */
	private static void errorWithCause(String message, Throwable cause) {
		logMessage(MessageKind.ERROR, message, cause);
	}

	/**
	 * Return a short name of the class of a throwable for messages.
	 */
	private static String describeThrowable(Throwable cause) {
		Class causeClass = cause.getClass();
		
		if (causeClass == ProcessingException.class)
			return "RefException";
		else
			try {
				return causeClass.getSimpleName();
			} catch (Exception e) {
				try {
					return causeClass.toString();
				} catch (Exception e1) {
					return "???Exception";
				}
			}
	}

	/**
	 * Write a message and additional exception data to stdErr in CL or message
	 * mode.
	 * 
	 * @param kind
	 *            the message kind, e.g. informational, warning or error.
	 * @param message
	 *            the message string to write to stdErr.
	 * @param cause
	 *            the throwable that caused this error, may be null.
	 */
	private static void logMessage(MessageKind kind, String message, Throwable cause) {
		StringBuilder content = new StringBuilder();
		if (kind == MessageKind.ERROR)
			errorReported = true;
		
		if (!messageMode) {
			if (kind == MessageKind.ERROR)
				content.append(ResourceMessages.getMessage("ErrorStart"));
			else if (kind == MessageKind.WARNING)
				content.append(ResourceMessages.getMessage("WarningStart"));
		}
		// With no message, the cause's own text forms the first line and only the causes below it
		// are listed as reasons. With a message, the cause itself becomes the first reason line.
		if (message == null || message.equals("")) {
			if (cause != null) {
				if (ProcessingException.class.isAssignableFrom(cause.getClass())) {
					/* For RefExceptions we go with their message and no further details */
					content.append(cause.getMessage() + newline);
				} else if (cause.getMessage() == null || cause.getMessage().equals("")) {
					/* For everything else we print the exception class */
					content.append(describeThrowable(cause) + newline);
				} else {
					/* For all exceptions that provide additional messages, we use them */
					content.append(cause.getMessage());
					content.append(" (" + describeThrowable(cause) + ")" + newline);
				}
				if (printStackTrace)
					appendStackTrace(content, cause);
				// This advances past the cause already described, so the loop below does not
				// repeat it.
				cause = cause.getCause();
			} else
				content.append(newline);
		} else
			content.append(message + newline);
		
		while (cause != null) {
			content.append(ResourceMessages.getMessage("ReasonStart") + describeThrowable(cause));
			if (cause.getMessage() != null && !cause.getMessage().equals(""))
				content.append(": " + cause.getMessage());
			content.append(newline);
			if (printStackTrace) {
				appendStackTrace(content, cause);
			}
			cause = cause.getCause();
		}
		
		if (messageMode)
			emitMessage(kind, content.toString());
		else {
			// stdOut is flushed first so normal output and messages appear in order on a shared
			// console.
			stdOut.flush();
			stdErr.print(content.toString());
			stdErr.flush();
		}
	}

	/**
	 * Append the Java stack trace of a throwable as string to another string.
	 * 
	 * @param content
	 *            the string buffer to append to
	 * @param cause
	 *            the throwable to extract the stack trace from
	 */
	private static void appendStackTrace(StringBuilder content, Throwable cause) {
		for (StackTraceElement line : cause.getStackTrace()) {
			content.append("   at " + line.toString() + newline);
		}
	}

	/**
	 * Emit a message string in message mode to the errorOut stream.
	 * 
	 * @param kind
	 *            the message kind to use as message prefix as selected by
	 *            -msgmode.
	 * @param result
	 *            the message text to print as message suffix.
	 */
	private static void emitMessage(MessageKind kind, String result) {
		if (messageMode) {
			// Each message is written as one line "%kind%text". CR is dropped and LF becomes a
			// backspace. Leading backspaces and trailing backspaces, spaces and tabs are cut. For
			// example, "a\r\nb\n" is written as "a\bb".
			String pureText = result.replace("\r", "").replace('\n', '\b');
			while (pureText.startsWith("\b"))
				pureText = pureText.substring(1);
			while (pureText.endsWith("\b") || pureText.endsWith(" ") || pureText.endsWith("\t"))
				pureText = pureText.substring(0, pureText.length() - 1);
			String output = String.format("%%%s%%%s", kind.toString(),pureText);
			// errorOut uses UTF-8 when available, independent of the console encoding chosen in
			// main.
			errorOut.println(output);
			errorOut.flush();
		}
	}

	/**
	 * Load the binary or tree path represented by the string into a new class
	 * loader. Archives of this program are refused.
	 * 
	 * @param loader
	 *            the parent loader of the new class loader.
	 * @param filePath
	 *            the location path of the archive or tree root to load into the
	 *            class loader.
	 * @return a class loader that can resolve classes in the archive or class
	 *         path tree.
	 */
	private static ClassPathLoader loadClassPathEntry(ClassLoader loader, String filePath) throws ProcessingException {
		try {
			File archiveFile = new File(filePath);
			if (!archiveFile.exists()) {
				throw new FileNotFoundException(filePath);
			} else {
				if (!archiveFile.isDirectory()) {
					// An archive is opened and closed here only to check it and to refuse a
					// refused archive. Directories are accepted without this check.
					openJar(archiveFile).close();
				}
				return new ClassPathLoader(archiveFile, loader);
			}
		} catch (Exception ex) {
			// Any failure, including a missing file or a refused archive, is reported with the
			// same load message.
			throw new ProcessingException(ResourceMessages.getMessage("RefException.LoadBinaryFailed", filePath));
		}
	}

	/**
	 * Check if a file denotes a Java archive file.
	 * 
	 * @param archiveFile
	 *            the file to check.
	 * @return true if it is an existing .zip or .jar file that can be opened,
	 *         or false otherwise.
	 */
	private static boolean isArchive(File archiveFile) {
		/* Check if the archive has correct name ending */
		if (!archiveFile.exists() || !archiveFile.isFile()) {
			return false;
		} else {
			// The extension check ignores case, so ".JAR" passes. A file with another extension is
			// rejected even if it would open as an archive.
			String archPath = archiveFile.getName().toLowerCase();
			if (!archPath.endsWith(".jar") && !archPath.endsWith(".zip")) {
				return false;
			}
		}
		/* Check if the archive can be opened */
		try {
			openJar(archiveFile).close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The archive is opened without signature verification. The caller owns the returned JarFile
	 * and must close it. An archive whose manifest Implementation-Title equals the literal below
	 * is refused with a SecurityException.
	 */
	private static JarFile openJar(File archiveFile) throws IOException {
		/* Open the archive and check if it is the JavaRef implementation */
		JarFile jarFile = new JarFile(archiveFile, false);
		Manifest manifest;
		try {
			if ((manifest = jarFile.getManifest()) != null) {
				Attributes attributes = manifest.getMainAttributes();
				String implTitle;
				if ((implTitle = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE)) != null) {
					if (implTitle.equals("com.jalnolix.JavaRef")) {
						throw new SecurityException(ResourceMessages.getMessage("SecurityException.AccessForbidden", archiveFile.getAbsolutePath()));
					}
				}
			}
		} catch (IOException | SecurityException error) {
			jarFile.close();
			throw error;
		}
		return jarFile;
	}

	/**
	 * Store all archives and directories that contain JRE classes in list of
	 * archive/directory paths.
	 */
	private static void addSystemJars() throws IOException {
		// sun.boot.class.path and java.ext.dirs are set only by older runtimes. When they are
		// missing, a warning is given and fewer JRE binaries are known, so more classes report
		// runtimeVersion as their origin.
		String bootpath = System.getProperty("sun.boot.class.path");
		if (bootpath != null && !bootpath.equals("")) {
			// Entries that do not exist, or that are neither a directory nor an openable
			// .jar/.zip, are skipped without a message.
			for (String classPath : bootpath.split(File.pathSeparator)) {
				File classDir = new File(classPath);
				if (classDir.exists()) {
					if (classDir.isDirectory()) {
						addJarPath(classDir.getCanonicalPath());
					} else if (isArchive(classDir)) {
						addJarPath(classDir.getCanonicalPath());
					}
				}
			}
		} else {
			warn(ResourceMessages.getMessage("PropertyClassPathNotSet"));
		}
		String extpath = System.getProperty("java.ext.dirs");
		if (extpath != null && !extpath.equals("")) {
			addExtensionJars(extpath);
		} else {
			warn(ResourceMessages.getMessage("PropertyExtDirNotSet"));
		}
	}

	/**
	 * Collect all archives in extension directories of the runtime and store
	 * them in the list of archive/directory paths.
	 * 
	 * @param extpath
	 *            the path of the extension system directories.
	 */
	private static void addExtensionJars(String extpath) throws IOException {
		for (String extDir : extpath.split(File.pathSeparator)) {
			File extDirFile = new File(extDir);
			if (extDirFile.exists() && extDirFile.isDirectory()) {
				// Only archives directly inside an extension directory are added. Subdirectories
				// are not searched.
				for (File extJar : extDirFile.listFiles()) {
					if (extJar.isFile() && isArchive(extJar)) {
						addJarPath(extJar.getCanonicalPath());
					}
				}
			}
		}
	}

	/**
	 * Efficiently add an archive path to the list of archive paths, if it is
	 * not yet there.
	 */
	private static void addJarPath(String path) {
		// seenJarPaths is kept sorted only for the binary search. jarPaths keeps discovery order,
		// which -listjre prints. Paths compare exactly, so callers pass canonical paths.
		int index = Collections.binarySearch(seenJarPaths, path);
		if (index < 0) {
			seenJarPaths.add(-index - 1, path);
			jarPaths.add(path);
		}
	}

	/**
	 * Return the qualified name of a .class file pathname that is relative to
	 * the start directory.
	 * 
	 * @param classPath
	 *            the '/'-separated filename relative to the class path root of
	 *            a class resource file.
	 * @return the qualified class name that can be used to instantiate a class,
	 *         or null if the pathname does not denote a top-level class.
	 */
	static String classNameFromPath(String classPath, boolean qualify) {
		if (classPath == null || !classPath.endsWith(".class")) {
			return null;
		} else {
			// The 6 is the length of ".class". For example, "java/util/Map.class" gives
			// "java.util.Map", while "java/util/Map$Entry.class" and "a/package-info.class" give
			// null.
			String className = classPath.substring(0, classPath.length() - 6);
			if (className.indexOf('$') != -1)
				return null; // nested or anonymous class file
			else if (className.indexOf('-') != -1)
				return null; // no valid class name
			else
				return className.replace('/', '.');
		}
	}

	/**
	 * Collect the names of all classes defined in jar file or directory and
	 * store it in a map (qualified class name -> jar path).
	 * 
	 * @param filePath
	 *            the path name of archive file or directory to process.
	 * @param classMap
	 *            A map of all full names -> reference to the archive/directory
	 *            where the class is defined in.
	 * @param pathSet
	 *            A set of the already reported "name, path" keys, or null to
	 *            report nothing.
	 */
	private static void collectClassNames(String filePath, Map classMap, Set pathSet) throws IOException {
		File file = new File(filePath);
		if (!file.exists()) {
			throw new FileNotFoundException(filePath);
		}
		// The canonical path is used as the location, so different spellings of the same file
		// produce the same key.
		String canonPath = file.getCanonicalPath();
		if (file.isDirectory()) {
			file.listFiles(new ClassFileScanner(canonPath, classMap, pathSet));
		} else {
			JarFile jarFile = openJar(file);
			for (Enumeration entries = jarFile.entries(); entries.hasMoreElements();) {
				JarEntry entry = (JarEntry) entries.nextElement();
				if (!entry.isDirectory()) {
					String entryPath = entry.getName();
					String className = classNameFromPath(entryPath, true);
					if (className != null) {
						// The first binary that defines a name wins. Later definitions are only
						// warned about, once per "name, path" key, and only when pathSet is given.
						if (classMap.containsKey(className)) {
							String location = className + ", " + canonPath;
							if (pathSet != null && !pathSet.contains(location)) {
								pathSet.add(location);
								warn(ResourceMessages.getMessage("IgnoringMultipleDefinedType", className, canonPath));
							}
						} else
							classMap.put(className, canonPath);
					}
				}
			}
			jarFile.close();
		}
	}

	/**
	 * Load a type and write its source representation. Type names that have
	 * been processed before are ignored.
	 * 
	 * @param loader
	 *            the class loader to load the class with.
	 * @param className
	 *            the full binary Java name of the class to process.
	 * @param classLocation
	 *            the expected "name, location" key of the class, or null if
	 *            any location is accepted.
	 * @param referencedClass
	 *            the already loaded class, or null if the class shall be loaded
	 *            by name.
	 * @return true if the class has been processed successful, or false
	 *         otherwise.
	 */
	private static boolean processType(ClassLoader loader, String className, String classLocation, Class referencedClass) throws IOException {
		// Callers check definedTypes first, so a second call for the same name reports failure
		// instead of printing twice.
		if (definedTypes.containsKey(className))
			return false;
		// The name is recorded before the class is loaded, so a type that fails is never retried
		// by a later command line name or -add round. The null location is replaced below once the
		// actual class is known.
		definedTypes.put(className, classLocation);
		if (messageMode)
			emitMessage(MessageKind.INFO_REFLECTING_TYPE, className);
		else if (outputDir != null)
			printLine(ResourceMessages.getMessage("ReflectingTypeInfo", className));
		/*
		 * Load and check the type; any failure rejects the type.
		 */
		try {
			/* First check that the class name is no primitive type */
			if (primitiveNames.contains(className)) {
				error(ResourceMessages.getMessage("TypeIsInvalidPrimitiveType", className));
				return false;
			}
			/* Now load the class if it is not yet given as Class instance */
			if (referencedClass == null) {
				referencedClass = Class.forName(className, false, loader);
				// The location is checked only for classes loaded by name. The loader chain may
				// resolve the name from a different binary than the one expected.
				if (classLocation != null) {
					String checkString = typeKey(referencedClass);
					if (!classLocation.equals(checkString)) {
						// The +2 skips the ", " separator of the key.
						String typeLocation = classLocation.substring(classLocation.indexOf(',') + 2);
						String actualLocation = checkString.substring(checkString.indexOf(',') + 2);
						throw new ProcessingException(ResourceMessages.getMessage("TypeFromUnexpectedBinary", actualLocation, typeLocation));
					}
				}
			}
			/*
			 * Without an expected location, record the actual location of the
			 * class.
			 */
			if (classLocation == null) {
				classLocation = typeKey(referencedClass);
				definedTypes.put(className, classLocation);
			}
			/* The types of this program must not be reflected */
			if (className.startsWith("jalnolix.javaref.")
					|| referencedClass.equals(Program.class))
				throw new SecurityException(ResourceMessages.getMessage("SecurityException.AccessForbidden", className));
			if (referencedClass.isArray()) {
				error(ResourceMessages.getMessage("TypeIsInvalidArrayType", className));
				return false;
			}
			if (referencedClass.isLocalClass()) {
				error(ResourceMessages.getMessage("TypeIsInvalidLocalType", className));
				return false;
			}
			if (referencedClass.isAnonymousClass()) {
				error(ResourceMessages.getMessage("TypeIsInvalidAnonymousType", className));
				return false;
			}
			if (referencedClass.isPrimitive()) {
				error(ResourceMessages.getMessage("TypeIsInvalidPrimitiveType", className));
				return false;
			}
			if (referencedClass.isSynthetic()) {
				error(ResourceMessages.getMessage("TypeIsInvalidSyntheticType", className));
				return false;
			}
			if (referencedClass.getDeclaringClass() != null) {
				/* Nested classes are printed within their top-level class only */
				error(ResourceMessages.getMessage("TypeIsInvalidNestedType", className));
				return false;
			}
			/* Don't output inaccessible classes */
			if (!isVisibleFrom(referencedClass, accessLevelOf(referencedClass)))
				return false;
			/*
			 * A static class is treated as nested type as well
			 */
			if (Modifier.isStatic(referencedClass.getModifiers())) {
				error(ResourceMessages.getMessage("TypeIsInvalidNestedType", className));
				return false;
			}
			/* Reset indent */
			indent = "";
			/* Remember the package of the current class */
			currentPackage = packageNameOf(referencedClass, false);
		} catch (Exception error) {
			errorWithCause(ResourceMessages.getMessage("LoadTypeForReflection", className), error);
			return false;
		} catch (LinkageError error) {
			errorWithCause(ResourceMessages.getMessage("LoadTypeForReflection", className), error);
			return false;
		} catch (InternalError error) {
			errorWithCause(ResourceMessages.getMessage("LoadTypeForReflection", className), error);
			return false;
		}

		// The encoder must be set before the file name is built. escapeQualifiedName and
		// simpleNameOf escape through isPrintableCodePoint, which reads currentEncoder. File names
		// are therefore escaped against the platform default charset, not the -encoding charset.
		// indent and currentPackage, set just above, are shared static state and are reset for
		// each top-level type. appendTypeName reads currentPackage for -nopackage.
		currentEncoder = Charset.defaultCharset().newEncoder();

		String fullName = (outputDir != null) ? outputDir : "";
		if (currentPackage != null && !currentPackage.equals("")) {
			if (!fullName.equals(""))
				fullName += File.separatorChar;
			fullName = fullName + escapeQualifiedName(currentPackage).replace("\\u", "%").replace('.', File.separatorChar);
		}
		if (!fullName.equals(""))
			fullName += File.separatorChar;
		fullName += simpleNameOf(referencedClass, true).replace("\\u", "%") + ".java";

		/* Now create the disk file */
		if (outputDir != null) {
			String canonOut = new File(fullName).getParent();
			File outDir = new File(canonOut);
			// mkdirs creates the package directories. A path component that exists as a file makes
			// this fail.
			if (!outDir.exists() && !outDir.mkdirs() || !outDir.isDirectory()) {
				throw new IOException(ResourceMessages.getMessage("IOException.CreateDirectory", outDir.getPath()));
			}
			if (outputEncoder != null)
				currentEncoder = outputEncoder;
			else
				currentEncoder = Charset.defaultCharset().newEncoder();
						
			// The file is written in the charset of currentEncoder, the same encoder that decides
			// escaping, so every character left unescaped can be encoded.
			out = new PrintStream(fullName, currentEncoder.charset().toString());
			// The BOM bytes are written raw, before any text.
			if (bomBytes != null)
				out.write(bomBytes);
		} else {
			// The output encoder must match the output stream encoder
			currentEncoder = defaultEncoder;
			out = stdOut;
		}
		
		boolean failed = false;
		/* Write the source; on failure, the file is closed and deleted below */
		try {
			if (!noHeaders) {
				Date timeStamp = new Date();
				String theDate = DateFormat.getDateInstance(DateFormat.FULL).format(timeStamp);
				String theTime = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(timeStamp);
				out.println(ResourceMessages.getMessage("SourceFileHeader", escapeQualifiedName(new File(fullName).getName()), theDate + " "+ theTime).trim());
				out.println();
			}
			/* Print the package statement */
			if ((currentPackage != null) && !currentPackage.equals("")) {
				out.println("package " + escapeQualifiedName(currentPackage) + ";");
				out.println();
			}
			/* In message mode, print the origin of the class */
			if (messageMode)
				out.println(MessageFormat.format("/** {0} */", classOriginOf(referencedClass).replace('\\', '/')));
			/* Finally print the type declaration and write the result into the file */
			printTypeDecl(referencedClass, false);
			out.flush();

			// PrintStream records write errors instead of throwing them, so checkError is the only
			// way a failed write is noticed.
			if (outputDir != null && out.checkError())
				throw new IOException(ResourceMessages.getMessage("IOException.Write", fullName));
		} catch (Exception error) {
			errorCause(error);
			failed = true;
		} catch (LinkageError error) {
			errorCause(error);
			failed = true;
		} catch (InternalError error) {
			errorCause(error);
			failed = true;
		} finally {
			/* Close the disk file */
			if (outputDir != null) {
				try {
					out.close();
				} catch (Exception error) {
					if (!failed)
						errorCause(error);
					failed = true;
				}
				// out is reset even after a failure, so later printing never targets a closed
				// file.
				out = stdOut;
			}
		}

		/* If an error occured while writing to the file, delete the file */
		if (outputDir != null && failed) {
			// A partly written file is removed, so a failed type leaves no source file behind.
			File badFile = new File(fullName);
			badFile.delete();
		}

		if (!failed && messageMode)
			emitMessage(MessageKind.INFO_CREATED_SOURCE, fullName);

		if (failed)
			return false;
		else
			return true;
	}

	/**
	 * Print declaration source of a type, if it is allowed to.
	 * 
	 * @param cls
	 *            the class to print out.
	 * @param nested
	 *            true if the class is printed as a member of another type.
	 */
	private static void printTypeDecl(Class cls, boolean nested) {
		if (!cls.isSynthetic()) {
			// A nested type's binary name contains '$'. A declared class without one is skipped
			// with a warning.
			if (nested && cls.getName().indexOf('$') == -1) {
				warn(ResourceMessages.getMessage("IgnoringInvalidNestedType", cls.getName()));
				return;
			}
			/*
			 * Skip nested classes whose simple name ends with '$' and a number
			 */
			if (nested && cls.getSimpleName().matches(".*\\$[1-9]\\d*"))
				return;
			/* Skip types whose simple name is no valid identifier */
			if (!isJavaIdentifier(simpleNameOf(cls, false)))
				return;
			/* Print the declaration by kind of type */
			if (cls.isAnnotation()) {
				String typeName = simpleNameOf(cls, true);
				int accessLevel = accessLevelOf(cls);
				// See printModifierKeywords for the bit layout. The mask 9 below clears 1
				// (abstract) and 8 (static).
				int modifiers = classModifierBits(cls);
				/* Don't output inaccessible classes */
				if (isVisibleFrom(cls, accessLevel)) {
					/* abstract and static are implied */
					modifiers &= ~9;
					out.print(indent);
					printAnnotations(cls.getDeclaredAnnotations());
					printAccessModifier(cls.getDeclaringClass(), accessLevel);
					printModifierKeywords(modifiers);
					out.print("@interface " + typeName);
					// "{" is passed as an argument because a literal brace in a MessageFormat
					// pattern would start a format element. The output is newline, indent, "{",
					// newline.
					out.print(MessageFormat.format("{0}{1}{2}{0}", newline, indent, "{"));
					String outerIndent = indent;
					indent = indent + "\t";
					/* Print the nested types */
					for (Class nestedType : cls.getDeclaredClasses()) {
						printTypeDecl(nestedType, true);
					}
					/* Print the declared annotation fields */
					if (!onlyTypes) {
						for (Field field : cls.getDeclaredFields()) {
							printFieldDecl(field);
						}
						/* Print the annotation methods */
						for (Method method : cls.getDeclaredMethods()) {
							printMethodDecl(method);
						}
					}
					/* End the class declaration */
					indent = outerIndent;
					out.print(MessageFormat.format("{0}{1}{2}", indent, "}", newline));
				}
			} else if (cls.isInterface()) {
				printInterfaceDecl(cls);
			} else if (cls.isEnum()) {
				printEnumDecl(cls);
			} else if (cls.isAnonymousClass() || cls.isLocalClass() || cls.isSynthetic()) {
				/* Local and anonymous classes are not declared */
			} else {
				printClassDecl(cls);
			}
		}
	}

	/**
	 * Print a class definition source while considering parameters. That
	 * includes the modifiers, name, type parameters, base class, interfaces and
	 * body.
	 */
	private static void printClassDecl(Class refClass) {
		String typeName = simpleNameOf(refClass, true);
		int accessLevel = accessLevelOf(refClass);
		int modifiers = classModifierBits(refClass);
		/* Don't output inaccessible classes */
		if (!isVisibleFrom(refClass, accessLevel))
			return;
		/* Read relevant parameters */
		Type superType = refClass.getGenericSuperclass();
		// A superclass of Object is left out, so no "extends Object" is printed.
		if (superType == Object.class)
			superType = null;
		Type[] interfaceTypes = refClass.getGenericInterfaces();
		TypeVariable[] typeVars = refClass.getTypeParameters();
		/* Classes nested in interfaces are implicitly static */
		if (refClass.getDeclaringClass() != null && refClass.getDeclaringClass().isInterface()) {
			// 8 is the static bit.
			modifiers &= ~8;
		}
		out.print(indent);
		printAnnotations(refClass.getDeclaredAnnotations());
		printAccessModifier(refClass.getDeclaringClass(), accessLevel);
		printModifierKeywords(modifiers);
		out.print("class " + typeName);
		printTypeParams(typeVars, false);
		if (superType != null && superType != Object.class) {
			out.print(" extends ");
			printTypeName(superType);
		}
		printImplementsList(interfaceTypes);
		out.print(MessageFormat.format("{0}{1}{2}{0}", newline, indent, "{"));
		String outerIndent = indent;
		indent = indent + "\t";
		for (Class nestedType : refClass.getDeclaredClasses()) {
			printTypeDecl(nestedType, true);
		}
		if (!onlyTypes) {
			for (Field field : refClass.getDeclaredFields()) {
				printFieldDecl(field);
			}
			for (Constructor constructor : refClass.getDeclaredConstructors()) {
				printConstructorDecl(constructor);
			}
			for (Method method : refClass.getDeclaredMethods()) {
				printMethodDecl(method);
			}
		}
		indent = outerIndent;
		out.print(MessageFormat.format("{0}{1}{2}", indent, "}", newline));
	}

	/**
	 * Print an interface definition source while considering parameters. That
	 * includes the modifiers, name, type parameters, base interfaces and
	 * body.
	 */
	private static void printInterfaceDecl(Class intf) {
		String typeName = simpleNameOf(intf, true);
		int accessLevel = accessLevelOf(intf);
		int modifiers = classModifierBits(intf);
		/* Don't output inaccessible interfaces */
		if (!isVisibleFrom(intf, accessLevel))
			return;
		/* Read relevant parameters */
		Type[] interfaceTypes = intf.getGenericInterfaces();
		TypeVariable[] typeVars = intf.getTypeParameters();
		/* Ignore the abstract and static modifiers that are implied for interfaces */
		modifiers &= ~9;
		// The mask 9 applied above clears 1 (abstract) and 8 (static).
		out.print(indent);
		printAnnotations(intf.getDeclaredAnnotations());
		printAccessModifier(intf.getDeclaringClass(), accessLevel);
		printModifierKeywords(modifiers);
		out.print("interface " + typeName);
		printTypeParams(typeVars, false);
		printExtendsList(interfaceTypes);
		out.print(MessageFormat.format("{0}{1}{2}{0}", newline, indent, "{"));
		String outerIndent = indent;
		indent = indent + "\t";
		for (Class nestedType : intf.getDeclaredClasses()) {
			printTypeDecl(nestedType, true);
		}
		if (!onlyTypes) {
			for (Field field : intf.getDeclaredFields()) {
				printFieldDecl(field);
			}
			for (Method method : intf.getDeclaredMethods()) {
				printMethodDecl(method);
			}
		}
		indent = outerIndent;
		out.print(MessageFormat.format("{0}{1}{2}", indent, "}", newline));
	}

	/**
	 * Print an enum definition source while considering parameters.
	 */
	private static void printEnumDecl(Class refClass) {
		String typeName = simpleNameOf(refClass, true);
		int accessLevel = accessLevelOf(refClass);
		int modifiers = classModifierBits(refClass);
		/* Don't output inaccessible classes */
		if (!isVisibleFrom(refClass, accessLevel))
			return;
		/* Read relevant parameters */
		Type[] interfaceTypes = refClass.getGenericInterfaces();
		/* Ignore the abstract, final and static modifiers that are implied for enums */
		modifiers &= ~0xb;
		// The mask 0xb applied above is 1 | 2 | 8, clearing abstract, final and static.
		out.print(indent);
		printAnnotations(refClass.getDeclaredAnnotations());
		printAccessModifier(refClass.getDeclaringClass(), accessLevel);
		printModifierKeywords(modifiers);
		out.print("enum " + typeName);
		printImplementsList(interfaceTypes);
		ArrayList fields = null;

		/*
		 * If the enum has exactly one declared parameterized constructor that
		 * is not generic, then we will print an enum constant with arguments
		 * that can be determined from the assigned instance fields.
		 */
		if (refClass.getDeclaredConstructors().length == 1) {
			// Only an enum with a single constructor is considered. Its argument list is
			// reproduced from the instance fields that hold the same types.
			Constructor ctor = refClass.getDeclaredConstructors()[0];
			if (ctor.getTypeParameters().length == 0 && ctor.getGenericParameterTypes().length != 0) {
				fields = new ArrayList(ctor.getGenericParameterTypes().length);
				Class[] paramTypes = ctor.getParameterTypes();
				/*
				 * The first two parameters are the name and ordinal of the
				 * constant; stop at the first parameter that is not primitive-like
				 */
				matchParams: for (int paramIndex = 2; paramIndex < paramTypes.length && isPrimitiveLike(paramTypes[paramIndex]); paramIndex++) {
					// Each parameter type must map to exactly one declared field. Otherwise the
					// constructor arguments cannot be rebuilt from the fields.
					Class paramCls = paramTypes[paramIndex];
					/*
					 * Find the only field that has the declared type of the
					 * parameter
					 */
					Field matchField = null;
					for (Field field : refClass.getDeclaredFields()) {
						// A second field with the same type makes the parameter ambiguous, so
						// matching stops.
						if (field.getGenericType().equals(paramCls)) {
							if (matchField != null)
								break matchParams;
							matchField = field;
						}
					}
					/* Stop if a field of this type was already taken */
					for (int i = 0; i < fields.size(); i++) {
						// Two parameters of the same type would map to the same field, so matching
						// stops there too.
						if (((Field) fields.get(i)).getGenericType().equals(paramCls))
							break matchParams;
					}
					if (matchField != null)
						fields.add(matchField);
				}
				/* If not all parameters match, don't use them at all */
				if (fields.size() != ctor.getGenericParameterTypes().length)
					fields = null;
			}
		}
		out.print(MessageFormat.format("{0}{1}{2}{0}", newline, indent, "{"));
		String outerIndent = indent;
		indent = indent + "\t";
		int printed = 0;
		int matchIndex = 0;
		Field declFields[] = refClass.getDeclaredFields();
		Object[] enumConstants;
		try {
			// getEnumConstants initializes the enum. If the initializer throws, no constants are
			// printed but the rest of the body still is.
			enumConstants = refClass.getEnumConstants();
		} catch (ExceptionInInitializerError error) {
			// the enum cannot be initialized, so no constants are printed
			enumConstants = new Object[0];
			warnWithCause(ResourceMessages.getMessage("InitializeEnumFailed", typeName), error.getCause());
		}
		// canonicalFields runs parallel to enumConstants, so matchIndex walks both in step.
		Field canonicalFields[] = matchEnumFields(refClass, declFields, enumConstants);
		HashSet usedFields = new HashSet();
		for (Object enumConst : enumConstants) {
			// Constants are separated by ",\n".
			if (printed != 0) {
				out.println(",");
			}
			Field usedField = canonicalFields[matchIndex++];
			if (usedField != null)
				usedFields.add(usedField);
			printEnumConstant(enumConst, fields, usedField);
			printed = 1;
		}
		if (printed != 0) {
			out.println("");
		}
		// memberCount counts the members printed after the constants. Only the first one prints
		// the ";" that ends the constant list.
		int memberCount = 0;
		int valueFields = 0;
		for (Class nestedType : refClass.getDeclaredClasses()) {
			if (memberCount++ == 0) {
				out.println(indent + ";");
			}
			printTypeDecl(nestedType, true);
		}
		if (!onlyTypes) {
			for (Field field : refClass.getDeclaredFields()) {
				// skip the fields of the printed enum constants, synthetic fields and the $VALUES array
				int fieldModifiers = field.getModifiers();
				boolean skipField = (field.isSynthetic() || Modifier.isFinal(fieldModifiers) && Modifier.isStatic(fieldModifiers) && field.getName() == "$VALUES");
				if (!usedFields.contains(field) && !skipField) {
					if (memberCount++ == 0) {
						out.println(indent + ";");
					}
					printFieldDecl(field);
					valueFields++;
				}
			}
			for (Constructor ctor : refClass.getDeclaredConstructors()) {
				// skip synthetic constructors, and constructors without parameters if no fields were printed
				// A parameterless constructor is left out when no instance field was printed.
				boolean skipCtor = (ctor.isSynthetic() || (valueFields == 0 && ctor.getGenericParameterTypes().length == 0));
				if (!skipCtor) {
					if (memberCount++ == 0) {
						out.println(indent + ";");
					}
					printConstructorDecl(ctor);
				}
			}
			for (Method method : refClass.getDeclaredMethods()) {
				// skip synthetic methods and the canonical enum methods
				boolean skipMeth = method.isSynthetic() || method.isBridge();
				if (!skipMeth) {
					String methodName = method.getName();
					// valueOf(String) and values() of the enum's own type are declared implicitly
					// by every enum, so they are not printed.
					if (methodName == "valueOf") {
						skipMeth = (method.getReturnType() == method.getDeclaringClass() && method.getParameterTypes().length == 1 && method
								.getParameterTypes()[0] == String.class);
					} else if (methodName == "values") {
						skipMeth = (method.getReturnType().isArray() && method.getReturnType().getComponentType() == method.getDeclaringClass() && method
								.getParameterTypes().length == 0);
					}
				}
				if (!skipMeth) {
					if (memberCount++ == 0) {
						out.println(indent + ";");
					}
					printMethodDecl(method);
				}
			}
		}

		/* Finish printing the enum */
		indent = outerIndent;
		out.print(MessageFormat.format("{0}{1}{2}", indent, "}", newline));
	}

	/**
	 * Returns, for each enum constant, the field that declares it, trying three ways in turn. If
	 * all fail, the result is an array of nulls and callers fall back to toString.
	 */
	private static Field[] matchEnumFields(Class refClass, Field[] declFields, Object[] enumConstants) {
		/*
		 * Find the public static final field of the enum type whose value is
		 * each enum constant.
		 */
		Field[] matchingDefFields = new Field[enumConstants.length];
		try {
			int matchIndex = 0;
			for (Object enumConst : enumConstants) {
				for (Field field : declFields) {
					int fieldModif = field.getModifiers();
					if (Modifier.isPublic(fieldModif) && Modifier.isStatic(fieldModif) && Modifier.isFinal(fieldModif) && field.getType().equals(refClass)) {
						// Reading a public static final field of the enum type yields a constant,
						// which is compared with the one sought.
						if (field.get(null).equals(enumConst)) {
							matchingDefFields[matchIndex] = field;
							break;
						}
					}
				}
				if (matchingDefFields[matchIndex] == null) {
					break;
				}
				matchIndex++;
			}
			if (matchIndex == enumConstants.length)
				return matchingDefFields;
		} catch (IllegalAccessException error) {
			// try by name below
		}

		/*
		 * Alternatively, look up the fields by the names of the constants.
		 */
		try {
			int matchIndex = 0;
			for (Object enumConst : enumConstants) {
				// This throws NoSuchFieldException when a constant's toString differs from its
				// field name.
				matchingDefFields[matchIndex++] = refClass.getDeclaredField(enumConst.toString());
			}
			return matchingDefFields;
		} catch (NoSuchFieldException error) {
			// continue with the declaration order below
		}

		/* Match the constant fields by declaration order */
		int matchIndex = 0;
		// The fallback overwrites from index 0 in declaration order. It succeeds only if there are
		// at least as many matching fields as constants.
		for (Field field : declFields) {
			int fieldModif = field.getModifiers();
			if (Modifier.isPublic(fieldModif) && Modifier.isStatic(fieldModif) && Modifier.isFinal(fieldModif) && field.getType().equals(refClass)) {
				matchingDefFields[matchIndex++] = field;
				if (matchIndex == enumConstants.length) {
					return matchingDefFields;
				}
			}
		}

		/*
		 * If there are not enough constant fields, return an array of nulls
		 */
		return new Field[enumConstants.length];
	}

	private static Field findEnumField(Class enumClass, Field[] declFields, Object theEnum) {
		try {
			// The match is recomputed for every value. If the enum cannot be initialized, null is
			// returned and the caller prints the value's toString.
			Object[] constants = enumClass.getEnumConstants();
			Field[] matchFields = matchEnumFields(enumClass, declFields, constants);
			for (int i = 0; i < constants.length; i++) {
				if (constants[i].equals(theEnum))
					return matchFields[i];
			}
		} catch (ExceptionInInitializerError error) {
			// the enum cannot be initialized
		}
		return null;
	}

	/**
	 * Print an enum constant, with constructor arguments and class body if
	 * present.
	 */
	private static void printEnumConstant(Object theEnum, ArrayList fields, Field enumField) {
		// Without a matched field, the constant name comes from toString.
		String enumName = enumField != null ? enumField.getName() : theEnum.toString();
		Class refClass = theEnum.getClass();

		out.print(indent);
		if (enumField != null)
			printAnnotations(enumField.getDeclaredAnnotations());
		out.print(enumName);
		if (fields != null && fields.size() != 0) {
			// Print the constructor arguments from the matched fields
			out.print('(');
			int argCount = 0;
			for (Field fld : (ArrayList<Field>)fields) {
				if (argCount++ > 0) {
					out.print(",");
				}
				try {
					try {
						// setAccessible allows reading private fields. If it is refused, get may
						// still succeed for fields that are already accessible.
						fld.setAccessible(true);
					} catch (RuntimeException ex) {
						// ignore, maybe we have access anyway
					}
					printValueFull(null, fld.getGenericType(), fld.get(theEnum), false, true);
				} catch (IllegalAccessException ex) {
					printValueFull(null, fld.getGenericType(), null, false, true);
					out.print("/* no access */");
				} catch (LinkageError ex) {
					printValueFull(null, fld.getGenericType(), null, false, true);
					out.print("/* no access */");
				}
			}
			out.print(')');
		}
		// A constant with a class body is an anonymous subclass, whose members are printed inside
		// braces. No newline follows "}" because the caller prints "," or the line end.
		if (refClass.isAnonymousClass()) {
			// constants with a class body print the members of their class
			out.print(MessageFormat.format("{0}{1}{2}{0}", newline, indent, "{"));
			String outerIndent = indent;
			indent = indent + "\t";
			for (Class nestedType : refClass.getDeclaredClasses()) {
				printTypeDecl(nestedType, true);
			}
			if (!onlyTypes) {
				for (Field field : refClass.getDeclaredFields()) {
					printFieldDecl(field);
				}
				for (Constructor constructor : refClass.getDeclaredConstructors()) {
					printConstructorDecl(constructor);
				}
				for (Method method : refClass.getDeclaredMethods()) {
					printMethodDecl(method);
				}
			}
			indent = outerIndent;
			out.print(MessageFormat.format("{0}{1}", indent, "}"));
		}
	}

	/**
	 * Print the field source definition. That includes the name, modifiers and
	 * initializer, if present.
	 */
	private static void printFieldDecl(Field refField) {
		if (refField.isSynthetic()) {
			return;
		}

		String fldName = fieldName(refField, false);
		if (!isJavaIdentifier(fldName)) {
			// avoid to output any unprintable identifiers
			return;
		}
		fldName = fieldName(refField, true);

		int accessLevel = accessLevelOf(refField);
		int modifiers = fieldModifierBits(refField);
		/* Don't output invisible fields */
		if (!isVisibleLevel(accessLevel))
			return;
		/* Interface fields are implicitly static and final */
		if (refField.getDeclaringClass() != null && refField.getDeclaringClass().isInterface()) {
			// 0xa clears 2 (final) and 8 (static).
			modifiers &= ~0xa;
		}
		printAnnotations(refField.getDeclaredAnnotations());
		out.print(indent);
		printAccessModifier(refField.getDeclaringClass(), accessLevel);
		printModifierKeywords(modifiers);
		try {
			printTypeName(refField.getGenericType());
		} catch (GenericSignatureFormatError error) {
			// the generic signature is malformed, so the erased type is used
			Type typeRef = refField.getType();
			String typeName = typeString(typeRef, true);
			warn(ResourceMessages.getMessage("UsingErasedTypeForField", typeName, fldName));
			printTypeName(typeRef);
		}
		out.print(" " + fldName);
		// Only static final fields get an initializer, taken from the live value. Reading it
		// initializes the declaring class.
		if (Modifier.isStatic(refField.getModifiers()) && Modifier.isFinal(refField.getModifiers())) {
			try {
				try {
					refField.setAccessible(true);
				} catch (RuntimeException ex) {
					// ignore, maybe we have access anyway
				}
				printFieldInit(refField.getDeclaringClass(), refField.getType(), refField.get(null));
			} catch (IllegalAccessException ex) {
				// Without access, the type's default value is printed with a marker comment.
				printFieldInit(refField.getDeclaringClass(), refField.getType(), null);
				out.print(" /* no access */");
			} catch (LinkageError ex) {
				printFieldInit(refField.getDeclaringClass(), refField.getType(), null);
				out.print(" /* no access */");
			}
		}
		out.print(";" + newline);
	}

	/**
	 * Print the constructor source definition with an empty body.
	 */
	private static void printConstructorDecl(Constructor ctor) {
		/* skip synthetic constructor */
		if (ctor.isSynthetic()) {
			return;
		}

		String ctorName = constructorName(ctor, false);
		if (!isJavaIdentifier(ctorName)) {
			// avoid to generate any unprintable identifiers
			return;
		}

		int accessLevel = accessLevelOf(ctor);
		/* Don't output invisible constructor */
		if (!isVisibleLevel(accessLevel))
			return;
		/* Enum constructors are printed with package access */
		if (ctor.getDeclaringClass() != null && ctor.getDeclaringClass().isEnum()) {
			// Level 1 prints no access keyword. Enum constructors may not be public or protected.
			accessLevel = 1;
		}
		out.print(indent);
		printAnnotations(ctor.getDeclaredAnnotations());
		printAccessModifier(ctor.getDeclaringClass(), accessLevel);
		printModifierKeywords(0);
		/* Print the generic parameters of constructor */
		printTypeParams(ctor.getTypeParameters(), true);
		/* Print the method name and parameters */
		out.print(constructorName(ctor, true));
		boolean skipFirstParam = false;
		// The constructor of a non-static inner class has the outer instance as its first erased
		// parameter.
		if (ctor.getDeclaringClass().getDeclaringClass() != null) {
			/* For inner classes, we have to suppress the first parameter, the outer instance */
			skipFirstParam = !Modifier.isStatic(ctor.getDeclaringClass().getModifiers());
			/*
			 * If the generic parameter types already omit the outer instance,
			 * nothing is skipped
			 */
			if (skipFirstParam && ctor.getGenericParameterTypes().length < ctor.getParameterTypes().length) {
				// For example, Inner(int) may have erased types (Outer, int) but generic types
				// (int). Generic types shorter than erased ones already omit the outer instance,
				// so nothing is skipped.
				skipFirstParam = false;
			}
		}
		boolean hasVarargs = ctor.isVarArgs();
		printParameters(ctor.getParameterAnnotations(), ctor.getGenericParameterTypes(), skipFirstParam, hasVarargs);
		/* Print the exception list */
		printThrowsList(ctor.getGenericExceptionTypes());
		/* Print a stub implementation */
		out.print(MessageFormat.format("{0}{1}{2}{0}{1}{3}{0}", newline, indent, "{", "}"));
	}

	/**
	 * Print the method source definition. That includes the modifiers, type
	 * parameters, return type, name, parameters, annotation default, exceptions
	 * and an empty body if it is not abstract or native.
	 */
	private static void printMethodDecl(Method meth) {
		/* skip synthetic methods */
		if (meth.isSynthetic() || meth.isBridge()) {
			return;
		}

		String methName = methodName(meth, false);
		if (!isJavaIdentifier(methName)) {
			// skip unprintable identifiers
			return;
		}
		methName = methodName(meth, true);

		int accessLevel = accessLevelOf(meth);
		int modifiers = methodModifierBits(meth);
		/* Don't output invisible methods */
		if (!isVisibleLevel(accessLevel))
			return;
		/* Interface methods are implicitly abstract */
		if (meth.getDeclaringClass() != null && meth.getDeclaringClass().isInterface()) {
			// 1 is the abstract bit.
			modifiers &= ~1;
		}
		/* Print the method definition */
		out.print(indent);
		printAnnotations(meth.getDeclaredAnnotations());
		printAccessModifier(meth.getDeclaringClass(), accessLevel);
		printModifierKeywords(modifiers);
		/* Print the generic parameters of method */
		printTypeParams(meth.getTypeParameters(), true);
		/* Print the method return type,name and parameters */
		printTypeName(meth.getGenericReturnType());
		out.print(" " + methName);
		boolean hasVarargs = meth.isVarArgs();
		printParameters(meth.getParameterAnnotations(), meth.getGenericParameterTypes(), false, hasVarargs);
		/* Handle annotation defaults */
		Type annType = meth.getGenericReturnType();
		// getDefaultValue is non-null only for annotation members that declare a default.
		Object annDef = meth.getDefaultValue();
		if (annType != null && annDef != null) {
			out.print(" default ");
			printValue(null, annType, annDef);
		}
		/* Print the exception list */
		printThrowsList(meth.getGenericExceptionTypes());
		if (Modifier.isAbstract(meth.getModifiers()) || Modifier.isNative(meth.getModifiers())) {
			/* Print a semicolon to terminate the declaration of abstract/native methods */
			out.println(';');
		} else {
			/* Print a stub implementation */
			out.print(MessageFormat.format("{0}{1}{2}{0}{1}{3}{0}", newline, indent, "{", "}"));
		}
	}

	/**
	 * Print out the list of parameter definitions for a method, including
	 * annotations.
	 * 
	 * @param annots
	 *            array of method parameter annotations.
	 * @param paramTypes
	 *            array of parameter types.
	 * @param first
	 *            is true if the first element of paramTypes shall be ignored,
	 *            such as for inner class constructors.
	 * @param hasVarArgs
	 *            is true if the last parameter type shall be printed as
	 *            varargs.
	 */
	private static void printParameters(Annotation[][] annots, Type[] paramTypes, boolean first, boolean hasVarArgs) {
		int index = 0;
		int count = 0;

		/*
		 * Print out the parameters. Pay attention to skip the implicit outer
		 * instance pointer in a non-static inner class.
		 */
		out.print('(');
		for (Type paramType : paramTypes) {
			Annotation[] annot = null;
			// annots may be shorter than paramTypes. Parameters without an entry get no
			// annotations.
			if (annots != null && index < annots.length)
				annot = annots[index];
			index++;
			if (first) {
				// skip first parameter for inner class constructor
				first = false;
			} else {
				// print parameter type and annotations
				if (count++ > 0) {
					out.print(", ");
				}
				// Only the last parameter can be varargs. For example, a skipped outer parameter
				// followed by (int, String[]) prints "(int p1, String... pa)". Numbering counts
				// printed parameters only.
				boolean varArgs = hasVarArgs && index == paramTypes.length;
				// use dummy parameter names p1 ...,pn or pa for varargs
				String paramName = varArgs ? "pa" : String.format("p%d", count);
				printAnnotations(annot);
				if (varArgs) {
					// get component type for varargs
					Type type = paramType;
					if (paramType instanceof GenericArrayType) {
						type = ((GenericArrayType) type).getGenericComponentType();
					} else if (paramType instanceof Class && ((Class) type).isArray()) {
						type = ((Class) type).getComponentType();
					}
					printTypeName(type);
				} else {
					printTypeName(paramType);
				}
				if (varArgs) {
					out.print("...");
				} else {
					out.print(' ');
				}
				out.print(paramName);
			}
		}
		out.print(')');
	}

	/**
	 * Print a list of type variables between <>, separated by commata.
	 * 
	 * @param typeVars
	 *            the list of type variables to print out
	 * @param space
	 *            append a space character if method type definition.
	 */
	private static void printTypeParams(TypeVariable[] typeVars, boolean space) {
		if (typeVars != null && typeVars.length != 0) {
			int count = 0;
			out.print('<');
			for (TypeVariable tv : typeVars) {
				if (count++ > 0) {
					out.print(", ");
				}
				out.print(tv.getName());
				Type[] bounds = tv.getBounds();
				// A single Object bound is left out. Other bounds print as, for example, "<T
				// extends Number & Comparable<T>>".
				if (bounds != null && bounds.length != 0 && (bounds.length != 1 || bounds[0] != Object.class)) {
					int bcount = 0;
					out.print(" extends ");
					for (Type bound : bounds) {
						if (bcount++ > 0) {
							out.print(" & ");
						}
						printTypeName(bound);
					}
				}
			}
			out.print('>');
			if (space) {
				out.print(' ');
			}
		}
	}

	/**
	 * Emit a comma separated list of base interface types.
	 * 
	 * @param ifaces
	 *            the list of extended types.
	 */
	private static void printExtendsList(Type[] ifaces) {
		if (ifaces != null && ifaces.length != 0) {
			// An Object-only list is treated as no list.
			if (ifaces.length == 1 && ifaces[0] == Object.class)
				return;
			int count = 0;
			out.print(" extends ");
			for (Type iface : ifaces) {
				if (count++ > 0) {
					out.print(", ");
				}
				printTypeName(iface);
			}
		}
	}

	/**
	 * Emit a comma separated list of implemented types.
	 * 
	 * @param ifaces
	 *            the list of implemented types.
	 */
	private static void printImplementsList(Type[] ifaces) {
		if (ifaces != null && ifaces.length != 0) {
			int count = 0;
			out.print(" implements ");
			for (Type iface : ifaces) {
				if (count++ > 0) {
					out.print(", ");
				}
				printTypeName(iface);
			}
		}
	}

	/**
	 * Emit a comma separated list of thrown types.
	 * 
	 * @param ifaces
	 *            the list of thrown types.
	 */
	private static void printThrowsList(Type[] ifaces) {
		if (ifaces != null && ifaces.length != 0) {
			if (ifaces.length == 1 && ifaces[0] == Object.class)
				return;
			int count = 0;
			out.print(" throws ");
			for (Type iface : ifaces) {
				if (count++ > 0) {
					out.print(", ");
				}
				printTypeName(iface);
			}
		}
	}

	/**
	 * Print out a fully qualified basic or class/interface/array type name.
	 * 
	 * @param type
	 *            a type to print out.
	 */
	private static void printTypeName(Type type) {
		out.print(typeString(type, true));
	}

	/** 
	 * Print a field initializer statement.
	 * 
	 * @param owner the containing class that declares the field
	 * @param type the type of the field
	 * @param value the value to print as field initializer.
	 */
	private static void printFieldInit(Class owner, Type type, Object value) {
		if (type != null) {
			out.print(" = ");
			printValue(owner, type, value);
		}
	}

	/**
	 * Return whether a type, or the component type of an array type, is a
	 * primitive type, a wrapper type, String, Class or an enum type.
	 */
	private static boolean isPrimitiveLike(Type type) {
		while (type instanceof Class) {
			Class cls = (Class) type;
			if (cls.isArray()) {
				type = cls.getComponentType();
			} else if (primitiveTypes.contains(cls)) {
				return true;
			} else if ((cls == java.lang.Class.class) || cls.isEnum()) {
				return true;
			} else {
				break;
			}
		}
		return false;
	}

	/**
	 * Print out a field or enum value.
	 * 
	 * @param owner
	 *            the class that declares the value, or null.
	 * @param type
	 *            the type of the data item.
	 * @param value
	 *            the value to print.
	 */
	private static void printValue(Type owner, Type type, Object value) {
		printValueFull(owner, type, value, false, false);
	}

	/**
	 * Print out a field or enum value.
	 * 
	 * @param owner
	 *            the class that declares the value, or null.
	 * @param type
	 *            the type of the data item.
	 * @param value
	 *            the value to print.
	 * @param nonzero
	 *            always print array elements inline, even if all are zero.
	 * @param ctorArgs
	 *            prefix inline arrays with an array creation expression.
	 */
	private static void printValueFull(Type owner, Type type, Object value, boolean nonzero, boolean ctorArgs) {
		if (type instanceof Class) {
			Class typeCls = (Class) type;
			// first find any array
			if (typeCls.isArray() && value != null) {
				// if this first non-array component type can be printed, inline the initializer
				Class compType = typeCls;
				while (compType.isArray()) {
					compType = compType.getComponentType();
				}
				// Only arrays whose innermost type is primitive, a wrapper, String, an enum or an
				// annotation are written out. Other arrays fall through to the "too complex"
				// placeholder.
				if (primitiveTypes.contains(compType) || compType.isEnum() || compType == String.class || compType.isAnnotation()) {
					int first = 0, last = Array.getLength(value);
					// print an array initialization value sequence
					boolean isEmpty = !nonzero;
					// Leading default elements (null, '\0', false or numeric 0) are skipped only
					// to find out whether all elements are defaults.
					if (!nonzero) {
						if (!(typeCls.getComponentType().isPrimitive())) {
							while (first < last && Array.get(value, first) == null) {
								++first;
							}
						} else if (typeCls.getComponentType() == char.class) {
							while (first < last && Array.getChar(value, first) == '\0') {
								++first;
							}
						} else if (typeCls.getComponentType() == boolean.class) {
							while (first < last && Array.getBoolean(value, first) == false) {
								++first;
							}
						} else {
							// getDouble widens byte, short, int, long and float, so this single
							// loop covers all numeric arrays.
							while (first < last && Array.getDouble(value, first) == 0.0) {
								++first;
							}
						}
						// For example, an all-zero int[5] prints "new int[5]" and an all-zero
						// int[3] prints "{0,0,0}". Any non-default element puts every element
						// inline.
						isEmpty = first == last;
					}
					// inline the initialization unless a longer array has only default values
					if (!isEmpty || last <= 3) {
						if (ctorArgs) {
							// A bare "{...}" is only valid in declarations and annotations, so
							// constructor arguments get "new T[]". Inner elements are called with
							// ctorArgs false, since nested braces are valid inside an array
							// creation.
							out.printf("new %s[]", typeNameOf(typeCls.getComponentType()));
						}
						out.print('{');
						for (int i = 0; i < last; i++) {
							if (i != 0) {
								out.print(',');
							}
							printValueFull(owner, typeCls.getComponentType(), Array.get(value, i), nonzero, false);
						}
						out.print('}');
						return;
					} else {
						Class elementType = typeCls.getComponentType();
						int depth = 0;
						while (elementType.isArray()) {
							elementType = elementType.getComponentType();
							depth++;
						}
						// For example, an int[][] of length 4 with only null rows prints "new
						// int[4][]".
						out.printf("new %s[%d]", typeNameOf(elementType), last);
						while (depth-- != 0) {
							out.print("[]");
						}
						return;
					}
				}
			}

			if (typeCls == boolean.class) {
				if (value == null) {
					out.print("false");
				} else {
					out.print(((Boolean) value).toString());
				}
			} else if (typeCls == Boolean.class) {
				if (value == null) {
					out.print("null");
				} else {
					out.print(((Boolean) value).toString());
				}
			} else if (typeCls == byte.class) {
				if (value == null) {
					out.print("0");
				} else {
					out.print(((Byte) value).toString());
				}
			} else if (typeCls == Byte.class) {
				if (value == null) {
					out.print("null");
				} else {
					out.print(((Byte) value).toString());
				}
			} else if (typeCls == short.class) {
				if (value == null) {
					out.print("0");
				} else {
					out.print(((Short) value).toString());
				}
			} else if (typeCls == Short.class) {
				if (value == null) {
					out.print("null");
				} else {
					out.print(((Short) value).toString());
				}
			} else if (typeCls == int.class) {
				if (value == null) {
					out.print("0");
				} else {
					out.print(((Integer) value).toString());
				}
			} else if (typeCls == Integer.class) {
				if (value == null) {
					out.print("null");
				} else {
					out.print(((Integer) value).toString());
				}
			} else if (typeCls == long.class) {
				if (value == null) {
					out.print("0L");
				} else {
					// Longs get the L suffix so values beyond the int range still compile.
					out.print(((Long) value).toString() + 'L');
				}
			} else if (typeCls == Long.class) {
				if (value == null) {
					out.print("null");
				} else {
					out.print(((Long) value).toString() + 'L');
				}
			} else if (typeCls == char.class) {
				if (value == null) {
					out.print("'\\0'");
				} else {
					out.print('\'');
					printCharLiteral(((Character) value).charValue(), '\'');
					out.print('\'');
				}
			} else if (typeCls == Character.class) {
				if (value == null) {
					out.print("null");
				} else {
					out.print('\'');
					printCharLiteral(((Character) value).charValue(), '\'');
					out.print('\'');
				}
			} else if (typeCls == float.class) {
				if (value == null) {
					out.print("0.0f");
				} else {
					Float floatval = (Float) value;
					// owner is set only by printFieldInit. In Float's own fields, only values
					// strictly between MIN_VALUE and MAX_VALUE are printed as literals, since
					// naming java.lang.Float constants there would define them by themselves.
					if (owner != null && owner == Float.class) {
						// the values of the Float class itself are printed only inside this range
						if (floatval > Float.MIN_VALUE && floatval < Float.MAX_VALUE) {
							out.print(((Float) value).toString() + 'f');
						} else {
							out.print("0.0f /* not printable! */");
						}
					} else if (floatval.isNaN()) {
						// NaN and the infinities have no literal, so they are printed by constant
						// name.
						out.print("java.lang.Float.NaN");
					} else if (floatval == Float.MIN_VALUE) {
						out.print("java.lang.Float.MIN_VALUE");
					} else if (floatval == Float.MAX_VALUE) {
						out.print("java.lang.Float.MAX_VALUE");
					} else if (floatval == Float.NEGATIVE_INFINITY) {
						out.print("java.lang.Float.NEGATIVE_INFINITY");
					} else if (floatval == Float.POSITIVE_INFINITY) {
						out.print("java.lang.Float.POSITIVE_INFINITY");
					} else {
						out.print(((Float) value).toString() + 'f');
					}
				}
			} else if (typeCls == Float.class) {
				if (value == null) {
					out.print("null");
				} else {
					Float floatval = (Float) value;
					if (owner != null && owner == Float.class) {
						// the values of the Float class itself are printed only inside this range
						if (floatval > Float.MIN_VALUE && floatval < Float.MAX_VALUE) {
							out.print(((Float) value).toString() + 'f');
						} else {
							out.print("null /* not printable! */");
						}
					} else if (floatval.isNaN()) {
						out.print("java.lang.Float.NaN");
					} else if (floatval == Float.MIN_VALUE) {
						out.print("java.lang.Float.MIN_VALUE");
					} else if (floatval == Float.MAX_VALUE) {
						out.print("java.lang.Float.MAX_VALUE");
					} else if (floatval == Float.NEGATIVE_INFINITY) {
						out.print("java.lang.Float.NEGATIVE_INFINITY");
					} else if (floatval == Float.POSITIVE_INFINITY) {
						out.print("java.lang.Float.POSITIVE_INFINITY");
					} else {
						out.print(((Float) value).toString() + 'f');
					}
				}
			} else if (typeCls == double.class) {
				if (value == null) {
					out.print("0.0d");
				} else {
					Double doubleval = (Double) value;
					if (owner != null && owner == Double.class) {
						// the values of the Double class itself are printed only inside this range
						if (doubleval > Double.MIN_VALUE && doubleval < Double.MAX_VALUE) {
							out.print(((Double) value).toString() + 'd');
						} else {
							out.print("0.0d /* not printable! */");
						}
					} else if (doubleval.isNaN()) {
						out.print("java.lang.Double.NaN");
					} else if (doubleval == Double.MIN_VALUE) {
						out.print("java.lang.Double.MIN_VALUE");
					} else if (doubleval == Double.MAX_VALUE) {
						out.print("java.lang.Double.MAX_VALUE");
					} else if (doubleval == Double.NEGATIVE_INFINITY) {
						out.print("java.lang.Double.NEGATIVE_INFINITY");
					} else if (doubleval == Double.POSITIVE_INFINITY) {
						out.print("java.lang.Double.POSITIVE_INFINITY");
					} else {
						out.print(((Double) value).toString() + 'd');
					}
				}
			} else if (typeCls == Double.class) {
				if (value == null) {
					out.print("null");
				} else {
					Double doubleval = (Double) value;
					if (owner != null && owner == Double.class) {
						// the values of the Double class itself are printed only inside this range
						if (doubleval > Double.MIN_VALUE && doubleval < Double.MAX_VALUE) {
							out.print(((Double) value).toString() + 'd');
						} else {
							out.print("null /* not printable! */");
						}
					} else if (doubleval.isNaN()) {
						out.print("java.lang.Double.NaN");
					} else if (doubleval == Double.MIN_VALUE) {
						out.print("java.lang.Double.MIN_VALUE");
					} else if (doubleval == Double.MAX_VALUE) {
						out.print("java.lang.Double.MAX_VALUE");
					} else if (doubleval == Double.NEGATIVE_INFINITY) {
						out.print("java.lang.Double.NEGATIVE_INFINITY");
					} else if (doubleval == Double.POSITIVE_INFINITY) {
						out.print("java.lang.Double.POSITIVE_INFINITY");
					} else {
						out.print(((Double) value).toString() + 'd');
					}
				}
			} else if (typeCls == String.class) {
				if (value == null) {
					out.print("null");
				} else {
					out.print('"');
					for (char cv : ((String) value).toCharArray()) {
						printCharLiteral(cv, '"');
					}
					out.print('"');
				}
			} else if (typeCls == Class.class) {
				if (value == null) {
					out.print("null");
				} else {
					out.print(typeNameOf((Class) value) + ".class");
				}
			} else if (typeCls.isEnum()) {
				if (value == null) {
					out.print("null");
				} else {
					// An enum value prints as the qualified constant name, preferring the
					// declaring field's name over toString.
					out.print(typeNameOf(typeCls) + '.');

					Field canonicalField = findEnumField(typeCls, typeCls.getDeclaredFields(), value);
					if (canonicalField != null) {
						out.print(canonicalField.getName());
					} else {
						out.print(value.toString());
					}
				}
			} else if (typeCls.isAnnotation()) {
				// Annotation-typed values print as an annotation expression.
				printAnnotation((Annotation) value);
			} else {
				if (value == null) {
					out.print("null");
				} else {
					// The null placeholder keeps the generated source compilable.
					out.print("null /* too complex */");
				}
			}
		} else {
			if (value == null) {
				out.print("null");
			} else {
				out.print("null /* too complex */");
			}
		}
	}

	/**
	 * Print a character of a character or string literal, escaped where
	 * needed.
	 * 
	 * @param cv
	 *            the code point value of the character to print to out.
	 * @param quote
	 *            the enclosing quote character that needs escaping.
	 */
	private static void printCharLiteral(int cv, char quote) {
		if (isPrintableCodePoint(cv)) {
			// Only the enclosing quote and the backslash are escaped, so a "'" inside a string
			// literal stays as it is.
			if (cv == quote || cv == '\\') {
				out.printf("%c%c", '\\', (char) cv);
			} else {
				out.print(Character.toChars(cv));
			}
		} else if (cv == 0) {
			out.print("\\0");
		} else if (cv == '\b') {
			out.print("\\b");
		} else if (cv == '\f') {
			out.print("\\f");
		} else if (cv == '\n') {
			out.print("\\n");
		} else if (cv == '\r') {
			out.print("\\r");
		} else if (cv == '\t') {
			out.print("\\t");
		} else {
			char[] cva = Character.toChars(cv);
			for (char cx : cva) {
				out.printf("\\u%04x", (int) cx);
			}
		}
	}

	/**
	 * Determine whether a specific string is a valid Java identifier that is
	 * no primitive type name.
	 */
	private static boolean isJavaIdentifier(String id) {
		int l = id.length(), i = 0;
		// Primitive names are rejected because escapeName never wraps them in '$'. Other keywords
		// pass and are escaped later.
		if (l == 0) {
			return false;
		} else if (primitiveNames.contains(id.substring(0, l))) {
			// primitive type names cannot be escaped
			return false;
		} else if (Character.isJavaIdentifierStart(id.charAt(i++)) == false) {
			return false;
		} else {
			while (i < l) {
				if (Character.isJavaIdentifierPart(id.charAt(i++)) == false) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Return the key identifying the origin of the specified class.
	 * 
	 * @param toFindClass
	 *            the Class to find the location of.
	 * @return the binary type name and the origin of the class as
	 *         "binary, location".
	 */
	private static String typeKey(Class toFindClass) {
		return toFindClass.getName() + ", " + classOriginOf(toFindClass);
	}

	/**
	 * Return the origin of the specified class: the path of the given binary
	 * it was loaded from, the path of the JRE binary that contains it, or the
	 * runtime version.
	 * 
	 * @param clsCompType
	 *            the class or array type to find the origin of.
	 * @return the canonical path of the binary, or the runtime version if no
	 *         binary is known.
	 */
	private static String classOriginOf(Class clsCompType) {
		Class refClass = clsCompType;

		// get the component type of arrays
		if (clsCompType.isArray()) {
			refClass = clsCompType.getComponentType();
		}

		// classes loaded from a given binary know its path
		ClassLoader loader;
		// Classes from a ClassPathLoader report that loader's path. All other classes are looked
		// up in the JRE binaries index.
		if ((loader = refClass.getClassLoader()) != null && loader.getClass() == ClassPathLoader.class) {
			ClassPathLoader refLoader = (ClassPathLoader) loader;
			return refLoader.canonicalPath;
		} else {
			// The index is built on first use. addSystemJars appends to jarPaths, the same list
			// -listjre prints.
			if (classOrigins == null) {
				try {
					addSystemJars();
				} catch (IOException error) {
					// without the JRE binaries, we don't have locations
				}
				// Map all classes in the JRE binaries to their binaries
				classOrigins = new HashMap();
				for (String origin : (ArrayList<String>) jarPaths) {
					try {
						collectClassNames(origin, classOrigins, null);
					} catch (IOException error) {
						// ignore files that do not exist or aren't JARs
					}
				}
			}
			// look up nested classes by their top-level class
			while (refClass.getDeclaringClass() != null) {
				// The index holds only top-level names, so nested classes are looked up through
				// their outermost class.
				refClass = refClass.getDeclaringClass();
			}
			String location;
			if ((location = (String) classOrigins.get(refClass.getName())) != null) {
				return location;
			}
		}

		// no known binary
		return runtimeVersion;
	}

	/**
	 * Return the package name of a class, taken from its top-level class.
	 * 
	 * @param refClass
	 *            the class whose package is returned.
	 * @param escape not used; the package name is never escaped
	 * @return the package that contains the named class or the empty string.
	 */
	private static String packageNameOf(Class refClass, boolean escape) {
		/* The name of the top-level class defines its inner classes */
		while (refClass.getDeclaringClass() != null) {
			refClass = refClass.getDeclaringClass();
		}
		String nsName = refClass.getName();
		/* Check if there is an anonymous or local class definition present */
		int classPos = -1;
		// For example, "a.b.C$1" gives "a.b". A class in the default package gives "".
		if ((classPos = nsName.indexOf('$')) != -1) {
			nsName = nsName.substring(0, classPos);
		}
		/* Get the package name */
		int namePos = -1;
		if ((namePos = nsName.lastIndexOf('.')) == -1) {
			return "";
		} else {
			nsName = nsName.substring(0, namePos);
			/* Return result as-is (no escaping for packages) */
			return nsName;
		}
	}

	/* Name helpers, optionally escaped */
	private static String simpleNameOf(Class cls, boolean esc) {
		String name = cls.getSimpleName();

		if (esc)
			return escapeName(name);
		else
			return name;
	}

	private static String fieldName(Field field, boolean esc) {
		String name = field.getName();

		if (esc)
			return escapeName(name);
		else
			return name;
	}

	private static String methodName(Method method, boolean esc) {
		String name = method.getName();

		if (esc)
			return escapeName(name);
		else
			return name;
	}

	private static String constructorName(Constructor ctor, boolean esc) {
		String name;

		Class declCls = ctor.getDeclaringClass();
		if (declCls != null) {
			name = declCls.getSimpleName();
		} else {
			name = ctor.getName();
		}

		if (esc)
			return escapeName(name);
		else
			return name;
	}

	/**
	 * Return the passed qualified name with the component names escaped.
	 * 
	 * @param fqName
	 *            the qualified typename to escape.
	 * @return the escaped qualified typename.
	 */
	private static String escapeQualifiedName(String fqName) {
		StringBuilder result = new StringBuilder(fqName.length() + 3);
		StringBuilder part = null;
		for (char ch : fqName.toCharArray()) {
			// Only the parts between the separators . < > [ ] are escaped. For example,
			// "a.class.B" becomes "a.$class$.B".
			if (".<>[]".indexOf(ch) != -1) {
				if (part != null) {
					result.append(escapeName(part.toString()));
					part = null;
				}
				result.append(ch);
			} else {
				if (part == null)
					part = new StringBuilder();
				part.append(ch);
			}
		}
		if (part != null)
			result.append(escapeName(part.toString()));
		return result.toString();
	}

	/**
	 * Escape a name for Java source: keywords that are no primitive type names
	 * are enclosed in '$', characters that cannot be printed are written as
	 * Unicode escapes.
	 * 
	 * @param name
	 *            the name to escape.
	 * @return the escaped name.
	 */
	private static String escapeName(String name) {
		// For example, "class" becomes "$class$". A keyword is wrapped and never escaped character
		// by character.
		if (keywords.contains(name) && !primitiveNames.contains(name)) {
			return "$" + name + "$";
		} else {
			StringBuffer buf = new StringBuffer(name.length());
			for (int i = 0; i < name.length(); i++) {
				char ch = name.charAt(i);
				if (isPrintableCodePoint(ch)) {
					buf.append(ch);
				} else {
					String base16 = Integer.toHexString(ch);
					buf.append("\\u");
					buf.append("0000".substring(base16.length()));
					buf.append(base16);
				}
			}
			return buf.toString();
		}
	}

	/**
	 * Return whether the specified code point can be printed without escaping
	 * in the output encoding: it must be no control character, encodable,
	 * and a letter, digit, space separator, punctuation or symbol.
	 * 
	 * @param code
	 *            the code point to analyze
	 * @return true if the code point can be output as-is or false if it must be
	 *         escaped.
	 */
	private static boolean isPrintableCodePoint(int code) {
		if (Character.isISOControl(code)) {
			return false;
		} else {
			String text = new String(Character.toChars(code));
			// The result depends on currentEncoder, so the same name may be escaped in one output
			// file and not in another.
			if (!currentEncoder.canEncode(text)) {
				return false;
			} else if (Character.isLetterOrDigit(code)) {
				return true;
			} else {
				int ctype = Character.getType(code);
				switch (ctype) {
				case Character.SPACE_SEPARATOR:
				case Character.DASH_PUNCTUATION:
				case Character.START_PUNCTUATION:
				case Character.END_PUNCTUATION:
				case Character.CONNECTOR_PUNCTUATION:
				case Character.OTHER_PUNCTUATION:
				case Character.INITIAL_QUOTE_PUNCTUATION:
				case Character.FINAL_QUOTE_PUNCTUATION:
				case Character.MATH_SYMBOL:
				case Character.CURRENCY_SYMBOL:
				case Character.MODIFIER_SYMBOL:
				case Character.OTHER_SYMBOL:
					return true;
				default:
					return false;
				}
			}
		}
	}

	/**
	 * Return whether a class and all its declaring classes have at least the
	 * minimum access level.
	 * 
	 * @param refClass
	 *            the class to test.
	 * @param accLevel
	 *            the access level of the class.
	 */
	private static boolean isVisibleFrom(Class refClass, int accLevel) {
		// with private visibility, everything is visible
		if (visibility == 0)
			return true;
		// Walks outward through the declaring classes. For example, with -public, a public class
		// nested in a package-private class is not visible.
		Class clss = refClass;
		while (clss != null) {
			if (accLevel < visibility)
				return false;
			clss = clss.getDeclaringClass();
			accLevel = accessLevelOf(clss);
		}
		return true;
	}

	/**
	 * Return whether the specified access level is not lower than the minimum
	 * access level for output.
	 * 
	 * @param level
	 *            the access level to test.
	 * @return true if the level is inside the limit currently set by the
	 *         access options or false if it is below.
	 */
	private static boolean isVisibleLevel(int level) {
		if (level >= visibility) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Print annotations, each followed by a space, unless -noannotations is
	 * given.
	 */
	private static void printAnnotations(Annotation[] annotations) {
		if (noAnnotations || annotations == null || annotations.length == 0) {
			return;
		} else {
			for (Annotation annotation : annotations) {
				printAnnotation(annotation);
				out.print(' ');
			}
		}
	}

	/**
	 * Print an annotation with the values that differ from their defaults.
	 */
	private static void printAnnotation(Annotation annotation) {
		if (annotation == null) {
			return;
		}
		Class annotationType = annotation.annotationType();
		out.printf("@%s", typeNameOf(annotationType));
		int valcount = 0;
		// Only members whose value differs from their default are printed.
		for (Method meth : annotationType.getDeclaredMethods()) {
			try {
				// exclude the methods of the Annotation interface
				if (meth.getDeclaringClass() != Annotation.class) {
					Type type = meth.getGenericReturnType();
					// invoke returns the member value from the annotation instance. Any exception
					// skips just that member.
					Object val = meth.invoke(annotation);
					if (!(val == null && meth.getDefaultValue() == null)) {
						if (val != null && meth.getDefaultValue() != null) {
							Class valueClass = val.getClass();
							// skip values that equal the default value
							if (!valueClass.equals(meth.getDefaultValue().getClass())) {
								// the property is not assigned the default value
							} else if (valueClass.isArray()) {
								Class compType = valueClass.getComponentType();
								if (compType == boolean.class) {
									boolean[] values = (boolean[]) val, defaults = (boolean[]) meth.getDefaultValue();
									if (Arrays.equals(values, defaults))
										continue;
								} else if (compType == byte.class) {
									byte[] values = (byte[]) val, defaults = (byte[]) meth.getDefaultValue();
									if (Arrays.equals(values, defaults))
										continue;
								} else if (compType == char.class) {
									char[] values = (char[]) val, defaults = (char[]) meth.getDefaultValue();
									if (Arrays.equals(values, defaults))
										continue;
								} else if (compType == double.class) {
									double[] values = (double[]) val, defaults = (double[]) meth.getDefaultValue();
									if (Arrays.equals(values, defaults))
										continue;
								} else if (compType == float.class) {
									float[] values = (float[]) val, defaults = (float[]) meth.getDefaultValue();
									if (Arrays.equals(values, defaults))
										continue;
								} else if (compType == int.class) {
									int[] values = (int[]) val, defaults = (int[]) meth.getDefaultValue();
									if (Arrays.equals(values, defaults))
										continue;
								} else if (compType == long.class) {
									long[] values = (long[]) val, defaults = (long[]) meth.getDefaultValue();
									if (Arrays.equals(values, defaults))
										continue;
								} else if (compType == short.class) {
									short[] values = (short[]) val, defaults = (short[]) meth.getDefaultValue();
									if (Arrays.equals(values, defaults))
										continue;
								} else {
									Object[] values = (Object[]) val, defaults = (Object[]) meth.getDefaultValue();
									if (Arrays.deepEquals(values, defaults))
										continue;
								}
								// the assigned array differs from the default value array
							} else if (val != meth.getDefaultValue()) {
								if (val.equals(meth.getDefaultValue())) {
									continue;
								} else {
									// the assigned value is not equal to the default value
								}
							} else {
								// the assigned value is referentially equal to the default value
								continue;
							}
						}
						// print the value that differs from the default
						if (valcount++ == 0) {
							out.print('(');
						} else {
							out.print(',');
						}
						// "value=" is left out when value is the annotation's only member.
						if (!meth.getName().equals("value") || annotationType.getDeclaredMethods().length > 1) {
							out.print(meth.getName() + '=');
						}
						// nonzero is true, so arrays are always written as "{...}", since
						// annotation values cannot use "new".
						printValueFull(null, type, val, true, false);
					}
				}
			} catch (Exception ex) {
				// ignore any problematic annotation members
			}
		}
		if (valcount != 0) {
			out.print(')');
		}
	}

	/**
	 * Return the access level of a class: 3 public, 2 protected, 1 package,
	 * 0 private or null.
	 * 
	 * @param clss
	 *            the class to get the access level from.
	 * @return the access level for the passed class.
	 */
	private static int accessLevelOf(Class clss) {
		if (clss == null) {
			return 0;
		} else {
			int mod = clss.getModifiers();
			if (Modifier.isPublic(mod))
				return 3;
			else if (Modifier.isProtected(mod))
				return 2;
			else if (Modifier.isPrivate(mod))
				return 0;
			else
				return 1; // package default access
		}
	}

	/**
	 * Return the access level of a field, constructor or method: 3 public,
	 * 2 protected, 1 package, 0 private or null.
	 * 
	 * @param member
	 *            the member to get the access level from.
	 * @return the access level for the passed member.
	 */
	private static int accessLevelOf(Member member) {
		if (member == null) {
			return 0;
		} else {
			int mod = member.getModifiers();
			if (Modifier.isPublic(mod))
				return 3;
			else if (Modifier.isProtected(mod))
				return 2;
			else if (Modifier.isPrivate(mod))
				return 0;
			else
				return 1; // package default access
		}
	}

	/**
	 * Print the access modifier keyword for an access level.
	 * 
	 * @param outer
	 *            the declaring class; members of interfaces get no access
	 *            modifier.
	 * @param ac
	 *            the access level.
	 */
	private static void printAccessModifier(Class outer, int ac) {
		// do not print access modifiers for interface members
		if (outer != null && outer.isInterface())
			return;

		// Level 1 prints nothing, which is package access.
		if (ac == 3)
			out.print("public ");
		else if (ac == 2)
			out.print("protected ");
		else if (ac == 0)
			out.print("private ");
	}

	/**
	 * Return the abstract, final, static and strictfp modifiers of a class as
	 * bits for printModifierKeywords.
	 * 
	 * @param cls
	 *            the class, may be null.
	 * @return the modifier bits.
	 */
	private static int classModifierBits(Class cls) {
		// These bits are this program's own layout, read by printModifierKeywords. They are not
		// the values of java.lang.reflect.Modifier.
		int bits = 0;

		if (cls != null) {
			int mod = cls.getModifiers();
			if (Modifier.isAbstract(mod))
				bits |= 1;
			if (Modifier.isFinal(mod))
				bits |= 2;
			if (Modifier.isStatic(mod))
				bits |= 8;
			if (Modifier.isStrict(mod))
				bits |= 0x10;
		}

		return bits;
	}

	/**
	 * Return the abstract, final, static, transient and volatile modifiers of
	 * a field as bits for printModifierKeywords.
	 * 
	 * @param fld
	 *            the field, may be null.
	 * @return the modifier bits.
	 */
	private static int fieldModifierBits(Field fld) {
		int bits = 0;

		if (fld != null) {
			int mod = fld.getModifiers();
			if (Modifier.isAbstract(mod))
				bits |= 1;
			if (Modifier.isFinal(mod))
				bits |= 2;
			if (Modifier.isStatic(mod))
				bits |= 8;
			if (Modifier.isTransient(mod))
				bits |= 0x40;
			if (Modifier.isVolatile(mod))
				bits |= 0x80;
		}

		return bits;
	}

	/**
	 * Return the abstract, final, native, static, strictfp, synchronized and
	 * default modifiers of a method as bits for printModifierKeywords.
	 * 
	 * @param meth
	 *            the method, may be null.
	 * @return the modifier bits.
	 */
	private static int methodModifierBits(Method meth) {
		int bits = 0;

		if (meth != null) {
			int mod = meth.getModifiers();
			if (Modifier.isAbstract(mod))
				bits |= 1;
			if (Modifier.isFinal(mod))
				bits |= 2;
			if (Modifier.isNative(mod))
				bits |= 4;
			if (Modifier.isStatic(mod))
				bits |= 8;
			if (Modifier.isStrict(mod))
				bits |= 0x10;
			if (Modifier.isSynchronized(mod))
				bits |= 0x20;
			if (meth.isDefault())
				bits |= 0x100;
		}

		return bits;
	}

	/**
	 * Print out the modifier keywords.
	 * 
	 * @param mod
	 *            the modifier bits: 1 abstract, 2 final, 4 native, 8 static,
	 *            0x10 strictfp, 0x20 synchronized, 0x40 transient, 0x80
	 *            volatile, 0x100 default.
	 */
	private static void printModifierKeywords(int mod) {
		// The keywords are always printed in this order, whatever order the bits were set in.
		if ((mod & 8) != 0)
			out.print("static ");
		if ((mod & 1) != 0)
			out.print("abstract ");
		if ((mod & 2) != 0)
			out.print("final ");
		if ((mod & 4) != 0)
			out.print("native ");
		if ((mod & 0x20) != 0)
			out.print("synchronized ");
		if ((mod & 0x40) != 0)
			out.print("transient ");
		if ((mod & 0x80) != 0)
			out.print("volatile ");
		if ((mod & 0x10) != 0)
			out.print("strictfp ");
		if ((mod & 0x100) != 0)
			out.print("default ");
	}

	/**
	 * Calculates the escaped name of the specified type that can be used as
	 * part of another type or method declaration.
	 * 
	 * @param type
	 *            the type to generate the type name for, maybe a simple class,
	 *            an interface or array
	 * @return the type name that can be used in a qualified identifier.
	 */
	private static String typeNameOf(Type type) {
		// typeNameOf and typeString both produce the fully escaped name.
		StringBuilder buf = new StringBuilder();
		appendTypeName(buf, type, true, true);
		return buf.toString();
	}

	/**
	 * Calculates the escaped name of the specified type that can be used as
	 * part of another type or method declaration.
	 * 
	 * @param type
	 *            the type to generate the type name for, maybe a simple class,
	 *            an interface or array
	 * @param esc
	 *            not used; the name is always escaped.
	 * @return the type name that can be used in a qualified identifier.
	 */
	private static String typeString(Type type, boolean esc) {
		StringBuilder buf = new StringBuilder();
		appendTypeName(buf, type, true, true);
		return buf.toString();
	}

	/**
	 * Append the name of the specified type that can be used as part of another
	 * type or method declaration. The -nojavalang and -nopackage options are
	 * applied, and with -add the referenced classes are selected for output.
	 * 
	 * @param type
	 *            the type to generate the type name for, maybe a simple class,
	 *            an interface or array
	 * @param esc
	 *            escape the name of all types that are appended.
	 * @param qual
	 *            not used.
	 */
	private static void appendTypeName(StringBuilder buf, Type type, boolean esc, boolean qual) {
		// The start position lets an InternalError discard everything this call appended and
		// replace it with "defect_type".
		int indexPos = buf.length();

		try {
			if (type instanceof ParameterizedType) {
				ParameterizedType ptyp = (ParameterizedType) type;
				Type owner = ptyp.getOwnerType();
				if (owner != null) {
					// decide whether the owner type is printed as qualifier
					boolean handleOutside = true;
					if (owner instanceof ParameterizedType) {
						// the owner is omitted if all its type arguments are type variables declared by the owner itself, up the owner chain
						ParameterizedType pOwner = (ParameterizedType) owner;
						// The owner is left out when all its type arguments are its own type
						// variables, up the owner chain. For example, Outer<T>.Inner<String>
						// prints as "Inner<String>", while Outer<String>.Inner<String> keeps the
						// owner as qualifier.
						handleOutside = false;
						do {
							for (Type argt : pOwner.getActualTypeArguments()) {
								if (!(argt instanceof TypeVariable)) {
									handleOutside = true;
									break;
								} else {
									TypeVariable typeVar = (TypeVariable) argt;
									if (!typeVar.getGenericDeclaration().equals(pOwner.getRawType())) {
										handleOutside = true;
										break;
									}
								}
							}
							Type outOwner = pOwner.getOwnerType();
							if (outOwner != null && outOwner instanceof ParameterizedType) {
								pOwner = (ParameterizedType) outOwner;
							} else {
								break;
							}
						} while (!handleOutside);
					} else if (owner instanceof Class) {
						Class ownerClass = (Class) owner;
						if (ownerClass.isAnonymousClass()) {
							// anonymous owners have no name to print
							handleOutside = false;
						}
					}
					if (handleOutside) {
						appendTypeName(buf, owner, esc, true);
						buf.append('.');
					}
					buf.append(simpleNameOf((Class) ptyp.getRawType(), esc));
				} else {
					// the type is a top-level generic type
					appendTypeName(buf, ptyp.getRawType(), esc, true);
				}
				if (ptyp.getActualTypeArguments().length != 0) {
					buf.append('<');
					int acount = 0;
					for (Type arg : ptyp.getActualTypeArguments()) {
						if (acount++ != 0) {
							buf.append(',');
						}
						appendTypeName(buf, arg, esc, true);
					}
					buf.append('>');
				}

				// Only the top-level class of the raw type is recorded, since nested types are
				// printed inside it.
				if (addReferences) {
					Class rtyp = (Class) ptyp.getRawType();
					while (rtyp.getDeclaringClass() != null)
						rtyp = rtyp.getDeclaringClass();
					boolean nested = (rtyp.isAnonymousClass() || rtyp.isLocalClass() || rtyp.isSynthetic() || rtyp.isPrimitive());
					if (!nested) {
						selectForOutput(rtyp);
					}
				}
			} else if (type instanceof GenericArrayType) {
				// a generic array type is printed as its component type with []
				GenericArrayType arrayType = (GenericArrayType) type;
				appendTypeName(buf, arrayType.getGenericComponentType(), esc, true);
				buf.append("[]");
			} else if (type instanceof TypeVariable) {
				// a type variable can be handled by just returning its name
				TypeVariable tvar = (TypeVariable) type;
				if (esc) {
					buf.append(escapeName(tvar.getName()));
				} else {
					buf.append(tvar.getName());
				}
			} else if (type instanceof Class) {
				Class cls = (Class) type;
				if (cls.isArray()) {
					appendTypeName(buf, cls.getComponentType(), esc, true);
					buf.append("[]");
				} else {
					// Nested classes are qualified through their enclosing class chain. Only
					// top-level classes get a package and are recorded for -add.
					Class encType = cls.getDeclaringClass();
					if (encType != null) {
						// prepend the enclosing class qualifier
						if (!encType.isAnonymousClass()) {
							appendTypeName(buf, encType, esc, true);
							buf.append('.');
						}
						buf.append(simpleNameOf(cls, esc));
					} else {
						// omit the package if it is java.lang with -nojavalang or the current package with -nopackage
						if (noPackage || noJavaLang) {
							String pkgName = packageNameOf(cls, false);
							// For example, with -nojavalang, java.lang.String prints "String", but
							// java.lang.ref.Reference keeps its package because that package is
							// "java.lang.ref".
							if ((!noPackage || !pkgName.equals(currentPackage)) && (!noJavaLang || !pkgName.equals("java.lang"))
									&& !(pkgName.equals("")))
								buf.append(esc ? escapeQualifiedName(pkgName) : pkgName).append('.');
							buf.append(simpleNameOf(cls, esc));
						} else {
							buf.append(esc ? escapeQualifiedName(cls.getName()) : cls.getName());
						}
						if (addReferences) {
							boolean nested = (cls.isAnonymousClass() || cls.isLocalClass() || cls.isSynthetic() || cls.isPrimitive());
							if (!nested) {
								selectForOutput(cls);
							}
						}
					}
				}
			} else if (type instanceof WildcardType) {
				WildcardType wildcard = (WildcardType) type;
				buf.append('?');
				Type[] upperBounds = wildcard.getUpperBounds();
				// Only the first bound is printed. An Object upper bound means either no bound or
				// a lower bound, which is checked next.
				if (upperBounds != null && upperBounds.length != 0 && upperBounds[0] != Object.class) {
					buf.append(" extends ");
					appendTypeName(buf, upperBounds[0], esc, true);
				} else {
					Type[] lowerBounds = wildcard.getLowerBounds();
					if (lowerBounds != null && lowerBounds.length != 0 && lowerBounds[0] != Object.class) {
						buf.append(" super ");
						appendTypeName(buf, lowerBounds[0], esc, true);
					}
				}
			} else {
				// any other type is printed by its string form
				buf.append(esc ? escapeQualifiedName(type.toString()) : type.toString());
			}
		} catch (InternalError error) {
			// replace a type that cannot be resolved
			warn(ResourceMessages.getMessage("ReplacedDefectTypeReference", type.toString(), "defect_type"));
			buf.delete(indexPos, buf.length());
			buf.append("defect_type");
		}
	}

	/**
	 * Record a referenced class, unless already recorded, and whether it is
	 * selected for output: its simple name must be a valid identifier, it
	 * must be visible, and with -add:<patterns> its package must match one of
	 * the patterns.
	 * 
	 * @param pending
	 *            the class to record.
	 */
	private static void selectForOutput(Class pending) {
		// The first decision for a class is kept until main clears typeStates for the next round.
		if (typeStates.containsKey(pending)) {
			return;
		} else {
			boolean accept = true;

			if (!isJavaIdentifier(simpleNameOf(pending, false))) {
				// skip all nonPrintable identifiers that include keywords
				accept = false;
			} else if (!isVisibleFrom(pending, accessLevelOf(pending))) {
				// private or invisible types are omitted
				accept = false;
			} else if (packagePrefixes != null) {
				// check that the package name is allowed by -add option
				String pkgName = packageNameOf(pending, false);
				boolean validPrefix = false;
				for (String prefix : (ArrayList<String>) packagePrefixes) {
					// Patterns are anchored regular expressions built by wildcardToRegex, and the
					// default package is matched as "".
					if (pkgName.matches(prefix)) {
						validPrefix = true;
						break;
					}
				}
				if (!validPrefix) {
					accept = false;
				}
			}

			if (accept) {
				typeStates.put(pending, true);
			} else {
				typeStates.put(pending, false);
			}
		}
	}

	/**
	 * Convert a wildcard pattern with '*' and '?' to a regular expression
	 * pattern.
	 * 
	 * @param str
	 *            the wildcard pattern, e.g. "abc.todo*".
	 * @return the regular expression, e.g. "abc\.todo.*", or null if str is
	 *         null.
	 */
	private static String wildcardToRegex(String str) {

		if (str == null) {
			return null;
		}

		// create a buffer with the result regexp string
		StringBuffer pattern = new StringBuffer();

		// convert the string character-wise to a regex pattern
		for (char ch : str.toCharArray()) {
			// '*' matches any run of characters, dots included, so "a*" also covers the
			// subpackages of a.
			if (ch == '*') {
				pattern.append(".*");
			} else if (ch == '?') {
				pattern.append('.');
			} else if ("+()^$.{}[]|\\".indexOf(ch) != -1) {
				// Regex metacharacters are escaped, so '.' in a pattern matches only a literal
				// dot.
				pattern.append('\\').append(ch);
			} else {
				pattern.append(ch);
			}
		}

		return pattern.toString();
	}
}
