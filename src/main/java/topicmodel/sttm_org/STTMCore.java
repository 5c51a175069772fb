/*
 * Fits a sequence model of documents by collapsed Gibbs sampling: each document carries one class,
 * classes follow a first-order chain with a start prior and per-class exit weights, and each
 * word's topic is drawn from its document's class. main reads the corpus files from an input
 * directory and builds the core. The caller must set numClasses and call initialization before
 * gibbsSampling. initialization assigns random classes and topics and fills the shared count
 * matrices. Each iteration then runs worker threads that resample topics and classes against those
 * counts, and after burn-in Phi, Theta, Pi and lambda are averaged over lagged samples before
 * generateOutputFiles writes them.
 */
package topicmodel.sttm_org;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import topicmodel.util.TMDocument;
import topicmodel.util.TMWord;

import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;
import util.text.CSV;

public class STTMCore {
	
	private int numUniqueWords;				// number of unique words
	private int numTopics;					// number of topics
	/**
	 * Package-visible and not set by the constructor; callers assign it before initialization.
	 */
	int numClasses;							// number of classes
	private int numThreads;
	private int numRealIterations;
	
	private List<String> wordList;			// word list
	private List<String> docList;			// document list

	/**
	 * Rows written to the ProbWords file per topic, capped by the vocabulary size.
	 */
	private int numProbWords = 100;

	private double alpha;
	/**
	 * The sum fields are filled at the start of gibbsSampling, as the prior times the dimension.
	 */
	private double sumAlpha;
	private double beta;
	private double sumBeta;
	private double gamma;
	private double sumGamma;
	
	private double symmEta;
	/**
	 * Built in initialization: symmEta for classes allowed to start a sequence and 0 for every
	 * other class.
	 */
	private double[] eta;
	private double sumEta;
	
	public DoubleMatrix Phi;
	public DoubleMatrix Theta;
	public DoubleMatrix Pi;
	/**
	 * Running mean of the start distribution over the samples.
	 */
	public double[] lambda;
	/**
	 * Exit weight per class, 1 or 0; it gates which classes may hold the last document of a
	 * sequence.
	 */
	public double[] rho;

	/**
	 * Created only when positive and negative lists are given; rho0 is used for sequences labelled
	 * 0 and rho1 for any other label.
	 */
	public double[] rho0;
	public double[] rho1;
	
	public Vector<Integer> initClasses;
	public Vector<Integer> finalClasses;
	public Vector<Integer> posClasses;
	public Vector<Integer> negClasses;
	
	/**
	 * Invariant between sampling steps: N_CT counts words of class-c documents with topic t, N_TW
	 * counts tokens of word w with topic t, N_CC counts consecutive document pairs by class, N_0C
	 * counts first documents by class, and each sum array holds its row totals.
	 */
	private IntegerMatrix N_CT;	// C x T matrix	// # of ST[c][t]
	private IntegerMatrix N_TW;	// T x W matrix	// # of TW[t][w]
	private IntegerMatrix N_CC;	// C x C matrix	// # of S[c][c']	
	private int[] N_0C;							// # of S[0][c]
	private int[] sumCT;						// \sum_i ST[][i]
	private int[] sumTW;						// \sum_i TW[][i]
	private int[] sumCC;						// \sum_i S[][i]
	private int sum0C;						// \sum_i S[0][i]
	private int sumCF;				// \sum_i R
	
	private Map<String, TMDocument> documents;
	private TreeMap<String, Vector<TMDocument>> docSeqs;
	private TreeMap<String, Integer> seqLabels;
	private volatile Exception threadException;	// Set by a sampling thread that failed
	
