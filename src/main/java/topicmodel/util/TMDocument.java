/*
 * Holds one document for the topic models: its words both as a flat list and grouped into
 * sentences, sharing the same TMWord objects, plus a per-topic count vector, a type counter and
 * the number, id, author, sentiment, class and label set on it. loadDocs builds documents from a
 * bag-of-sentences file and returns them keyed by id. addSentence and addWord add to the flat list
 * and to the sentences; removeWord deletes a word number from both and drops any sentence it
 * leaves empty.
 */
package topicmodel.util;

import java.io.File;
import java.util.TreeMap;
import java.util.Vector;

import util.container.Counter;
import util.io.BufferedFileReader;

public class TMDocument {

	private Vector<TMSentence> sentences; // bag-of-sentences
	protected Vector<TMWord> words;  
	private Counter<Integer> typeCount; 	// integer <-> array index
	private int 	 			 docNo;   // given doc No.
	private String				 docId;
	private int 	 			 author;     // author number
	private int 	 			 senti;    // sentiment number
	private int 	 		  	classNo;
	private double 	 			 label; 
	private int[]				 topicVector;	// per-topic count of the document's words

	/**
	 * Creates all three collections, which addWord, removeWord, addSentence and addType use.
	 */
	public TMDocument() {
		this.words = new Vector<TMWord>();
		sentences = new Vector<TMSentence>();
		typeCount = new Counter<Integer> ();
	}
	
	public TMDocument(int docLength) {
		words = new Vector<TMWord>(docLength); 
	}

	public void setDocId(String docId) { this.docId = docId; };
	
	public String getDocId() { return docId; };

	public void setClassNo(int classNo) { this.classNo = classNo; };
	
	public int getClassNo() { return classNo; };
	
	public void setDocNo(int docNo) { this.docNo = docNo; };
	
	public int getDocNo() { return docNo; };
	
	public void setLabel(double label) { this.label = label; };
	
	public double getLabel() { return label; };
	
	public void addType(int type, int n)
	{
		typeCount.increase(type, n);
	}
	
	public Counter<Integer> getTypeCount()
	{
		return typeCount;
	}

	/**
	 * Must run before increaseTopic, decreaseTopic or getTopicCount; topic numbers index the
	 * array, so they must lie in 0..numTopics-1.
	 */
	public void newTopicVector(int numTopics) { topicVector = new int[numTopics]; };

	public void increaseTopic(int t) { topicVector[t]++; };

	public void decreaseTopic(int t) { topicVector[t]--; };

	public int getTopicCount(int t) { return topicVector[t]; };

	public void addWord(TMWord word) { 
		words.add(word);
		// The word is also added to the last sentence, when there is one.
		if (!sentences.isEmpty()) sentences.lastElement().addWord(word);
	}
	
	public void addWord(int wordNo) { 
		addWord(new TMWord(wordNo)); 
	}
	
	/**
	 * Matching objects are collected first and removed afterwards, because removing inside a
	 * for-each over the Vector would throw ConcurrentModificationException. removeAll compares
	 * with equals(Object), which TMWord does not override, so exactly the collected objects go.
	 */
	public void removeWord(int wordNo) {
		// remove word from document
		Vector<TMWord> removeWords = new Vector<TMWord>();
		for (TMWord word : words) {
			if (word.wordNo == wordNo) removeWords.add(word);
		}
		words.removeAll(removeWords);
		
		// remove word from sentences
		Vector<TMSentence> removeSentences = new Vector<TMSentence>();
		// removeWords is cleared and reused for each sentence; a sentence left with no words is
		// dropped, so getSentences can shrink.
		for (TMSentence sentence : sentences) {
			removeWords.clear();
			for (TMWord word : sentence.getWords()) {
				if (word.wordNo == wordNo) removeWords.add(word);
			}
			sentence.getWords().removeAll(removeWords);
			if (sentence.getWords().size() == 0) removeSentences.add(sentence);
		}
		sentences.removeAll(removeSentences);
	}
	
