package topicmodel.hmm_lda;

import topicmodel.lda.LDAUtil;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

/**
 * Estimates of the HMM-LDA distributions from the Gibbs sampler's counts.
 */
public class HMM_LDAUtil {
	/**
	 * P(w|t) as a words x topics matrix.
	 */
	public static DoubleMatrix calculatePhi(IntegerMatrix C_WT, int[] sum_WT, double beta) {
		// Same smoothing as LDA: one beta is shared by every topic column.
		return LDAUtil.calculatePhi(C_WT, sum_WT, beta);
	}

	/**
	 * P(t|d) as a documents x topics matrix.
	 */
	public static DoubleMatrix calculateTheta(IntegerMatrix C_DT, int[] sum_DT, double alpha) {
		return LDAUtil.calculateTheta(C_DT, sum_DT, alpha);
	}

	/**
	 * P(w|c) as a words x classes matrix: the estimate of Phi over the class counts.
	 */
	public static DoubleMatrix calculateClassPhi(IntegerMatrix C_WC, int[] sum_WC, double prior) {
		// One prior smooths every class column. C_WC is words x classes, so the classes take the
		// place of the topics.
		return LDAUtil.calculatePhi(C_WC, sum_WC, prior);
	}
}