	public static void main(String[] args) throws Exception {
		int numTopics = 10;
		int numIterations = 100;
		int numClasses = 2;
		int numThreads = 1;
		String inputDir = null;
		String outputDir = null;
		// Negative defaults force alpha, beta and gamma to be given on the command line, since the
		// checks below reject values that are not positive.
		double alpha = -1.0;
		double beta = -1.0;
		double gamma = -1.0;
		double symmEta = 1.0;
		String initClassesStr = null;
		String finalClassesStr = null;
		String posClassesStr = null;
		String negClassesStr = null;
		String wordListFileName = "WordList.txt";
		String docListFileName = "DocumentList.txt";
		String seqsFileName = "Seqs.txt";
		String seqLabelsFileName = "SeqLabels.txt";

		// Arguments are read as option-value pairs; unknown options are ignored, and a trailing
		// unpaired argument is never read.
		for (int i = 0; i < args.length/2; i++) {
			String option = args[2*i];
			String value = args[2*i+1];

			if (option.equals("-t")) {
				numTopics = Integer.valueOf(value);
			} else if (option.equals("-c")) {
				numClasses = Integer.valueOf(value);
			} else if (option.equals("-i")) {
				numIterations = Integer.valueOf(value);
			} else if (option.equals("-th")) {
				numThreads = Integer.valueOf(value);
			} else if (option.equals("-d")) {
				// Backslashes become slashes and one trailing slash is dropped, so later joins
				// with "/" give a single separator.
				inputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			} else if (option.equals("-o")) {
				outputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			} else if (option.equals("-a")) {
				alpha = Double.valueOf(value);
			} else if (option.equals("-b")) {
				beta = Double.valueOf(value);
			} else if (option.equals("-g")) {
				gamma = Double.valueOf(value);
			} else if (option.equals("-e")) {
				symmEta = Double.valueOf(value);
			} else if (option.equals("-ic")) {
				initClassesStr = value;
			} else if (option.equals("-fc")) {
				finalClassesStr = value;
			} else if (option.equals("-pc")) {
				posClassesStr = value;
			} else if (option.equals("-nc")) {
				negClassesStr = value;
			}
		}

		if (inputDir == null) {
			inputDir = ".";
		}
		if (outputDir == null) {
			outputDir = new String(inputDir);
		}

		if (!new File(inputDir).exists()) {
			throw new Exception("There's no such input directory as " + inputDir);
		} else if (!new File(outputDir).exists()) {
			throw new Exception("There's no such output directory as " + outputDir);
		}

		if (alpha <= 0) {
			throw new Exception("Alpha should be specified as a positive real number.");
		} else if (beta <= 0) {
			throw new Exception("Beta should be specified as a positive real number.");
		} else if (gamma <= 0) {
			throw new Exception("Gamma should be specified as a positive real number.");
		} else if (symmEta <= 0) {
			throw new Exception("Eta should be specified as a positive real number.");
		} else if ((posClassesStr != null && negClassesStr == null) || (posClassesStr == null && negClassesStr != null)) {
			throw new Exception("One of posClasses and negClasses is null.");
		}

		// Line i of the word list is word i, blank lines included
		Vector<String> wordList = new Vector<String>();
		BufferedFileReader br = new BufferedFileReader(inputDir + "/" + wordListFileName);
		while (br.nextLine()) {
			wordList.add(br.readLine());
		}
		br.close();

		Vector<String> docList = new Vector<String>();
		br = new BufferedFileReader(inputDir + "/" + docListFileName);
		while (br.nextLine()) {
			docList.add(br.readLine());
		}
		br.close();

		TreeMap<String,TMDocument> documents = TMDocument.loadDocs(inputDir);

		// Each line is "seqId<TAB>docId<TAB>docId...". Unknown document ids are skipped, and a
		// sequence left empty is not stored.
		TreeMap<String,Vector<TMDocument>> docSeqs = new TreeMap<String,Vector<TMDocument>>();
		br = new BufferedFileReader(inputDir + "/" + seqsFileName);
		while (br.nextLine()) {
			String[] tokens = br.readLine().split("\t");
			Vector<TMDocument> docSeq = new Vector<TMDocument>();
			for (int t = 1; t < tokens.length; t++) {
				TMDocument doc = documents.get(tokens[t]);
				if (doc != null) {
					docSeq.add(doc);
				}
			}
			if (docSeq.size() > 0) {
				docSeqs.put(tokens[0], docSeq);
			}
		}
		br.close();

		// Each line is "seqId<TAB>label": label 0 selects rho0, any other value rho1.
		TreeMap<String,Integer> seqLabels = null;
		if (posClassesStr != null) {
			seqLabels = new TreeMap<String,Integer>();
			br = new BufferedFileReader(inputDir + "/" + seqLabelsFileName);
			while (br.nextLine()) {
				String[] tokens = br.readLine().split("\t");
				// A line without a tab has no second token and throws here; a label that is not an
				// integer throws too.
				seqLabels.put(tokens[0], Integer.valueOf(tokens[1]));
			}
			br.close();
		}

		System.out.println("Documents: " + documents.size());
		System.out.println("Sequences: " + docSeqs.size());
		System.out.println("Unique Words: " + wordList.size());
		System.out.println("Topics: " + numTopics);
		System.out.println("Classes: " + numClasses);
		System.out.println("Init Classes: " + initClassesStr);
		System.out.println("Final Classes: " + finalClassesStr);
		System.out.println("Positive Classes: " + posClassesStr);
		System.out.println("Negative Classes: " + negClassesStr);
		System.out.println("Alpha: " + alpha);
		System.out.println("Beta: " + beta);
		System.out.println("Gamma: " + gamma);
		System.out.println("Eta: " + symmEta);
		System.out.println("Iterations: " + numIterations);
		System.out.println("Threads: " + numThreads);
		System.out.println("Input Dir: " + inputDir);
		System.out.println("Output Dir: " + outputDir);

		// Class lists such as "0/2" are written "0,2" in the file names
		String prefix = "STTM-T" + numTopics + "-C" + numClasses;
		if (initClassesStr != null) {
			prefix += "-IC" + initClassesStr.replace('/', ',');
		}
		if (posClassesStr != null) {
			prefix += "-PC" + posClassesStr.replace('/', ',') + "-NC" + negClassesStr.replace('/', ',');
		} else if (finalClassesStr != null) {
			prefix += "-FC" + finalClassesStr.replace('/', ',');
		}
		prefix += "-A" + alpha + "-B" + beta + "-G" + gamma + "-E" + symmEta + "-I" + numIterations;

		// The final-class list is passed only without positive and negative lists, because with
		// them the exit weights come from those lists instead.
		STTMCore core = new STTMCore(numTopics, numThreads,
									 parseClasses(initClassesStr), parseClasses(posClassesStr == null? finalClassesStr : null),
									 parseClasses(posClassesStr), parseClasses(negClassesStr),
									 wordList, docList, documents, docSeqs, seqLabels,
									 alpha, beta, gamma, symmEta);
		core.numClasses = numClasses;
		core.initialization();
		// The estimates are averaged over every iteration of the second half
		core.gibbsSampling(numIterations, numIterations/2, 1, outputDir + "/" + prefix);
	}

