/*
 * Checks how Word orders and compares itself when it holds a number or a string.
 */
package util.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class WordTest {
	@Test
	void wordsCompareByNumberElseByString() {
		// Two Word(3) compare equal, so the set keeps two elements.
		TreeSet<Word> byNumber = new TreeSet<Word>(List.of(new Word(3), new Word(1), new Word(3)));
		assertEquals(2, byNumber.size());
		assertEquals(1, byNumber.first().wordNo());
		Word cat = new Word("cat");
		assertTrue(cat.compareTo(new Word("dog")) < 0);
		assertTrue(cat.equals(new Word("cat")));
		assertFalse(new Word(1).equals(new Word("cat")));
	}

	@Test
	void wordsOfNumbersSortBeforeWordsOfStrings() {
		// Numbered words sort before string words, so 2 comes first even though it was added
		// second.
		TreeSet<Word> mixed = new TreeSet<Word>(List.of(new Word("cat"), new Word(2)));
		assertEquals(2, mixed.first().wordNo());
		assertEquals("cat", mixed.last().string());
	}
}
