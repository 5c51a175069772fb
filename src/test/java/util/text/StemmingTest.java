/*
 * Checks that Stemming writes the sorted, distinct stems of each line's first word.
 */
package util.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StemmingTest {
	@Test
	void writesSortedDistinctStemsOfLeadingWords() throws Exception {
		Path in = Files.writeString(Files.createTempFile("stem", ".txt"), "Running fast\ncats, dogs\n\nrun\n-dash\n");
		Path out = Files.createTempFile("stem", ".out");
		Stemming.main(new String[] { in.toString(), out.toString() });
		// "Running" and "run" share the stem run; lines that give no leading word produce the
		// empty entry that sorts first, and "dogs" is not a first word, so it is ignored.
		assertEquals("\ncat\nrun\n", Files.readString(out));
	}
}