	// "0/2/3" gives [0, 2, 3]; null gives null
	private static Vector<Integer> parseClasses(String classesStr) {
		if (classesStr == null) {
			return null;
		}
		Vector<Integer> classes = new Vector<Integer>();
		for (String token: classesStr.split("/")) {
			// A non-numeric or empty token, as in "0//2", makes Integer.valueOf throw
			// NumberFormatException.
			classes.add(Integer.valueOf(token));
		}
		return classes;
	}

	public STTMCore(int numTopics, int numThreads,
		Vector<Integer> initClasses, Vector<Integer> finalClasses,
		Vector<Integer> posClasses, Vector<Integer> negClasses,
		List<String> wordList, List<String> docList, 
		Map<String, TMDocument> documents, 
		TreeMap<String, Vector<TMDocument>> docSeqs, TreeMap<String, Integer> seqLabels,
		double alpha, double beta, double gamma, double symmEta) {
		this.numTopics = numTopics;
		this.numThreads = numThreads;
		this.numUniqueWords = wordList.size();
		this.wordList = wordList;
		this.docList = docList;
		this.documents = documents;
		this.docSeqs = docSeqs;
		this.seqLabels = seqLabels;
		this.alpha = alpha;
		this.beta = beta;
		this.gamma = gamma;
		this.symmEta = symmEta;
		this.initClasses = initClasses;
		this.finalClasses = finalClasses;
		this.posClasses = posClasses;
		this.negClasses = negClasses;

		// When initial classes are given, sequences of a single document are dropped together with
		// their documents, which then print as NULL in the class map.
		if (initClasses != null) {
			System.err.println("Removing sequences whose length is 1");
			TreeSet<String> removeSeqId = new TreeSet<String>();
			for (String seqId: docSeqs.keySet()) {
				// The ids are collected first and removed afterwards, because removing from
				// docSeqs while iterating its key set would throw ConcurrentModificationException.
				if (docSeqs.get(seqId).size() == 1) {
					removeSeqId.add(seqId);
				}
			}
			for (String seqId: removeSeqId) {
				for (TMDocument doc: docSeqs.get(seqId)) {
					// This removes entries from the documents map the caller passed in, not from a
					// separate one.
					documents.remove(doc.getDocId());
				}
				docSeqs.remove(seqId);
			}
		}
	}
	
