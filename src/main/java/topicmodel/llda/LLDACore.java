/*
 * Trains a labeled topic model by collapsed Gibbs sampling, in which each document may only draw
 * topics mapped to its label. main reads the word list, document list, per-document labels and
 * documents from the input directory, and it builds the label-to-topic map. It then calls the
 * constructor, initialization, gibbsSampling and generateOutputFiles in that order, since each
 * step fills the counts or the result that the next step reads. During sampling, worker threads
 * share the word-topic and document-topic count matrices and their sums, and each thread resamples
 * one contiguous slice of documents. Afterwards Phi and Theta are estimated from the counts and
 * written out together with each topic's top words.
 */
package topicmodel.llda;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import topicmodel.lda.LDAPerplexity;
import topicmodel.util.TMDocument;
import topicmodel.util.TMWord;

import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

public class LLDACore {
	public int threadId;

	// Hyper-parameters
	private double ALPHA;
	private double BETA;
	// ---------------------

	private int numProbWords = 100;
	private int numTopics;
	private int numWords;
	private int numDocs;

	private int numRealIterations;
	private int numThreads;
	public LLDAResult result;

	private int tmpOutIterations;
	private boolean printAlloc;

	/**
	 * The sum_DT entries stay fixed after initialization, because sampling moves a word between
	 * topics without changing its document's length.
	 */
	private int[] sum_WT;	// Sum of words by topic
	private int[] sum_DT;	// Sum of words in a document

	// Matrices
	private DoubleMatrix Phi;
	private DoubleMatrix Theta;
	private IntegerMatrix C_WT;
	private IntegerMatrix C_DT;
	private TreeMap<String, TMDocument> documents;
	private Vector<String> docList;				// Used for ordering documents
	private List<String> wordList;				// Initialized in constructor
	private TreeMap<String, String> docLabels;	// key: docId, value: label of the document
	private TreeMap<String, TreeSet<Integer>> labelTopics;	// key: text label, value: sorted set of matching topic numbers
	// -----------------------

	// Stopping criterion
	public double perplexity = 999999999.0;
	/**
	 * A threshold of zero or below turns off the perplexity test. With the default of -1,
	 * perplexity keeps a value above the threshold, so the loop ends early only through
	 * stopIteration.
	 */
	public double perplexityThres = -1;
	/**
	 * Both fields are volatile because other threads write them while the sampling loop reads
	 * them. stop is checked only after a full iteration finishes, so a stop request lets the
	 * current pass complete.
	 */
	private volatile boolean stop = false;
	private volatile Exception threadException;
	public String inputDir = null;
	public String outputDir = null;

