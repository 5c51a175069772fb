package unnamed;

/**
 * A word of a bag of sentences, made from "text" or, with a part of speech, "text.TAG".
 * Words are ordered by text, then by tag.
 */
public class Word implements Comparable<Word> {

	public String word;
	private String pos = "";

	public Word(String text) {
		// Splits at the last dot: "U.S.NNP" gives word "U.S" and tag "NNP". With no dot the tag
		// stays "".
		int dot = text.lastIndexOf('.');
		if (dot < 0) {
			word = text;
		} else {
			word = text.substring(0, dot);
			pos = text.substring(dot + 1);
		}
	}

	/**
	 * Only the text changes; the tag stays.
	 */
	public void update(String text) {
		word = text;
	}

	public int length() {
		return word.length();
	}

	public String getPOS() {
		return pos;
	}

	public int compareTo(Word other) {
		int c = word.compareTo(other.word);
		return (c != 0) ? c : pos.compareTo(other.pos);
	}
}
