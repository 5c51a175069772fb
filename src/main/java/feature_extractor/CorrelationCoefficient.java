package feature_extractor;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Computes Correlation Coefficient (CC) for feature selection.
 */
public class CorrelationCoefficient {
	
	/**
	 * Computes the correlation coefficient of each word between two document categories.
	 * 
	 * @param wordCount1 {word: word count(int)} of a document category 1; may be the number of times a word is used, or the number of documents that contain a word.
	 * @param wordCount2 {word: word count(int)} of a document category 2; may be the number of times a word is used, or the number of documents that contain a word.
	 * @param numDocs1 number of documents in a document category 1
	 * @param numDocs2 number of documents in a document category 2
	 * @return {word: correlation coefficient}
	 */
	public static Map<String, Double> calculate(Map<String, Integer> wordCount1, Map<String, Integer> wordCount2, 
			int numDocs1, int numDocs2) {
		/*
		 * T: the total number of words in category 1 and 2.
		 * D: the number of all the documents in category 1 and 2.
		 * d_{f,j}: the number of times a word f occured in the documents of category j.
		 * m_{f,j}: the number of times all the words expcept a word f occured in the documents of category j.
		 * T_j: the total number of words in category j.
		 */
		//(1) getting necessary information for CC
		double numTotalWords = 0;
		double numWords1 = 0; // number of words in category 1
		double numWords2 = 0; // number of words in category 2		
		
		for (int count :  wordCount1.values()) {
			numWords1 += count;
		}
		
		for (int count : wordCount2.values()) {
			numWords2 += count;
		}
		
		numTotalWords = numWords1 + numWords2;
		
		TreeSet<String> vocabulary = new TreeSet<String>();
		for (String word : wordCount1.keySet()) {
			vocabulary.add(word);
		}
		for (String word : wordCount2.keySet()) {
			vocabulary.add(word);
		}		
		
		TreeMap<String, Double> result = new TreeMap<String, Double>();
		
		for (String word : vocabulary) {		
			/*
			 * d_{f,j} = tf_{f,j} 를 의미, d는 'discovery in', m은 'missing'을 의미
			 */
			Integer count1 = wordCount1.get(word);
			if (count1 == null)
				count1 = 0;
			Integer count2 = wordCount2.get(word);
			if (count2 == null)
				count2 = 0;

			// Numerator is sqrt(N) * (P(f,1)P(~f,2) - P(f,2)P(~f,1)) with probabilities taken over
			// all word tokens, where N = numDocs1 + numDocs2.
			double mother = Math.sqrt(numDocs1+numDocs2) * (count1.intValue()/numTotalWords * ((numWords2-count2.intValue())/numTotalWords) -
							count2.intValue()/numTotalWords * ((numWords1-count1.intValue())/numTotalWords));
			
			// The product is computed in double because numTotalWords is double, so large counts
			// do not overflow int here.
			double child = Math.sqrt((count1.intValue()+count2.intValue())*(numTotalWords-count1.intValue()-count2.intValue())*
					numDocs1*numDocs2/(numTotalWords*numTotalWords*(numDocs1+numDocs2)*(numDocs1+numDocs2)));
			
			// A word whose count equals numTotalWords makes child zero, giving an infinite or NaN
			// value; the sign shows which category the word leans toward.
			double CC = mother / child;
	
			result.put(word, CC);
		}
		
		return result;
	}
	
	/**
	 * Not using TF, only DF
	 * 
	 * @param docCount1 {word: number of documents that contain the word} of a document category 1
	 * @param docCount2 {word: number of documents that contain the word} of a document category 2
	 * @param numDocs1 number of documents in a document category 1
	 * @param numDocs2 number of documents in a document category 2
	 * @return {word: correlation coefficient}
	 */
	public static Map<String, Double> calculate2(Map<String, Integer> docCount1, Map<String, Integer> docCount2, 
			int numDocs1, int numDocs2) {
		
		TreeSet<String> vocabulary = new TreeSet<String>();
		for (String word : docCount1.keySet()) {
			vocabulary.add(word);
		}
		
		for (String word : docCount2.keySet()) {
			vocabulary.add(word);
		}
		
		TreeMap<String, Double> result = new TreeMap<String, Double>();
		
		for (String word : vocabulary) {			
			Integer count1 = docCount1.get(word);
			if (count1 == null)
				count1 = 0;
			Integer count2 = docCount2.get(word);
			if (count2 == null)
				count2 = 0;
			
			// computed in double to avoid int overflow on large document counts
			double mother = ((double)count1.intValue()*(numDocs2-count2.intValue())- (double)(numDocs1-count1.intValue())*count2.intValue()) * Math.sqrt(numDocs1+numDocs2);
			// Example: count1=3, count2=1, numDocs1=numDocs2=10 gives
			// mother=(3*9-7*1)*sqrt(20)=20*4.47=89.4 and child=sqrt(100*4*16)=80, so CC is about
			// 1.12.
			double child = Math.sqrt((double)numDocs1*numDocs2*(count1.intValue()+count2.intValue())*(numDocs1-count1.intValue()+(numDocs2-count2.intValue())));
			
			// Division by zero gives NaN or infinity when a word is in every document or in none.
			double CC = mother / child;
	
			result.put(word, CC);
		}
		
		return result;
	}
}