	public static void main(String[] args) throws Exception {
		String wordListFileName = "WordList.txt";

		int numTopics = 50;
		int numIterations = 1;
		int numThreads = 1;
		String labelStr = null;
		double perplexityThres = -1.0;
		double alpha = -1, beta = -1;
		int tmpOutIterations = -1;
		boolean printAlloc = false;

		String inputDir = null, outputDir = null;

		// Arguments are read as option/value pairs. A trailing option with no value and any
		// unknown option are ignored.
		for (int i = 0; i < args.length / 2; i++) {
			String option = args[(2 * i)];
			String value = args[(2 * i + 1)];

			if (option.equals("-t"))
				numTopics = Integer.valueOf(value).intValue();
			else if (option.equals("-i"))
				numIterations = Integer.valueOf(value).intValue();
			else if (option.equals("-th"))
				numThreads = Integer.valueOf(value).intValue();
			else if (option.equals("-pp"))
				perplexityThres = Double.valueOf(value).doubleValue();
			else if (option.equals("-l"))
				labelStr = value;
			else if (option.equals("-a"))
				alpha = Double.valueOf(value).doubleValue();
			else if (option.equals("-b"))
				beta = Double.valueOf(value).doubleValue();
			else if (option.equals("-d"))
				inputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			else if (option.equals("-o"))
				outputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			else if (option.equals("-to"))
				tmpOutIterations = Integer.valueOf(value).intValue();
			else if ((option.equals("-al")) && (value.toLowerCase().equals("true"))) {
				printAlloc = true;
			}
		}

		if (inputDir == null) {
			inputDir = ".";
		}

		if (outputDir == null) {
			outputDir = new String(inputDir);
		}

		if (!new File(inputDir).exists()) {
			throw new Exception("There's no such an input directory as " + inputDir);
		}

		if (!new File(outputDir).exists()) {
			throw new Exception("There's no such an output directory as " + outputDir);
		}

		if (alpha <= 0) {
			throw new Exception("Alpha should be specified as a positive real number.");
		}

		if (beta <= 0) {
			throw new Exception("Beta should be specified as a positive real number.");
		}

		// Parse label string
		TreeMap<String, TreeSet<Integer>> labelTopics = new TreeMap<String, TreeSet<Integer>>();
		// Topic t takes the comma-separated labels of the t-th underscore token. For example, -t 3
		// -l a_b_a,c gives a:{0,2}, b:{1} and c:{2}, so a document labeled a samples only topics 0
		// and 2.
		String[] labelTokens = labelStr.split("_");

		if (numTopics != labelTokens.length) {
			throw new Exception("numTopics(" + numTopics + ") and labelTokens.length(" + labelTokens.length + ") should be equal.");
		}

		for (int t = 0; t < labelTokens.length; t++) {
			String[] labels = labelTokens[t].split(",");

			for (String label : labels) {
				if (!labelTopics.containsKey(label)) {
					labelTopics.put(label, new TreeSet<Integer>());
				}

				labelTopics.get(label).add(t);
			}
		}

		// Read word file
		Vector<String> wordList = new Vector<String>();
		BufferedFileReader wordListFile = new BufferedFileReader(inputDir + "/" + wordListFileName);

		while (wordListFile.nextLine()) {
			String line = wordListFile.readLine();
			// Empty lines are skipped, so they do not take a place in the word list.
			if (!"".equals(line)) {
				wordList.add(line);
			}
		}

		wordListFile.close();

		// Read document list
		Vector<String> docList = new Vector<String>();
		BufferedFileReader docListFile = new BufferedFileReader(inputDir + "/DocumentList.txt");

		while (docListFile.nextLine()) {
			docList.add(docListFile.readLine());
		}

		docListFile.close();

		// Read labels.txt
		TreeMap<String, String> docLabels = new TreeMap<String, String>();
		BufferedFileReader labelFile = new BufferedFileReader(inputDir + "/Labels.txt");

		// Labels.txt is read one line per document in DocumentList.txt order, so its nth line is
		// the label of the nth listed document.
		for (String docId : docList) {
			docLabels.put(docId, labelFile.readLine());
		}

		labelFile.close();

		// Read documents
		TreeMap<String, TMDocument> documents = TMDocument.loadDocs(inputDir);

		System.out.println("Documents: " + documents.size());
		System.out.println("Unique Words: " + wordList.size());
		System.out.println("Topics: " + numTopics);
		System.out.println("Labels: " + labelTopics.toString());
		System.out.println("Alpha: " + alpha);
		System.out.println("Beta: " + beta);
		System.out.println("Iterations: " + numIterations);
		System.out.println("Tmp Output Iterations: " + tmpOutIterations);
		System.out.println("Print Allocation: " + printAlloc);
		System.out.println("Threads: " + numThreads);
		System.out.println("Input Dir: " + inputDir);
		System.out.println("Output Dir: " + outputDir);

		// No author list is used, so null is passed for it.
		LLDACore core = new LLDACore(numTopics, wordList, docList, docLabels, labelTopics, documents, null, alpha, beta, perplexityThres, tmpOutIterations,
				printAlloc);
		core.outputDir = outputDir;

		core.initialization();
		core.gibbsSampling(numIterations, numThreads);
		core.generateOutputFiles(outputDir);
	}

