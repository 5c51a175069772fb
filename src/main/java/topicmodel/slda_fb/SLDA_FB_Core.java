/*
 * Fits a sentence-level topic model by Gibbs sampling over count matrices. Each sentence carries
 * one topic that all its words share, and each word occurrence is marked either foreground,
 * counted under the sentence topic, or background, counted under one shared background
 * distribution. main parses options, reads the vocabulary and documents, then calls the
 * constructor, initialization and gibbsSampling in that order; initialization must come before
 * sampling because it creates the count matrices. Each iteration gives every worker thread a
 * contiguous range of documents, and each thread resamples sentence topics and then word levels,
 * updating shared counts. The final counts become PhiF, PhiB and Theta, which are written to CSV
 * and text files.
 */
package topicmodel.slda_fb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import util.container.Counter;
import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;
import topicmodel.util.TMDocument;
import topicmodel.util.TMSentence;
import topicmodel.util.TMWord;

/**
 * Class for building sentence-level topic models with foreground/background words
 * 
 * Multithreading is implemented 
 */

public class SLDA_FB_Core { 
	public int 		threadId;
	/**
	 * Smoothing added to every document-topic sentence count, both in the sampling weights and
	 * when Theta is computed.
	 */
	private double 	alpha; 
	/**
	 * Smoothing added to every word count, for foreground topics and the background alike; the
	 * denominators add numWords * beta to match.
	 */
	private double 	beta;
	/**
	 * Foreground weight: the chance a word starts as foreground in initialization, and the
	 * multiplier on PF (with 1 - gamma on PB) in level sampling.
	 */
	private double 	gamma;
	
	/**
	 * Number of highest-probability words listed per topic in the ProbWords files, capped by
	 * vocabulary size.
	 */
	private int 						numProbWords = 100;
	private int 						numTopics;
	/**
	 * Background rows in C_BW, PhiB and sum_BW; sampling and output use row 0 only.
	 */
	private int 						numBTopics = 1;		// Number of background topics
	private int 						numWords;
	private int 						numDocs;	
	/**
	 * Count of finished iterations, used in output file names.
	 */
	private int 						numRealIterations;  // Num of real iterations performed
	private int 						numThreads;
	/**
	 * Intermediate output is written every this many iterations; zero or a negative value disables
	 * it.
	 */
	private int 						tmpOutIterations;
	
	/**
	 * Kept equal to the row sums of C_TW; updates lock on this array because threads working on
	 * different documents change the same topic totals.
	 */
	private int[] 						sum_TW; 		// Foreground word count per topic
	/**
	 * Filled in initialization and not changed by sampling, which moves sentences between topics
	 * without adding or removing any.
	 */
	private int[] 						sum_DT;		    // Sentence count per document
	private int[] 						sum_BW;		    // Word count per background topic
	
	private DoubleMatrix				PhiF;			// Topic matrix, each line represent topic distribution over words
	private DoubleMatrix				PhiB;			// Topic-Background Component matrix, same as PhiF but only 1 topic	
	private DoubleMatrix				Theta; 			// Doc-topic matrix, each line represent document distribution over topics
	
	/**
	 * Foreground counts, topics by word numbers.
	 */
	private IntegerMatrix				C_TW;
	/**
	 * Background counts in row 0, by word number.
	 */
	private IntegerMatrix				C_BW;
	/**
	 * Sentence counts, document numbers by topics.
	 */
	private IntegerMatrix				C_DT;

	/**
	 * Sorted by key, so toArray in every worker thread yields the same order and the per-thread
	 * index ranges pick disjoint documents.
	 */
	private TreeMap<String, TMDocument>	documents;
	private List<String>				wordList;	
	/**
	 * Compared with perplexityThres after each iteration; reaching the threshold ends sampling
	 * early.
	 */
	public double						perplexity = 999999999;
	public double						perplexityThres = -1;
	/**
	 * Volatile so a stopIteration call from another thread is seen by gibbsSampling, which checks
	 * it only after a full iteration.
	 */
	private volatile boolean			stop = false;
	/**
	 * Set by a failing worker thread; gibbsSampling rethrows it once all threads of that iteration
	 * have joined.
	 */
	private volatile Exception			threadException;

