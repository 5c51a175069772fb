/*
 * Assigns each document a hidden class by running a trained hidden Markov model over ordered
 * sequences of documents. Emission log-probabilities per word and class come from a Phi CSV, and
 * initial and transition log-probabilities come from a Pi CSV. Input word indexes are mapped onto
 * the resource vocabulary, and each document becomes a bag of resource word indexes; words missing
 * from the resource vocabulary are dropped. sampling and likelihood then decode each sequence, by
 * repeated random draws or by Viterbi, and write one "docId<TAB>class" line per listed document.
 * The calculate methods turn count tables into additively smoothed probabilities.
 */
package topicmodel.hmm;

import java.io.File;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

public class HMMUtil {

	/**
	 * Takes inDir, rscDir, prefix and mode in that order and runs only the Viterbi decoder.
	 */
	public static void main(String[] args) throws Exception{
		likelihood(args[0], args[1], args[2], args[3]);
	}
	
	/**
	 * Decodes every sequence by resampling each document's class from its conditional distribution
	 * given both neighbours. After numIters sweeps, the current classes are written out.
	 */
	public static void sampling(String inDir, String rscDir, String prefix, String mode, int numIters) throws Exception{
		final String rscPrefix		= rscDir + "/" + prefix;
		final String phiPath		= rscPrefix + "-Phi.csv";
		final String piPath			= rscPrefix + "-Pi.csv";
		final String rscWordListPath= rscDir + "/WordList.txt";
		final String inSeqsPath		= inDir + "/Seqs" + mode + ".txt";
		final String inBosPath		= inDir + "/BagOfSentences" + mode + ".txt";
		final String inDocListPath	= inDir + "/DocumentList" + mode + ".txt";
		final String inWordListPath	= inDir + "/WordList.txt";
		// The "-sp" part keeps this output apart from the Viterbi output of likelihood, so both
		// can exist for the same prefix and mode.
		final String outDocClassPath= inDir + "/Est-sp-" + prefix + "-DocClassMap" + mode + ".txt";
		
		// Returns before reading any input, so an existing result is never recomputed or
		// overwritten.
		if(new File(outDocClassPath).exists()){
			System.err.println("Warning: Already exists: " + outDocClassPath);
			return;
		}
		
		BufferedFileReader f;
		/* Read phi for each class: P(w|c) */
		f = new BufferedFileReader(phiPath);
		// The header holds one label column plus one column per class, so the class count is its
		// token count minus one.
		final int numTopics	= f.readLine().split(",").length - 1;
		final Vector<String> phiStrs = new Vector<String>();
		while(f.nextLine()) phiStrs.add(f.readLine());
		f.close();
		// Row r must belong to the r-th word of the resource WordList, because documents index
		// these rows by resource word index. A zero probability becomes negative infinity.
		final double[][] logPhi = new double[phiStrs.size()][numTopics];
		for(int r=0; r<phiStrs.size(); r++){
			String[] tokens = phiStrs.get(r).split(",");
			// Only the last numTopics tokens are read, so any leading label columns in a row are
			// skipped however many there are.
			for(int t=tokens.length - numTopics, c=0; t<tokens.length; t++, c++){
				logPhi[r][c] = Math.log(Double.valueOf(tokens[t]));
			}
		}
		
		/* Read pi for each class: P(c2|c1) */
		f = new BufferedFileReader(piPath);
		// The header has a label column and one trailing column beyond the classes, hence minus 2;
		// the same trailing column is skipped in the transition rows, which the Init row lacks.
		final int numClasses	= f.readLine().split(",").length - 2;
		final double[] logPiInit	= new double[numClasses];
		final DoubleMatrix logPi	= new DoubleMatrix(numClasses, numClasses);
		// Data row 0 is the initial distribution; data row r from 1 on fills transition row r-1,
		// whose columns are the next classes. The model assumes this class count does not exceed
		// the Phi column count.
		for(int r=0; f.nextLine(); r++){
			String[] tokens = f.readLine().split(",");
			for(int t=1; t<tokens.length - (r == 0 ? 0 : 1); t++){
				if(r == 0)
					logPiInit[t-1] = Math.log(Double.valueOf(tokens[t]));
				else
					logPi.setValue(r-1, t-1, Math.log(Double.valueOf(tokens[t])));
			}
		}
		f.close();
		
		/* Read resource vocabulary list */
		f = new BufferedFileReader(rscWordListPath);
		// A word's resource index is the zero-based line it appears on.
		final TreeMap<String, Integer> rscVocaIndex = new TreeMap<String, Integer>();
		while(f.nextLine()) rscVocaIndex.put(f.readLine(), rscVocaIndex.size());
		f.close();
		
		/* Make a mapping between word indexes (input and resource) */
		final TreeMap<Integer, Integer> inRscVocaMap = new TreeMap<Integer, Integer>();
		f = new BufferedFileReader(inWordListPath);
		// An input word's index is its zero-based line in the input WordList; words without a
		// resource entry get no mapping.
		for(int inWordIndex=0; f.nextLine(); inWordIndex++){
			final Integer rscWordIndex = rscVocaIndex.get(f.readLine());
			if(rscWordIndex != null) inRscVocaMap.put(inWordIndex, rscWordIndex);
		}
		f.close();
		
		/* Read the bag-of-sentences file */
		final TreeMap<String, Vector<Integer>> docs = new TreeMap<String, Vector<Integer>>();
		final Vector<String> docIds = new Vector<String>();
		final BufferedFileReader docListFile = new BufferedFileReader(inDocListPath);
		final BufferedFileReader bosFile = new BufferedFileReader(inBosPath);
		// The document list and bag-of-sentences file are read in lockstep, so line k of each
		// describes the same document. A repeated ID keeps the later bag but is listed twice in
		// the output.
		while(docListFile.nextLine()){
			final Vector<Integer> doc = new Vector<Integer>();
			final String docId	= docListFile.readLine();
			final String[] tokens = bosFile.readLine().split("[\\s]");
			
			for (int t = 0; t < tokens.length; t++) {
				// An empty line or a doubled separator gives empty tokens, which hold no word.
				if(tokens[t].isEmpty()) continue;
				final Integer rscWordIndex = inRscVocaMap.get(Integer.valueOf(tokens[t]));
				if(rscWordIndex != null) doc.add(rscWordIndex);
			}
			docs.put(docId, doc);
			docIds.add(docId);
		}
		docListFile.close();
		bosFile.close();
		
		/* Read the input sequence file */
		final TreeMap<String, Vector<String>> seqs = new TreeMap<String, Vector<String>>();
		final Vector<String> seqIds = new Vector<String>();
		final BufferedFileReader seqsFile = new BufferedFileReader(inSeqsPath);
		while(seqsFile.nextLine()){
			final Vector<String> seq = new Vector<String>();
			// Each line is a sequence ID followed by document IDs, tab separated. Unknown document
			// IDs are dropped, so the remaining order is the chain the model sees.
			final String[] tokens = seqsFile.readLine().split("\t");
			
			for(int t=1; t<tokens.length; t++){
				if(docs.containsKey(tokens[t]))
					seq.add(tokens[t]);
			}
			// A sequence with no known document is skipped, which keeps every decoded sequence
			// non-empty.
			if(seq.size() > 0){
				seqs.put(tokens[0], seq);
				seqIds.add(tokens[0]);
			}
		}
		seqsFile.close();
		
		/* Sampling */
		System.out.println("Sampling...");
		final Random rand = new Random();
		final TreeMap<String, Integer> docClassMap = new TreeMap<String, Integer>();
		int cnt = 0;
		/* For each sequence */
		for(String seqId: seqIds){
			final Vector<String> seq = seqs.get(seqId);
			final int[] docClass = new int[seq.size()];
			// Holds each document's emission log-likelihood per class, summed once on the first
			// sweep and reused afterwards.
			final double[][] logDocProb = new double[seq.size()][numClasses];
			
			/* Random initialization */
			for(int i=0; i<docClass.length; i++)
				docClass[i] = rand.nextInt(numClasses);
			
			// With numIters of zero, the random initial classes are written unchanged.
			for(int iter=0; iter<numIters; iter++){
				for(int d=0; d<seq.size(); d++){
					final Vector<Integer> doc = docs.get(seq.get(d));
					if(doc == null) continue;
					final double[] logProb = new double[numClasses];
					for(int currClass=0; currClass<numClasses; currClass++){
						// The cache starts at zero, so summing again on later sweeps would double
						// it.
						if(iter == 0)
							for(int word: doc)
								logDocProb[d][currClass] += logPhi[word][currClass];
						// Combines the emission term, the transition from the previous document's
						// current class (or the initial probability for the first document) and,
						// below, the transition into the next document's current class.
						if(d == 0)
							logProb[currClass] = logDocProb[d][currClass] + logPiInit[currClass];
						else
							logProb[currClass] = logDocProb[d][currClass] + logPi.getValue(docClass[d-1], currClass);
						if(d < seq.size() - 1)
							logProb[currClass] += logPi.getValue(currClass, docClass[d+1]);
					}
					
					/* Normalize */
					Double maxProb = null;
					// The maximum is taken from the log scores before any is exponentiated.
					for(int c=0; c<numClasses; c++)
						if(maxProb == null || logProb[c] > maxProb)
							maxProb = logProb[c];
					double sumProb = 0;
					for (int c = 0; c < numClasses; c++){
						// Each weight is exp(logProb - max), as logProb holds natural logs;
						// subtracting the maximum keeps the largest weight at 1, so the weights
						// never all underflow to zero.
						logProb[c] = Math.exp(logProb[c] - maxProb);
						sumProb += logProb[c];
					}
					
					/* Sampling */
					final double randNo = rand.nextDouble() * sumProb;
					double pointer = 0;
					for (int c = 0; c < numClasses; c++) {
						pointer += logProb[c];
						if (pointer >= randNo) {
							docClass[d] = c;
							break;
						}
					}
				}
			}
			// A document in several sequences keeps the class from the last sequence processed.
			for (int d = 0; d < seq.size(); d++)
				docClassMap.put(seq.get(d), docClass[d]);

			if(++cnt % 1000 == 0)
				System.out.print(cnt + " ");
		}
		
		/* Output the estimated class for each document */
		final PrintFileWriter outDocClassFile = new PrintFileWriter(outDocClassPath);
		// Output follows the document list order; a document in no sequence is printed with the
		// text "null".
		for(String docId: docIds)
			outDocClassFile.println(docId + "\t" + docClassMap.get(docId));
		outDocClassFile.close();
	}

