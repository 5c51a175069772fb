package util.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * A PrintWriter on a file, UTF-8 unless another encoding is given.
 */
public class PrintFileWriter extends PrintWriter {
	public PrintFileWriter(String fileName) throws Exception {
		this(fileName, "UTF-8");
	}

	public PrintFileWriter(String fileName, String charsetName) throws Exception {
		// Output is buffered, and PrintWriter reports write errors only through checkError(), so
		// close() must be called for the file to be complete.
		super(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), charsetName)));
	}
}
