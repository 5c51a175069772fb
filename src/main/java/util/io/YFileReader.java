/*
 * Reads a text file line by line: readLine caches the next line and returns false at end of file,
 * and getLine returns that cached line, null before the first read.
 */
package util.io;

import java.io.BufferedReader;
import java.io.FileReader;

public class YFileReader {
    private BufferedReader file;
    private String line;

    public YFileReader(String path) throws Exception {
        this.file = new BufferedReader(new FileReader(path));
    }

    public boolean readLine() throws Exception {
        this.line = this.file.readLine();
        if (this.line != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getLine() {
        return this.line;
    }

    public void close() throws Exception {
        this.file.close();
    }

}
