/*
 * A URLClassLoader over a single class path entry that also keeps that entry's canonical path.
 */
package com.jalnolix.javaref;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

class ClassPathLoader extends URLClassLoader
{
	public ClassPathLoader(File suppliedClassPath, ClassLoader parent) throws IOException
	{
		super(new URL[] { suppliedClassPath.toURI().toURL() }, parent);
		// Resolving the canonical path can throw IOException, which the constructor passes on.
		canonicalPath = suppliedClassPath.getCanonicalPath();
	}

	public String canonicalPath;
}
