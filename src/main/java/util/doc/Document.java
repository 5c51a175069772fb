/*
 * A document as a list of sentences, filled by DocumentFile.
 */
package util.doc;

import java.util.List;
import java.util.Vector;

public class Document {
	Vector<Sentence> sentences = new Vector<Sentence>();

	public List<Sentence> sentences() {
		return sentences;
	}
}
