/*
 * Turns ASUM-style sampling counts into smoothed probability tables. Phi gives, per sentiment,
 * word-given-topic values; Theta gives, per sentiment, document-topic values; Pi gives
 * document-sentiment values. Each method only reads the counts and priors passed in and builds new
 * matrices from them.
 */
package topicmodel.asum;

import java.util.List;
import java.util.TreeSet;

import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

public class ASUMUtil {
    public static DoubleMatrix[] calculatePhi(IntegerMatrix[] matrixSWT, int[][] sumSTW, double[] betas, double[] sumBeta, List<TreeSet<Integer>> sentiWordsList) {
        System.out.println("Calculating Phi...");

        final int numSenti = matrixSWT.length;
        final int numWords = matrixSWT[0].getNumRows();
        final int numTopics = matrixSWT[0].getNumColumns();

        DoubleMatrix Phi[] = new DoubleMatrix[numSenti];
        
        // 특정 word w가 어떠한 lexicon에 포함 되는지 확인함. 
        Integer wordLexicons[] = new Integer[numWords];
        // Marks each word with the sentiment whose lexicon holds it. If several lexicons hold it,
        // the last sentiment wins: a word in the sets for 0 and 1 gets 1. Sentiments past the end
        // of sentiWordsList have no lexicon.
        for(int w = 0 ; w < numWords; w++) {
        	wordLexicons[w] = null; /* 즉, 어떤 sentiment와도 relation이 없는 general word에 대한 topic을 위해 */
        	for(int s=0; s<numSenti; s++) {
        		if(sentiWordsList.size() > s && sentiWordsList.get(s).contains(w))
        			wordLexicons[w] = s;
        	}
        }

        double beta;
        for (int s = 0; s < numSenti; s++) {
            Phi[s] = new DoubleMatrix(numWords, numTopics);
            for (int w = 0; w < numWords; w++) {
            	for(int t=0; t<numTopics; t++) {
            		// betas[0] is used for words in no lexicon, betas[1] for words in this
            		// sentiment's lexicon, and betas[2] for words in another sentiment's lexicon.
            		if(wordLexicons[w] == null)
            			beta = betas[0];
            		else if(wordLexicons[w] == s)
            			beta = betas[1];
            		else
            			beta = betas[2];
            		
                	// sumSTW is indexed [sentiment][topic], and sumBeta[s] is the caller's total
                	// prior for sentiment s.
                	double value = (matrixSWT[s].getValue(w, t) + beta) / (sumSTW[s][t] + sumBeta[s]);
                	Phi[s].setValue(w, t, value);
				}
            }
        }
        return Phi;
    }

    public static DoubleMatrix[] calculateTheta(IntegerMatrix[] matrixSDT, int[][] sumDST, double alpha, double sumAlpha) {
        System.out.println("Calculating Theta...");

        final int numSenti = matrixSDT.length;
        final int numDocs = matrixSDT[0].getNumRows();
        final int numTopics = matrixSDT[0].getNumColumns();

        DoubleMatrix[] Theta = new DoubleMatrix[numSenti];
        for (int s = 0; s < numSenti; s++) {
            Theta[s] = new DoubleMatrix(numDocs, numTopics);
            for (int d = 0; d < numDocs; d++) {
       			for(int t=0; t<numTopics; t++) {
                	// The denominator uses sumDST indexed [document][sentiment], the reverse of
                	// sumSTW's order.
                	double value = (matrixSDT[s].getValue(d, t) + alpha) / (sumDST[d][s] + sumAlpha);
                	Theta[s].setValue(d, t, value);
       			}
            }
        }
        return Theta;
    }

    public static DoubleMatrix calculatePi(IntegerMatrix matrixDS, int[] sumDS, double[] gammas, double sumGamma) {
        System.out.println("Calculating Pi...");

        final int numDocs = matrixDS.getNumRows();
        final int numSenti = matrixDS.getNumColumns();

        DoubleMatrix Pi = new DoubleMatrix(numDocs, numSenti);
        for (int d = 0; d < numDocs; d++) {
       		for(int s=0; s<numSenti; s++) {
                // Each document's smoothed sentiment share gets its own prior gammas[s]; sumGamma
                // is the caller's total of those priors.
                double value = (matrixDS.getValue(d, s) + gammas[s]) / (sumDS[d] + sumGamma);
                Pi.setValue(d, s, value);
       		}
        }
        return Pi;
    }
}
