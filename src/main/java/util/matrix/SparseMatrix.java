/*
 * Abstract base for matrices that report their row and column counts, with a helper that measures
 * a delimited text file as {rows, columns}.
 */
package util.matrix;

import java.io.BufferedReader;
import java.io.FileReader;

public abstract class SparseMatrix {

    public abstract int getNumRows();

    public abstract int getNumColumns();

    public int[] getSize(String file) throws Exception {
        int[] size = new int[2];
        BufferedReader fileReader = new BufferedReader(new FileReader(file));
        String line = fileReader.readLine();
        if (line != null) {
            // The column count comes from the first line alone, split on runs of whitespace and
            // commas.
            size[1] = line.split("[\\s,]+").length;
            // The first line is row one; counting stops at end of file or the first blank line, so
            // lines a, b, blank, c give 2 rows. An empty file returns {0, 0}.
            int numRows = 1;
            while ((line = fileReader.readLine()) != null && !line.trim().equals("")) {
                numRows++;
            }
            size[0] = numRows;
            fileReader.close();
        } else fileReader.close();
        return size;
    }
}
