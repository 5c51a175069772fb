/*
 * Checks that SentiWordNet loads a tab-separated lexicon into per-lemma scores.
 */
package util.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SentiWordNetTest {
	@Test
	void scoresLemmasOfTheLexicon() throws Exception {
		// The "#" header line is skipped, and each synset term loses its "#n" suffix, so "good#1
		// fine#2" gives two lemmas sharing the scores 0.25 and 0.125.
		Path file = Files.writeString(Files.createTempFile("swn", ".txt"),
				"# POS\tID\tPosScore\tNegScore\tSynsetTerms\tGloss\n"
				+ "a\t1\t0.25\t0.125\tgood#1 fine#2\tgloss\n"
				+ "a\t2\t0\t0.75\tbad#1\tgloss\n");
		SentiWordNet swn = new SentiWordNet(file.toString());
		assertTrue(swn.containsKey("fine"));
		assertFalse(swn.containsKey("POS"));
		assertEquals(0.25, swn.getPositivity("fine"));
		assertEquals(0.75, swn.getNegativity("bad"));
		// Objectivity is 1 - 0.25 - 0.125 = 0.625.
		assertEquals(0.625, swn.getObjetivity("good"));
		assertEquals(3, swn.getLemmas().length);
	}

	@Test
	void skipsBlankLines() throws Exception {
		// A trailing blank line must not break parsing of the line before it.
		Path file = Files.writeString(Files.createTempFile("swn", ".txt"), "a\t1\t0.25\t0.125\tgood#1\tgloss\n\n");
		assertEquals(0.25, new SentiWordNet(file.toString()).getPositivity("good"));
	}
}
