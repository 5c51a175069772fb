/*
 * Copies the tagger model from the classpath to the fixed path that StanfordPOSTagger.main loads,
 * runs main with standard output captured, and checks the tagged sentence it prints.
 */
package language;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

class StanfordPOSTaggerTest {
	static final String MODEL = "edu/stanford/nlp/models/pos-tagger/english-left3words-distsim.tagger";

	@Test
	void mainTagsWithTheModelAtTheDefaultPath() throws Exception {
		Path model = Path.of("D:/Research/YUtils/Resources/stanford-postagger-full-2010-05-26/models/left3words-wsj-0-18.tagger");
		Files.createDirectories(model.getParent());
		try (InputStream in = StanfordPOSTagger.class.getClassLoader().getResourceAsStream(MODEL)) {
			// REPLACE_EXISTING lets the test run again over an earlier copy.
			Files.copy(in, model, StandardCopyOption.REPLACE_EXISTING);
		}
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			StanfordPOSTagger.main(new String[0]);
		} finally {
			// Restoring in finally keeps later output going to the console even if main throws.
			System.setOut(stdout);
		}
		assertEquals("the_DT screen_NN was_VBD large_JJ \n", printed.toString());
	}

}
