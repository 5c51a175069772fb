package topicmodel.hmm_lda;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.sttm_org.STTMConvTest;
import topicmodel.util.TMDocument;
import topicmodel.util.TMSentence;
import topicmodel.util.TMWord;

import util.io.BufferedFileReader;
import util.matrix.DoubleMatrix;
import util.matrix.HighDimIntegerMatrix;
import util.matrix.IntegerMatrix;

/**
 * Each instance can run as one sampling worker over a contiguous slice of the documents, so it
 * extends Thread.
 */
public class HMM_LDACore extends Thread {

	// Thread number
	public int threadId;

	// Community parameters
	private double alpha; // topical distribution prior, Dirichlet
	private double beta; // word distribution in a topic prior, Dirichlet
	private double delta; // class word distribution and class transition prior, Dirichlet
	private int numProbWords = 100;
	private final int topicClass = 0;
	private int endClass;

	// Data dimensions
	private int numTopics;
	private int numClasses;
	private int numWords;
	private int numDocs; 
	private int numRealIterations;
	private int numThreads;
	private int chainOrder = 1;

	// Input & output resources;
	public HMM_LDAResult result;

	// Result matrices
	private DoubleMatrix Phi; // word_topic
	private DoubleMatrix ClassPhi; // word_class
	private DoubleMatrix Theta; // doc_topic

	// Statistical matrices/vectors
	// (K: num of T, C: num of U, W: num of words, D: num of documents)
	private IntegerMatrix C_WT; // Word-Topic assignment count vector, W*K
	private IntegerMatrix C_WC; // Word-Class assignment count vector, W*C
	private IntegerMatrix C_DT; // Doc-Topic assignment count vector,  D*K
	private HighDimIntegerMatrix C_trans;
	private int[] sum_WT;
	private int[] sum_WC ;
	private int[] sum_DT;
	private HighDimIntegerMatrix sum_trans;

	// Basic data structure
	private TreeMap<String, TMDocument> documents;
	private List<String> wordList;

	// Identity variables
	public double perplexity = 9.99999999E8;
	public double perplexityThres = -1;
	private volatile boolean stop = false;
	private volatile Exception threadException;

	// Input/Output file directories
	public String inputDir = null;
	public String outputDir = null;

	/**
	 * Options come as "-option value" pairs, as in LDACore, plus -c (classes) and -dl (delta).
	 * Alpha, beta and delta have no default and must be given as positive numbers.
	 */
	public static void main(String[] args) throws Exception {
		int numTopics = 50;
		int numClasses = 2;
		int numIterations = 1;
		int numThreads = 1;
		double perplexityThres = -1;
		double alpha = -1;
		double beta = -1;
		double delta = -1;

		String inputDir = ".";
		String outputDir = null;

		for (int i = 0; i < args.length / 2; i++) {
			final String option = args[2 * i];
			final String value = args[2 * i + 1];

			if (option.equals("-t")) {
				numTopics = Integer.valueOf(value);
			} else if (option.equals("-c")) {
				numClasses = Integer.valueOf(value);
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
			} else if (option.equals("-dl")) {
				delta = Double.valueOf(value);
			} else if (option.equals("-d")) {
				inputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			} else if (option.equals("-o")) {
				outputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			}
		}

		if (outputDir == null) {
			outputDir = inputDir;
		}
		if (!new File(inputDir).exists()) {
			throw new Exception("There's no such an input directory as " + inputDir);
		}
		if (!new File(outputDir).exists()) {
			throw new Exception("There's no such an output directory as " + outputDir);
		}
		if (alpha <= 0 || beta <= 0 || delta <= 0) {
			throw new Exception("Alpha, beta and delta should be specified as positive real numbers.");
		}

		// load wordList
		Vector<String> wordList = new Vector<String>();
		BufferedFileReader wordListFile = new BufferedFileReader(inputDir + "/" + "WordList.txt");
		while (wordListFile.nextLine()) {
			wordList.add(wordListFile.readLine());
		}
		wordListFile.close();

		TreeMap<String, TMDocument> documents = TMDocument.loadDocs(inputDir);

		System.out.println("Documents: " + documents.size());
		System.out.println("Unique Words: " + wordList.size());
		System.out.println("Topics: " + numTopics);
		System.out.println("Classes: " + numClasses);
		System.out.println("Alpha: " + alpha);
		System.out.println("Beta: " + beta);
		System.out.println("Delta: " + delta);
		System.out.println("Iterations: " + numIterations);
		System.out.println("Threads: " + numThreads);
		System.out.println("Input Dir: " + inputDir);
		System.out.println("Output Dir: " + outputDir);

		HMM_LDACore core = new HMM_LDACore(numTopics, numClasses, wordList, documents, null, alpha, beta, delta, perplexityThres);
		core.outputDir = outputDir;
		core.initialization();
		core.gibbsSampling(numIterations, numThreads);
		core.generateOutputFiles(outputDir);
	}

