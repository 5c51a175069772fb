package topicmodel.lda;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Vector;

import topicmodel.util.TMDocument;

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

	public BigDecimal perplexity() throws Exception {
		throw new Error("Unresolved compilation problem: \n\tBigFunctions cannot be resolved\n");
	}

	public static BigDecimal BigLn(BigDecimal argm, MathContext mcntx) {
		throw new Error("Unresolved compilation problem: \n\tBigFunctions cannot be resolved\n");
	}

	public BigDecimal getPerplexity() {
		return perplexity;
	}

	public BigDecimal[] getPw_ds() {
		return Pw_ds;
	}
}
