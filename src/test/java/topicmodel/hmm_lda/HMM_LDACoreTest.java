/*
 * Tests HMM_LDACore through main on a one-topic, one-class corpus, where the outputs reduce to
 * smoothed counts. It then runs the sampler directly and checks that Theta and Phi in its result
 * match counts rebuilt from the final topic and level of each word. Only level-0 words enter Phi,
 * while every word enters the Theta of its document.
 */
package topicmodel.hmm_lda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import topicmodel.util.TMDocument;
import topicmodel.util.TMWord;

class HMM_LDACoreTest {
	/**
	 * Writes a word list w0 to wN-1 and the given bag of sentences into a new temporary folder.
	 */
	private static Path corpus(int numWords, String bagOfSentences) throws Exception {
		Path dir = Files.createTempDirectory("hmmlda");
		List<String> words = new ArrayList<String>();
		for (int w = 0; w < numWords; w++) words.add("w" + w);
		Files.write(dir.resolve("WordList.txt"), words);
		Files.writeString(dir.resolve("BagOfSentences.txt"), bagOfSentences);
		return dir;
	}

	@Test
	void mainWritesPhiThetaAndProbWords() throws Exception {
		// One topic and one class: every word is in the topic class, so Phi(w) = (n_w + b) / (N + W b)
		Path dir = corpus(4, "0 1 0\t2\n0 3\n");
		Files.writeString(dir.resolve("DocumentList.txt"), "d1\nd2\n");
		HMM_LDACore.main(new String[] { "-d", dir.toString(), "-t", "1", "-c", "1", "-i", "3", "-a", "0.5", "-b", "0.1", "-dl", "0.1" });

		String prefix = "HMM_LDA-T1-A0.5-B0.1-I3-";
		List<String> phi = Files.readAllLines(dir.resolve(prefix + "Phi.csv"));
		assertEquals(4, phi.size());
		// w0 occurs 3 times in 6 tokens: (3 + 0.1) / (6 + 4 * 0.1) = 3.1 / 6.4.
		assertEquals(3.1 / 6.4, Double.parseDouble(phi.get(0)), 1e-12);
		assertEquals(1.1 / 6.4, Double.parseDouble(phi.get(3)), 1e-12);
		// With one topic, the Theta of each document is 1.
		assertEquals(List.of("1.0", "1.0"), Files.readAllLines(dir.resolve(prefix + "DTTheta.csv")));
		List<String> probWords = Files.readAllLines(dir.resolve(prefix + "ProbWords.csv"));
		// capped at the vocabulary size
		assertEquals(5, probWords.size());
		assertEquals("Topic 0", probWords.get(0));
		// 3.1 / 6.4 is 0.484375, printed to three places.
		assertEquals("w0 (0.484)", probWords.get(1));

		// Without -t, -c and -i, main throws.
		assertThrows(Exception.class, () -> HMM_LDACore.main(new String[] { "-d", dir.toString(), "-a", "0.5", "-b", "0.1" }));
	}

	@Test
	void samplerKeepsCountsInStepWithAssignments() throws Exception {
		// Every word occurs once, so a class other than the topic class can only take a word
		// through its prior delta
		StringBuilder bag = new StringBuilder();
		// Document d holds words 10d to 10d+6 in sentences of four and three, so each document has
		// 7 tokens.
		for (int d = 0; d < 3; d++)
			bag.append(d * 10).append(" ").append(d * 10 + 1).append(" ").append(d * 10 + 2).append(" ").append(d * 10 + 3)
					.append("\t").append(d * 10 + 4).append(" ").append(d * 10 + 5).append(" ").append(d * 10 + 6).append("\n");
		Path dir = corpus(30, bag.toString());
		List<String> wordList = Files.readAllLines(dir.resolve("WordList.txt"));
		TreeMap<String, TMDocument> documents = TMDocument.loadDocs(dir.toString());
		double alpha = 0.5, beta = 0.01, delta = 1;
		HMM_LDACore core = new HMM_LDACore(2, 3, wordList, documents, null, alpha, beta, delta, -1);
		core.initialization();
		// Assignments are recorded right after initialization so that the test can tell whether
		// sampling changed any.
		List<String> before = new ArrayList<String>();
		for (TMDocument doc : documents.values())
			for (TMWord word : doc.getWords()) before.add(word.getTopic() + "/" + word.getLevel());
		core.gibbsSampling(5, 2);

		List<String> after = new ArrayList<String>();
		int[][] n_wt = new int[30][2];
		int[] n_t = new int[2];
		for (TMDocument doc : documents.values()) {
			int[] n_dt = new int[2];
			for (TMWord word : doc.getWords()) {
				after.add(word.getTopic() + "/" + word.getLevel());
				// Theta counts a word whatever its level; only level 0, the topic class, adds to
				// the word-topic counts.
				n_dt[word.getTopic()]++;
				if (word.getLevel() == 0) {
					n_wt[word.getWordNo()][word.getTopic()]++;
					n_t[word.getTopic()]++;
				}
			}
			for (int t = 0; t < 2; t++)
				assertEquals((n_dt[t] + alpha) / (7 + 2 * alpha), core.result.getDocumentTopic(doc.getDocId()).get(t), 1e-12);
		}
		for (int w = 0; w < 30; w++)
			for (int t = 0; t < 2; t++)
				assertEquals((n_wt[w][t] + beta) / (n_t[t] + 30 * beta), core.result.getWordTopic("w" + w).get(t), 1e-12);
		assertTrue(!before.equals(after), "the workers sampled");
		assertTrue(after.stream().anyMatch(s -> !s.endsWith("/0")), "classes other than the topic class hold words");
	}
}
