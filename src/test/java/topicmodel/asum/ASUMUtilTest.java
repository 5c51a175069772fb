/*
 * Checks the smoothed estimates of Phi, Theta and Pi from ASUMUtil for two sentiments, on counts
 * small enough to work by hand.
 */
package topicmodel.asum;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

class ASUMUtilTest {
	/**
	 * Each cell is raised by incValue as many times as its count.
	 */
	private static IntegerMatrix counts(int[][] values) {
		IntegerMatrix m = new IntegerMatrix(values.length, values[0].length);
		for (int r = 0; r < values.length; r++)
			for (int c = 0; c < values[r].length; c++)
				for (int i = 0; i < values[r][c]; i++)
					m.incValue(r, c);
		return m;
	}

	private static double[] values(List<Double> list) {
		return list.stream().mapToDouble(Double::doubleValue).toArray();
	}

	@Test
	void estimatesPhiThetaAndPi() {
		// word 0 is in lexicon 0, word 1 in lexicon 1, word 2 is general; betas: general 0.1,
		// own lexicon 0.5, other lexicon 0.01, so every sumBeta is 0.61
		IntegerMatrix[] SWT = { counts(new int[][] { { 2 }, { 1 }, { 1 } }), counts(new int[][] { { 0 }, { 3 }, { 1 } }) };
		DoubleMatrix[] phi = ASUMUtil.calculatePhi(SWT, new int[][] { { 4 }, { 4 } }, new double[] { 0.1, 0.5, 0.01 }, new double[] { 0.61, 0.61 },
				List.of(new TreeSet<Integer>(List.of(0)), new TreeSet<Integer>(List.of(1))));
		// For sentiment 0, word 0 gives (2 + 0.5) / (4 + 0.61); word 1, in the other lexicon,
		// gives 1 + 0.01; general word 2 gives 1 + 0.1.
		assertArrayEquals(new double[] { 2.5 / 4.61, 1.01 / 4.61, 1.1 / 4.61 }, values(phi[0].getColList(0)), 1e-12);
		assertArrayEquals(new double[] { 0.01 / 4.61, 3.5 / 4.61, 1.1 / 4.61 }, values(phi[1].getColList(0)), 1e-12);

		// one document with 4 words of sentiment 0 and 2 of sentiment 1
		IntegerMatrix[] SDT = { counts(new int[][] { { 1, 3 } }), counts(new int[][] { { 2, 0 } }) };
		DoubleMatrix[] theta = ASUMUtil.calculateTheta(SDT, new int[][] { { 4, 2 } }, 0.5, 1.0);
		// Sentiment 0 has topic counts 1 and 3 out of 4, so (1 + 0.5) / (4 + 1.0).
		assertArrayEquals(new double[] { 1.5 / 5, 3.5 / 5 }, values(theta[0].getRowList(0)), 1e-12);
		assertArrayEquals(new double[] { 2.5 / 3, 0.5 / 3 }, values(theta[1].getRowList(0)), 1e-12);

		DoubleMatrix pi = ASUMUtil.calculatePi(counts(new int[][] { { 4, 2 } }), new int[] { 6 }, new double[] { 1, 2 }, 3);
		// Counts 4 and 2 out of 6, with priors 1 and 2 summing to 3: (4 + 1) / 9 and (2 + 2) / 9.
		assertArrayEquals(new double[] { 5.0 / 9, 4.0 / 9 }, values(pi.getRowList(0)), 1e-12);
	}
}
