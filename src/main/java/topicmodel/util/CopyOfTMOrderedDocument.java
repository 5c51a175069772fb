package topicmodel.util;

import java.io.File;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import util.io.BufferedFileReader;

public class CopyOfTMOrderedDocument extends TMDocument {

	private Vector<TMSentence > sentences = new Vector();


	/**
	 * The parent document gets the word first, then the last sentence, when there is one.
	 */
	public void addWord(TMWord w) {
		super.addWord(w);
		if (!this.sentences.isEmpty()) this.sentences.lastElement().addWord(w);
	}

	public void addWord(int w) {
		this.addWord(new TMWord(w));

	}
	
	public void addSentence(TMSentence sentence) {
		this.sentences.add(sentence);
		this.words.addAll(sentence.getWords());
	}
	
	/**
	 * Returns the live list itself, so callers' changes affect this document.
	 */
	public Vector<TMSentence> getSentences(){
		return this.sentences;
	}
	
	/**
	 * Each bag-of-sentences file in folderName holds the documents of one class, named by the
	 * file's name without its extension. A document's class number is its class's index among the
	 * loaded classes in sorted name order. Null lists skip nothing and load every class.
	 */
	public static Vector<CopyOfTMOrderedDocument> instantiateOrderedDocuments(String folderName, List<String> skipThese, List<String> classesToLoad) throws Exception {
		TreeMap<String, File> classFiles = new TreeMap<String, File>();
		for (File file : new File(folderName).listFiles()) {
			String className = file.getName().replaceAll("\\.[^.]*$", "");
			if ((skipThese == null || !skipThese.contains(file.getName())) && (classesToLoad == null || classesToLoad.contains(className)))
				classFiles.put(className, file);
		}

		Vector<CopyOfTMOrderedDocument> docs = new Vector<CopyOfTMOrderedDocument>();
		int classNo = 0;
		for (File file : classFiles.values()) {
			for (CopyOfTMOrderedDocument doc : loadOrderedDocs(file.getPath()).values()) {
				doc.setClassNo(classNo);
				docs.add(doc);
			}
			classNo++;
		}
		return docs;
	}
	
	/**
	 * One document per line of a bag-of-sentences file (sentences separated by tabs, word numbers
	 * by spaces), keyed by its line number as docId.
	 */
	public static TreeMap<String, CopyOfTMOrderedDocument> loadOrderedDocs(String fileName) throws Exception {
		TreeMap<String, CopyOfTMOrderedDocument> docs = new TreeMap<String, CopyOfTMOrderedDocument>();
		BufferedFileReader file = new BufferedFileReader(fileName);
		while (file.nextLine()) {
			CopyOfTMOrderedDocument doc = new CopyOfTMOrderedDocument();
			doc.setDocNo(docs.size());
			doc.setDocId(String.valueOf(docs.size()));
			docs.put(doc.getDocId(), doc);
			for (String sentence : file.readLine().split("\t")) {
				doc.addSentence(new TMSentence());
				for (String wordNo : sentence.split(" "))
					doc.addWord(new TMSentiWord_(Integer.valueOf(wordNo)));
			}
		}
		file.close();
		return docs;
	}
}
