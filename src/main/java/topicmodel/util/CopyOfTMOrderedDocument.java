package topicmodel.util;

import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

public class CopyOfTMOrderedDocument extends TMDocument {

	private Vector<TMSentence > sentences = new Vector();


	/**
	 * The parent document gets the word first. Then lastElement throws NoSuchElementException if
	 * no sentence exists yet, leaving the word recorded only in the parent.
	 */
	public void addWord(TMWord w) {
		super.addWord(w);
		this.sentences.lastElement().addWord(w);
	}

	public void addWord(int w) {
		this.addWord(new TMWord(w));

	}
	
	/**
	 * Always throws Error, so no sentence is ever added here.
	 */
	public void addSentence(TMSentence sentence) {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe field TMDocument.words is not visible\n");

	}
	
	/**
	 * Returns the live list itself, so callers' changes affect this document.
	 */
	public Vector<TMSentence> getSentences(){
		return this.sentences;
	}
	
	/**
	 * Always throws Error whatever the arguments.
	 */
	public static Vector<CopyOfTMOrderedDocument> instantiateOrderedDocuments(String folderName, List<String> skipThese, List<String> classesToLoad) throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tTMSentiWord cannot be resolved to a type\n");
	}
	
	public static TreeMap<String, CopyOfTMOrderedDocument> loadDocs(String fileName) throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe return type is incompatible with TMDocument.loadDocs(String)\n"
				+ "\tTMSentiWord cannot be resolved to a type\n");
	}
}
