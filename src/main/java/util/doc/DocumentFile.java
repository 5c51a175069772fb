package util.doc;

import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import util.io.BufferedFileReader;
import util.io.PrintFileWriter;

/**
 * Document files hold one document per line: sentences separated by a tab, word numbers within a
 * sentence by single spaces. An instance builds such a file from raw text lines.
 */
public class DocumentFile {
	public int minWordOccur = 0;

	Vector<Document> documents = new Vector<Document>();
	Vector<String> words = new Vector<String>();
	Vector<Integer> wordCount = new Vector<Integer>();
	TreeMap<String, Integer> wordIndex = new TreeMap<String, Integer>();

	/**
	 * Static, so the instance's vocabulary is not touched. docClass needs a no-argument
	 * constructor. Empty tokens are skipped but empty sentences are kept, so a blank line gives
	 * one empty sentence.
	 */
	public static <T extends Document> List<T> instantiate(Class<T> docClass, String fileName) throws Exception {
		Vector<T> documents = new Vector<T>();
		BufferedFileReader file = new BufferedFileReader(fileName);
		while (file.nextLine()) {
			T document = docClass.getDeclaredConstructor().newInstance();
			for (String senString : file.readLine().split("\t")) {
				Sentence sentence = new Sentence();
				for (String wordString : senString.split(" ")) {
					if (!wordString.isEmpty())
						sentence.words.add(new Word(Integer.parseInt(wordString)));
				}
				document.sentences.add(sentence);
			}
			documents.add(document);
		}
		file.close();
		return documents;
	}

	/**
	 * Sentences end at '.', '!' or '?'; words are the lower-cased runs of letters, digits and
	 * apostrophes. New words are numbered in first-seen order.
	 */
	public void buildDocument(String line) {
		Document document = new Document();
		// E.g. "It's good. Really!" gives the sentences "it's good" and " really". split drops the
		// trailing empty pieces.
		for (String senString : line.toLowerCase().split("[.!?]+")) {
			Sentence sentence = new Sentence();
			// A leading separator yields an empty first piece, which the check below skips.
			for (String wordString : senString.split("[^a-z0-9']+")) {
				if (wordString.isEmpty())
					continue;
				Integer wordNo = wordIndex.get(wordString);
				if (wordNo == null) {
					wordNo = words.size();
					wordIndex.put(wordString, wordNo);
					words.add(wordString);
					wordCount.add(0);
				}
				wordCount.set(wordNo, wordCount.get(wordNo) + 1);
				sentence.words.add(new Word(wordNo));
			}
			if (!sentence.words.isEmpty())
				document.sentences.add(sentence);
		}
		documents.add(document);
	}

	/**
	 * Drops the words seen fewer than minWordOccur times, numbers the rest again in their order and
	 * rewrites the numbers in the documents. Sentences left empty are dropped; documents are kept.
	 */
	public void filterWords() {
		// E.g. counts 5, 1, 3 with minWordOccur 2 give new numbers 0, -1, 1, where -1 marks a
		// dropped word.
		int[] newNo = new int[words.size()];
		Vector<String> newWords = new Vector<String>();
		Vector<Integer> newWordCount = new Vector<Integer>();
		// wordIndex is rebuilt with the new numbers, so later buildDocument calls continue from
		// them.
		wordIndex.clear();
		for (int w = 0; w < words.size(); w++) {
			if (wordCount.get(w) < minWordOccur) {
				newNo[w] = -1;
			} else {
				newNo[w] = newWords.size();
				wordIndex.put(words.get(w), newNo[w]);
				newWords.add(words.get(w));
				newWordCount.add(wordCount.get(w));
			}
		}
		words = newWords;
		wordCount = newWordCount;
		for (Document document : documents) {
			Vector<Sentence> sentences = new Vector<Sentence>();
			for (Sentence sentence : document.sentences) {
				Sentence newSentence = new Sentence();
				for (Word word : sentence.words) {
					if (newNo[word.wordNo()] >= 0)
						newSentence.words.add(new Word(newNo[word.wordNo()]));
				}
				if (!newSentence.words.isEmpty())
					sentences.add(newSentence);
			}
			// A document whose sentences are all dropped is kept, and write gives it an empty
			// line.
			document.sentences = sentences;
		}
	}

	/**
	 * Writes WordList.txt and BagOfSentences.txt, one document per line, into outDir.
	 */
	public void write(String outDir) throws Exception {
		PrintFileWriter file = new PrintFileWriter(outDir + "/WordList.txt");
		for (String word : words)
			file.println(word);
		file.close();
		file = new PrintFileWriter(outDir + "/BagOfSentences.txt");
		// One line per document, in build order, so line i is document i.
		for (Document document : documents) {
			for (int s = 0; s < document.sentences.size(); s++) {
				if (s > 0)
					file.print("\t");
				Vector<Word> senWords = document.sentences.get(s).words;
				for (int w = 0; w < senWords.size(); w++) {
					if (w > 0)
						file.print(" ");
					file.print(senWords.get(w).wordNo());
				}
			}
			file.println();
		}
		file.close();
	}
}