	/**
	 * Decodes each sequence with the Viterbi algorithm, writing the single most probable class
	 * path instead of a random sample.
	 */
	public static void likelihood(String inDir, String rscDir, String prefix, String mode) throws Exception{
		final String rscPrefix		= rscDir + "/" + prefix;
		final String phiPath		= rscPrefix + "-Phi.csv";
		final String piPath			= rscPrefix + "-Pi.csv";
		final String rscWordListPath= rscDir + "/WordList.txt";
		final String inSeqsPath		= inDir + "/Seqs" + mode + ".txt";
		final String inBosPath		= inDir + "/BagOfSentences" + mode + ".txt";
		final String inDocListPath	= inDir + "/DocumentList" + mode + ".txt";
		final String inWordListPath	= inDir + "/WordList.txt";
		final String outPrefix		= inDir + "/Est-" + prefix;
		final String outDocClassPath= outPrefix + "-DocClassMap" + mode + ".txt";
		
		if(new File(outDocClassPath).exists()){
			System.err.println("Warning: Already exists: " + outDocClassPath);
			return;
		}
		
		BufferedFileReader f;
		/* Read phi for each class: P(w|c) */
		f = new BufferedFileReader(phiPath);
		final int numTopics	= f.readLine().split(",").length - 1;
		final Vector<String> phiStrs = new Vector<String>();
		while(f.nextLine()) phiStrs.add(f.readLine());
		f.close();
		final double[][] logPhi = new double[phiStrs.size()][numTopics];
		for(int r=0; r<phiStrs.size(); r++){
			String[] tokens = phiStrs.get(r).split(",");
			for(int t=tokens.length - numTopics, c=0; t<tokens.length; t++, c++){
				logPhi[r][c] = Math.log(Double.valueOf(tokens[t]));
			}
		}
		
		/* Read pi for each class: P(c2|c1) */
		f = new BufferedFileReader(piPath);
		final int numClasses	= f.readLine().split(",").length - 2;
		final double[] logPiInit	= new double[numClasses];
		final DoubleMatrix logPi	= new DoubleMatrix(numClasses, numClasses);
		for(int r=0; f.nextLine(); r++){
			String[] tokens = f.readLine().split(",");
			for(int t=1; t<tokens.length - (r == 0 ? 0 : 1); t++){
				if(r == 0)
					logPiInit[t-1] = Math.log(Double.valueOf(tokens[t]));
				else
					logPi.setValue(r-1, t-1, Math.log(Double.valueOf(tokens[t])));
			}
		}
		f.close();
		
		/* Read resource vocabulary list */
		f = new BufferedFileReader(rscWordListPath);
		final TreeMap<String, Integer> rscVocaIndex = new TreeMap<String, Integer>();
		while(f.nextLine()) rscVocaIndex.put(f.readLine(), rscVocaIndex.size());
		f.close();
		
		/* Make a mapping between word indexes (input and resource) */
		final TreeMap<Integer, Integer> inRscVocaMap = new TreeMap<Integer, Integer>();
		f = new BufferedFileReader(inWordListPath);
		for(int inWordIndex=0; f.nextLine(); inWordIndex++){
			final Integer rscWordIndex = rscVocaIndex.get(f.readLine());
			if(rscWordIndex != null) inRscVocaMap.put(inWordIndex, rscWordIndex);
		}
		f.close();
		
		/* Read the bag-of-sentences file */
		final TreeMap<String, Vector<Integer>> docs = new TreeMap<String, Vector<Integer>>();
		final Vector<String> docIds = new Vector<String>();
		final BufferedFileReader docListFile = new BufferedFileReader(inDocListPath);
		final BufferedFileReader bosFile = new BufferedFileReader(inBosPath);
		while(docListFile.nextLine()){
			final Vector<Integer> doc = new Vector<Integer>();
			final String docId	= docListFile.readLine();
			final String[] tokens = bosFile.readLine().split("[\\s]");
			
			for (int t = 0; t < tokens.length; t++) {
				if(tokens[t].isEmpty()) continue;
				final Integer rscWordIndex = inRscVocaMap.get(Integer.valueOf(tokens[t]));
				if(rscWordIndex != null) doc.add(rscWordIndex);
			}
			docs.put(docId, doc);
			docIds.add(docId);
		}
		docListFile.close();
		bosFile.close();
		
		/* Read the input sequence file */
		final TreeMap<String, Vector<String>> seqs = new TreeMap<String, Vector<String>>();
		final Vector<String> seqIds = new Vector<String>();
		final BufferedFileReader seqsFile = new BufferedFileReader(inSeqsPath);
		while(seqsFile.nextLine()){
			final Vector<String> seq = new Vector<String>();
			final String[] tokens = seqsFile.readLine().split("\t");
			
			for(int t=1; t<tokens.length; t++){
				if(docs.containsKey(tokens[t]))
					seq.add(tokens[t]);
			}
			if(seq.size() > 0){
				seqs.put(tokens[0], seq);
				seqIds.add(tokens[0]);
			}
		}
		seqsFile.close();
		
		/* Viterbi */
		System.out.println("Viterbi...");
		final TreeMap<String, Integer> docClassMap = new TreeMap<String, Integer>();
		int cnt = 0;
		/* For each sequence, for each document */
		for(String seqId: seqIds){
			final Vector<String> seq = seqs.get(seqId);
			// maxLogProb[d][c] is the best log score of any class path ending at document d in
			// class c. backpointers[d][c] records that path's class for document d-1.
			final double[][] maxLogProb	   = new double[seq.size()][numClasses];
			final int[][]    backpointers = new int   [seq.size()][numClasses];
			
			for(int d=0; d<seq.size(); d++){
				final Vector<Integer> doc = docs.get(seq.get(d));
				if(doc == null) continue;
				for(int newClass=0; newClass<numClasses; newClass++){
					double logDocProb = 0;
					for(int word: doc)
						logDocProb += logPhi[word][newClass];
					// Later documents extend the best predecessor path; the first document starts
					// from the initial distribution.
					if(d != 0){
						for(int prevClass=0; prevClass<numClasses; prevClass++){
							final double tmpLogProb = maxLogProb[d-1][prevClass] + logPi.getValue(prevClass, newClass) + logDocProb;
							// The first predecessor always seeds the cell, so no prior value from
							// the zero-filled array is compared.
							if(prevClass == 0 || tmpLogProb > maxLogProb[d][newClass]){
								maxLogProb[d][newClass] = tmpLogProb;
								backpointers[d][newClass] = prevClass;
							}
						}
					} else{
						/* For the first document's class */
						maxLogProb[d][newClass] = logDocProb + logPiInit[newClass];
					}
				}
			}
			/* Find the most likely class */
			int maxClass = -1;
			// The starting value is replaced at c == 0 whatever the scores are.
			double maxProb = Double.MIN_VALUE;
			for(int c=0; c<numClasses; c++){
				// The strict comparison keeps the lowest class index when scores tie.
				if(c == 0 || maxLogProb[seq.size()-1][c] > maxProb){
					maxProb = maxLogProb[seq.size()-1][c];
					maxClass = c;
				}
			}
			docClassMap.put(seq.lastElement(), maxClass);
			/* Backtrace */
			for(int d=seq.size()-1; d>=1; d--){
				// Walks the recorded predecessors from the last document back to the first,
				// labelling each earlier document.
				maxClass = backpointers[d][maxClass];
				docClassMap.put(seq.get(d-1), maxClass);
			}
			
			if(++cnt % 1000 == 0)
				System.out.print(cnt + " ");
		}
		
		/* Output the estimated class for each document */
		final PrintFileWriter outDocClassFile = new PrintFileWriter(outDocClassPath);
		for(String docId: docIds)
			outDocClassFile.println(docId + "\t" + docClassMap.get(docId));
		outDocClassFile.close();
	}

