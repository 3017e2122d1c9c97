package com.jalnolix.javaref;

/**
 * Starts Program with java.ext.dirs set to the first argument, which runtimes from Java 9 on
 * refuse to take from -D.
 */
public class ExtDirsLauncher {
    public static void main(String[] args) {
        System.setProperty("java.ext.dirs", args[0]);
        Program.main(java.util.Arrays.copyOfRange(args, 1, args.length));
    }
}
