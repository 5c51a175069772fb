package topicmodel.slda_fb;

import topicmodel.lda.LDAUtil;
import topicmodel.sttm_org.STTMUtil;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

/**
 * Estimates of the SLDA_FB distributions from the sampler's counts.
 */
public class SLDA_FB_Util {
	/**
	 * P(w|t) of the foreground topics as a topics x words matrix.
	 */
	public static DoubleMatrix calculatePhiF(IntegerMatrix C_TW, int[] sum_TW, double beta) {
		// C_TW is topics x words, so getNumColumns() is the vocabulary size. E.g. 1000 words with
		// beta 0.01 give 10.
		return STTMUtil.calculatePhi(C_TW, sum_TW, beta, C_TW.getNumColumns() * beta);
	}

	/**
	 * P(w|b) of the background component as a 1 x words matrix.
	 */
	public static DoubleMatrix calculatePhiB(IntegerMatrix C_BW, int[] sum_BW, double beta) {
		// The background is a single-row topics x words matrix, so the foreground computation
		// applies unchanged.
		return calculatePhiF(C_BW, sum_BW, beta);
	}

	/**
	 * P(t|d) as a documents x topics matrix; sum_DT counts sentences.
	 */
	public static DoubleMatrix calculateTheta(IntegerMatrix C_DT, int[] sum_DT, double alpha) {
		// Here alpha smooths sentence counts, not word counts.
		return LDAUtil.calculateTheta(C_DT, sum_DT, alpha);
	}
}
