package util.doc;

import java.util.Vector;

import util.text.Utility;

/**
 * A word list, one word per line; a word's number is its 0-based line.
 */
public class Vocabulary {
	Vector<String> words;

	public Vocabulary(String fileName) throws Exception {
		// Lines are trimmed and blank ones skipped, so the numbering counts non-blank lines only.
		words = Utility.makeVectorFromFile(fileName);
	}

	public int size() {
		return words.size();
	}
}