	public void initialization() {
		// Every count is rebuilt from zero, so numClasses must already be set; running this again
		// restarts the chain from a new random state.
		N_CT = new IntegerMatrix(numClasses, numTopics);
		N_TW = new IntegerMatrix(numTopics, numUniqueWords);
		N_CC = new IntegerMatrix(numClasses, numClasses);
		N_0C = new int[numClasses];
		sumCT = new int[numClasses];
		sumTW = new int[numTopics];
		sumCC = new int[numClasses];
		sum0C = 0;
		sumCF = 0;

		// Only initial classes get a nonzero start prior
		eta = new double[numClasses];
		if (initClasses == null) {
			for (int c = 0; c < eta.length; c++) {
				eta[c] = symmEta;
			}
		} else {
			// Every listed class index must be below numClasses or the array write throws.
			for (int c: initClasses) {
				eta[c] = symmEta;
			}
		}

		// Exit weights are 1 for classes allowed to end a sequence and 0 otherwise
		rho = new double[numClasses];
		if (posClasses == null) {
			if (finalClasses == null) {
				for (int c = 0; c < numClasses; c++) {
					rho[c] = 1.0;
				}
			} else {
				for (int c: finalClasses) {
					rho[c] = 1.0;
				}
			}
		} else {
			// rho becomes the union of the two lists and is used for sequences without a label
			// entry.
			rho0 = new double[numClasses];
			rho1 = new double[numClasses];
			for (int c: posClasses) {
				rho0[c] = 1.0;
				rho[c] = 1.0;
			}
			for (int c: negClasses) {
				rho1[c] = 1.0;
				rho[c] = 1.0;
			}
		}

		for (List<TMDocument> docSeq: docSeqs.values()) {
			int prevClassNo = -1;
			for (int d = 0; d < docSeq.size(); d++) {
				TMDocument doc = docSeq.get(d);
				int newClassNo;
				// With initial classes, a first document is drawn only among them, matching eta,
				// which is 0 for every other class; all later documents start uniform over all
				// classes.
				if (d == 0 && initClasses != null) {
					newClassNo = initClasses.get((int)(Math.random() * initClasses.size()));
				} else {
					newClassNo = (int)(Math.random() * numClasses);
				}
				doc.setClassNo(newClassNo);

				for (TMWord word: doc.getWords()) {
					int newTopic = (int)(Math.random() * numTopics);
					word.setTopic(newTopic);
					N_CT.incValue(newClassNo, newTopic);
					sumCT[newClassNo]++;
					N_TW.incValue(newTopic, word.wordNo);
					sumTW[newTopic]++;
				}

				// A first document adds a start count; any later one adds a transition from the
				// previous document's class. No exit count is kept.
				if (d == 0) {
					N_0C[newClassNo]++;
					sum0C++;
				} else {
					N_CC.incValue(prevClassNo, newClassNo);
					sumCC[prevClassNo]++;
				}

				prevClassNo = newClassNo;
			}
		}
	}
	
