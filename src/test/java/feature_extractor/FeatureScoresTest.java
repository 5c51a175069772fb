/*
 * Checks feature-scoring routines against hand-worked values: chi-square over two term-count
 * tables, correlation coefficients, PMI over sentences of word ids, and TermScore and mutual
 * information on DoubleMatrix inputs. Each expected value is a short formula written in the
 * assertion itself.
 */
package feature_extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import util.matrix.DoubleMatrix;

class FeatureScoresTest {
	@Test
	void chiSquareOfTwoTermTables() {
		Hashtable<String, Integer> t1 = new Hashtable<String, Integer>(Map.of("a", 3, "b", 1));
		Hashtable<String, Integer> t2 = new Hashtable<String, Integer>(Map.of("a", 1, "b", 3));
		// (3*3 - 1*1)^2 / (4 * 4)
		assertEquals(4.0, ChiSquareCalculator.convertToChi(t1, t2).get("a"), 1e-12);
	}

	@Test
	void correlationCoefficientFromTermAndDocumentFrequencies() {
		// With totals of 2 and 2, a and b are mirror images of each other, so their coefficients
		// come out as +1 and -1.
		Map<String, Double> tf = CorrelationCoefficient.calculate(Map.of("a", 3, "b", 1), Map.of("a", 1, "b", 3), 2, 2);
		assertEquals(1.0, tf.get("a"), 1e-12);
		assertEquals(-1.0, tf.get("b"), 1e-12);
		// Here b is missing from the first map, yet it still gets a score, and a negative one.
		Map<String, Double> df = CorrelationCoefficient.calculate2(Map.of("a", 3), Map.of("a", 1, "b", 2), 10, 10);
		assertEquals(20 * Math.sqrt(20) / 80, df.get("a"), 1e-12);
		assertEquals(-2 * 10 * Math.sqrt(20) / Math.sqrt(100.0 * 2 * 18), df.get("b"), 1e-12);
	}

	@Test
	void pmiOverAllPairsAndForSeeds() {
		Vector<Vector<Integer>> sentences = new Vector<Vector<Integer>>();
		for (List<Integer> s : List.of(List.of(0, 1, 0), List.of(0), List.of(1, 2)))
			sentences.add(new Vector<Integer>(s));
		double[][] all = PMI.calculate(sentences, 3);
		assertEquals(Math.log(3.0 * 1 / (2 * 2)), all[0][1], 1e-12);
		assertEquals(Math.log(3.0 * 2 / (2 * 2)), all[0][0], 1e-12);
		assertEquals(Math.log(3.0 * 1 / (2 * 1)), all[1][1], 1e-12);
		// There is one seed, so row 0 belongs to word 2; it never shares a sentence with word 0,
		// so that cell is ln 0, negative infinity.
		double[][] seeds = PMI.calculate(sentences, List.of(2), 3);
		assertEquals(Math.log(3.0 * 1 / (1 * 2)), seeds[0][1], 1e-12);
		assertEquals(Double.NEGATIVE_INFINITY, seeds[0][0]);
	}

	@Test
	void termScoreAndMutualInformation() throws Exception {
		DoubleMatrix phi = matrix(new double[][] { { 0.5, 0.5 }, { 0.25, 1.0 } });
		DoubleMatrix score = TermScore.calculate(phi);
		// The expected values match phi times log10 of phi over the geometric mean of its row: row
		// 1 has mean 0.5, giving 0.25*log10(0.5) and 1.0*log10(2), and the flat row 0 scores 0.
		assertEquals(0.0, score.getValue(0, 0), 1e-12);
		assertEquals(0.25 * Math.log10(0.5), score.getValue(1, 0), 1e-12);
		assertEquals(Math.log10(2), score.getValue(1, 1), 1e-12);

		DoubleMatrix mi = TermScore.MutualInformation(matrix(new double[][] { { 2, 0 }, { 2, 4 } }));
		assertEquals(0.5 * Math.log(0.5 / 0.25), mi.getValue(0, 0), 1e-12);
		assertEquals(Math.log(1 / 0.75), mi.getValue(1, 1), 1e-12);
	}

	private static DoubleMatrix matrix(double[][] values) {
		DoubleMatrix m = new DoubleMatrix(values.length, values[0].length);
		for (int r = 0; r < values.length; r++)
			for (int c = 0; c < values[r].length; c++)
				m.setValue(r, c, values[r][c]);
		return m;
	}
}
