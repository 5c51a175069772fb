/*
 * A sentence's words in order, filled directly by DocumentFile.
 */
package util.doc;

import java.util.List;
import java.util.Vector;

public class Sentence {
	Vector<Word> words = new Vector<Word>();

	public List<Word> words() {
		return words;
	}
}
