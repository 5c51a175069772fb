package topicmodel.slda_fb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import topicmodel.lda.LDACoreTest;

class SLDA_FB_CoreTest {
	@Test
	void writesEstimatesThatAgreeWithTheSentenceTopics() throws Exception {
		Path dir = LDACoreTest.writeCorpus();
		SLDA_FB_Core.main(new String[] { "-d", dir.toString(), "-t", "2", "-i", "3", "-a", "0.5", "-b", "0.1", "-g", "0.5" });
		String prefix = dir + "/SLDA_FB-T2-A0.5-B0.1-G0.5-I3-";

		double[][] phiF = LDACoreTest.readCsv(prefix + "PhiF.csv");
		double[][] phiB = LDACoreTest.readCsv(prefix + "PhiB.csv");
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
			String[] fields = sentTopics.get(d).split("\t");
			assertEquals("d" + (d + 1), fields[0]);
			assertEquals(LDACoreTest.BAGS[d].split("\t").length, fields.length - 1);
			int inTopic1 = 0;
			for (int s = 1; s < fields.length; s++)
				inTopic1 += Integer.parseInt(fields[s]);
			assertEquals((inTopic1 + 0.5) / fields.length, theta[d][1], 1e-12);
		}
		assertEquals(6, Files.readAllLines(Path.of(prefix + "ProbWordsF.csv")).size());
		assertEquals(6, Files.readAllLines(Path.of(prefix + "ProbWordsB.csv")).size());
	}
}
