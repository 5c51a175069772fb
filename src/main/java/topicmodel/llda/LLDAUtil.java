/*
 * Labeled LDA's Phi and Theta estimates, each passing the counts and prior straight to LDAUtil's
 * method of the same name, so results equal plain LDA's.
 */
package topicmodel.llda;

import topicmodel.lda.LDAUtil;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

/**
 * Labeled LDA estimates: the same computation as LDA's.
 */
public class LLDAUtil {
	public static DoubleMatrix calculatePhi(IntegerMatrix C_WT, int[] sum_WT, double beta) {
		return LDAUtil.calculatePhi(C_WT, sum_WT, beta);
	}

	public static DoubleMatrix calculateTheta(IntegerMatrix C_DT, int[] sum_DT, double alpha) {
		return LDAUtil.calculateTheta(C_DT, sum_DT, alpha);
	}
}
