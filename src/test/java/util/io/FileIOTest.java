/*
 * Checks that directory creation also builds missing parents and that YFileReader reads a file
 * line by line.
 */
package util.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FileIOTest {
	@Test
	void makeDirectoryCreatesParents() throws Exception {
		Path root = Files.createTempDirectory("io");
		assertTrue(FileIO.makeDirectory(root.resolve("a/b/c").toString()));
		assertTrue(Files.isDirectory(root.resolve("a/b/c")));
		Files.writeString(root.resolve("file"), "x");
		// The path already exists as a regular file, so makeDirectory returns false and does not
		// replace it.
		assertFalse(FileIO.makeDirectory(root.resolve("file").toString()));
	}

	@Test
	void yFileReaderReadsEveryLine() throws Exception {
		Path file = Files.writeString(Files.createTempFile("y", ".txt"), "one\n\ntwo\n");
		YFileReader reader = new YFileReader(file.toString());
		StringBuilder lines = new StringBuilder();
		// readLine returns false at end of file; a blank line is still read, as an empty string,
		// and so gives "||" in the result.
		while (reader.readLine())
			lines.append(reader.getLine()).append('|');
		reader.close();
		assertEquals("one||two|", lines.toString());
	}
}