	/**
	 * Null disables all output files, both intermediate and final.
	 */
	public String						outputDir = null;
	
	
	/**
	 * Reads arguments as flag-value pairs; an unknown flag is ignored, and so is a trailing flag
	 * with no value. Alpha, beta and gamma have no usable defaults and must be given positive
	 * values.
	 */
	public static void main(String[] args) throws Exception {
		String                wordListFileName     = "WordList.txt";
		int 				  numTopics			   = 50;
		int                   numIterations        = 1;
		int                   numThreads            = 1;
		int 				  tmpOutIterations	   = -1;
		double				  perplexityThres	   = -1;
		double				  alpha 			   = -1;			
		double				  beta				   = -1;
		double				  gamma				   = -1;
		String				  inputDir			   = null;
		String				  outputDir			   = null;
		String				  option			   = null;
		String				  value				   = null;
		

		for (int i = 0; i < args.length / 2; i++) {
			option = args[2 * i];
			value = args[2 * i + 1];
			
			if (option.equals("-t")) {
				numTopics = Integer.valueOf(value);
			} else if (option.equals("-i")) {
				numIterations = Integer.valueOf(value);
			} else if (option.equals("-th")) {
				numThreads = Integer.valueOf(value);
			} else if (option.equals("-pp")) {
				perplexityThres = Double.valueOf(value);
			} else if (option.equals("-a")) {
				alpha = Double.valueOf(value);
			} else if (option.equals("-b")) {
				beta = Double.valueOf(value);
			} else if (option.equals("-g")) {
				gamma = Double.valueOf(value);
			} else if (option.equals("-d")) {
				// Backslashes become forward slashes and one trailing slash is dropped, so
				// C:\data\ becomes C:/data and later paths can be joined with "/".
				inputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			} else if (option.equals("-o")) {
				outputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			} else if (option.equals("-to")) {
				tmpOutIterations = Integer.valueOf(value);
			}
		}
		
		// set default directory if not set
		if(inputDir == null) {
			inputDir = ".";
		}
		if(outputDir == null) {
			outputDir = new String(inputDir);
		}
		
		// path check
		if(!(new File(inputDir)).exists()) {
			throw new Exception("There's no such an input directory as " + inputDir);
		}
		if(!(new File(outputDir)).exists()) {
			throw new Exception("There's no such an output directory as " + outputDir);
		}
		if(alpha <= 0) {
			throw new Exception("Alpha should be specified as a positive real number.");
		}
		if(beta <= 0) {
			throw new Exception("Beta should be specified as a positive real number.");
		}
		if(gamma <= 0) {
			throw new Exception("Gamma should be specified as a positive real number.");
		}
		
		// loading files
		Vector<String> wordList = new Vector<String> ();
		// The vocabulary file must be in the input directory; output files look words up in this
		// list by word number.
		BufferedReader wordListFile = new BufferedReader(new FileReader(new File(inputDir + "/" + wordListFileName)));
		String line;
		while ((line = wordListFile.readLine()) != null) {
			if (line != "") wordList.add(line); 
		}
		wordListFile.close();
		TreeMap<String, TMDocument> documents = TMDocument.loadDocs(inputDir);
		
		System.out.println("Documents: " 	 + documents.size());
		System.out.println("Unique Words: "  + wordList.size());
		System.out.println("Topics: " 		 + numTopics);
		System.out.println("Alpha: " 		 + alpha);
		System.out.println("Beta: " 		 + beta);
		System.out.println("Gamma: " 		 + gamma);
		System.out.println("Iterations: " 	 + numIterations);
		System.out.println("Tmp Output Iterations: " 	 + tmpOutIterations);
		System.out.println("Threads: " 		 + numThreads);
		System.out.println("Input Dir: " 	 + inputDir);
		System.out.println("Output Dir: " 	 + outputDir);
		
		// Sampling reads the matrices that initialization creates, so this call order is required.
		SLDA_FB_Core core = new SLDA_FB_Core(numTopics, wordList, documents, alpha, beta, gamma, perplexityThres, tmpOutIterations);
		core.outputDir = outputDir;
		core.initialization();
		core.gibbsSampling(numIterations,numThreads);
		
	}

