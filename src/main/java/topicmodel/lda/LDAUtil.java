package topicmodel.lda;

import java.util.Arrays;

import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

/**
 * Estimates of the LDA distributions from the Gibbs sampler's counts.
 */
public class LDAUtil {
	/**
	 * P(w|t) as a words x topics matrix.
	 */
	public static DoubleMatrix calculatePhi(IntegerMatrix C_WT, int[] sum_WT, double beta) {
		// The same beta is used for every topic column.
		double[] betas = new double[C_WT.getNumColumns()];
		Arrays.fill(betas, beta);
		return calculatePhi(C_WT, sum_WT, betas);
	}

	/**
	 * P(w|t) as a words x topics matrix, with beta[t] the beta of topic t.
	 */
	public static DoubleMatrix calculatePhi(IntegerMatrix C_WT, int[] sum_WT, double[] beta) {
		int numWords = C_WT.getNumRows();
		int numTopics = C_WT.getNumColumns();
		DoubleMatrix Phi = new DoubleMatrix(numWords, numTopics);
		// Each column sums to 1 when sum_WT[t] is the column's count total. E.g. count 3, total
		// 20, 100 words and beta 0.1 give 3.1 / 30 ≈ 0.103. beta needs at least numTopics entries.
		for (int t = 0; t < numTopics; t++)
			for (int w = 0; w < numWords; w++)
				Phi.setValue(w, t, (C_WT.getValue(w, t) + beta[t]) / (sum_WT[t] + numWords * beta[t]));
		return Phi;
	}

	/**
	 * P(t|d) as a documents x topics matrix.
	 */
	public static DoubleMatrix calculateTheta(IntegerMatrix C_DT, int[] sum_DT, double alpha) {
		int numDocs = C_DT.getNumRows();
		int numTopics = C_DT.getNumColumns();
		DoubleMatrix Theta = new DoubleMatrix(numDocs, numTopics);
		// Each row sums to 1 when sum_DT[d] is the row's total. E.g. 2 of 10 words, 4 topics and
		// alpha 0.5 give 2.5 / 12 ≈ 0.208.
		for (int d = 0; d < numDocs; d++)
			for (int t = 0; t < numTopics; t++)
				Theta.setValue(d, t, (C_DT.getValue(d, t) + alpha) / (sum_DT[d] + numTopics * alpha));
		return Theta;
	}
}