	public void stopIteration() {
		stop = true;
	}

	public LLDACore(int numTopics, List<String> wordList, Vector<String> docList, TreeMap<String, String> docLabels, TreeMap<String, TreeSet<Integer>> labelTopics,
			TreeMap<String, TMDocument> documents, List<String> AuthorList, double alpha, double beta, double perplexityThres, int tmpOutIterations, boolean printAlloc) {
		this.numTopics = numTopics;
		this.numWords = wordList.size();
		this.numDocs = documents.size();

		this.documents = documents;
		this.docList = docList;
		this.docLabels = docLabels;
		this.labelTopics = labelTopics;
		this.wordList = wordList;

		this.ALPHA = alpha;
		this.BETA = beta;

		this.perplexityThres = perplexityThres;
		this.tmpOutIterations = tmpOutIterations;
		this.printAlloc = printAlloc;

		this.sum_WT = new int[numTopics];
		this.sum_DT = new int[numDocs];
	}

	/**
	 * Gives every word a topic drawn uniformly from all numTopics, not only its label's topics,
	 * and builds the count matrices and sums from those draws. Sampling relies on these counts
	 * matching the stored word topics.
	 */
	public void initialization() {
		C_WT = new IntegerMatrix(numWords, numTopics);
		C_DT = new IntegerMatrix(numDocs, numTopics);

		for (TMDocument currentDoc : documents.values()) {
			int docNo = currentDoc.getDocNo();
			Vector<TMWord> words = currentDoc.getWords();

			for (TMWord word : words) {
				int newTopic = (int) (Math.random() * numTopics);

				word.setTopic(newTopic);

				C_WT.incValue(word.getWordNo(), newTopic);
				C_DT.incValue(docNo, newTopic);

				sum_WT[newTopic]++;
				sum_DT[docNo]++;
			}
		}
	}

	public void gibbsSampling(int numIterations, int numThreads) throws Exception {
		this.numThreads = numThreads;
		numRealIterations = 0;

		System.out.println("Gibbs sampling started (Iterations: " + numIterations + ", Threads: " + numThreads + ")");

		// New threads are created on every iteration because a Java Thread can be started only
		// once.
		LDACoreThread[] threads = new LDACoreThread[numThreads];

		for (int i = 0; i < numIterations; i++) {
			System.out.println("  - Iteration " + i);

			long startTime = new Date().getTime();

			for (int threadId = 0; threadId < numThreads; threadId++) {
				threads[threadId] = new LDACoreThread(threadId);
			}

			for (int threadId = 0; threadId < numThreads; threadId++) {
				threads[threadId].start();
			}

			for (int threadId = 0; threadId < numThreads; threadId++) {
				try {
					threads[threadId].join();
				} catch (InterruptedException exception) {
					exception.printStackTrace();
				}
			}

			// A worker that fails records its exception instead of throwing it, so the exception
			// is rethrown here once every thread has joined.
			if (threadException != null) {
				throw threadException;
			}

			long endTime = new Date().getTime();

			// For example, 30 s for this iteration with 10 iterations left gives 5 minutes, which
			// prints as 0h 5m.
			double seconds = (int) (endTime - startTime) / 1000.0;
			int minutes = (int) (seconds * (numIterations - i - 1) / 60.0);

			System.out.println("    Iteration " + i + " took " + seconds + "s. (Estimated Time: " + minutes / 60 + "h " + (minutes % 60) + "m)");

			numRealIterations = i + 1;

			// Intermediate files are written every tmpOutIterations iterations but not after the
			// last one, because the caller writes the final files. Phi, Theta and result are
			// recomputed first because generateOutputFiles reads them.
			if ((outputDir != null) && (tmpOutIterations > 0) && (numRealIterations % tmpOutIterations == 0) && (numRealIterations < numIterations)) {
				Phi = LLDAUtil.calculatePhi(C_WT, sum_WT, BETA);
				Theta = LLDAUtil.calculateTheta(C_DT, sum_DT, ALPHA);

				generateOutput();
				generateOutputFiles(outputDir);
			}

			// With a threshold above 0, the perplexity of the current estimates is the stop test.
			if (perplexityThres > 0) {
				Phi = LLDAUtil.calculatePhi(C_WT, sum_WT, BETA);
				Theta = LLDAUtil.calculateTheta(C_DT, sum_DT, ALPHA);
				perplexity = new LDAPerplexity(Phi, Theta, new Vector<TMDocument>(documents.values())).perplexity().doubleValue();
			}

			if ((this.stop) || (this.perplexity <= this.perplexityThres)) {
				break;
			}
		}

		System.out.println("Gibbs sampling terminated");

		// Final estimates and perplexity are recomputed here so the result reflects the last
		// counts, even after an early break.
		Phi = LLDAUtil.calculatePhi(C_WT, sum_WT, BETA);
		Theta = LLDAUtil.calculateTheta(C_DT, sum_DT, ALPHA);
		perplexity = new LDAPerplexity(Phi, Theta, new Vector<TMDocument>(documents.values())).perplexity().doubleValue();

		generateOutput();
	}

