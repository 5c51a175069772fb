package util.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Line reader over a file. nextLine() looks one line ahead and readLine() returns that line; readLine()
 * without a preceding nextLine() reads the next line itself.
 */
public class BufferedFileReader {
	private BufferedReader reader;
	private String line;

	public BufferedFileReader(String fileName) throws Exception {
		this(fileName, "UTF-8");
	}

	public BufferedFileReader(String fileName, String charsetName) throws Exception {
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), charsetName));
	}

	/**
	 * Repeated calls do not skip lines: the line looked ahead is kept until readLine takes it.
	 */
	public boolean nextLine() throws Exception {
		if (line == null)
			line = reader.readLine();
		return line != null;
	}

	public String readLine() throws Exception {
		if (line == null)
			return reader.readLine();
		String result = line;
		line = null;
		return result;
	}

	public void close() throws Exception {
		reader.close();
	}
}