	/**
	 * Only requests a stop: the current iteration finishes and the final output is still written.
	 */
	public void stopIteration() {
		stop = true;
	}
	
	/**
	 * numWords comes from the vocabulary, so every word number in the documents must be below its
	 * size, and every document number must be below the document count.
	 */
	public SLDA_FB_Core(int numTopics, List<String> wordList, TreeMap<String, TMDocument> documents, double alpha, double beta, double gamma, double perplexityThres, int tmpOutIterations) {
		this.numTopics = numTopics;
		this.numWords  = wordList.size(); 
		this.numDocs = documents.size();
		this.documents = documents;
		this.wordList = wordList;
		this.alpha = alpha;
		this.beta = beta;
		this.gamma = gamma;
		this.perplexityThres = perplexityThres;
		this.tmpOutIterations = tmpOutIterations;
		
		sum_TW = new int[numTopics];	
		sum_BW = new int[numBTopics]; 
		sum_DT = new int[numDocs];		
		
	}
	
	/**
	 * Initialize by randomly assigning topics to sentences and foreground/background levels to words
	 */
	public void initialization() {
		C_TW = new IntegerMatrix(numTopics, numWords);
		C_BW = new IntegerMatrix(numBTopics, numWords);
		C_DT = new IntegerMatrix(numDocs, numTopics);
		
		// Each sentence gets a topic drawn uniformly from 0 to numTopics - 1, which is copied onto
		// all its words. Each word is then independently made foreground with probability gamma,
		// so every word is counted exactly once, in C_TW under its sentence topic or in C_BW.
		for (TMDocument currentDoc : documents.values()) {
			int docNo = currentDoc.getDocNo();
			for (TMSentence sentence : currentDoc.getSentences()) {
				// assign random topics for sentence
				int newTopic = (int) (Math.random()*numTopics);
				sentence.setTopic(newTopic);
				C_DT.incValue(docNo, newTopic);
				sum_DT[docNo]++;
				
				// assign new topics for words
				for (TMWord word : sentence.getWords()) {
					word.setTopic(newTopic);
					
					int level = 0; // background unless drawn as foreground
					if(Math.random() <= gamma) { // foreground with probability gamma
						level = 1;
					}
					
					word.setLevel(level);
					if (level == 1) {
						C_TW.incValue(newTopic, word.getWordNo());
						sum_TW[newTopic]++;
					} else {
						C_BW.incValue(0, word.getWordNo());
						sum_BW[0]++;
					}
					
				}
			}
		}

	}
	
