package topicmodel.llda;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import topicmodel.lda.LDACoreTest;

class LLDACoreTest {
	@Test
	void samplesEachDocumentInItsLabelsTopics() throws Exception {
		Path dir = LDACoreTest.writeCorpus();
		// topic 0 is A (d1, d3), topic 1 is B (d2)
		LLDACore.main(new String[] { "-d", dir.toString(), "-t", "2", "-l", "A_B", "-i", "1", "-a", "0.5", "-b", "0.1", "-al", "true" });
		// The label-to-topic map A,0 and B,1 is part of every output file name.
		String prefix = dir + "/LLDA-T2-L_A,0_B,1-A0.5-B0.1-I1";

		// d1 and d3 hold words 0,1,2 three, three and one times; d2 holds 0, 3 and 2 once each
		double[][] phi = { { 3.1 / 7.5, 1.1 / 3.5 }, { 3.1 / 7.5, 0.1 / 3.5 }, { 1.1 / 7.5, 1.1 / 3.5 }, { 0.1 / 7.5, 1.1 / 3.5 }, { 0.1 / 7.5, 0.1 / 3.5 } };
		// Each row is (words in the topic + 0.5) / (document length + 2 * 0.5); d1 has 5 words,
		// all in topic 0, giving 5.5 / 6.
		double[][] theta = { { 5.5 / 6, 0.5 / 6 }, { 0.5 / 4, 3.5 / 4 }, { 2.5 / 3, 0.5 / 3 } };
		double[][] phiOut = LDACoreTest.readCsv(prefix + "-Phi.csv");
		double[][] thetaOut = LDACoreTest.readCsv(prefix + "-DTTheta.csv");
		for (int w = 0; w < 5; w++)
			assertArrayEquals(phi[w], phiOut[w], 1e-12);
		for (int d = 0; d < 3; d++)
			assertArrayEquals(theta[d], thetaOut[d], 1e-12);
		// Each line lists word and topic pairs; every word of d2 sits in topic 1.
		assertEquals(List.of("0 0 1 0 2 0 0 0 1 0", "0 1 3 1 2 1", "0 0 1 0"), Files.readAllLines(Path.of(prefix + "-Alloc.txt")));
		assertEquals(6, Files.readAllLines(Path.of(prefix + "-ProbWords.csv")).size());
	}

	@Test
	void aWorkerThreadsFailureEndsTheRun() throws Exception {
		Path dir = LDACoreTest.writeCorpus();
		// d2's label C is not in -l, so sampling d2 fails in its worker thread
		Files.writeString(dir.resolve("Labels.txt"), "A\nC\nA\n");
		// The worker's exception reaches the caller of main instead of being lost in its thread.
		assertThrows(NullPointerException.class,
				() -> LLDACore.main(new String[] { "-d", dir.toString(), "-t", "2", "-l", "A_B", "-i", "1", "-a", "0.5", "-b", "0.1" }));
		// The run stops before any output file is written.
		assertEquals(4, dir.toFile().list().length);
	}
}