	/**
	 * Rows are classes and columns are words; each cell is an additively smoothed P(w|c).
	 */
	public static DoubleMatrix calculatePhi(IntegerMatrix N_CW, int[] sumCW, double beta, double sumBeta) {
		System.out.println("Calculating Phi...");
		final int numTopics	= N_CW.getNumRows();
		final int numWords	= N_CW.getNumColumns();
		final DoubleMatrix Phi = new DoubleMatrix(numTopics, numWords);
		
		/* For each topic, for each word */
		for(int w=0; w<numWords; w++){
			for(int t=0; t<numTopics; t++){
				// For example, a count of 3, beta 0.1, a row total of 10 and sumBeta 0.5 give 3.1
				// / 10.5 ≈ 0.295. Rows sum to one when sumBeta equals beta times the word count.
				final double value = (N_CW.getValue(t, w) + beta) / (sumCW[t] + sumBeta);
				Phi.setValue(t, w, value);
			}
		}
		return Phi;
	}

	/**
	 * Row c1 estimates P(c2|c1) from class-to-class counts with gamma smoothing, in the same way
	 * as calculatePhi.
	 */
	public static DoubleMatrix calculatePi(IntegerMatrix N_CC, int[] sumCC, double gamma, double sumGamma) {
		System.out.println("Calculating Pi...");
		final int numClasses	= N_CC.getNumRows();
		final DoubleMatrix Pi	= new DoubleMatrix(numClasses, numClasses);
		
		/* For each pair of classes */
		for(int c1=0; c1<numClasses; c1++){
			for(int c2=0; c2<numClasses; c2++){
				final double value = (N_CC.getValue(c1, c2) + gamma) / (sumCC[c1] + sumGamma);
				Pi.setValue(c1, c2, value);
			}
		}
		return Pi;
	}

	/**
	 * Unlike the other estimators, each class has its own pseudo-count eta[c], so sumEta should be
	 * their total for the result to sum to one.
	 */
	public static double[] calculateLambda(int[] N_0C, int sum0C, double[] eta, double sumEta) {
		System.out.println("Calculating Lambda...");
		final int numClasses = N_0C.length;
		final double[] Lambda = new double[numClasses];
		for(int c=0; c<numClasses; c++){
			final double value = (N_0C[c] + eta[c]) / (sum0C + sumEta);
			Lambda[c] = value;
		}
		return Lambda;
	}
	
	/**
	 * Uses a single pseudo-count mu for every class. sumMu should equal mu times the class count
	 * for the result to sum to one.
	 */
	public static double[] calculateRho(int[] N_CF, int sumCF, double mu, double sumMu) {
		System.out.println("Calculating Rho...");
		final int numClasses = N_CF.length;
		final double[] Rho = new double[numClasses];
		for(int c=0; c<numClasses; c++){
			final double value = (N_CF[c] + mu) / (sumCF + sumMu);
			Rho[c] = value;
		}
		return Rho;
	}

}
