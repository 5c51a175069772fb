package util.text;

import java.util.Vector;

import util.io.BufferedFileReader;

/**
 * Word-list readers: one word per line, blank lines skipped.
 */
public class Utility {
	public static Vector<String> makeVectorFromFile(String fileName) throws Exception {
		Vector<String> list = new Vector<String>();
		BufferedFileReader file = new BufferedFileReader(fileName);
		while (file.nextLine()) {
			// Lines are trimmed, so surrounding spaces never reach the list.
			String line = file.readLine().trim();
			if (!line.isEmpty())
				list.add(line);
		}
		file.close();
		return list;
	}

	/**
	 * The lower-cased words of the file, stemmed when useStemmer is true.
	 */
	public static Vector<String> makeStemmedVectorFromFile(String fileName, boolean useStemmer) throws Exception {
		Vector<String> list = new Vector<String>();
		PorterStemmer stemmer = new PorterStemmer();
		for (String word : makeVectorFromFile(fileName)) {
			// Words are lower-cased before stemming, so "Running" and "running" give the same
			// entry.
			word = word.toLowerCase();
			list.add(useStemmer ? stemmer.stemming(word) : word);
		}
		return list;
	}

	/**
	 * The valid-word list, read as makeStemmedVectorFromFile reads the stop words.
	 */
	public static Vector<String> makeStemmedValidWordFromFile(String fileName, boolean useStemmer) throws Exception {
		// Identical to makeStemmedVectorFromFile.
		return makeStemmedVectorFromFile(fileName, useStemmer);
	}
}