	/**
	 * For each word, removes its current topic from the counts, scores only the topics of its
	 * document's label, draws a new topic in proportion to those scores and adds it back. Removing
	 * the word first keeps it from counting toward its own draw.
	 */
	private void sampleForDoc(TMDocument currentDoc) {
		Vector<TMWord> words = currentDoc.getWords();

		for (TMWord word : words) {
			int docNo = currentDoc.getDocNo();
			int wordNo = word.getWordNo();
			int oldTopic = word.getTopic();

			C_DT.decValue(docNo, oldTopic);
			C_WT.decValue(wordNo, oldTopic);

			// Every thread updates sum_WT, so these updates hold the array's lock.
			synchronized (sum_WT) {
				sum_WT[oldTopic]--;
			}

			double sum = 0.0;
			double[] probTable = new double[numTopics];
			// Only the topics assigned to the document's label are sampled
			Set<Integer> possibleTopics = this.labelTopics.get(this.docLabels.get(currentDoc.getDocId()));

			for (Integer topic : possibleTopics) {
				int ti = topic;

				// The score is (word count in topic + BETA) / (topic total + numWords*BETA) times
				// (document count in topic + ALPHA) / (document length - 1 + number of label
				// topics*ALPHA). The -1 accounts for the removed word, because sum_DT is not
				// decremented.
				probTable[ti] = (((C_WT.getValue(wordNo, ti) + BETA) / (sum_WT[ti] + numWords * BETA)) * ((C_DT.getValue(docNo, ti) + ALPHA) / (sum_DT[docNo] - 1 + possibleTopics
						.size() * ALPHA)));

				sum += probTable[ti];
			}

			int newTopic = 0;
			double randNo = Math.random() * sum;
			double tempSum = 0.0;

			// Topics outside the label keep a zero entry and add nothing to the running sum, so
			// the cumulative scan lands on a label topic in proportion to its score.
			for (int ti = 0; ti < numTopics; ti++) {
				tempSum += probTable[ti];

				if (randNo <= tempSum) {
					newTopic = ti;
					break;
				}
			}

			word.setTopic(newTopic);

			C_WT.incValue(wordNo, newTopic);
			C_DT.incValue(docNo, newTopic);

			synchronized (sum_WT) {
				sum_WT[newTopic]++;
			}
		}
	}

