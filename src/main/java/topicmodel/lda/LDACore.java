/*
 * Fits an LDA topic model by collapsed Gibbs sampling. main reads flag/value pairs, loads the word
 * list, the document list and the documents, then calls initialization, gibbsSampling and
 * generateOutputFiles in that order. initialization gives every token a random topic and fills the
 * word-topic and document-topic count matrices and their sums. Each iteration splits the documents
 * among threads that resample every token's topic against these shared counts. Afterwards Phi,
 * Theta and the perplexity are computed into result, which generateOutputFiles writes as CSV and
 * text files.
 */
package topicmodel.lda;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.util.TMDocument;
import topicmodel.util.TMSentence;
import topicmodel.util.TMWord;

import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

public class LDACore {
	// Samples a contiguous range of documents (by key order) in one iteration
	private class LDACoreThread extends Thread {
		private int threadId;

		public LDACoreThread(int threadId) {
			this.threadId = threadId;
		}

		public void run() {
			try {
				// Integer division splits the documents into adjacent ranges with no gaps or
				// overlaps; with numDocs 10 and numThreads 3 the ranges are 0..2, 3..5 and 6..9.
				int startDoc = this.threadId * numDocs / numThreads;
				int endDoc = (this.threadId + 1) * numDocs / numThreads - 1;

				// Each thread builds its own key array, and TreeMap iteration order is the same
				// for all of them, so the index ranges agree across threads.
				Object[] keys = documents.keySet().toArray();
				for (int di = startDoc; di <= endDoc; di++) {
					sampleForDoc(documents.get(keys[di]));
				}

				return;
			} catch (Exception e) {
				e.printStackTrace();
				// The volatile field carries the failure to gibbsSampling, which rethrows it after
				// all threads have joined; if several threads fail, only the last write is kept.
				threadException = e;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String wordListFileName = "WordList.txt";
		int numTopics = 50;
		int numIterations = 1;
		int numThreads = 1;
		double perplexityThres = -1;
		double alpha = -1;
		double beta = -1;
		int tmpOutIterations = -1;
		boolean printAlloc = false;
		boolean printSentTopicAlloc = false;

		String inputDir = null;
		String outputDir = null;

		// Arguments are read as option/value pairs, for example "-t 20 -i 500"; a trailing
		// unpaired argument and any unknown option are ignored.
		for (int i = 0; i < args.length / 2; i++) {
			final String option = args[2 * i];
			final String value = args[2 * i + 1];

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
			} else if (option.equals("-d")) {
				// Backslashes become slashes and one trailing slash is removed, so "C:\data\"
				// becomes "C:/data".
				inputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			} else if (option.equals("-o")) {
				outputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			} else if (option.equals("-to")) {
				tmpOutIterations = Integer.valueOf(value);
			} else if (option.equals("-al")) {
				// Any value other than "true", in any letter case, leaves the flag false.
				if (value.toLowerCase().equals("true")) {
					printAlloc = true;
				}
			} else if (option.equals("-st")) {
				if (value.toLowerCase().equals("true")) {
					printSentTopicAlloc = true;
				}
			}
		}

		if (inputDir == null) {
			inputDir = ".";
		}
		if (outputDir == null) {
			outputDir = new String(inputDir);
		}
		if (!new File(inputDir).exists()) {
			throw new Exception("There\'s no such an input directory as "
					+ inputDir);
		}
		if (!new File(outputDir).exists()) {
			throw new Exception("There\'s no such an output directory as "
					+ outputDir);
		}
		// alpha and beta default to -1, so both must be given on the command line.
		if (alpha <= 0) {
			throw new Exception(
					"Alpha should be specified as a positive real number.");
		}
		if (beta <= 0) {
			throw new Exception(
					"Beta should be specified as a positive real number.");
		}

		// load wordList
		Vector<String> wordList = new Vector<String>();
		BufferedReader wordListFile;
		String line;
		wordListFile = new BufferedReader(new FileReader(new File(inputDir + "/" + wordListFileName)));
		while ((line = wordListFile.readLine()) != null) {
			if (line != "") {
				wordList.add(line);
			}
		}
		wordListFile.close();

		// load DocumentList
		Vector<String> docList = new Vector<String>();
		BufferedFileReader docListFile = new BufferedFileReader(inputDir + "/" + "DocumentList.txt");
		while (docListFile.nextLine()) {
			docList.add(docListFile.readLine());
		}
		docListFile.close();

		TreeMap<String, TMDocument> documents = TMDocument.loadDocs(inputDir);

		System.out.println("Documents: " + documents.size());
		System.out.println("Unique Words: " + wordList.size());
		System.out.println("Topics: " + numTopics);
		System.out.println("Alpha: " + alpha);
		System.out.println("Beta: " + beta);
		System.out.println("Iterations: " + numIterations);
		System.out.println("Tmp Output Iterations: " + tmpOutIterations);
		System.out.println("Print Allocation: " + printAlloc);
		System.out.println("Print Sent-Topic Allocation: " + printSentTopicAlloc);
		System.out.println("Threads: " + numThreads);
		System.out.println("Input Dir: " + inputDir);
		System.out.println("Output Dir: " + outputDir);

		// outputDir is assigned before sampling so that periodic temporary output can be written
		// during gibbsSampling.
		LDACore core = new LDACore(numTopics, wordList, docList, documents, null, alpha, beta, perplexityThres, tmpOutIterations, printAlloc, printSentTopicAlloc);
		core.outputDir = outputDir;
		core.initialization();
		core.gibbsSampling(numIterations, numThreads);
		core.generateOutputFiles(outputDir);

	}

