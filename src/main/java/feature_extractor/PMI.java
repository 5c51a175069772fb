package feature_extractor;

import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

public class PMI {
	/////////////////////////////////////////////////////////////////////////////////
	// Static methods
	/////////////////////////////////////////////////////////////////////////////////
	public static double[][] calculate(Vector<Vector<Integer>> sentences, int vocaSize) {
		// Triangular storage: pmi[i][j-i] holds the pair (i, j) with j >= i, so each unordered
		// pair is stored once and the diagonal holds single-word counts.
		double[][] pmi = new double[vocaSize][];
		for (int i = 0; i < vocaSize; i++)
			pmi[i] = new double[vocaSize-i];
		
		int[] sentCount = new int[vocaSize];
		int totalSentCount = 0;
		
		TreeSet<Integer> tokenSet;
		Object[] tokenArray;
		int index1, index2;
		
		// counts the number of sentences that contain a certain word grouped in sentences
		for (Vector<Integer> sentence : sentences) {
			tokenSet = new TreeSet<Integer>();
			for(Integer token : sentence)
				tokenSet.add(token);
			
			tokenArray = tokenSet.toArray(); // token index를 sorting하기 위해서
			
			// Tokens are deduplicated, so each pair is counted once per sentence; because the
			// array is sorted, index2 >= index1 always holds.
			for (int i = 0; i < tokenArray.length; i++) { // 중복 카운팅을 하지 않기 위해서 i부터
				for (int j = i; j < tokenArray.length; j++) {
					index1 = ((Integer)tokenArray[i]).intValue();
					index2 = ((Integer)tokenArray[j]).intValue();
					if (index2 >= index1)
						pmi[index1][index2-index1]++;
					else
						pmi[index2][index1-index2]++;
				}
			}
			
			// count total number of sentences
			totalSentCount++;
			
			// count frequency of sentences per word
			for (int token : tokenSet)
				sentCount[token]++;
		}
		
		// Replacing zero counts with 1 avoids division by zero; pairs with no co-occurrence still
		// give log(0) = negative infinity.
		for (int s = 0; s < sentCount.length; s++)
			if (sentCount[s] == 0)
				sentCount[s] = 1;
		
		// calculate PMIs
		for (int i = 0; i < vocaSize; i++) {
			for (int j = i; j < vocaSize; j++) {
				// Example: 100 sentences, words in 10 and 20 of them, co-occurring in 4, gives
				// log(100*4/200) = log 2.
				double value = Math.log((double)totalSentCount * pmi[i][j-i] / (sentCount[i] * sentCount[j]));
				pmi[i][j-i] = value;
			}
		}
		
		return pmi;
	}
	
	/**
	 * @param sentences sentences represented with token indices
	 * @param seedIndices seed word indices for which PMI is calculated
	 * @param vocaSize number of unique tokens in the entire document set
	 * @return pmi[seed index][index] represents PMI between the seed word denoted with seedIndices[seed index] and the word with index
	 */
	public static double[][] calculate(Vector<Vector<Integer>> sentences, List<Integer> seedIndices, int vocaSize) {
		double[][] pmi = new double[seedIndices.size()][];
		for (int i = 0; i < seedIndices.size(); i++)
			pmi[i] = new double[vocaSize]; 
		
		int[] sentCount = new int[vocaSize];
		int totalSentCount = 0;
		
		for (Vector<Integer> sentence : sentences) {
			TreeSet<Integer> tokenSet = new TreeSet<Integer>(); // to remove duplicated tokens in a sentence
			for(Integer index : sentence) {
				if (tokenSet.add(index)) {
					// Counting only on the first add makes sentCount the number of sentences that
					// contain the token, not its frequency.
					sentCount[index]++;
				}
			}
			
			for (int s = 0; s < seedIndices.size(); s++) {
				int seedIndex = seedIndices.get(s);
				if (tokenSet.contains(seedIndex)) {
					for (Integer index : tokenSet) {
						pmi[s][index]++;
					}
				}
			}
			
			// count total number of sentences
			totalSentCount++;
		}
		
		for (int s = 0; s < seedIndices.size(); s++) {
			for (int i = 0; i < vocaSize; i++) {
				// A word never seen has sentCount 0, giving NaN or infinity for that column; the
				// product is an int and can overflow on very large corpora.
				double value = Math.log((double)totalSentCount * pmi[s][i] / (sentCount[seedIndices.get(s)] * sentCount[i]));
				pmi[s][i] = value;
			}
		}
		
		return pmi;
	}
}