	/**
	 * Threads cannot be restarted, so each iteration creates a fresh set, starts all of them and
	 * waits for all before the next iteration reads any count.
	 */
	public void gibbsSampling(final int numIterations, final int numThreads) throws Exception {
		this.numThreads = numThreads; 
		System.out.println("Gibbs sampling started (Iterations: " + numIterations + ", Threads: " + numThreads + ")");
		
		SLDACoreThread[] thread = new SLDACoreThread[numThreads];
		
		for (int i = 0; i < numIterations; i++) {
			System.out.println("  - Iteration " + i);
			long startTime = new Date().getTime();
						
			for (int threadId = 0; threadId < numThreads; threadId++)
				thread[threadId] = new SLDACoreThread(threadId);
			
			for (int threadId = 0; threadId < numThreads; threadId++) {
				thread[threadId].start();
			}
			
			for (int threadId = 0; threadId < numThreads; threadId++) {
				try {thread[threadId].join();} 
				catch(InterruptedException exception) { exception.printStackTrace(); }
			}
			// A failure in any worker leaves the method with that exception, so no output files
			// are written for this run.
			if (threadException != null) throw threadException;
			
				
			long endTime = new Date().getTime();
			
			// Time estimation
			double seconds = (int)(endTime - startTime) / 1000.0;
			// Remaining time is this iteration's length times the iterations left: a 30 s
			// iteration at i = 0 of 100 gives 30 * 99 / 60 = 49 minutes, printed as 0h 49m.
			int minutes = (int)(seconds * (numIterations - i - 1) / 60.0);
			System.out.println("    Iteration " + i + " took " + seconds + "s. (Estimated Time: " + (minutes/60) + "h " + (minutes%60) + "m)");
			
			// Make intermediate output
			this.numRealIterations = i+1;
			// Skipped on the last iteration because the final output after the loop covers it;
			// with tmpOutIterations 10 and 25 iterations, files are written after iterations 10
			// and 20.
			if(outputDir != null && 
					tmpOutIterations > 0 && 
					this.numRealIterations % tmpOutIterations == 0 &&
					this.numRealIterations < numIterations) {

				PhiF = SLDA_FB_Util.calculatePhiF(C_TW, sum_TW, beta);
				PhiB = SLDA_FB_Util.calculatePhiB(C_BW, sum_BW, beta);
				Theta = SLDA_FB_Util.calculateTheta(C_DT, sum_DT, alpha);
				this.generateOutputFiles(outputDir);
			}			
			
			// Checked after the intermediate output, so the iteration that triggers the stop is
			// still counted in numRealIterations.
			if(stop || perplexity <= perplexityThres) break; // stop iteration
		}

		System.out.println("Gibbs sampling terminated");
		
		
		// Estimates come from the counts left by the last completed iteration.
		if(outputDir != null) {
			PhiF = SLDA_FB_Util.calculatePhiF(C_TW, sum_TW, beta);
			PhiB = SLDA_FB_Util.calculatePhiB(C_BW, sum_BW, beta);
			Theta = SLDA_FB_Util.calculateTheta(C_DT, sum_DT, alpha);
			this.generateOutputFiles(outputDir);			
		}

	}
	
	
	/**
	 * Resamples each sentence's topic in turn, conditioned on all other sentences. The sentence's
	 * own counts are removed first so they do not favour its current topic, and they are added
	 * back under the newly drawn topic.
	 */
	private void sampleTopicForDoc(TMDocument currentDoc) {
		int docNo = currentDoc.getDocNo();
		for (TMSentence sentence : currentDoc.getSentences()) {
			
			Map<TMWord,Integer>  wordCnt = sentence.getWordCnt();
			int oldTopic = sentence.getTopic();
			
			double sum = 0.0;
			double[] probTable = new double[numTopics];
			
			// Remove current sentence from the matrices
			C_DT.decValue(docNo, oldTopic);
			for (TMWord word : sentence.getWords()) {
				if(word.getLevel()==0) continue; // Only for foreground
				C_TW.decValue(oldTopic, word.getWordNo());
				synchronized (sum_TW) {sum_TW[oldTopic]--;}
			}
			
			// Foreground copies of each word number; only these enter the topic.
			Counter<Integer> fgCnt = new Counter<Integer>();
			for (TMWord word : sentence.getWords())
				if (word.getLevel() == 1) fgCnt.increase(word.getWordNo());
			
			// Make multinomial distribution
			for (int ti = 0; ti < numTopics; ti++) {
			
				// beta0 and betaw grow by one for each foreground copy already multiplied in,
				// which gives the chance of drawing the sentence's foreground words from topic ti
				// one after another. Example: one word appearing twice as foreground, with C_TW =
				// 3, beta = 0.1, sum_TW = 100 and numWords = 1000, gives (3.1 / 200) * (4.1 /
				// 201), about 0.000316.
				double beta0 = sum_TW[ti] + numWords * beta;
				int m0 = 0;
				double expectWT = 1.0;
				
				for (TMWord word : wordCnt.keySet()) {
					int wordNo = word.wordNo;
					// fgCnt is keyed by word number, so background copies of a word add nothing to
					// the product.
					int cnt    = fgCnt.getOrDefault(wordNo, 0.0).intValue();
					double betaw = C_TW.getValue(ti, wordNo) + beta;
					for(int m=0; m<cnt; m++) {
						expectWT *= ( betaw + m ) / ( beta0 + m0 );
						m0++;
					}
				}
				// sum_DT still includes this sentence while C_DT no longer does, hence the - 1;
				// the denominator is the same for every topic, so it only rescales the table.
				probTable[ti] = ( C_DT.getValue(docNo, ti) + alpha ) 
						/ ( sum_DT[docNo] - 1  + numTopics * alpha ) * expectWT;
				sum += probTable[ti];
				
			}
			
			// Determine the sampling topic
			double randNo = Math.random() * sum;
			double tempSum = 0.0;
			int newTopic = 0;
			for (int ti = 0; ti < numTopics; ti++) {
				tempSum += probTable[ti];
				if (randNo <= tempSum) {
					newTopic = ti;
					break;
				}
			}
							
			// Insert the new topic for the sentence to the matrices
			sentence.setTopic(newTopic);
			C_DT.incValue(docNo, newTopic);
			for (TMWord word : sentence.getWords()) {
				word.setTopic(newTopic);
				if(word.getLevel()==0) continue; // only for foreground
				C_TW.incValue(newTopic, word.getWordNo());
				synchronized (sum_TW) { sum_TW[newTopic]++; }
			}
			
		}
		
	}
	