	public void stopIteration() {
		stop = true;
	}

	/**
	 * The word and document counts are taken from the sizes of wordList and documents at
	 * construction time.
	 */
	public HMM_LDACore(int Topic, int Class, List<String> wordList, TreeMap<String, TMDocument> documents,
			List<String> AuthorList, double alpha, double beta, double delta, double perplexityThres) {
		numTopics = Topic;
		numClasses = Class;
		endClass = numClasses;
		numWords = wordList.size();
		numDocs = documents.size();

		this.documents = documents;
		this.wordList = wordList;

		this.alpha = alpha;
		this.beta = beta;
		this.delta = delta;
		this.perplexityThres = perplexityThres;
	}

	/**
	 * Worker constructor: the count matrices and sum arrays are held by reference, so every worker
	 * built with the same objects reads and updates the same counts.
	 */
	HMM_LDACore(int threadId, int trdNum, int Topic, int Class, int numWrds,
			TreeMap<String,TMDocument> Docs, IntegerMatrix matrixC_WT, IntegerMatrix C_DT, IntegerMatrix C_WC, HighDimIntegerMatrix C_trans,
			int[] sum_WT, int[] sumDT, int[] sum_WC, HighDimIntegerMatrix sum_trans, double Alpha, double Beta, double Delta) {
		this.threadId = threadId;
		this.numThreads = trdNum;
		this.numTopics = Topic;
		this.numClasses = Class;
		this.endClass = numClasses;
		this.numWords = numWrds;
		this.numDocs = Docs.size();
		this.documents = Docs;
		this.C_WT = matrixC_WT;
		this.C_DT = C_DT;
		this.C_WC = C_WC;
		this.C_trans = C_trans;
		this.sum_WT = sum_WT;
		this.sum_DT = sumDT;
		this.sum_WC = sum_WC;
		this.sum_trans = sum_trans;
		this.alpha = Alpha;
		this.beta = Beta;
		this.delta = Delta;
	}

	/**
	 * Gives every word a random topic and a random class (kept in the word's level), and counts
	 * them. Each sentence's chain starts from endClass and goes back to it after its last word.
	 */
	public void initialization() {
		int docNo, topic, cls, prev;
		C_WT = new IntegerMatrix(numWords, numTopics);
		C_WC = new IntegerMatrix(numWords, numClasses);
		C_DT = new IntegerMatrix(numDocs, numTopics);
		sum_WT = new int[numTopics];
		sum_WC = new int[numClasses];
		sum_DT = new int[numDocs];
		// Class states are 0..numClasses, where numClasses is endClass
		C_trans = new HighDimIntegerMatrix(chainOrder + 1, numClasses + 1);
		sum_trans = new HighDimIntegerMatrix(chainOrder, numClasses + 1);

		for (TMDocument currentDoc : documents.values()) {
			docNo = currentDoc.getDocNo();
			currentDoc.newTopicVector(numTopics);
			for (TMSentence sentence : currentDoc.getSentences()) {
				prev = endClass;
				for (TMWord word : sentence.getWords()) {
					topic = (int) (Math.random() * numTopics);
					cls = (int) (Math.random() * numClasses);
					word.setTopic(topic);
					word.setLevel(cls);

					C_DT.incValue(docNo, topic);
					currentDoc.increaseTopic(topic);
					sum_DT[docNo]++;
					countEmission(word.getWordNo(), topic, cls, true);
					countTransition(prev, cls, true);
					prev = cls;
				}
				countTransition(prev, endClass, true);
			}
		}
	}