	/**
	 * Packs the current Phi, Theta, perplexity and run settings into a new result, which
	 * generateOutputFiles reads. Phi and Theta must therefore be computed before this is called.
	 */
	public LLDAResult generateOutput() {
		result = new LLDAResult();

		result.setMatrixWordTopic(Phi);
		result.setMatrixDocumentTopic(Theta);
		result.setPerplexity(perplexity);

		result.numIterations = numRealIterations;
		result.numThreads = numThreads;
		result.numTopics = numTopics;
		result.alpha = ALPHA;
		result.beta = BETA;

		return result;
	}

	public void generateOutputFiles(String outputDir) throws Exception {
		System.out.println("Generating output files...");

		String labelsStr = "";

		// For example, labels a:{0,2} and b:{1} give labelsStr _a,0,2_b,1, so a prefix looks like
		// LLDA-T3-L_a,0,2_b,1-A0.1-B0.01-I100.
		for (Map.Entry<String, TreeSet<Integer>> entry : labelTopics.entrySet()) {
			labelsStr += "_" + entry.getKey();

			for (int t : entry.getValue()) {
				labelsStr += "," + t;
			}
		}

		String prefix = "LLDA-T" + result.numTopics + "-L" + labelsStr + "-A" + result.alpha + "-B" + result.beta + "-I" + result.numIterations;

		result.matrixWordTopic.writeMatrixToCSVFile(outputDir + "/" + prefix + "-Phi.csv");
		result.matrixDocumentTopic.writeMatrixToCSVFile(outputDir + "/" + prefix + "-DTTheta.csv");

		// ProbWords has one column per topic, and row w holds the word at position w of each
		// topic's index list from getSortedColIndex. The rows are limited to numProbWords and to
		// the vocabulary size.
		PrintWriter out = new PrintWriter(new FileWriter(new File(outputDir + "/" + prefix + "-ProbWords.csv")));

		for (int t = 0; t < numTopics - 1; t++) {
			out.print("T" + t + ",");
		}
		out.println("T" + (numTopics - 1));

		Vector<Vector<Integer>> sortedWordTopicIndex = new Vector<Vector<Integer>>(numTopics);

		for (int t = 0; t < numTopics; t++) {
			sortedWordTopicIndex.add(result.matrixWordTopic.getSortedColIndex(t, numProbWords));
		}

		for (int w = 0; w < Math.min(numProbWords, wordList.size()); w++) {
			for (int t = 0; t < numTopics; t++) {
				int index = sortedWordTopicIndex.get(t).get(w).intValue();

				out.print(this.wordList.get(index));

				if (t < numTopics - 1) {
					out.print(",");
				}
			}
			out.println();
		}
		out.close();

		if (!printAlloc)
			return;
		// The Alloc file has one line per document, in docList order, made of space-separated
		// word-number and topic pairs.
		PrintFileWriter allocFile = new PrintFileWriter(outputDir + "/" + prefix + "-Alloc.txt");

		for (String docId : docList) {
			TMDocument doc = documents.get(docId);
			Vector<TMWord> words = doc.getWords();

			for (int w = 0; w < words.size(); w++) {
				if (w != 0) {
					allocFile.print(" ");
				}
				allocFile.print(words.get(w).wordNo + " " + words.get(w).getTopic());
			}

			allocFile.println();
		}

		allocFile.close();
	}

	private class LDACoreThread extends Thread {
		private int threadId;

		public LDACoreThread(int threadId) {
			this.threadId = threadId;
		}

		@Override
		public void run() {
			try {
				// Integer division splits the documents into contiguous slices. With 10 documents
				// and 3 threads the slices are 0-2, 3-5 and 6-9, so every document is covered
				// exactly once.
				int startDoc = threadId * numDocs / numThreads;
				int endDoc = (threadId + 1) * numDocs / numThreads - 1;

				// Slice positions follow the map's sorted key order, not docList order.
				Object[] keys = documents.keySet().toArray();

				for (int di = startDoc; di <= endDoc; di++) {
					sampleForDoc(documents.get(keys[di]));
				}
			} catch (Exception e) {
				e.printStackTrace();
				threadException = e;
			}
		}
	}
}
