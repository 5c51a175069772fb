/*
 * Turns a word-by-topic probability CSV into per-topic term scores. write loads the matrix and the
 * word names, which come from the first column when a header exists and otherwise from a separate
 * word list. It takes P(w) from a word-count file and scores each cell as P(w|t)*ln(P(w|t)/P(w))
 * through the MutualInformation overloads. It then writes the full score matrix and a table of
 * each topic's top-ranked words.
 */
package feature_extractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;

import util.matrix.DoubleMatrix;

public class TermScore {

	public static void main(String[] args) throws Exception {
		write(false);
	}
	
	public static void write(boolean headerExists) throws Exception {
		String dir = "D:/Research/mimic2/mortality/LDA/fold-0";
		String inFileName = "LDA-T50-A0.1-B0.001-I2000-Phi.csv";
		String outFileName = "LDA-T50-A0.1-B0.001-I2000-TermScore.csv";
		String probOutFileName = "LDA-T50-A0.1-B0.001-I2000-ProbTermScore.csv";
		
		String wordListFilePath = "D:/Research/mimic2/mortality/LDA/fold-0/WordList.txt"; // required if headerExists=false
		String wordCountFilePath = "D:/Research/mimic2/mortality/LDA/WordCount.csv";
		int numProbWords = 100;
		
		int numWords = 0;
		int numTopics = 0;
		Vector<String> words = new Vector<String>();
		String header = null;
		
		// Row w is labelled with words.get(w), so the list's line order must match the matrix
		// rows.
		if (!headerExists) { // word list exist in separate files
			BufferedReader wordListFile = new BufferedReader(new FileReader(new File(wordListFilePath)));
			String line;
			while ((line = wordListFile.readLine()) != null)
				words.add(new String(line));
			wordListFile.close();
		}
		
		BufferedReader inFile = new BufferedReader(new FileReader(new File(dir + "/" + inFileName)));
		Vector<String> lines = new Vector<String>();
		String line = inFile.readLine();
		// Trailing commas are stripped before the fields are counted, and the label column is
		// subtracted: ",t0,t1," gives 3 fields, so 2 topics.
		if (headerExists) {
			numTopics = line.replaceAll(",+$", "").split(",").length - 1;
			header = new String(line.replaceFirst("^,", ""));
		} else {
			// Without a header the first line is already a data row, so it is counted as a topic
			// row and kept.
			numTopics = line.replaceAll(",+$", "").split(",").length;
			lines.add(line);
		}
		while ((line = inFile.readLine()) != null)
			lines.add(line);
		numWords = lines.size();
		inFile.close();
		
		DoubleMatrix wordByTopic = new DoubleMatrix(numWords, numTopics); // [word][topic] represent P(w|t) for w-th word in the vocabulary and t-th topic
		for (int w = 0; w < numWords; w++) {		
			String[] tokens = lines.get(w).replaceAll(",+$", "").split(",");
			// These asserts run only when assertions are enabled; otherwise a short row fails with
			// ArrayIndexOutOfBoundsException during parsing.
			if (headerExists)
				assert tokens.length == numTopics+1;
			else
				assert tokens.length == numTopics;
			
			if (headerExists)
				words.add(new String(tokens[0]));
			for (int t = 0; t < numTopics; t++) {
				if (headerExists) {
					double value = Double.valueOf(tokens[t+1]).doubleValue();
					wordByTopic.setValue(w, t, value);
				} else {
					double value = Double.valueOf(tokens[t]).doubleValue();
					wordByTopic.setValue(w, t, value);
				}
			}
		}
		
		/* calculate mutual information */
		DoubleMatrix score = MutualInformation(wordByTopic, wordCountFilePath);
		
		/* term score */
		PrintWriter outFile = new PrintWriter(new FileWriter(new File(dir + "/" + outFileName)));
		if (headerExists)
			outFile.println(header);		
		for (int w = 0; w < score.getNumRows(); w++) {
			outFile.print(words.get(w));
			for (int t = 0; t < score.getNumColumns(); t++)
				outFile.print("," + score.getValue(w, t));
			outFile.println();
		}
		outFile.close();
		
		/* probability term score */
		PrintWriter probOutFile = new PrintWriter(new FileWriter(new File(dir + "/" + probOutFileName)));
		if (headerExists)
			probOutFile.println(header);
		// Slots that getSortedColIndex does not fill keep the int default 0.
		int[][] wordIndices = new int[numTopics][numProbWords];
		for (int t = 0; t < numTopics; t++) {
			Vector<Integer> sortedIndexList = score.getSortedColIndex(t, numProbWords);
			for (int w = 0; w < sortedIndexList.size(); w++)
				wordIndices[t][w] = sortedIndexList.get(w);
		}
				
		// Output is transposed: each line holds the w-th ranked word of every topic, so each
		// column lists one topic's top words, at most one row per word.
		for (int w = 0; w < Math.min(numProbWords, numWords); w++) {
			for (int t = 0; t < numTopics; t++) {
				int index = wordIndices[t][w];
				probOutFile.print(words.get(index)+","); // display word name
			}
			probOutFile.println();
		}
		probOutFile.close();
	}
	