	public void stopIteration() {
		stop = true;
	}

	public int threadId;
	/**
	 * sum_WT changes during sampling; sum_DT holds each document's token count and is only set by
	 * initialization.
	 */
	private int[] sum_WT; // sum_wt[t] = \circ{n}_{.t}
	private int[] sum_DT; // sum_dt[d] = \circ{n}_{d.}
	private DoubleMatrix Phi;
	private DoubleMatrix Theta;
	/**
	 * Number of top-ranked words listed per topic in the ProbWords file.
	 */
	private int numProbWords = 100;
	/**
	 * Rows are word numbers and columns are topics; C_DT rows are document numbers from getDocNo.
	 */
	private IntegerMatrix C_WT; // count_wt
	private IntegerMatrix C_DT; // count_dt
	/**
	 * While the threshold is 0 or below, this value is never recomputed during sampling, so the
	 * stop test on perplexity cannot pass.
	 */
	public double perplexity = 999999999;
	public double perplexityThres = -1;
	private int tmpOutIterations;
	private boolean printAlloc;

	private boolean printSentTopicAlloc;
	/**
	 * Set from another thread by stopIteration; it is checked only after a whole iteration
	 * completes.
	 */
	private volatile boolean stop = false;
	private volatile Exception threadException;

	private TreeMap<String, TMDocument> documents; // KEY: document ID
	private Vector<String> docList; // KEY: index
	private List<String> wordList;
	private int numTopics;
	private int numWords;
	private int numDocs;
	private double ALPHA; // ALPHA
	private double BETA; // BETA
	double[] betas; // BETA per topic, all BETA unless LDAInterfaceImpl sets them

	private int numRealIterations;

	private int numThreads;

	public String inputDir = null;
	public String outputDir = null;
	public LDAResult result;

	/**
	 * numWords and numDocs come from the list and map sizes, so every getWordNo and getDocNo must
	 * lie in 0..numWords-1 and 0..numDocs-1.
	 */
	public LDACore(int numTopics, List<String> wordList, Vector<String> docList, TreeMap<String, TMDocument> documents, List<String> AuthorList, double alpha, double beta, double perplexityThres, int tmpOutIterations,
			boolean printAlloc, boolean printSentTopicAlloc) {

		this.numTopics = numTopics;
		this.numWords = wordList.size();
		this.numDocs = documents.size();
		this.documents = documents;
		this.docList = docList;
		this.wordList = wordList;
		this.ALPHA = alpha;
		this.BETA = beta;
		// Every topic starts with the same beta; sampling and calculatePhi read betas, while
		// result.beta reports the scalar.
		this.betas = new double[numTopics];
		Arrays.fill(this.betas, beta);
		this.perplexityThres = perplexityThres;

		this.tmpOutIterations = tmpOutIterations;
		this.printAlloc = printAlloc;
		this.printSentTopicAlloc = printSentTopicAlloc;

		sum_WT = new int[numTopics];
		sum_DT = new int[numDocs];
	}

