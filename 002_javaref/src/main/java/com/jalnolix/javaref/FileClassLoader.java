package com.jalnolix.javaref;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Specific {@link URLClassLoader} backed by a {@link File}.
 */
class FileClassLoader extends URLClassLoader {
	/**
	 * Creates a class loader from the given file.
	 * @param file the file.
	 * @param parent parent loader.
	 */
	public FileClassLoader(File file, ClassLoader parent) throws MalformedURLException, IOException {
		// The file is the sole search location; the parent loader is still asked first.
		super(new URL[] {file.toURI().toURL()}, parent);
		// Construction fails with IOException if the path cannot be resolved.
		canonicalPath = file.getCanonicalPath();
	}

	/**
	 * Canonical path of the host file.
	 */
	public String canonicalPath;
}