	@Override
	public void run() {
		try {
			// Each thread takes its share of the documents
			int trdHead = threadId * numDocs / numThreads;
			int trdTail = (threadId + 1) * numDocs / numThreads - 1;

			// Indices follow the map's key order
			Object[] keys = documents.keySet().toArray();
			for (int di = trdHead; di <= trdTail; di++) {

				TMDocument currentDoc = documents.get(keys[di]);
				sampleForDoc(currentDoc);
			}
		} catch (Exception e) {
			// An exception is printed and ends this worker; gibbsSampling throws it after the
			// joins.
			e.printStackTrace();
			threadException = e;
		}
	}

	/**
	 * Each iteration starts fresh workers over the shared counts and joins them all before the
	 * next one begins.
	 */
	public void gibbsSampling(int numIterations, int numThreads) throws Exception {
		this.numThreads = numThreads;
		numRealIterations = 0;

		System.out.println("Gibbs sampling started (Iterations: " + numIterations + ", Threads: " + numThreads + ")");
		HMM_LDACore[] threads = new HMM_LDACore[numThreads];

		for (int i = 0; i < numIterations; i++) {
			System.out.println("  - Iteration " + i);
			// A Thread can be started only once, so every iteration builds new workers.
			for (int threadId = 0; threadId < numThreads; threadId++) {
				threads[threadId] = new HMM_LDACore(threadId, numThreads, numTopics, numClasses, numWords, documents,
						C_WT, C_DT, C_WC, C_trans, sum_WT, sum_DT, sum_WC, sum_trans, alpha, beta, delta);
				threads[threadId].start();
			}
			for (int threadId = 0; threadId < numThreads; threadId++) {
				threads[threadId].join();
			}
			for (HMM_LDACore thread : threads) {
				if (thread.threadException != null) throw thread.threadException;
			}
			numRealIterations = i + 1;

			if (stop || perplexity <= perplexityThres) {
				break;
			}
		}

		System.out.println("Gibbs sampling terminated");

		Phi = HMM_LDAUtil.calculatePhi(C_WT, sum_WT, beta);
		ClassPhi = HMM_LDAUtil.calculateClassPhi(C_WC, sum_WC, delta);
		Theta = HMM_LDAUtil.calculateTheta(C_DT, sum_DT, alpha);
		generateOutput();
	}

	/**
	 * For each word in sentence order, resamples its topic and then its class, given its
	 * neighbours' classes (endClass before a sentence's first word and after its last).
	 */
	private void sampleForDoc(TMDocument document) throws Exception {
		int docNo = document.getDocNo();
		int wordNo, topic, cls, prev, next;
		double[] probTable;

		for (TMSentence sentence : document.getSentences()) {
			Vector<TMWord> words = sentence.getWords();
			for (int i = 0; i < words.size(); i++) {
				TMWord word = words.get(i);
				wordNo = word.getWordNo();
				topic = word.getTopic();
				cls = word.getLevel();

				// Topic: p(t) is proportional to (n_dt + alpha), times P(w|t) when the word is
				// in topicClass
				countEmission(wordNo, topic, cls, false);
				C_DT.decValue(docNo, topic);
				document.decreaseTopic(topic);
				probTable = new double[numTopics];
				for (int t = 0; t < numTopics; t++) {
					probTable[t] = (document.getTopicCount(t) + alpha) * (cls == topicClass ? emission(wordNo, t, cls) : 1);
				}
				topic = STTMConvTest.sampleIndex(probTable);
				word.setTopic(topic);
				C_DT.incValue(docNo, topic);
				document.increaseTopic(topic);

				// Class: p(c) is proportional to P(w|c) (P(w|topic) for topicClass) times the
				// transitions prev -> c -> next. The transitions use delta as their prior.
				prev = (i == 0) ? endClass : words.get(i - 1).getLevel();
				next = (i == words.size() - 1) ? endClass : words.get(i + 1).getLevel();
				countTransition(prev, cls, false);
				countTransition(cls, next, false);
				probTable = new double[numClasses];
				for (int c = 0; c < numClasses; c++) {
					probTable[c] = emission(wordNo, topic, c) * (count(C_trans, prev, c) + delta)
							* (count(C_trans, c, next) + (prev == c && c == next ? 1 : 0) + delta)
							/ (count(sum_trans, c) + (prev == c ? 1 : 0) + (numClasses + 1) * delta);
				}
				cls = STTMConvTest.sampleIndex(probTable);
				word.setLevel(cls);
				countEmission(wordNo, topic, cls, true);
				countTransition(prev, cls, true);
				countTransition(cls, next, true);
			}
		}
	}

