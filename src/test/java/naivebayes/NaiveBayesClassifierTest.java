/*
 * Tests NaiveBayesClassifier on files written at the fixed folders its methods read: main trains
 * on two labelled files and classifies test documents, and prepareData of both classifiers turns
 * raw text into a word list and a bag of sentences. writeData and readCSV are shared with the EM
 * classifier test.
 */
package naivebayes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class NaiveBayesClassifierTest {
	/** WordList free, lunch, gal, s; class 0 documents use words 0 and 1, class 1 words 2 and 3. */
	static void writeData(Path dir, String testData) throws Exception {
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("WordList.txt"), "free\nlunch\ngal\ns\n");
		// One document per line, sentences split by a tab and words by spaces, so class 0 holds
		// free three times and lunch twice.
		Files.writeString(dir.resolve("TrainingData-FreeLunch.txt"), "0 1\t0\n1 0\n");
		Files.writeString(dir.resolve("TrainingData-GalS.txt"), "2 3\n2\t3 3\n");
		Files.writeString(dir.resolve("TestData.txt"), testData);
	}

	/**
	 * Parses each line as comma-separated doubles.
	 */
	static double[][] readCSV(Path file) throws Exception {
		return Files.readAllLines(file).stream()
				.map(l -> java.util.Arrays.stream(l.split(",")).mapToDouble(Double::parseDouble).toArray())
				.toArray(double[][]::new);
	}

	@Test
	void mainTrainsOnBothClassesAndTests() throws Exception {
		Path dir = Path.of("C:/Research/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data");
		writeData(dir, "0 1 1\n2 3\n");
		NaiveBayesClassifier.main(new String[0]);
		// class 0 counts free 3, lunch 2; add-one over 4 words: (1+n)/(4+5)
		double[][] expected = { { 4 / 9.0, 1 / 9.0 }, { 3 / 9.0, 1 / 9.0 }, { 1 / 9.0, 3 / 9.0 }, { 1 / 9.0, 4 / 9.0 } };
		double[][] pWC = readCSV(dir.resolve("pWC.csv"));
		for (int w = 0; w < 4; w++)
			for (int c = 0; c < 2; c++)
				assertEquals(expected[w][c], pWC[w][c], 1e-12);
		// Two documents per class give equal priors.
		assertEquals(List.of("0.5", "0.5"), Files.readAllLines(dir.resolve("pC.csv")));
		// The first test document uses only class-0 words, the second only class-1 words.
		assertEquals(List.of("0", "1"), Files.readAllLines(dir.resolve("TestResult.csv")));
	}

	@Test
	void prepareDataNumbersTheFrequentWordsAgain() throws Exception {
		// "rare" and "word" come first but are seen fewer than 10 times: free and lunch become 0 and 1
		String text = "Rare word. Free LUNCH!\nFree lunch! Free lunch?\n" + "free lunch\n".repeat(7) + "rare\n";
		// The first text line keeps only its second sentence, the second keeps both as
		// tab-separated sentences, and the last line, only rare, stays as an empty line.
		List<String> bag = new java.util.Vector<String>(List.of("0 1", "0 1\t0 1"));
		bag.addAll(java.util.Collections.nCopies(7, "0 1"));
		bag.add("");
		for (String base : new String[] { "C:/Research", "G:/Research" }) {
			Path dir = Path.of(base + "/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test");
			Files.createDirectories(dir.resolve("Text"));
			Files.createDirectories(dir.resolve("Data"));
			Files.writeString(dir.resolve("Text/tweets.txt"), text);
		}
		// Both roots get the same text, and both Data folders are checked after the two calls.
		NaiveBayesClassifier.prepareData();
		NaiveBayesEMClassifier.prepareData();
		for (String base : new String[] { "C:/Research", "G:/Research" }) {
			Path dir = Path.of(base + "/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data");
			assertEquals(List.of("free", "lunch"), Files.readAllLines(dir.resolve("WordList.txt")));
			assertEquals(bag, Files.readAllLines(dir.resolve("BagOfSentences.txt")));
		}
	}
}
