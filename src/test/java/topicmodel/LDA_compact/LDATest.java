/*
 * Runs LDA.main on a two-line raw text file with a tagger model from the classpath, one topic and
 * one iteration, and checks the files it writes. It then checks that leaving out alpha or beta
 * makes main throw.
 */
package topicmodel.LDA_compact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LDATest {
	@Test
	void mainModelsTheNounsOfRawDocuments() throws Exception {
		Path dir = Files.createTempDirectory("lda");
		Files.writeString(dir.resolve("docs.txt"), "The Cat saw another cat. Dogs like the park.\nParks have dogs.\n");

		LDA.main(new String[] { "-d", dir.toString(), "-r", "docs.txt", "-m",
				"edu/stanford/nlp/models/pos-tagger/english-left3words-distsim.tagger", "-t", "1", "-i", "1", "-a",
				"0.1", "-b", "0.5", "-al", "true" });

		// Nouns cat, dogs, park, parks counted 2, 2, 1, 1: Phi = (n + 0.5) / (6 + 4 * 0.5).
		String prefix = "LDA-T1-A0.1-B0.5-I1";
		// For example cat: (2 + 0.5) / 8 = 0.3125; park: 1.5 / 8 = 0.1875.
		assertEquals("0.3125\n0.3125\n0.1875\n0.1875\n", Files.readString(dir.resolve(prefix + "-Phi.csv")));
		// A single topic takes all of each document.
		assertEquals("1.0\n1.0\n", Files.readString(dir.resolve(prefix + "-DTTheta.csv")));
		// Pairs of word index and topic: the first document is cat, cat, dogs, park and the second
		// parks, dogs, all in topic 0.
		assertEquals("0 0 0 0 1 0 2 0\n3 0 1 0\n", Files.readString(dir.resolve(prefix + "-Alloc.txt")));
		assertEquals(5, Files.readAllLines(dir.resolve(prefix + "-ProbWords.csv")).size());

		// alpha and beta are required, as in LDACore
		Exception e = assertThrows(Exception.class, () -> LDA.main(new String[] { "-d", dir.toString(), "-r", "docs.txt", "-b", "0.5" }));
		assertEquals("Alpha should be specified as a positive real number.", e.getMessage());
		e = assertThrows(Exception.class, () -> LDA.main(new String[] { "-d", dir.toString(), "-r", "docs.txt", "-a", "0.1" }));
		assertEquals("Beta should be specified as a positive real number.", e.getMessage());
	}
}