	// P(w|topic) for topicClass, P(w|class) for the other classes
	private double emission(int wordNo, int topic, int cls) {
		if (cls == topicClass)
			return (C_WT.getValue(wordNo, topic) + beta) / (sum_WT[topic] + numWords * beta);
		return (C_WC.getValue(wordNo, cls) + delta) / (sum_WC[cls] + numWords * delta);
	}

	// Adds (or removes) the word's emission: to its topic in topicClass, to its class otherwise
	private void countEmission(int wordNo, int topic, int cls, boolean add) {
		IntegerMatrix counts = (cls == topicClass) ? C_WT : C_WC;
		int[] sums = (cls == topicClass) ? sum_WT : sum_WC;
		int col = (cls == topicClass) ? topic : cls;
		if (add) counts.incValue(wordNo, col);
		else counts.decValue(wordNo, col);
		synchronized (sums) {
			sums[col] += add ? 1 : -1;
		}
	}

	// Adds (or removes) the transition from -> to
	private void countTransition(int from, int to, boolean add) {
		synchronized (sum_trans) {
			C_trans.increase(Arrays.asList(from, to), add ? 1 : -1);
			sum_trans.increase(Arrays.asList(from), add ? 1 : -1);
		}
	}

	// A cell never counted reads as 0
	private static int count(HighDimIntegerMatrix counts, Integer... index) throws Exception {
		Integer value = counts.get(Arrays.asList(index));
		return (value == null) ? 0 : value;
	}

	/**
	 * Packs the current Phi and Theta together with the run settings into a new result, replacing
	 * any earlier one.
	 */
	public HMM_LDAResult generateOutput() {
		result = new HMM_LDAResult();
		result.setMatrixWordTopic(Phi);
		result.setMatrixDocumentTopic(Theta);
		String[] documentList = new String[numDocs];
		for (TMDocument document : documents.values())
			documentList[document.getDocNo()] = document.getDocId();
		result.setWordListInOrder(wordList);
		result.setDocumentListInOrder(Arrays.asList(documentList));

		result.setPerplexity(perplexity);
		result.numIterations = numRealIterations;
		result.numThreads = numThreads;
		result.numTopics = numTopics;
		result.alpha = alpha;
		result.beta = beta;
		return result;
	}

	// Generate files "Phi.csv", "DTTheta.csv" and "ProbWords.csv"
	public void generateOutputFiles(String outputDir) throws Exception {
		System.out.println("Generating output files...");

		// The file names encode the run settings. For example, 20 topics, alpha 0.5, beta 0.1 and
		// 1000 iterations give the prefix "HMM_LDA-T20-A0.5-B0.1-I1000-".
		String matrixPrefix = "HMM_LDA-" + "T" + result.numTopics + "-" + "A" + result.alpha + "-" + "B" + result.beta
				+ "-" + "I" + result.numIterations + "-";

		result.matrixWordTopic.writeMatrixToCSVFile(outputDir + "/" + matrixPrefix + "Phi.csv");
		result.matrixDocumentTopic.writeMatrixToCSVFile(outputDir + "/" + matrixPrefix + "DTTheta.csv");

		// Output wordTopicTopDistributions-files
		PrintWriter out = new PrintWriter(new FileWriter(new File(outputDir + "/" + matrixPrefix + "ProbWords.csv")));

		// The last topic header is written separately so the line has no trailing comma.
		for (int t = 0; t < numTopics - 1; t++) {
			out.print("Topic " + t + ",");
		}
		out.println("Topic " + (numTopics - 1));

		Vector<Vector<Integer>> sortedWordTopicIndex = new Vector<Vector<Integer>>(numTopics);

		for (int t = 0; t < numTopics; t++) {
			sortedWordTopicIndex.add(result.matrixWordTopic.getSortedColIndex(t, numProbWords));
		}

		for (int w = 0; w < Math.min(numProbWords, numWords); w++) {
			for (int t = 0; t < numTopics; t++) {
				int index = sortedWordTopicIndex.get(t).get(w);

				// Each cell is the word followed by its topic weight to three decimals, for
				// example "model (0.042)".
				out.print(this.wordList.get(index) + " (" + String.format("%.3f", result.matrixWordTopic.getValue(index, t)) + ")");

				if (t < numTopics - 1)
					out.print(",");
			}
			out.println();
		}

		out.close();
	}
}
