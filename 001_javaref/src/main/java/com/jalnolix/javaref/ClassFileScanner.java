/*
 * Walks a directory tree as a FileFilter and builds a slash-separated relative path for each
 * .class file. Program.classNameFromPath turns that path into a type name. Each new type is mapped
 * to this scanner's source in the shared typeSources map, and a type seen before keeps its first
 * source. currentDir is mutable, so one instance walks one tree at a time.
 */
package com.jalnolix.javaref;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;
import java.util.Set;

final class ClassFileScanner implements FileFilter
{
	public ClassFileScanner(String source, Map typeSources, Set reportedDuplicates)
	{
		this.source = source;
		this.typeSources = typeSources;
		this.reportedDuplicates = reportedDuplicates;
	}

	// Walks the directory tree and records each class file's type; never accepts any file itself.
	@Override
	public final boolean accept(File file)
	{
		if (file.isDirectory())
		{
			// Restored below after recursion, so after visiting a then b, C.class becomes
			// a/b/C.class while siblings of a see the parent path.
			String prevDir = currentDir;
			if (!currentDir.equals(""))
				currentDir += "/";
			currentDir += file.getName();
			file.listFiles(this);
			currentDir = prevDir;
		}
		else if (file.isFile() && file.getName().endsWith(".class"))
		{
			String path = currentDir;
			if (!path.equals(""))
				path += "/";
			path += file.getName();

			String typeName;
			if ((typeName = Program.classNameFromPath(path, true)) != null)
			{
				if (typeSources.containsKey(typeName))
				{
					// already known
					String location = typeName + ", " + source;
					// A null set means duplicates are skipped silently; otherwise each type and
					// source pair is warned about once.
					if (reportedDuplicates != null && !reportedDuplicates.contains(location))
					{
						reportedDuplicates.add(location);
						Program.warn(ResourceMessages.getMessage("IgnoringMultipleDefinedType", typeName, source));
					}
				}
				else
					typeSources.put(typeName, source);
			}
		}
		return false;
	}

	private String source;
	private Map typeSources;
	private Set reportedDuplicates;
	private String currentDir = "";
}