	public void gibbsSampling(int numIterations, int numBurnin, int sampleLag, String modelFile) throws Exception {
		numRealIterations = 0;
		// For example, alpha 0.1 with 10 topics gives sumAlpha 1.0.
		sumAlpha = alpha * numTopics;
		sumBeta = beta * numUniqueWords;
		sumGamma = gamma * numClasses;
		// Only classes with nonzero eta contribute; eta of 1.0 on 2 of 3 classes gives sumEta 2.0.
		sumEta = 0.0;
		for (int c = 0; c < eta.length; c++) {
			sumEta += eta[c];
		}

		// The estimates are running means of the samples taken so far
		Phi = new DoubleMatrix(numTopics, numUniqueWords);
		Theta = new DoubleMatrix(numClasses, numTopics);
		Pi = new DoubleMatrix(numClasses, numClasses);
		lambda = new double[numClasses];
		int numSamples = 0;

		System.out.println("Gibbs sampling started (Iterations: " + numIterations + ", Burn-in: " + numBurnin + ", Lag: " + sampleLag + ", Threads: " + numThreads + ")");
		STTMCoreThread[] threads = new STTMCoreThread[numThreads];

		for (int i = 0; i < numIterations; i++) {
			System.out.println("  - Iteration " + i);
			long startTime = (new Date()).getTime();

			// A Thread object cannot be started twice, so each iteration needs new ones.
			for (int threadId = 0; threadId < numThreads; threadId++) {
				threads[threadId] = new STTMCoreThread(threadId);
			}
			for (int threadId = 0; threadId < numThreads; threadId++) {
				threads[threadId].start();
			}
			// All workers must finish before the counts are read for the estimates or the next
			// iteration begins.
			for (int threadId = 0; threadId < numThreads; threadId++) {
				try {
					threads[threadId].join();
				} catch (InterruptedException exception) {
					exception.printStackTrace();
				}
			}
			// A worker that failed stored its exception; sampling stops here, after every worker
			// has been joined.
			if (threadException != null) {
				throw threadException;
			}

			long endTime = (new Date()).getTime();
			double seconds = (int)(endTime - startTime) / 1000.0;
			// Remaining time is this iteration's duration times the iterations left: 2.5 s with 40
			// left gives 100 s, which truncates to 1 minute and prints "0h 1m".
			int minutes = (int)(seconds * (numIterations - i - 1) / 60.0);
			System.out.println("    Iteration " + i + " took " + seconds + "s." + " (Estimated Time: " + minutes/60 + "h " + minutes%60 + "m)");
			numRealIterations = i + 1;

			// After the burn-in, every sampleLag-th iteration is a sample
			if (numRealIterations > numBurnin && (numRealIterations - numBurnin) % sampleLag == 0) {
				numSamples++;
				average(Phi, STTMUtil.calculatePhi(N_TW, sumTW, beta, sumBeta), numSamples);
				average(Theta, STTMUtil.calculateTheta(N_CT, sumCT, alpha, sumAlpha), numSamples);
				average(Pi, STTMUtil.calculatePi(N_CC, sumCC, gamma, sumGamma), numSamples);
				double[] sample = STTMUtil.calculateLambda(N_0C, sum0C, eta, sumEta);
				for (int c = 0; c < numClasses; c++) {
					// Incremental mean: samples 0.2 and then 0.4 give 0.2, then 0.2 + (0.4 - 0.2)
					// / 2 = 0.3.
					lambda[c] += (sample[c] - lambda[c]) / numSamples;
				}
			}
		}

		System.out.println("Gibbs sampling terminated (Samples: " + numSamples + ").");
		if (modelFile != null) {
			generateOutputFiles(modelFile);
		}
	}

