/*
 * Checks that LDAPerplexity picks each document's Theta row by its document number and keeps each
 * document's word probability as a BigDecimal, so a product far below the double range survives.
 * It also checks that the log of those products becomes the perplexity over all 2002 words.
 */
package topicmodel.lda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import topicmodel.util.TMDocument;
import util.matrix.DoubleMatrix;

class LDAPerplexityTest {
	@Test
	void usesEachDocumentsThetaRowAndDoesNotUnderflow() throws Exception {
		DoubleMatrix phi = new DoubleMatrix(2, 2);
		phi.setValue(0, 0, 0.5);
		phi.setValue(1, 0, 0.5);
		phi.setValue(0, 1, 0.25);
		phi.setValue(1, 1, 0.75);
		DoubleMatrix theta = new DoubleMatrix(2, 2);
		theta.setValue(0, 0, 0.5);
		theta.setValue(0, 1, 0.5);
		theta.setValue(1, 0, 1.0);
		// docNo 1 (Theta row 1): P(w0) = P(w1) = 0.5
		TMDocument first = new TMDocument();
		first.setDocNo(1);
		first.addWord(0);
		first.addWord(1);
		// docNo 0 (Theta row 0): P(w0) = 0.375, 2000 times, about 1e-852
		TMDocument second = new TMDocument();
		for (int i = 0; i < 2000; i++)
			second.addWord(0);
		Vector<TMDocument> docs = new Vector<TMDocument>();
		docs.add(first);
		docs.add(second);

		LDAPerplexity lp = new LDAPerplexity(phi, theta, docs);
		BigDecimal perplexity = lp.perplexity();
		assertEquals(0, new BigDecimal("0.25").compareTo(lp.getPw_ds()[0]));
		// 0.375 to the 2000th power is below the smallest positive double, so this check compares
		// natural logs through BigLn rather than the value itself.
		assertEquals(2000 * Math.log(0.375), LDAPerplexity.BigLn(lp.getPw_ds()[1], MathContext.DECIMAL64).doubleValue(), 1e-9);
		// Perplexity is exp of minus the summed log probability over the total word count: d1 adds
		// ln 0.25 for its 2 words and the other document adds 2000 ln 0.375.
		double expected = Math.exp(-(Math.log(0.25) + 2000 * Math.log(0.375)) / 2002);
		assertEquals(expected, perplexity.doubleValue(), 1e-12);
		assertEquals(perplexity, lp.getPerplexity());
	}
}
