/*
 * Runs the MMM trainer and its utility end to end on small sequence corpora, reusing the HMM test
 * helpers to write inputs and to check results. Training writes CSV files whose names start with a
 * prefix built from the class count, priors and iteration count. The utility then reads a model
 * back by that prefix and labels, scores or samples classes for documents.
 */
package topicmodel.mmm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static topicmodel.hmm.HMMTest.assertAllClass0;
import static topicmodel.hmm.HMMTest.assertEveryDocumentClassed;
import static topicmodel.hmm.HMMTest.assertPhiMatchesClasses;
import static topicmodel.hmm.HMMTest.assertTestClasses;
import static topicmodel.hmm.HMMTest.copy;
import static topicmodel.hmm.HMMTest.manySequences;
import static topicmodel.hmm.HMMTest.oneDocumentSequences;
import static topicmodel.hmm.HMMTest.sampledShareOfClass0;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import topicmodel.util.TinySequences;

class MMMTest {
	@Test
	void coreThenUtilLabelsNewDocuments() throws Exception {
		Path train = TinySequences.write(), test = copy("test");
		// MMMCore is given the same sequences under the lowercase file name as well.
		Files.copy(train.resolve("Seqs.txt"), train.resolve("seqs.txt"));
		MMMCore.main(new String[] { "-d", train.toString(), "-c", "2", "-i", "5", "-b", "0.1", "-g", "0.1" });
		String prefix = "MMM-C2-B0.1-G0.1-E1.0-I5";
		List<String> pi = Files.readAllLines(train.resolve(prefix + "-Pi.csv"));
		// Pi has a column per class plus Exit, but only one data row, the start distribution, so
		// its two class entries must sum to 1.
		assertEquals(",Class0,Class1,Exit", pi.get(0));
		assertEquals(2, pi.size());
		String[] init = pi.get(1).split(",");
		assertEquals(1.0, Double.valueOf(init[1]) + Double.valueOf(init[2]), 1e-9);
		// Phi has nine lines in all, header included.
		assertEquals(9, Files.readAllLines(train.resolve(prefix + "-Phi.csv")).size());

		MMMUtil.main(new String[] { test.toString(), train.toString(), prefix, "" });
		assertTestClasses(test, prefix);
	}

	@Test
	void samplingDrawsWithTheModelsOdds() throws Exception {
		// 3000 one-word sequences; with 2/3 odds the sampled share has a standard error of about
		// 0.009, so 0.05 allows for chance but not for a draw that ignores the model.
		Path dir = oneDocumentSequences(Collections.nCopies(3000, "0"));
		MMMUtil.sampling(dir.toString(), dir.toString(), "P", "", 1);
		assertEquals(2 / 3.0, sampledShareOfClass0(dir), 0.05);
	}

	@Test
	void utilReadsEmptyLinesAndDoubledSeparators() throws Exception {
		// The three lines are empty, split by a doubled space and split by a doubled tab; each
		// must still yield a classed document.
		Path dir = oneDocumentSequences(List.of("", "0  1", "0\t\t1"));
		MMMUtil.main(new String[] { dir.toString(), dir.toString(), "P", "" });
		MMMUtil.sampling(dir.toString(), dir.toString(), "P", "", 1);
		assertEveryDocumentClassed(dir, 3);
	}

	@Test
	void threadsLoseNoCount() throws Exception {
		Path dir = manySequences();
		// Four threads over 30 iterations; Phi is recomputed from the final classes, so any count
		// lost between threads shows up as a mismatch.
		MMMCore.main(new String[] { "-d", dir.toString(), "-c", "2", "-i", "30", "-th", "4", "-b", "0.1", "-g", "0.1" });
		assertPhiMatchesClasses(dir, "MMM-C2-B0.1-G0.1-E1.0-I30");
	}

	@Test
	void utilReadsTheLastClassStartProbability() throws Exception {
		Path dir = copy("init");
		// Likelihood runs first and sampling after it on the same model; every document must come
		// out in class 0.
		MMMUtil.likelihood(dir.toString(), dir.toString(), "P", "");
		MMMUtil.sampling(dir.toString(), dir.toString(), "P", "", 1);
		assertAllClass0(dir);
	}
}
