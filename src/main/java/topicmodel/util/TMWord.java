/*
 * One word occurrence: its word number, its topic, its level and an optional part of speech, each
 * with plain accessors.
 */
package topicmodel.util;

/**
 * This class is for reading additional attributes from a word
 * 
 */
public class TMWord implements Comparable<TMWord>{

	private int topic;
	public int 	wordNo;
	public int level;			// 0: background component, 1: foreground component 
	public String pos = null;

	public TMWord() {}
	
	public TMWord(int wordNo) { this.wordNo = wordNo; }
	
	public TMWord(int wordNo, int topic) { this.topic = topic; this.wordNo = wordNo; };
	
	public int getTopic() { return topic; };

	public void setTopic(int topic) { this.topic = topic; };
	
	public int getLevel() { return level; }; 
	
	public void setLevel(int l) { level =l; }; 
	
	public int getWordNo() { return wordNo; };
	
	public void setWordNo(int wordNo) { this.wordNo = wordNo; };
	
	public boolean equals(TMWord word) {
		if(word.wordNo == wordNo) { return true; }
		return false;
	}

	@Override
	public int compareTo(TMWord word) {
		// Orders by word number alone, so two occurrences of one word compare as equal;
		// TMSentence's TreeMap relies on this to count repeats under one key.
		return wordNo - word.wordNo;
	}

}
