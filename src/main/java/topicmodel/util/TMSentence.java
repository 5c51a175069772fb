package topicmodel.util;

import java.util.TreeMap;
import java.util.Vector;

/**
 * This class is for representing each sentence as a set of words
 * 
 *
 */
public class TMSentence {

	private Vector<TMWord>  words;       		// Words
	private TreeMap<TMWord, Integer> wordCnt;	// Word counts
	private int    topic;						// Topic for the sentence

	public TMSentence() {
		this.words = new Vector<TMWord>();
		this.wordCnt = new TreeMap<TMWord, Integer>();
	}

	/**
	 * words keeps every occurrence in order, while wordCnt keeps one entry per word number. E.g.
	 * words 4, 7, 4 give wordCnt {4=2, 7=1}.
	 */
	public void addWord(TMWord word) {
		int cnt;
		words.add(word);
		// wordCnt counts occurrences per wordNo, and the first TMWord with that number stays
		// as the key.
		Integer ci = wordCnt.get(word);
		if (ci == null) cnt = 1;
		else cnt = ++ci;
		wordCnt.put(word, cnt);			
	}
	
	public Vector<TMWord> getWords() {
		return words;
	}  
	
	public TreeMap<TMWord, Integer> getWordCnt () {
		return wordCnt;
	}
	
	public int getTopic() {
		return topic;
	}
	
	public void setTopic(int topic) {
		this.topic = topic;
	}
	
}