	/**
	 * Updates mean in place to the running average of numSamples samples; sample must have at
	 * least mean's rows and columns.
	 */
	private static void average(DoubleMatrix mean, DoubleMatrix sample, int numSamples) {
		for (int r = 0; r < mean.getNumRows(); r++) {
			for (int c = 0; c < mean.getNumColumns(); c++) {
				mean.setValue(r, c, mean.getValue(r, c) + (sample.getValue(r, c) - mean.getValue(r, c)) / numSamples);
			}
		}
	}
	
	/**
	 * Resamples each word's topic given its document's class. The class-topic term has no
	 * denominator because it is the same for every topic.
	 */
	private synchronized void sampleTopic(TMDocument doc) {
		// The method is synchronized on the core, so updates from different worker threads to the
		// shared counts are serialized, one document at a time.
		int classNo = doc.getClassNo();
		double[] probTable = new double[numTopics];
		for (TMWord word: doc.getWords()) {
			int oldTopic = word.getTopic();
			int wordNo = word.wordNo;
			// The word is taken out of its counts before its weights are computed. sumCT is not
			// touched because the word stays in the same class, so that row total is unchanged
			// after it is added back.
			N_CT.decValue(classNo, oldTopic);
			N_TW.decValue(oldTopic, wordNo);
			sumTW[oldTopic]--;

			for (int z = 0; z < numTopics; z++) {
				// The weight is (class-topic count + alpha) times (topic-word count + beta)
				// divided by (topic total + sumBeta), all with this word excluded.
				probTable[z] = (N_CT.getValue(classNo, z) + alpha) * (N_TW.getValue(z, wordNo) + beta) / (sumTW[z] + sumBeta);
			}
			int newTopic = STTMConvTest.sampleIndex(probTable);

			N_CT.incValue(classNo, newTopic);
			N_TW.incValue(newTopic, wordNo);
			sumTW[newTopic]++;
			word.setTopic(newTopic);
		}
	}
	