	/**
	 * Resamples each word occurrence's level, using the sentence topic drawn in this thread's
	 * topic step.
	 */
	private void sampleLevelForDoc (TMDocument currentDoc) {
		
		// sampling foreground/background for each word in the sentence
		for (TMSentence sentence : currentDoc.getSentences()) {
			Map<TMWord,Integer>  wordCnt = sentence.getWordCnt();
			
			int topic = sentence.getTopic();
			// Every occurrence of a word has its own level.
			for (TMWord word : sentence.getWords()) {
				
				int wordNo = word.wordNo;
				int oldLevel = word.getLevel();
				// The occurrence is removed from whichever count holds it before its weights are
				// computed.
				if(oldLevel == 0) {
					C_BW.decValue(0, wordNo);
					synchronized (sum_BW) { sum_BW[0]--; }
				}else {
					C_TW.decValue(topic, wordNo);
					synchronized (sum_TW) { sum_TW[topic]--; }
				}
				
				// Example: C_BW = 50, sum_BW = 10000, C_TW = 3, sum_TW = 100, numWords = 1000,
				// beta = 0.1 and gamma = 0.3 give PB ≈ 0.00347 and PF = 0.00465, so background is
				// chosen with probability about 0.43.
				double PB = (C_BW.getValue(0, wordNo) + beta)/(sum_BW[0] + numWords*beta)*(1-gamma);
				double PF = (C_TW.getValue(topic, wordNo) + beta)/(sum_TW[topic] + numWords*beta)*gamma;
				
				// word-level sampling
				if(Math.random() < PB/(PB+PF)) {
					word.setLevel(0);
					C_BW.incValue(0, wordNo);
					synchronized (sum_BW) { sum_BW[0]++; }
				}else {
					word.setLevel(1);
					C_TW.incValue(topic, wordNo);
					synchronized (sum_TW) { sum_TW[topic]++; }
				}
				
			}
		}
	}  
	

