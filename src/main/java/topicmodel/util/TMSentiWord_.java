/*
 * A word number with a sentiment value and a sorted, duplicate-free set of lexicon numbers, which
 * hasLexicon tests for being non-empty.
 */
package topicmodel.util;

import java.util.TreeSet;

public class TMSentiWord_ extends TMWord{

	private int sentiment;
	public TreeSet<Integer> lexicons = new TreeSet();

	/**
	 * The no-argument parent constructor runs first, and wordNo is set afterwards; sentiment stays
	 * 0 until setSentiment.
	 */
	public TMSentiWord_(int w) {
		super();
		this.wordNo = w;
	}

	public TMSentiWord_(int w, int t){
		super(w, t);
	}

	public void setSentiment(int sent){
		this.sentiment = sent;
	}

	public int getSentiment() {
		return this.sentiment;
	}

	public boolean hasLexicon() {
		
		return !lexicons.isEmpty();
	}


}