	/**
	 * Must run before gibbsSampling, which decrements the counts set here.
	 */
	public void initialization() {
		int wordNo, docNo, newTopic;
		C_WT = new IntegerMatrix(numWords, numTopics);
		C_DT = new IntegerMatrix(numDocs, numTopics);

		for (TMDocument currentDoc : this.documents.values()) {
			docNo = currentDoc.getDocNo();
			for (TMWord word : currentDoc.getWords()) {
				// Set the word's topic field
				newTopic = (int) (Math.random() * numTopics);
				word.setTopic(newTopic);

				// Increment matrices
				wordNo = word.getWordNo();
				C_WT.incValue(wordNo, newTopic);
				C_DT.incValue(docNo, newTopic);

				this.sum_WT[newTopic]++;
				this.sum_DT[docNo]++;
			}
		}
	}

	/**
	 * Runs up to numIterations sweeps, stopping early on stopIteration or when the perplexity
	 * reaches the threshold, then stores the final estimates in result.
	 */
	public void gibbsSampling(int numIterations, int numThreads) throws Exception {
		this.numThreads = numThreads;
		numRealIterations = 0;

		System.out.println("Gibbs sampling started (Iterations: " + numIterations + ", Threads: " + numThreads + ")");

		// Gibbs Sampling (Iteration: 1 - maxIte)
		long startTime, endTime;
		double timeRequired;
		int secRemaining;
		LDACoreThread[] threads = new LDACoreThread[numThreads];

		for (int i = 0; i < numIterations; i++) {
			System.out.println("  - Iteration " + i);
			startTime = (new Date()).getTime();

			// initialize threads
			for (int threadId = 0; threadId < numThreads; threadId++) {
				// New Thread objects are created every iteration because a Thread cannot be
				// started twice.
				threads[threadId] = new LDACoreThread(threadId);
			}
			// start threads
			for (int threadId = 0; threadId < numThreads; threadId++) {
				threads[threadId].start();
			}
			// wait until threads finish
			for (int threadId = 0; threadId < numThreads; threadId++) {
				try {
					// All threads must finish before counts are read; an interrupt is printed and
					// the loop moves on to the next join.
					threads[threadId].join();
				} catch (InterruptedException exception) {
					exception.printStackTrace();
				}
			}
			if (threadException != null) {
				throw threadException;
			}

			// calculating time
			endTime = (new Date()).getTime();
			// For 2500 ms this gives 2.5 s; with 100 planned iterations at i = 0, 2.5 * 99 / 60
			// truncates to 4, printed as "0h 4m". Despite its name, secRemaining holds minutes.
			timeRequired = (int) (endTime - startTime) / 1000.0;
			secRemaining = (int) (timeRequired * (numIterations - i - 1) / 60);
			System.out.println("    Iteration " + i + " took " + timeRequired + "s. (Estimated Time: " + secRemaining / 60 + "h " + secRemaining % 60 + "m)");

			// calculate Phi and Theta and print temporary output
			this.numRealIterations = i+1;
			// With -to 100 and -i 500, temporary files are written after iterations 100, 200, 300
			// and 400; the final files come from the caller. The -I part of the file name keeps
			// each set from overwriting the others.
			if (this.outputDir != null && this.tmpOutIterations > 0 && this.numRealIterations % this.tmpOutIterations == 0 && this.numRealIterations < numIterations) {
				this.Phi = LDAUtil.calculatePhi(this.C_WT, this.sum_WT, this.betas);
				this.Theta = LDAUtil.calculateTheta(this.C_DT, this.sum_DT, this.ALPHA);
				this.generateOutput();
				this.generateOutputFiles(this.outputDir);
			}

			// With a threshold above 0, the perplexity of the current estimates is the stop test.
			if (this.perplexityThres > 0) {
				this.Phi = LDAUtil.calculatePhi(this.C_WT, this.sum_WT, this.betas);
				this.Theta = LDAUtil.calculateTheta(this.C_DT, this.sum_DT, this.ALPHA);
				this.perplexity = new LDAPerplexity(this.Phi, this.Theta, new Vector<TMDocument>(this.documents.values())).perplexity().doubleValue();
			}

			// numRealIterations is already updated, so the result records the iterations that
			// actually ran.
			if (this.stop || this.perplexity <= this.perplexityThres) {
				break;
			}
		}

		System.out.println("Gibbs sampling terminated");

		// Always rebuilds result, and its perplexity, from the counts of the last completed
		// iteration, so generateOutputFiles can follow directly.
		this.Phi = LDAUtil.calculatePhi(this.C_WT, this.sum_WT, this.betas);
		this.Theta = LDAUtil.calculateTheta(this.C_DT, this.sum_DT, this.ALPHA);
		this.perplexity = new LDAPerplexity(this.Phi, this.Theta, new Vector<TMDocument>(this.documents.values())).perplexity().doubleValue();
		this.generateOutput();
	}

