package topicmodel.hmm_lda;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.util.TMDocument;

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
	private double delta;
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
	private boolean stop = false;

	// Input/Output file directories
	public String inputDir = null;
	public String outputDir = null;

	public static void main(String[] args) throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe constructor HMM_LDACore(int, Vector<String>, TreeMap<String,TMDocument>, null, double, double, double) is undefined\n");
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
		this.perplexityThres = perplexityThres;
	}

	/**
	 * Worker constructor: the count matrices and sum arrays are held by reference, so every worker
	 * built with the same objects reads and updates the same counts.
	 */
	HMM_LDACore(int threadId, int trdNum, int Topic, int Class, int numWrds,
			TreeMap<String,TMDocument> Docs, IntegerMatrix matrixC_WT, IntegerMatrix C_DT, HighDimIntegerMatrix C_trans,
			int[] sum_WT, int[] sumDT, double Alpha, double Beta, double Delta) {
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
		this.C_trans = C_trans;
		this.sum_WT = sum_WT;
		this.sum_DT = sumDT;
		this.alpha = Alpha;
		this.beta = Beta;
		this.delta = Delta;
	}

	public void initialization() {
		throw new Error("Unresolved compilation problems: \n\tThe method newTopicVector(int) is undefined for the type TMDocument\n\tThe method increaseTopic(int) is undefined for the type TMDocument\n");
	}

	@Override
	public void run() {
		try {
			// Each thread takes its share of the documents
			int trdHead = threadId * numDocs / numThreads;
			int trdTail = (threadId + 1) * numDocs / numThreads - 1;

			for (int di = trdHead; di <= trdTail; di++) {

				TMDocument currentDoc = (TMDocument) documents.get(di);
				sampleForDoc(currentDoc);
			}
		} catch (Exception e) {
			// An exception is printed and ends only this worker, and the remaining documents in
			// its slice are not sampled.
			e.printStackTrace();
		}
	}

	public void gibbsSampling(int numIterations, int numThreads) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe constructor HMM_LDACore(int, int, int, int, TreeMap<String,TMDocument>, IntegerMatrix, IntegerMatrix, int[], int[], double, double, double) is undefined\n\tThe method calculateClassPhi(IntegerMatrix, int[], double) is undefined for the type HMM_LDAUtil\n");
	}

	private void sampleForDoc(TMDocument document) {
		throw new Error("Unresolved compilation problems: \n\tThe method decreaseTopic(int) is undefined for the type TMDocument\n\tThe method increaseTopic(int) is undefined for the type TMDocument\n");
	}

	/**
	 * Packs the current Phi and Theta together with the run settings into a new result, replacing
	 * any earlier one.
	 */
	public HMM_LDAResult generateOutput() {
		result = new HMM_LDAResult();
		result.setMatrixWordTopic(Phi);
		result.setMatrixDocumentTopic(Theta);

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
			// Each column must yield at least numProbWords indices, because the loop below reads
			// that many for every topic.
			sortedWordTopicIndex.add(result.matrixWordTopic.getSortedColIndex(t, numProbWords));
		}

		for (int w = 0; w < numProbWords; w++) {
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
