package util.io;

import java.io.File;

public class FileIO {
    /**
     * Creates the directory with its missing parents, and tells whether it exists afterwards.
     */
    public static boolean makeDirectory(String path) {
        File dir = new File(path);
        dir.mkdirs();
        return dir.isDirectory();
    }
}
