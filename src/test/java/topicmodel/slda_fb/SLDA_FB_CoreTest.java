/*
 * Checks the SLDA_FB sampler, which gives each sentence one topic and each word a level choosing
 * either the foreground PhiF for that topic or the single background PhiB. The first test runs
 * main on the shared corpus and matches Theta against the written sentence topics. The second
 * builds a core directly on 2000 documents and runs sweeps with two threads. It asserts that
 * repeated word occurrences get resampled, and that the written PhiF and PhiB equal the smoothed
 * counts recomputed from every word's final level and topic.
 */
package topicmodel.slda_fb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import topicmodel.lda.LDACoreTest;
import topicmodel.util.TMDocument;
import topicmodel.util.TMSentence;
import topicmodel.util.TMWord;

class SLDA_FB_CoreTest {
	@Test
	void writesEstimatesThatAgreeWithTheSentenceTopics() throws Exception {
		Path dir = LDACoreTest.writeCorpus();
		SLDA_FB_Core.main(new String[] { "-d", dir.toString(), "-t", "2", "-i", "3", "-a", "0.5", "-b", "0.1", "-g", "0.5" });
		String prefix = dir + "/SLDA_FB-T2-A0.5-B0.1-G0.5-I3-";

		double[][] phiF = LDACoreTest.readCsv(prefix + "PhiF.csv");
		double[][] phiB = LDACoreTest.readCsv(prefix + "PhiB.csv");
		// PhiF has two topic columns and PhiB one background column, each a distribution over the
		// five words.
		double sumF0 = 0, sumF1 = 0, sumB = 0;
		for (int w = 0; w < 5; w++) {
			sumF0 += phiF[w][0];
			sumF1 += phiF[w][1];
			sumB += phiB[w][0];
		}
		assertEquals(1.0, sumF0, 1e-12);
		assertEquals(1.0, sumF1, 1e-12);
		assertEquals(1.0, sumB, 1e-12);

		// Theta(d,t) = (sentences of d in topic t + 0.5) / (sentences of d + 1)
		double[][] theta = LDACoreTest.readCsv(prefix + "DTTheta.csv");
		List<String> sentTopics = Files.readAllLines(Path.of(prefix + "SentTopicMap.txt"));
		for (int d = 0; d < 3; d++) {
			// Each SentTopicMap line is the document ID followed by one topic per sentence, so it
			// has one field per sentence of that document's bag plus one.
			String[] fields = sentTopics.get(d).split("\t");
			assertEquals("d" + (d + 1), fields[0]);
			assertEquals(LDACoreTest.BAGS[d].split("\t").length, fields.length - 1);
			int inTopic1 = 0;
			for (int s = 1; s < fields.length; s++)
				inTopic1 += Integer.parseInt(fields[s]);
			// fields.length is sentences + 1, which equals sentences + 2 * 0.5; with topics 0 or 1
			// the sum counts topic-1 sentences, e.g. 1 of 2 gives (1 + 0.5) / 3 = 0.5.
			assertEquals((inTopic1 + 0.5) / fields.length, theta[d][1], 1e-12);
		}
		assertEquals(6, Files.readAllLines(Path.of(prefix + "ProbWordsF.csv")).size());
		assertEquals(6, Files.readAllLines(Path.of(prefix + "ProbWordsB.csv")).size());
	}

	@Test
	void everyOccurrenceIsSampledAndTheCountsStayWholeWithTwoThreads() throws Exception {
		Path dir = Files.createTempDirectory("slda");
		StringBuilder docList = new StringBuilder();
		for (int d = 0; d < 2000; d++)
			docList.append("d" + d + "\n");
		Files.writeString(dir.resolve("DocumentList.txt"), docList);
		Files.writeString(dir.resolve("BagOfSentences.txt"), "0 0 1 2 2\t3 3 4\n".repeat(2000));
		TreeMap<String, TMDocument> documents = TMDocument.loadDocs(dir.toString());
		SLDA_FB_Core core = new SLDA_FB_Core(2, List.of("a", "b", "c", "d", "e"), documents, 0.5, 0.1, 0.5, -1, -1);
		// The sampler's CSV output lands in dir, where the final checks read the I50 files.
		core.outputDir = dir.toString();
		core.initialization();

		// second copies of a repeated word, with their starting levels
		List<TMWord> copies = new ArrayList<TMWord>();
		for (TMDocument doc : documents.values())
			for (TMSentence sentence : doc.getSentences())
				for (int i = 1; i < sentence.getWords().size(); i++)
					if (sentence.getWords().get(i).getWordNo() == sentence.getWords().get(i - 1).getWordNo())
						copies.add(sentence.getWords().get(i));
		int[] start = copies.stream().mapToInt(TMWord::getLevel).toArray();
		boolean changed = false;
		// Five one-iteration sweeps; changed stays true once any copy's level differs from its
		// start after any sweep.
		for (int i = 0; i < 5; i++) {
			core.gibbsSampling(1, 2);
			for (int k = 0; k < start.length; k++)
				changed |= copies.get(k).getLevel() != start[k];
		}
		assertTrue(changed);
		core.gibbsSampling(50, 2);

		// PhiF and PhiB are the counts of the words' own levels and topics
		double[][] countF = new double[5][2], countB = new double[5][1];
		double[] sumF = new double[2], sumB = new double[1];
		for (TMDocument doc : documents.values())
			for (TMSentence sentence : doc.getSentences())
				for (TMWord word : sentence.getWords()) {
					// Every word must carry its sentence's topic.
					assertEquals(sentence.getTopic(), word.getTopic());
					// Level 1 is counted under the word's foreground topic; any other level goes
					// to the one background column.
					if (word.getLevel() == 1) {
						countF[word.getWordNo()][word.getTopic()]++;
						sumF[word.getTopic()]++;
					} else {
						countB[word.getWordNo()][0]++;
						sumB[0]++;
					}
				}
		checkPhi(countF, sumF, LDACoreTest.readCsv(dir + "/SLDA_FB-T2-A0.5-B0.1-G0.5-I50-PhiF.csv"));
		checkPhi(countB, sumB, LDACoreTest.readCsv(dir + "/SLDA_FB-T2-A0.5-B0.1-G0.5-I50-PhiB.csv"));
	}

	/**
	 * Each expected value is (count + 0.1) / (column total + 5 words * 0.1); e.g. a word seen 3
	 * times in a column of 10 gives 3.1 / 10.5.
	 */
	private static void checkPhi(double[][] count, double[] sum, double[][] phi) {
		for (int w = 0; w < count.length; w++)
			for (int t = 0; t < sum.length; t++)
				assertEquals((count[w][t] + 0.1) / (sum[t] + 0.5), phi[w][t], 1e-12);
	}
}
