/*
 * Runs LDACore.main on a three-document corpus and rebuilds the word-topic and document-topic
 * counts from the Alloc file, checking Phi, Theta and the per-sentence topic shares against them.
 * A second test checks that the -pp perplexity threshold ends sampling early. writeCorpus, BAGS
 * and readCsv are public so that other lda tests reuse them.
 */
package topicmodel.lda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class LDACoreTest {
	/**
	 * The sentences of each document are split by tabs and its words by spaces.
	 */
	public static final String[] BAGS = { "0 1 2\t0 1", "0 3\t2", "0 1" };

	/**
	 * Five words (the last one unused), three documents d1-d3 with the labels A, B, A.
	 */
	public static Path writeCorpus() throws Exception {
		Path dir = Files.createTempDirectory("corpus");
		Files.writeString(dir.resolve("WordList.txt"), "apple\nbanana\ncherry\ndog\ncat\n");
		Files.writeString(dir.resolve("DocumentList.txt"), "d1\nd2\nd3\n");
		Files.writeString(dir.resolve("BagOfSentences.txt"), String.join("\n", BAGS) + "\n");
		Files.writeString(dir.resolve("Labels.txt"), "A\nB\nA\n");
		return dir;
	}

	public static double[][] readCsv(String fileName) throws Exception {
		return Files.readAllLines(Path.of(fileName)).stream().map(line -> Arrays.stream(line.split(",")).mapToDouble(Double::parseDouble).toArray()).toArray(double[][]::new);
	}

	@Test
	void writesEstimatesThatAgreeWithTheAllocation() throws Exception {
		Path dir = writeCorpus();
		// With -al and -st set, main also writes the Alloc and SentTopicMap_Tmp files that are
		// read below.
		LDACore.main(new String[] { "-d", dir.toString(), "-t", "2", "-i", "3", "-a", "0.5", "-b", "0.1", "-al", "true", "-st", "true" });
		String prefix = dir + "/LDA-T2-A0.5-B0.1-I3";
		double[][] phi = readCsv(prefix + "-Phi.csv");
		double[][] theta = readCsv(prefix + "-DTTheta.csv");
		List<String> alloc = Files.readAllLines(Path.of(prefix + "-Alloc.txt"));
		List<String> sentTopics = Files.readAllLines(Path.of(prefix + "-SentTopicMap_Tmp.txt"));
		// header and one row per word of the 5-word vocabulary
		assertEquals(6, Files.readAllLines(Path.of(prefix + "-ProbWords.csv")).size());

		int[][] C_WT = new int[5][2];
		int[] sum_WT = new int[2];
		for (int d = 0; d < 3; d++) {
			// One Alloc line per document, with sentences split by tabs and each sentence a run of
			// word and topic pairs.
			String[] sentences = alloc.get(d).split("\t");
			String[] bag = BAGS[d].split("\t");
			assertEquals(bag.length, sentences.length);
			int[] C_DT = new int[2];
			int n = 0;
			for (int s = 0; s < sentences.length; s++) {
				String[] tokens = sentences[s].split(" ");
				String words = "";
				int inTopic1 = 0;
				for (int i = 0; i < tokens.length; i += 2) {
					int w = Integer.parseInt(tokens[i]), t = Integer.parseInt(tokens[i + 1]);
					words += (i == 0 ? "" : " ") + w;
					C_WT[w][t]++;
					sum_WT[t]++;
					C_DT[t]++;
					inTopic1 += t;
					n++;
				}
				assertEquals(bag[s], words);
				String[] fractions = sentTopics.get(d).split("\t")[s].split(" ");
				// The token count is twice the word count, so the share is inTopic1 / (tokens /
				// 2); for example, a sentence 0 1 2 with two words in topic 1 gives 4 / 6.
				assertEquals(inTopic1 * 2.0 / tokens.length, Double.parseDouble(fractions[1]), 1e-12);
			}
			for (int t = 0; t < 2; t++)
				assertEquals((C_DT[t] + 0.5) / (n + 1.0), theta[d][t], 1e-12);
		}
		for (int w = 0; w < 5; w++)
			for (int t = 0; t < 2; t++)
				assertEquals((C_WT[w][t] + 0.1) / (sum_WT[t] + 0.5), phi[w][t], 1e-12);
	}

	@Test
	void perplexityThresholdStopsTheSampling() throws Exception {
		Path dir = writeCorpus();
		// Any perplexity on five words is far below 1000, so the first iteration ends the run.
		LDACore.main(new String[] { "-d", dir.toString(), "-t", "2", "-i", "30", "-a", "0.5", "-b", "0.1", "-pp", "1000" });
		// The file name carries the number of iterations actually run.
		assertTrue(Files.exists(dir.resolve("LDA-T2-A0.5-B0.1-I1-Phi.csv")));
		// A perplexity is never below 1, so this threshold lets every iteration run.
		LDACore.main(new String[] { "-d", dir.toString(), "-t", "2", "-i", "30", "-a", "0.5", "-b", "0.1", "-pp", "1" });
		assertTrue(Files.exists(dir.resolve("LDA-T2-A0.5-B0.1-I30-Phi.csv")));
	}
}
