/*
 * Scores every word found in either of two word-count tables with a 2x2 chi-square statistic. A
 * first pass builds the union vocabulary, sums each table's total count and stores each word's
 * combined count. A second pass replaces those combined counts, in the same table, with the chi
 * value.
 */
package feature_extractor;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class ChiSquareCalculator {

	/**
	 * 두개의 단어 term frequency 테이블을 받아서 Chi-Square table 반환
	 */
	public static Hashtable<String, Double> convertToChi(
		Hashtable<String, Integer> t1, Hashtable<String, Integer>t2) {		
		Iterator<String> AllWordIterator;		
		HashSet<String> Allword = new HashSet<String>(); // 모든 단어 Set
		Hashtable<String, Double> AllwordTable = new Hashtable<String, Double>();			
		Allword.addAll(t1.keySet());
		Allword.addAll(t2.keySet());
		
		int numOfConWord = 0; // conspiracy
		int numOfLibWord = 0; // liberty		
		int numOfAllWord = 0;
		
		AllWordIterator = Allword.iterator();
		while(AllWordIterator.hasNext())	{  
			String currWord = AllWordIterator.next();			
			int currWordLibCount = 0;
			int currWordConCount = 0;
			// The vocabulary is the union of both key sets, so a word absent from t1 is always in
			// t2 and this unboxing never sees null.
			if (t1.get(currWord) == null){
				currWordConCount = 0;
				currWordLibCount = t2.get(currWord);
			} else {
				currWordConCount = t1.get(currWord);
				if (t2.get(currWord)== null) {
					currWordLibCount = 0;
				}
				else {
					currWordLibCount = t2.get(currWord);
				}				
			}			
			numOfConWord += currWordConCount;
			numOfLibWord += currWordLibCount;
			AllwordTable.put(currWord, (double)(currWordConCount + currWordLibCount));				
		}
		numOfAllWord = numOfConWord + numOfLibWord;
		Enumeration<String> AllWordE = AllwordTable.keys();
		while (AllWordE.hasMoreElements()) {			
			String currWord = AllWordE.nextElement();						
			Double conTableOccur = 0.0;  // consipiracy의 특정 단어 counter 
							
			if (t1.get(currWord) != null){				
				conTableOccur = (double) t1.get(currWord);
			}
			
			Double libTableOccur = 0.0;
			if (t2.get(currWord) != null){
				libTableOccur = (double) t2.get(currWord);
			}
			// chi = (A*(L-B) - B*(C-A))^2 / (n*(N-n)), where A and B are the word's counts in t1
			// and t2, C and L the table totals, n=A+B and N=C+L. For t1={a:2,b:1} and
			// t2={a:1,c:3}: C=3, L=4, N=7, and for a, (2*3-1*1)^2/(3*4) = 25/12 ≈ 2.08. A one-word
			// vocabulary gives 0/0, which is NaN.
			double chivalue = (conTableOccur*(numOfLibWord - libTableOccur) - 
					libTableOccur*(numOfConWord - conTableOccur)) * 
					(conTableOccur*(numOfLibWord - libTableOccur) - 
							libTableOccur*(numOfConWord - conTableOccur)) /
							(AllwordTable.get(currWord)* ((double)numOfAllWord - AllwordTable.get(currWord)));

			AllwordTable.remove(currWord);
			AllwordTable.put(currWord, chivalue);
		}			
		return AllwordTable;
	}
}
