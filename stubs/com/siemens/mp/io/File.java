// Stand-in for the Siemens vendor file API (com.siemens.mp.io.File), which only exists on Siemens
// phones. It works on java.io.File under the same root as MicroEmulator's file: connections
// (user.home/.microemulator/filesystem), so a path seen here is the path "file:///" + path there.
package com.siemens.mp.io;

import java.io.IOException;

public class File {

    private static java.io.File resolve(String path) {
        return new java.io.File(System.getProperty("user.home") + "/.microemulator/filesystem", path);
    }

    /** 0 when the file exists, -1 otherwise. */
    public static int exists(String path) {
        return resolve(path).exists() ? 0 : -1;
    }

    public static int delete(String path) throws IOException {
        if (!resolve(path).delete()) {
            throw new IOException("cannot delete " + path);
        }
        return 0;
    }

    /** The names of the entries in the folder. */
    public static String[] list(String path) throws IOException {
        String[] names = resolve(path).list();
        if (names == null) {
            throw new IOException("no folder " + path);
        }
        return names;
    }

    /** Opens the file, creating it empty when it does not exist; returns a handle of 0 or more. */
    public int open(String path) throws IOException {
        java.io.File file = resolve(path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return 0;
    }

    public int close(int handle) throws IOException {
        return 0;
    }
}