	private synchronized void sampleClass(List<TMDocument> sequence, Integer label) {
		int prevClassNo = -1;
		for (int d = 0; d < sequence.size(); d++) {
			TMDocument doc = sequence.get(d);
			// The method is synchronized like sampleTopic, so a whole sequence is resampled
			// without interleaving with other threads.
			int oldClassNo = doc.getClassNo();

			// Remove the document's incoming and outgoing transitions and its words
			if (d == 0) {
				N_0C[oldClassNo]--;
				sum0C--;
			} else {
				N_CC.decValue(prevClassNo, oldClassNo);
				sumCC[prevClassNo]--;
			}
			// The outgoing transition goes to the next document's current class, which still holds
			// its value from the last sweep or from initialization.
			if (d != sequence.size() - 1) {
				N_CC.decValue(oldClassNo, sequence.get(d+1).getClassNo());
				sumCC[oldClassNo]--;
			}
			for (TMWord word: doc.getWords()) {
				N_CT.decValue(oldClassNo, word.getTopic());
				sumCT[oldClassNo]--;
			}

			double[] probTable = new double[numClasses];
			for (int c = 0; c < numClasses; c++) {
				// Pr[words|class], adding each word before the next so repeated topics count
				probTable[c] = 0.0;
				for (TMWord word: doc.getWords()) {
					// With 10 topics, alpha 0.1 and an empty class row, two words of the same
					// topic score 0.1/1.0 and then 1.1/2.0, a product of 0.055 rather than 0.01.
					probTable[c] += Math.log10((N_CT.getValue(c, word.getTopic()) + alpha) / (sumCT[c] + sumAlpha));
					N_CT.incValue(c, word.getTopic());
					sumCT[c]++;
				}

				// Pr[class|prev_class]: the row is the same for every candidate, so no denominator
				if (d == 0) {
					// A class with eta 0 and no start count scores log10(0), negative infinity, so
					// after the rescaling below its weight is 0 and it cannot start a sequence.
					probTable[c] += Math.log10(N_0C[c] + eta[c]);
					N_0C[c]++;
					sum0C++;
				} else {
					probTable[c] += Math.log10(N_CC.getValue(prevClassNo, c) + gamma);
					// The incoming transition is added before the outgoing term, so when the
					// previous, candidate and next classes are all c, the c-to-c count already
					// includes this document's incoming step.
					N_CC.incValue(prevClassNo, c);
					sumCC[prevClassNo]++;
				}

				// Pr[next_class|class], or the exit weight (1 or 0) for the last document
				if (d != sequence.size()-1) {
					// This term keeps its denominator because the row, and so its total, changes
					// with the candidate class.
					probTable[c] += Math.log10((N_CC.getValue(c, sequence.get(d+1).getClassNo()) + gamma) / (sumCC[c] + sumGamma));
				} else if (label == null) {
					// An exit weight of 0 gives negative infinity, so a class outside the allowed
					// final classes is never chosen for the last document; a missing label also
					// lands here.
					probTable[c] += Math.log10(rho[c]);
				} else if (label == 0) {
					probTable[c] += Math.log10(rho0[c]);
				} else {
					probTable[c] += Math.log10(rho1[c]);
				}

				// Roll back to the original values
				for (TMWord word: doc.getWords()) {
					N_CT.decValue(c, word.getTopic());
					sumCT[c]--;
				}
				if (d == 0) {
					N_0C[c]--;
					sum0C--;
				} else {
					N_CC.decValue(prevClassNo, c);
					sumCC[prevClassNo]--;
				}
			}

			// Subtract the maximum log probability to prevent underflow
			double maxProb = probTable[0];
			for (int c = 1; c < numClasses; c++) {
				maxProb = Math.max(maxProb, probTable[c]);
			}
			for (int c = 0; c < numClasses; c++) {
				probTable[c] = Math.pow(10.0, probTable[c] - maxProb);
			}
			int newClassNo = STTMConvTest.sampleIndex(probTable);

			// The document's transitions and words are added back under the chosen class, which
			// restores the count invariant.
			if (d == 0) {
				N_0C[newClassNo]++;
				sum0C++;
			} else {
				N_CC.incValue(prevClassNo, newClassNo);
				sumCC[prevClassNo]++;
			}
			if (d != sequence.size()-1) {
				N_CC.incValue(newClassNo, sequence.get(d+1).getClassNo());
				sumCC[newClassNo]++;
			}
			for (TMWord word: doc.getWords()) {
				N_CT.incValue(newClassNo, word.getTopic());
				sumCT[newClassNo]++;
			}
			doc.setClassNo(newClassNo);

			// The next document's incoming transition is counted from this newly drawn class.
			prevClassNo = newClassNo;
		}
	}
	
