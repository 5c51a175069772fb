/*
 * Runs NaiveBayesEMClassifier.main on four labelled documents and three unlabelled ones, then
 * checks that the written files form a fixed point of EM: an M-step over pDC reproduces pC and
 * pWC, and an E-step with those reproduces the test rows of pDC.
 */
package naivebayes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class NaiveBayesEMClassifierTest {
	@Test
	void mainReachesTheEMFixedPoint() throws Exception {
		Path dir = Path.of("G:/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data");
		// the last test document is so long that its probabilities underflow outside log space
		String[] docs = { "0 1\t0", "1 0", "2 3", "2\t3 3", "0 1 1", "2 3", "2 3 ".repeat(1000).trim() };
		NaiveBayesClassifierTest.writeData(dir, docs[4] + "\n" + docs[5] + "\n" + docs[6] + "\n");
		NaiveBayesEMClassifier.main(new String[0]);
		double[][] pWC = NaiveBayesClassifierTest.readCSV(dir.resolve("pWC.csv"));
		double[][] pC = NaiveBayesClassifierTest.readCSV(dir.resolve("pC.csv"));
		double[][] pDC = NaiveBayesClassifierTest.readCSV(dir.resolve("pDC.csv"));
		// Four training rows followed by three test rows.
		assertEquals(7, pDC.length);
		// Word-by-document counts, splitting on both tabs and spaces.
		double[][] nWD = new double[4][7];
		for (int d = 0; d < 7; d++)
			for (String w : docs[d].split("[\t ]"))
				nWD[Integer.parseInt(w)][d]++;
		for (int c = 0; c < 2; c++) {
			// the labelled rows keep their labels
			for (int d = 0; d < 4; d++)
				assertEquals(d / 2 == c ? 1.0 : 0.0, pDC[d][c]);
			// M-step: pC and pWC from all rows of pDC, add-one smoothed
			double nC = 0, sum = 0;
			double[] nWC = new double[4];
			for (int d = 0; d < 7; d++) {
				nC += pDC[d][c];
				for (int w = 0; w < 4; w++)
					nWC[w] += pDC[d][c] * nWD[w][d];
			}
			for (int w = 0; w < 4; w++)
				sum += nWC[w];
			// Add one over 2 classes and 7 documents.
			assertEquals((1 + nC) / (2 + 7), pC[c][0], 1e-6);
			for (int w = 0; w < 4; w++)
				assertEquals((1 + nWC[w]) / (4 + sum), pWC[w][c], 1e-6);
		}
		// E-step: the test rows are P(c|d) of that model
		for (int d = 4; d < 7; d++) {
			double[] log = new double[2];
			for (int c = 0; c < 2; c++) {
				log[c] = Math.log(pC[c][0]);
				for (int w = 0; w < 4; w++)
					log[c] += nWD[w][d] * Math.log(pWC[w][c]);
			}
			// With two classes P(c0|d) is 1 / (1 + exp(log1 - log0)), which stays finite for the
			// 2000-word document whose raw products underflow.
			assertEquals(1 / (1 + Math.exp(log[1] - log[0])), pDC[d][0], 1e-6);
			assertEquals(1.0, pDC[d][0] + pDC[d][1], 1e-12);
		}
		assertEquals(List.of("0", "0", "1", "1"), Files.readAllLines(dir.resolve("TestResult-TrainingData.csv")));
		// The long document of words 2 and 3 goes to class 1.
		assertEquals(List.of("0", "1", "1"), Files.readAllLines(dir.resolve("TestResult-TestData.csv")));
	}
}
