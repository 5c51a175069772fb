package util.io;

public class FileIO {
    /**
     * This creates nothing and always reports failure.
     */
    public static boolean makeDirectory(String path) {
        return false;
    }
}