	public int getLength() { return words.size(); }
	
	public int getNumWords() { return words.size(); }
	
	public Vector<TMWord> getWords() {return words;}
	
	public void setWordsList(Vector<TMWord> wordsList) {this.words = wordsList;};

    public void setAuthor(int author) { this.author = author; };

    public int getAuthor() { return author; };

    public void setSenti(int senti) { this.senti = senti; };

    public int getSenti() { return senti; };

	/**
	 * Counts occurrences per word number over the flat list; for example words 3, 5, 3 give {3=2,
	 * 5=1}.
	 */
	public TreeMap<Integer, Integer> getWordCount() {
		TreeMap<Integer, Integer> wordCntTable = new TreeMap<Integer, Integer>();
		int wordNo;
		Integer cnt;
		for (TMWord word : words) {
			wordNo = word.wordNo;
			cnt = wordCntTable.get(wordNo);
			if (cnt == null) wordCntTable.put(wordNo, 1);
			else wordCntTable.put(wordNo, cnt+1);
		}
		return wordCntTable;
	}
	
	/**
	 * The sentence's words are appended to the flat list as well, so getLength covers every
	 * sentence added this way.
	 */
	public void addSentence(TMSentence sentence) {
		sentences.add(sentence); 
		for (TMWord word : sentence.getWords()) {
			words.add(word);
		}
	}
	
	public Vector<TMSentence> getSentences() {	return sentences; }

	/**
	 * Load documents from bag-of-sentence files
	 */
	public static TreeMap<String, TMDocument> loadDocs(String inDir) throws Exception {
		return loadDocs(inDir, null);
	}
	
	/**
	 * Reads BagOfSentences.txt, or BagOfSentences-mode.txt when mode is given. When the matching
	 * DocumentList exists its line i is document i's id, else the id is i as a string. The TreeMap
	 * iterates in id string order, so "10" comes before "2", while docNo keeps file order; a
	 * repeated id replaces the earlier document.
	 */
	public static TreeMap<String, TMDocument> loadDocs(String inDir, String mode) throws Exception {
		
		String bosPath = inDir + "/BagOfSentences" + (mode==null?"":"-"+mode) + ".txt";
		String docListPath = inDir + "/DocumentList" + (mode==null?"":"-"+mode) + ".txt";
		
		boolean docListExists = (new File(docListPath)).exists();
		
		BufferedFileReader bosFile = new BufferedFileReader(bosPath);
		BufferedFileReader docListFile = null;
		if (docListExists) docListFile = new BufferedFileReader(docListPath);
		
		TreeMap<String, TMDocument> docs = new TreeMap<String, TMDocument>();

		int    docCount  = 0;
		TMDocument doc;
		TMSentence sentence;
		String docId, line;
		String[] sentenceStrs;
		String[] wordNos;
		while(bosFile.nextLine()) {
			if (docListExists) 	docId = docListFile.readLine();
			else 				docId = String.valueOf(docCount);

			// Generate a new document
			doc = new TMDocument();
			doc.setDocNo(docCount); //int type
			doc.setDocId(docId);    //string type
			docs.put(docId, doc);
			// Read a line from the bag-of-sentence file
			line = bosFile.readLine();
			// Tabs separate sentences and single spaces separate word numbers; an empty line or a
			// doubled space yields an empty token, which Integer.valueOf rejects with
			// NumberFormatException.
			sentenceStrs = line.split("\t");
			for (String sentenceStr : sentenceStrs) {   // foreach sentence (tab-delimited in bag-of-sentence File)

				// Generate a new sentence
				sentence = new TMSentence();
				wordNos = sentenceStr.split(" ");
				for (String wordNo : wordNos) {  // foreach word Id (space-delimited in a bag-of-sentence sentence)
					sentence.addWord(new TMWord(Integer.valueOf(wordNo)));
				}
				
				doc.addSentence(sentence);
			}
				
			docCount++;
		}
		bosFile.close();
		if(docListExists) docListFile.close();
		return docs;
	}
	
}
