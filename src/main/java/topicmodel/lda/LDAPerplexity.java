package topicmodel.lda;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Vector;

import ch.obermuhlner.math.big.BigDecimalMath;

import topicmodel.util.TMDocument;
import topicmodel.util.TMWord;

import util.matrix.DoubleMatrix;

/**
 * Holds Phi, Theta and the documents for a perplexity computation. The getters return the fields
 * exactly as stored.
 */
public class LDAPerplexity {
	private DoubleMatrix Phi;
	private DoubleMatrix Theta;
	Vector<TMDocument> documents;
	private BigDecimal perplexity;
	private BigDecimal[] Pw_ds;

	public static void main(String[] args) throws Exception {
	}

	/**
	 * Keeps the given references without copying them.
	 */
	public LDAPerplexity(DoubleMatrix Phi, DoubleMatrix Theta, Vector<TMDocument> docs)
	{
		this.Phi = Phi;
		this.Theta = Theta;
		this.documents = docs;
	}

	/**
	 * exp(-sum of ln P(w_d) / number of tokens), where P(w_d), the product over the tokens of
	 * document d of sum_t Phi(w,t) Theta(docNo,t), is kept in Pw_ds[d] as a BigDecimal so that it
	 * does not underflow.
	 */
	public BigDecimal perplexity() throws Exception {
		MathContext mc = MathContext.DECIMAL64;
		BigDecimal logLikelihood = BigDecimal.ZERO;
		int numTokens = 0;
		Pw_ds = new BigDecimal[documents.size()];
		for (int d = 0; d < documents.size(); d++) {
			TMDocument doc = documents.get(d);
			Pw_ds[d] = BigDecimal.ONE;
			for (TMWord word : doc.getWords()) {
				double Pw = 0;
				for (int t = 0; t < Theta.getNumColumns(); t++)
					Pw += Phi.getValue(word.getWordNo(), t) * Theta.getValue(doc.getDocNo(), t);
				Pw_ds[d] = Pw_ds[d].multiply(new BigDecimal(Pw), mc);
				numTokens++;
			}
			logLikelihood = logLikelihood.add(BigLn(Pw_ds[d], mc), mc);
		}
		perplexity = BigDecimalMath.exp(logLikelihood.negate().divide(new BigDecimal(numTokens), mc), mc);
		return perplexity;
	}

	/**
	 * ln(argm) = ln(mantissa) + exponent * ln(10): BigDecimalMath.log alone takes most of a second
	 * on a document's product, such as 1e-852.
	 */
	public static BigDecimal BigLn(BigDecimal argm, MathContext mcntx) {
		BigDecimal exponent = new BigDecimal(BigDecimalMath.exponent(argm));
		return BigDecimalMath.log(BigDecimalMath.mantissa(argm), mcntx).add(BigDecimalMath.log(BigDecimal.TEN, mcntx).multiply(exponent, mcntx), mcntx);
	}

	public BigDecimal getPerplexity() {
		return perplexity;
	}

	public BigDecimal[] getPw_ds() {
		return Pw_ds;
	}
}