	/**
	 * Expects PhiF, PhiB and Theta to have been computed from the current counts first, as
	 * gibbsSampling does before each call.
	 */
	public void generateOutputFiles(String outputDir) throws Exception {
		System.out.println("Generating output files...");
		
		// Example prefix for 50 topics, alpha 0.1, beta 0.01, gamma 0.5 after 100 iterations:
		// SLDA_FB-T50-A0.1-B0.01-G0.5-I100-; intermediate and final files differ only in the
		// iteration part.
		String prefix = "SLDA_FB-T" + numTopics + "-A" + alpha + "-B" + beta + "-G" + gamma + "-I" + numRealIterations + "-";
		
		// PhiF.csv: Topic-word matrix
		PhiF.transpose().writeMatrixToCSVFile(outputDir + "/" + prefix + "PhiF.csv");
		
		// PhiB.csv: BG-word matrix
		PhiB.transpose().writeMatrixToCSVFile(outputDir + "/" + prefix + "PhiB.csv");
		
		// DTTheta.csv: Doc-topic matrix
		Theta.writeMatrixToCSVFile(outputDir + "/" + prefix + "DTTheta.csv");
		
		// ProbWordsF.csv: Top N words per topic in CSV format
		PrintFileWriter out = new PrintFileWriter(outputDir + "/" + prefix + "ProbWordsF.csv");
		// Header row with one column per topic and no comma after the last.
		for(int t=0; t<numTopics-1; t++) {
			out.print("Topic " + t + ",");
		}
		out.println("Topic " + (numTopics-1));
		
		// Each entry holds word numbers from one topic's row of PhiF, ranked by getSortedRowIndex,
		// up to numProbWords of them.
		Vector<Vector<Integer>> sortedWordTopicIndex = new Vector<Vector<Integer>>(numTopics);
		for(int t=0; t<numTopics; t++) {
			sortedWordTopicIndex.add(PhiF.getSortedRowIndex(t, numProbWords));
		}
		
		// Row w holds the w-th ranked word of every topic with its PhiF value to three decimals.
		for(int w=0; w<Math.min(numProbWords, wordList.size()); w++) {
			for(int t=0; t<numTopics; t++) {
				int index = sortedWordTopicIndex.get(t).get(w);
				out.print(wordList.get(index) + " (" + String.format("%.3f", PhiF.getValue(t,index)) + ")");
				if(t < numTopics-1) out.print(",");
			}
			out.println();
		}
		out.close();	
		
		// ProbWordsB.csv: Top N background words in CSV format
		out = new PrintFileWriter(outputDir + "/" + prefix + "ProbWordsB.csv");
		out.println("Topic 0");

		sortedWordTopicIndex = new Vector<Vector<Integer>>(1);

		sortedWordTopicIndex.add(PhiB.getSortedRowIndex(0, numProbWords));

		
		for(int w=0; w<Math.min(numProbWords, wordList.size()); w++) {

			int index = sortedWordTopicIndex.get(0).get(w);

			out.println(wordList.get(index) + " (" + String.format("%.3f", PhiB.getValue(0,index)) + ")");
		}
		out.close();
		
		// Output: sentTopicMap.txt
		out = new PrintFileWriter(outputDir + "/" + prefix + "SentTopicMap.txt");			
		// One line per document in key order: the key, then each sentence's topic, tab separated.
		for (Map.Entry<String, TMDocument> entry : documents.entrySet()) {
			List<TMSentence> sentences = entry.getValue().getSentences();
			out.print(entry.getKey());
			for(TMSentence sentence : sentences) {
				out.print("\t" + sentence.getTopic());
			}
			out.println();
		}
		out.close();		
		
	}
	
	
	/**
	 * Worker for one iteration; it works directly on the enclosing sampler's shared counts.
	 */
	private class SLDACoreThread extends Thread {
		private int threadId;
		public SLDACoreThread(int threadId) {
			this.threadId = threadId;
		}
		@Override
		public void run() {
			try {
				// Contiguous ranges covering every position once: with 10 documents and 3 threads
				// they are 0-2, 3-5 and 6-9; with more threads than documents some ranges are
				// empty.
				int startDoc = threadId * numDocs / numThreads;
				int endDoc = (threadId + 1) * numDocs / numThreads - 1;
              	
				// Documents are picked by their position in the map's sorted key order.
				Object[] keys = documents.keySet().toArray();
              	// First step: sampling the topic number for sentences                  	  
				// Gibbs sampling
				for (int di = startDoc; di <= endDoc; di++) {  // for each document
					TMDocument currentDoc = documents.get(keys[di]);
					sampleTopicForDoc(currentDoc);
				} 
				
				// Second step: sampling levels for words in sentences
				for (int di = startDoc; di <=endDoc; di++) {
					TMDocument currentDoc = documents.get(keys[di]);
					sampleLevelForDoc(currentDoc);
				}			
				
			} catch (Exception e) { e.printStackTrace(); threadException = e; }
		}

	}

	
}