	/**
	 * Scores each word against its geometric mean over topics: score =
	 * P(w|t)*log10(P(w|t)/prod[w]). For T=2 with P = 0.04 and 0.01, prod = 0.02, so the scores are
	 * 0.04*log10(2) ≈ 0.012 and 0.01*log10(0.5) ≈ -0.003. A zero entry makes prod zero, which
	 * makes that row's scores infinite or NaN.
	 */
	public static DoubleMatrix calculate(DoubleMatrix wordByTopic) {
		int numWords = wordByTopic.getNumRows();
		int numTopics = wordByTopic.getNumColumns();
		
		// prod[word index] = PRODUCT_{topic} P(word|topic)^(1/numTopics)
		double[] prod = new double[numWords];
		for (int w = 0; w < numWords; w++) {
			double value = 1;
			for (int t = 0; t < numTopics; t++) {
				// Taking the 1/T root of each factor, rather than of the finished product, keeps a
				// product of many small probabilities from underflowing.
				value *= Math.pow(wordByTopic.getValue(w, t), 1.0 / numTopics);
			}
			prod[w] = value;
		}
		
		DoubleMatrix score = new DoubleMatrix(numWords, numTopics);
		for (int w = 0; w < numWords; w++) {
			for (int t = 0; t < numTopics; t++) {
				double pWT = wordByTopic.getValue(w, t);
				double value = pWT * Math.log10(pWT / prod[w]);
				score.setValue(w, t, value);
			}
		}
		
		return score;
	}
	
	/**
	 * Computes mutual information from feature-by-class counts.
	 * 
	 * @param cFeatureByClass [feature index][class index]
	 */
	public static DoubleMatrix MutualInformation(DoubleMatrix cFeatureByClass) throws Exception {
		// P(f) is each row's share of the grand total, and P(f|c) is each cell's share of its
		// column total. For example, counts [[2,0],[2,4]] give P(f) = 0.25 and 0.75, with P(f|c0)
		// = 0.5 and 0.5. An all-zero column yields NaN.
		int numFeatures = cFeatureByClass.getNumRows();
		int numClasses = cFeatureByClass.getNumColumns();
		double[] pFeature = new double[numFeatures];
		double sum = 0;
		for (int r = 0; r < numFeatures; r++) {
			pFeature[r] = cFeatureByClass.getRowSum(r);
			sum += pFeature[r];
		}
		
		for (int r = 0; r < numFeatures; r++)
			pFeature[r] /= sum;		
		
		DoubleMatrix pFeatureByClass = new DoubleMatrix(numFeatures, numClasses);
		for (int c = 0; c < numClasses; c++) {
			sum = cFeatureByClass.getColSum(c);
			for (int r = 0; r < numFeatures; r++) {
				pFeatureByClass.setValue(r, c, cFeatureByClass.getValue(r, c) / sum);
			}
		}
		
		return MutualInformation(pFeatureByClass, pFeature);
	}
	
	public static DoubleMatrix MutualInformation(DoubleMatrix wordByTopic, String wordCountFilePath) throws Exception {
		int numWords = wordByTopic.getNumRows();
		
		double[] pW = new double[numWords];
		int sum = 0;
		
		// P(w) from the last column of the word count file
		BufferedReader wordCountFile = new BufferedReader(new FileReader(new File(wordCountFilePath)));
		String[] tokens;
		String line;
		// Reads exactly numWords lines, in matrix row order, and uses the last field of each line
		// as the count. If a line is missing, readLine returns null and split throws
		// NullPointerException.
		for (int w = 0; w < numWords; w++) {
			line = wordCountFile.readLine();
			tokens = line.split(",");
			pW[w] = Integer.valueOf(tokens[tokens.length-1]).intValue();
			sum += pW[w];
		}
		wordCountFile.close();
		for (int w = 0; w < numWords; w++)
			pW[w] /= sum;
		
		return MutualInformation(wordByTopic, pW);
	}
	
	public static DoubleMatrix MutualInformation(DoubleMatrix wordByTopic, double[] pW) throws Exception {
		int numWords = wordByTopic.getNumRows();
		int numTopics = wordByTopic.getNumColumns();
		
		DoubleMatrix score = new DoubleMatrix(numWords, numTopics);
		for (int w = 0; w < numWords; w++) {
			for (int t = 0; t < numTopics; t++) {
				// Uses the natural log, unlike calculate's log10; a zero P(w|t) gives 0 times
				// negative infinity, which is NaN.
				double value = wordByTopic.getValue(w, t) * Math.log(wordByTopic.getValue(w, t) / pW[w]); // mutual information
				score.setValue(w, t, value);
			}
		}
		
		return score;
	}
}