	/**
	 * For each token: remove its current topic from the counts, build an unnormalised probability
	 * for every topic, draw a new topic, and add it back.
	 */
	private void sampleForDoc(TMDocument currentDoc) {
		int wordNo, docNo;
		double sum;
		double[] probTable;
		double randNo, tempSum;
		int oldTopic, newTopic;

		for (TMWord word : currentDoc.getWords()) {
			// Re-sampling, i.e. Updating topic

			docNo = currentDoc.getDocNo();
			wordNo = word.getWordNo();
			oldTopic = word.getTopic();
			sum = 0;
			probTable = new double[numTopics];

			// Decrement matrices
			C_DT.decValue(docNo, oldTopic);
			C_WT.decValue(wordNo, oldTopic);
			// sum_WT is locked because tokens in any thread's documents can change any topic's
			// total; each row of C_DT is touched only by the thread that owns that document.
			synchronized (this.sum_WT) {
				this.sum_WT[oldTopic]--;
			}

			// Generate probTable
			for (int ti = 0; ti < numTopics; ti++) {
				// p(t) is proportional to (n_wt + BETA_t)/(n_t + V*BETA_t) * (n_dt + ALPHA)/(n_d - 1 +
				// K*ALPHA). The -1 excludes the current token, because sum_DT was not decremented.
				// The last denominator is the same for every topic and only scales sum.
				probTable[ti] = (C_WT.getValue(wordNo, ti) + betas[ti]) / (sum_WT[ti] + numWords * betas[ti]) * (C_DT.getValue(docNo, ti) + ALPHA) / (sum_DT[docNo] - 1 + numTopics * ALPHA);
				sum += probTable[ti];
			}

			// Generate a random value from the table
			// Issue: Probability may not be reflected properly because of double-type inaccuracy
			randNo = Math.random() * sum;
			tempSum = 0;
			newTopic = 0;
			for (int ti = 0; ti < numTopics; ti++) {
				tempSum += probTable[ti];
				if (randNo <= tempSum) {
					newTopic = ti;
					break;
				}
			}

			// Set the word's topic field
			word.setTopic(newTopic);

			// Increment matrices
			C_WT.incValue(wordNo, newTopic);
			C_DT.incValue(docNo, newTopic);
			synchronized (this.sum_WT) {
				this.sum_WT[newTopic]++;
			}
		}
	}

	/**
	 * Stores references to the current Phi and Theta, so those must already be computed from the
	 * counts.
	 */
	public LDAResult generateOutput() {
		this.result = new LDAResult();
		this.result.setMatrixWordTopic(this.Phi);
		this.result.setMatrixDocumentTopic(this.Theta);
		this.result.setPerplexity(this.perplexity);
		this.result.numIterations = this.numRealIterations;
		this.result.numThreads = this.numThreads;
		this.result.numTopics = this.numTopics;

		this.result.alpha = this.ALPHA;
		this.result.beta = this.BETA;
		return this.result;
	}