	public void generateOutputFiles(String inputPrefix) throws Exception {
		// Phi: one row per word in WordList order, one column per topic
		System.out.println("Writing Phi...");
		PrintFileWriter out = new PrintFileWriter(inputPrefix + "-Phi.csv");
		for (int t = 0; t < numTopics; t++) {
			out.print(",T" + t);
		}
		out.println();
		for (int w = 0; w < wordList.size(); w++) {
			out.print(CSV.quote(wordList.get(w)));
			for (int t = 0; t < numTopics; t++) {
				// Phi is stored topic by topic, so the word-by-topic file reads it transposed.
				out.print("," + Phi.getValue(t, w));
			}
			out.println();
		}
		out.close();

		System.out.println("Writing Theta...");
		out = new PrintFileWriter(inputPrefix + "-Theta.csv");
		for (int t = 0; t < numTopics; t++) {
			out.print(",T" + t);
		}
		out.println();
		for (int c = 0; c < numClasses; c++) {
			out.print("Class" + c);
			for (int t = 0; t < numTopics; t++) {
				out.print("," + Theta.getValue(c, t));
			}
			out.println();
		}
		out.close();

		// Pi: the Init row holds lambda, and the Exit column the exit weights
		System.out.println("Writing Pi...");
		out = new PrintFileWriter(inputPrefix + "-Pi.csv");
		for (int c = 0; c < numClasses; c++) {
			out.print(",Class" + c);
		}
		out.println(",Exit");
		out.print("Init");
		for (int c = 0; c < numClasses; c++) {
			out.print("," + lambda[c]);
		}
		out.println();
		for (int c1 = 0; c1 < numClasses; c1++) {
			out.print("Class" + c1);
			for (int c2 = 0; c2 < numClasses; c2++) {
				out.print("," + Pi.getValue(c1, c2));
			}
			// The Exit column prints rho, the fixed 0 or 1 weight, not an estimate.
			out.println("," + rho[c1]);
		}
		out.close();

		System.out.println("Writing the most probable words...");
		out = new PrintFileWriter(inputPrefix + "-ProbWords.csv");
		for (int t = 0; t < numTopics; t++) {
			out.print("T" + t + ",");
		}
		out.println();
		// Rows beyond the sorted list's length stay 0, and only the first min(numProbWords,
		// vocabulary size) rows are printed.
		int[][] wordIndices = new int[numTopics][numProbWords];
		for (int t = 0; t < numTopics; t++) {
			Vector<Integer> sortedIndexList = Phi.getSortedRowIndex(t, numProbWords);
			for (int w = 0; w < sortedIndexList.size(); w++) {
				wordIndices[t][w] = sortedIndexList.get(w);
			}
		}
		for (int w = 0; w < Math.min(numProbWords, wordList.size()); w++) {
			for (int t = 0; t < numTopics; t++) {
				int index = wordIndices[t][w];
				out.print(CSV.quote(wordList.get(index) + " (" + String.format("%.3f", Phi.getValue(t, index)) + ")") + ",");
			}
			out.println();
		}
		out.close();

		System.out.println("Writing the document-class mapping...");
		out = new PrintFileWriter(inputPrefix + "-DocClassMap.txt");
		for (String docId: docList) {
			// Documents are listed in DocumentList order; an id with no entry in the map prints
			// NULL.
			out.println(docId + "\t" + (documents.get(docId) == null? "NULL" : documents.get(docId).getClassNo()));
		}
		out.close();
	}

	private class STTMCoreThread extends Thread {
		private int threadId;
		
		public STTMCoreThread(int threadId) {
			this.threadId = threadId;
		}
		
		@Override
		public void run() {
			try {
				// Sequences are split into contiguous ranges, e.g. 10 over 3 threads gives 0-2,
				// 3-5 and 6-9. All topics of a range are resampled before its classes.
				int startSeq = threadId * docSeqs.size() / numThreads;
				int endSeq = (threadId + 1) * docSeqs.size() / numThreads - 1;
				// The key set of the TreeMap is sorted, so every thread builds the same array and
				// the ranges of different threads do not overlap.
				Object[] keys = docSeqs.keySet().toArray();
				for (int s = startSeq; s <= endSeq; s++) {
					for (TMDocument doc: docSeqs.get(keys[s])) {
						sampleTopic(doc);
					}
				}
				for (int s = startSeq; s <= endSeq; s++) {
					if (seqLabels == null) {
						sampleClass(docSeqs.get(keys[s]), null);
					} else {
						// A sequence without an entry in seqLabels gets a null label and is scored
						// with rho.
						sampleClass(docSeqs.get(keys[s]), seqLabels.get(keys[s]));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Stored so gibbsSampling can rethrow it on the main thread after the join.
				threadException = e;
			}
		}

	}

}