	/**
	 * Requires result, set by generateOutput; file names are built from it, for example
	 * "LDA-T50-A0.1-B0.01-I1000-Phi.csv".
	 */
	public void generateOutputFiles(String outputDir) throws Exception {
		int i, t, w;
		int index;

		System.out.println("Generating output files...");
		// generate an output basename
		String prefix = "LDA-T" + this.result.numTopics + "-A" + this.result.alpha + "-B" + this.result.beta + "-I" + this.result.numIterations;

		// Output matrices
		result.matrixWordTopic.writeMatrixToCSVFile(outputDir + "/" + prefix + "-Phi.csv");
		result.matrixDocumentTopic.writeMatrixToCSVFile(outputDir + "/" + prefix + "-DTTheta.csv");

		// Output probWords
		PrintWriter out = new PrintWriter(new FileWriter(new File(outputDir + "/" + prefix + "-ProbWords.csv")));
		// Header row T0,...,T(K-1), one column per topic.
		for (i = 0; i < numTopics - 1; i++) {
			out.print("T" + i + ",");
		}
		out.println("T" + (numTopics - 1));
		Vector<Vector<Integer>> sortedWordTopicIndex = new Vector<Vector<Integer>>(numTopics);
		for (t = 0; t < numTopics; t++) {
			sortedWordTopicIndex.add(result.matrixWordTopic.getSortedColIndex(t, this.numProbWords));
		}
		// Row w lists, for each topic, the word at position w of that topic's index list from
		// getSortedColIndex; there are min(100, vocabulary size) rows.
		for (w = 0; w < Math.min(this.numProbWords, wordList.size()); w++) {
			for (t = 0; t < numTopics; t++) {
				index = sortedWordTopicIndex.get(t).get(w).intValue();
				out.print(wordList.get(index));
				if (t < numTopics - 1) {
					out.print(",");
				}
			}
			out.println();
		}
		out.close();

		// Output allocations
		if (this.printAlloc) {
			PrintFileWriter allocFile = new PrintFileWriter(outputDir + "/" + prefix + "-Alloc.txt");
			// One line per document, in docList order. Sentences are separated by tabs, and each
			// word is written as "wordNo topic", separated by spaces, such as "3 7 12 0\t5 7".
			for (String docId : docList) {
				TMDocument doc = this.documents.get(docId);
				Vector<TMSentence> sentences = doc.getSentences();
				for (int s = 0; s < sentences.size(); s++) {
					if (s > 0)
						allocFile.print("\t");
					Vector<TMWord> words = sentences.get(s).getWords();
					for (w = 0; w < words.size(); w++) {
						if (w != 0)
							allocFile.print(" ");
						allocFile.print(words.get(w).wordNo + " " + words.get(w).getTopic());
					}
				}
				allocFile.println();
			}
			allocFile.close();
		}

		// Output sentTopicAloocations
		if (this.printSentTopicAlloc) {
			PrintFileWriter allocFile = new PrintFileWriter(outputDir + "/" + prefix + "-SentTopicMap_Tmp.txt");
			TMSentence sent;
			double[] topicDist;
			int sum;
			for (String docId : docList) {
				TMDocument doc = this.documents.get(docId);				
				Vector<TMSentence> sentences = doc.getSentences();
				for (int s = 0; s < sentences.size(); s++) {
					// Per sentence, the share of its words in each topic; with 3 topics and word
					// topics 1, 1, 2, 0 this prints "0.25 0.5 0.25". A sentence with no words
					// prints NaN because of 0/0.
					topicDist = new double[this.numTopics];
					sum = 0;
					sent = sentences.get(s);
					for (TMWord word: sent.getWords()) {
						topicDist[word.getTopic()]++;
						sum++;
					}
					if (s > 0)
						allocFile.print("\t");
					for (w = 0; w < topicDist.length; w++) {
						if (w != 0)
							allocFile.print(" ");
						allocFile.print(topicDist[w]/sum);
					}
				}
				allocFile.println();
			}
			allocFile.close();
		}
	}
}
