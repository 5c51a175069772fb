/*
 * Fits a sequence topic model by Gibbs sampling. Each word carries a topic, and each document
 * carries a hidden class. The classes of a sequence's documents form a Markov chain with start
 * weights, class-to-class transitions, per-class exit weights and a per-class Gaussian over each
 * document's numeric label. main reads the inputs and initialization() assigns random topics and
 * classes. gibbsSampling() then repeatedly resamples topics and classes across worker threads, and
 * generateOutputFiles() writes the estimates. The count tables, stateLabels, mu and sigma2 are
 * shared state that both samplers update in place, so these three calls must run in that order.
 */
package topicmodel.sttm_sp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collection;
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

public class STTM_SP_Core {
	private int numUniqueWords;
	private int numTopics;
	private int numClasses;
	private int numThreads;
	private int numRealIterations;
	private List<String> wordList = null;
	private List<String> docList = null;
	/**
	 * Number of top words per topic written to the ProbWords file; the rows printed are capped at
	 * the vocabulary size.
	 */
	private int numProbWords = 100;
	private double				alpha;
	private double				sumAlpha;
	private double				beta;
	private double				sumBeta;
	private double				gamma;
	private double				sumGamma;
	private double				symmEta;
	/**
	 * Per-class start weights added to N_0C when sampling a sequence's first class; a class whose
	 * weight and start count are both 0 gets log10(0), i.e. negative infinity, and so zero weight.
	 */
	private double[]				eta;
	private double				sumEta;
	public DoubleMatrix				Phi;
	public DoubleMatrix				Theta;
	public DoubleMatrix				Pi;          // n by n
	public double[]				mu;             // n
	/**
	 * Exit weights used for a sequence's last document: 1 for an allowed final class, 0 otherwise,
	 * which makes that class's weight zero.
	 */
	public double[]				rho; // n
	/**
	 * Only allocated when posClasses is given; sampleClass uses rho0 for sequence label 0 and rho1
	 * for any other label.
	 */
	public double[]				rho0; // n
	public double[]				rho1; // n
	public Vector<Integer> initClasses = null;
	public Vector<Integer> finalClasses = null;
	public Vector<Integer> posClasses = null;
	public Vector<Integer> negClasses = null;
	private Vector<TreeMap<String, Double>> stateLabels;  // per class: docId -> label
	public double[]                sigma2;         // n
	/**
	 * Start distribution over classes, derived from N_0C and eta by calculateLambda.
	 */
	public double[]				lambda;   						 // n
	/**
	 * Prior constants for estimateVar: a class with n labels and squared deviation sum S gets
	 * (sigma2beta + S/2) / (sigma2alpha + n/2 - 1).
	 */
	public double sigma2alpha = 1.e5;
	public double sigma2beta = 1.;

	private IntegerMatrix			N_CT;   // # of words assigned to T topics in C classes
	private IntegerMatrix			N_TW;   // # of times a word is assigned to a topic
	private IntegerMatrix			N_CC;   // # of times switched from one class to another
	private int[]					N_0C;   // # of sequences starting in each class
	private int[]					sumCT;  // # of words assigned to each class
	private int[]					sumTW;  // # of words assigned to a topic
  private int[]					sumCC;  // # of transitions out of each class
  private int						sum0C;
  private int						sumCF;
	private Map<String,TMDocument>	documents;
	private TreeMap<String,Vector<TMDocument>> docSeqs;
	private TreeMap<String,Integer> seqLabels = null;
	/**
	 * Set by a failing worker thread and rethrown by gibbsSampling once all workers have joined.
	 */
	private volatile Exception threadException;

	public static void main(String[] args) throws Exception {
		int			numTopics = 10;
		int			numIterations = 100;
		int			tmpOutIterations = -1;
		int			numClasses = 2;
		int			numThreads = 1;
		String		inputDir = null;
		String		outputDir = null;
		double		alpha = -1;
		double		beta = -1;
		double		gamma = -1;
		double		symmEta = 1.;
 		Vector<Integer> initClasses = null;
 		Vector<Integer> finalClasses = null;
		Vector<Integer> posClasses = null;
		Vector<Integer> negClasses = null;
 		String			initClassesStr = null;
 		String			finalClassesStr = null;
		String			posClassesStr = null;
		String			negClassesStr = null;
		String		wordListFileName = "WordList.txt";
		String			docListFileName = "DocumentList.txt";
		String			seqsFileName = "Seqs.txt";
		String			seqLabelsFileName = "SeqLabels.txt";
		String		docLabelsFileName = "DocLabels.txt";

		// Arguments are read as option/value pairs; unknown options are ignored and an odd
		// trailing argument is dropped.
		for (int i = 0; i < args.length / 2; i++) {
			String			option = args[2 * i];
			String			value = args[2 * i + 1];

			if (option.equals("-t")) {
				numTopics = Integer.valueOf(value);
			} else if (option.equals("-c")) {
				numClasses = Integer.valueOf(value);
			} else if (option.equals("-i")) {
				numIterations = Integer.valueOf(value);
			} else if (option.equals("-to")) {
				tmpOutIterations = Integer.valueOf(value);
			} else if (option.equals("-th")) {
				numThreads = Integer.valueOf(value);
			} else if (option.equals("-d")) {
				// Backslashes become slashes and one trailing slash is removed, e.g. C:\in\
				// becomes C:/in, so file names can be appended after "/".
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

		if (initClassesStr != null) {
			initClasses = new Vector<Integer>();

			// Class lists are slash-separated, e.g. "0/2" gives [0, 2].
			String[] tokens = initClassesStr.split("/");

			for (int t = 0; t < tokens.length; t++) {
				initClasses.add(Integer.valueOf(tokens[t]));
			}
		}

		// Positive and negative classes given together take precedence, and finalClasses is then
		// ignored.
		if (posClassesStr != null && negClassesStr != null) {
			posClasses = new Vector<Integer>();

			String[] tokens = posClassesStr.split("/");

			for (int t = 0; t < tokens.length; t++) {
				posClasses.add(Integer.valueOf(tokens[t]));
			}

			negClasses = new Vector<Integer>();

			tokens = negClassesStr.split("/");

			for (int t = 0; t < tokens.length; t++) {
				negClasses.add(Integer.valueOf(tokens[t]));
			}
		} else if (finalClassesStr != null) {
			finalClasses = new Vector<Integer>();

			String[] tokens = finalClassesStr.split("/");

			for (int t = 0; t < tokens.length; t++) {
				finalClasses.add(Integer.valueOf(tokens[t]));
			}
		}

		if (!new File(inputDir).exists()) {
			throw new Exception("There's no such input directory as " + inputDir);
		}

		if (!new File(outputDir).exists()) {
			throw new Exception("There's no such output directory as " + outputDir);
		}

		if (alpha <= 0) throw new Exception("Alpha should be specified as a positive real number.");
		if (beta <= 0) throw new Exception("Beta should be specified as a positive real number.");
		if (gamma <= 0) throw new Exception("Gamma should be specified as a positive real number.");
		if (symmEta <= 0) throw new Exception("Eta should be specified as a positive real number.");
		if ((posClassesStr != null && negClassesStr == null) || (posClassesStr == null && negClassesStr != null)) {
			throw new Exception("One of posClasses and negClasses is null.");
		}

		Vector<String> wordList = new Vector<String>();
		BufferedReader				wordListFile = new BufferedReader(
				new FileReader(new File(inputDir + "/" + wordListFileName)));

		String						line;
		while ((line = wordListFile.readLine()) != null) {
			if (line != "") {
				wordList.add(line);
			}
		}

		wordListFile.close();

		Vector<String> docList = new Vector<String>();
		TreeMap<String,Double> docLabels = new TreeMap<String,Double>();
		BufferedFileReader docLabelsFile = new BufferedFileReader(inputDir + "/" + docLabelsFileName);
		BufferedReader				docListFile = new BufferedReader(
			new FileReader(new File(inputDir + "/" + docListFileName)));

		// DocLabels.txt is read in step with DocumentList.txt, so the label on line k belongs to
		// the document on line k.
		while ((line = docListFile.readLine()) != null) {
			if (!line.isEmpty()) {
				docList.add(line);
			}

			double label = Double.valueOf(docLabelsFile.readLine());

			docLabels.put(line,label);
		}

		docListFile.close();
		docLabelsFile.close();

		TreeMap<String,TMDocument> documents = TMDocument.loadDocs(inputDir);

		for (TMDocument doc : documents.values()) {
			// Labels are matched to the loaded documents by document id.
			doc.setLabel(docLabels.get(doc.getDocId()));
		}

		TreeMap<String,Vector<TMDocument>> docSeqs = new TreeMap<String,Vector<TMDocument>>();
		BufferedFileReader seqsFile = new BufferedFileReader(inputDir + "/" + seqsFileName);

		// Each Seqs.txt line is a sequence id followed by tab-separated document ids in order;
		// unknown ids are skipped, and a sequence left empty is not kept.
		while (seqsFile.nextLine()) {
			String[] tokens = seqsFile.readLine().split("\t");
			Vector<TMDocument> docSeq = new Vector<TMDocument>();

			for (int t = 1; t < tokens.length; t++) {
				TMDocument doc = documents.get(tokens[t]);

				if (doc != null) {
					docSeq.add(doc);
				}
			}

			if (docSeq.size() > 0) {
				docSeqs.put(tokens[0],docSeq);
			}
		}

		seqsFile.close();

		TreeMap<String,Integer> seqLabels = null;

		// Sequence labels (id, tab, integer) are read only in positive/negative mode; sampleClass
		// picks rho0 for label 0 and rho1 otherwise.
		if (posClasses != null) {
			seqLabels = new TreeMap<String,Integer>();

			BufferedFileReader seqLabelsFile = new BufferedFileReader(inputDir + "/" + seqLabelsFileName);

			while (seqLabelsFile.nextLine()) {
				String[] tokens = seqLabelsFile.readLine().split("\t");

				seqLabels.put(tokens[0],Integer.valueOf(tokens[1]));
			}

			seqLabelsFile.close();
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
		System.out.println("Temporal Output Iterations: " + tmpOutIterations);
		System.out.println("Threads: " + numThreads);
		System.out.println("Input Dir: " + inputDir);
		System.out.println("Output Dir: " + outputDir);

		STTM_SP_Core core = new STTM_SP_Core(numTopics,numClasses,initClasses,finalClasses,posClasses,negClasses,wordList,docList,documents,docSeqs,seqLabels,alpha,beta,gamma,symmEta);

		core.initialization();
		core.gibbsSampling(numIterations,tmpOutIterations,numThreads,outputDir);
		core.generateOutputFiles(outputDir);
	}

	public STTM_SP_Core(int numTopics, int numClasses, Vector<Integer> initClasses, Vector<Integer> finalClasses, Vector<Integer> posClasses, Vector<Integer> negClasses,
	                    List<String> wordList, List<String> docList, Map<String,TMDocument> documents, TreeMap<String,Vector<TMDocument>> docSeqs,
	                    TreeMap<String,Integer> seqLabels, double alpha, double beta, double gamma, double eta) {
		this.numTopics = numTopics;
		this.numClasses = numClasses;
		this.numUniqueWords = wordList.size();
		this.docList = docList;
		this.documents = documents;
		this.docSeqs = docSeqs;
		this.seqLabels = seqLabels;
		this.wordList = wordList;
		this.alpha = alpha;
		this.beta = beta;
		this.gamma = gamma;
		this.symmEta = eta;
		this.initClasses = initClasses;
		this.finalClasses = finalClasses;
		this.posClasses = posClasses;
		this.negClasses = negClasses;

		// With restricted start classes, sequences of one document are dropped together with their
		// documents; the class map output then reports those documents as NULL.
		if (this.initClasses != null) {
			System.err.println("Removing sequences whose length is 1");
			// Ids are collected first because removing from docSeqs while iterating its key set
			// would throw ConcurrentModificationException.
			TreeSet<String> removeSeqId = new TreeSet<String>();

			for (String seqId : docSeqs.keySet()) {
				if (docSeqs.get(seqId).size() == 1) {
					removeSeqId.add(seqId);
				}
			}

			for (String seqId : removeSeqId) {
				for (TMDocument doc : docSeqs.get(seqId)) {
					documents.remove(doc.getDocId());
				}

				docSeqs.remove(seqId);
			}
		}
	}

	/**
	 * Allocates the counts and sets the start and exit weights. It then gives every word a random
	 * topic and every document a random class, records the counts these imply, and estimates each
	 * class's label Gaussian from its members.
	 */
	public void initialization() {
		N_CT = new IntegerMatrix(numClasses, numTopics);
		N_TW = new IntegerMatrix(numTopics, numUniqueWords);
		N_CC = new IntegerMatrix(numClasses, numClasses);
		N_0C = new int[numClasses];
		sumCT = new int[numClasses];
		sumTW = new int[numTopics];
		sumCC = new int[numClasses];
		sum0C = 0;
		sumCF = 0;

		stateLabels = new Vector<TreeMap<String,Double>>();

		for (int c = 0; c < numClasses; c++) {
			stateLabels.add(new TreeMap<String,Double>());
		}

    mu = new double[numClasses];
    sigma2 = new double[numClasses];
    eta = new double[numClasses];

		// Without initClasses every class may start a sequence; otherwise only the listed classes
		// get a nonzero start weight.
		if (initClasses == null) {
			for (int c = 0; c < eta.length; c++) {
				eta[c] = symmEta;
			}
		} else {
	 		for (int c : initClasses) {
	 			eta[c] = symmEta;
	 		}
		}

    rho = new double[numClasses];
    
    // Exit weights: all classes by default, only finalClasses if given, or the union of the
    // positive and negative lists, with rho0 and rho1 separating them.
    if (posClasses == null) {
    	if (finalClasses == null) {
    		for (int c = 0; c < numClasses; c++) {
    			rho[c] = 1;
    		}
    	} else {
	    	for (int c : finalClasses) {
	     	  rho[c] = 1;
	     	}
	    }
	  } else {
	  	rho0 = new double[numClasses];
	  	rho1 = new double[numClasses];

	   	for (int c : posClasses) {
	   	  rho0[c] = 1;
	   	  rho[c] = 1;
	  	}

	 	  for (int c : negClasses) {
	 	    rho1[c] = 1;
	 	    rho[c] = 1;
	 	  }
	 	}

		// random assign topics to each word
		// and random assign classes to each doc
		for (List<TMDocument> docSeq : docSeqs.values()) {
			int prevClassNo = -1;

			for (int d = 0; d < docSeq.size(); d++) {
				TMDocument doc = docSeq.get(d);
				int newClassNo;

				// A first document is restricted to initClasses so that its N_0C count stays
				// consistent with the nonzero eta entries.
				if (d == 0 && initClasses != null) {
					newClassNo = initClasses.get((int)(Math.random() * initClasses.size()));
				} else {
					// Math.random() is below 1, so this yields 0..numClasses-1 uniformly.
					newClassNo = (int)(Math.random() * numClasses);
				}

				doc.setClassNo(newClassNo);

				for (TMWord word : doc.getWords()) {
					int newTopic = (int)(Math.random() * numTopics);
					word.setTopic(newTopic);

					N_CT.incValue(newClassNo, newTopic);
					sumCT[newClassNo]++;
					N_TW.incValue(newTopic, word.wordNo);
					sumTW[newTopic]++;
				}

				// The first document counts as a sequence start; every later one as a transition
				// from the previous document's class.
				if (d == 0) {
					N_0C[newClassNo]++;
					sum0C++;
				} else {
					N_CC.incValue(prevClassNo, newClassNo);
	        sumCC[prevClassNo]++;
				}

				stateLabels.get(newClassNo).put(doc.getDocId(),doc.getLabel());

				prevClassNo = newClassNo;
			}
		}

    // Class label statistics start from the random assignment; sampleClass keeps them current.
    for (int c = 0; c < numClasses; c++) {
      mu[c] = estimateMean(stateLabels.get(c).values());
      sigma2[c] = estimateVar(mu[c],stateLabels.get(c).values());
    }
	}

	/**
	 * Runs the sampler for numIterations sweeps, optionally writing intermediate results, and
	 * finally derives Phi, Theta, Pi and lambda from the counts.
	 */
	public void gibbsSampling(int numIterations, int tmpOutIterations, int numThreads, String outputDir)
	throws Exception {
		this.numThreads = numThreads;
		numRealIterations = 0;
		// Symmetric priors sum over their dimension, e.g. alpha 0.1 with 10 topics gives sumAlpha
		// 1.0; sumEta adds the per-class start weights, zeros included.
		sumAlpha = alpha * numTopics;
		sumBeta = beta * numUniqueWords;
		sumGamma = gamma * numClasses;
		sumEta = 0;

		for (int c = 0; c < eta.length; c++) {
			sumEta += eta[c];
		}

		System.out.println("Gibbs sampling started (Iterations: " + numIterations + ", Threads: " + numThreads + ")");

		STTMCoreThread[]			threads = new STTMCoreThread[numThreads];

		for (int i = 0; i < numIterations; i++) {
			System.out.println("  - Iteration " + i);
			long startTime = new Date().getTime();

			// New thread objects are needed each iteration because a Java Thread cannot be started
			// twice.
			for (int threadId = 0; threadId < numThreads; threadId++) {
				threads[threadId] = new STTMCoreThread(threadId);
			}

			for (int threadId = 0; threadId < numThreads; threadId++) {
				threads[threadId].start();
			}

			// All workers must finish before a failure is checked and before the next sweep reads
			// the counts.
			for (int threadId = 0; threadId < numThreads; threadId++) {
				try {
					threads[threadId].join();
				} catch (InterruptedException exception) {
					exception.printStackTrace();
				}
			}

			if (threadException != null) {
				throw threadException;
			}

			long endTime = new Date().getTime();
			// Remaining time is this iteration's duration times the iterations left, e.g. 2.5 s
			// with 99 left gives 4 minutes, printed as 0h 4m.
			double seconds = (int)(endTime - startTime) / 1000.0;
			int minutes = (int)(seconds * (numIterations - i - 1) / 60.);
			System.out.println("    Iteration " + i + " took " + seconds + "s. (Estimated Time: " + (minutes/60) + "h " + (minutes%60) + "m)");

			numRealIterations = i + 1;

			// Intermediate files are written every tmpOutIterations sweeps except after the last,
			// since the caller writes the final ones; numRealIterations goes into the file names.
			if (tmpOutIterations > 0 && outputDir != null && numRealIterations % tmpOutIterations == 0 && numRealIterations < numIterations) {
				Phi = STTM_SP_Util.calculatePhi(N_TW,sumTW,beta,sumBeta);
				Theta = STTM_SP_Util.calculateTheta(N_CT,sumCT,alpha,sumAlpha);
				Pi = STTM_SP_Util.calculatePi(N_CC,sumCC,gamma,sumGamma);
				lambda = STTM_SP_Util.calculateLambda(N_0C,sum0C,eta,sumEta);
				generateOutputFiles(outputDir);
			}
		}

		System.out.println("Gibbs sampling terminated.");

		Phi = STTM_SP_Util.calculatePhi(N_TW,sumTW,beta,sumBeta);
		Theta = STTM_SP_Util.calculateTheta(N_CT,sumCT,alpha,sumAlpha);
		Pi = STTM_SP_Util.calculatePi(N_CC,sumCC,gamma,sumGamma);
		lambda = STTM_SP_Util.calculateLambda(N_0C,sum0C,eta,sumEta);
	}

	/**
	 * Resamples each word's topic with the document's class held fixed. The word stays in the same
	 * class, so sumCT does not change and the class-side denominator is equal for every topic and
	 * left out. The method is synchronized on this instance, so calls from different workers run
	 * one at a time.
	 */
	private synchronized void sampleTopic(TMDocument doc) {
		int classNo = doc.getClassNo();
		double[] probTable = new double[numTopics];

		for (TMWord word : doc.getWords()) {
			int oldTopic = word.getTopic();
			int wordNo = word.wordNo;

			// The word's current assignment is removed first so it does not count toward its own
			// probabilities.
			N_CT.decValue(classNo,oldTopic);
			N_TW.decValue(oldTopic,wordNo);
			sumTW[oldTopic]--;

			double sumProb = 0;

			for (int z = 0; z < numTopics; z++) {
				probTable[z] = 1;
				probTable[z] *= N_CT.getValue(classNo,z) + alpha;
				probTable[z] *= (N_TW.getValue(z,wordNo) + beta) / (sumTW[z] + sumBeta);

				sumProb += probTable[z];
			}

			int newTopic = -1;
			// Roulette selection: with weights [1, 3] the sum is 4; a draw of 2.5 passes 1 and
			// stops at the cumulative 4, choosing topic 1.
			double randNo = Math.random() * sumProb;
			double pointer = 0;

			for (int t = 0; t < numTopics; t++) {
				pointer += probTable[t];

				if (pointer >= randNo) {
					newTopic = t;
					break;
				}
			}

			N_CT.incValue(classNo,newTopic);
			N_TW.incValue(newTopic,wordNo);
			sumTW[newTopic]++;

			word.setTopic(newTopic);
		}
	}

	/**
	 * Resamples each document's class in sequence order. It conditions on the previous document's
	 * new class, the next document's current class, the document's topic counts and its label. Any
	 * change must keep every increment paired with its decrement, or the shared counts drift.
	 */
	private synchronized void sampleClass(List<TMDocument> docSeq, Integer label) {
		int prevClassNo = -1;

		for (int d = 0; d < docSeq.size(); d++) {
			TMDocument doc = docSeq.get(d);
			int oldClassNo = doc.getClassNo();

			// The document's incoming link (start or transition) and outgoing link are both
			// removed, so candidates are scored as if the document were absent.
			if (d == 0) {
				N_0C[oldClassNo]--;
				sum0C--;
			} else {
				N_CC.decValue(prevClassNo,oldClassNo);
				sumCC[prevClassNo]--;
			}

			if (d != docSeq.size() - 1) {
				N_CC.decValue(oldClassNo,docSeq.get(d + 1).getClassNo());
				sumCC[oldClassNo]--;
			}

			for (TMWord word : doc.getWords()) {
				N_CT.decValue(oldClassNo,word.getTopic());
				sumCT[oldClassNo]--;
			}

			// The old class's Gaussian is re-estimated without this document's label before the
			// candidates are scored.
			stateLabels.get(oldClassNo).remove(doc.getDocId());
			mu[oldClassNo] = estimateMean(stateLabels.get(oldClassNo).values());
  		sigma2[oldClassNo] = estimateVar(mu[oldClassNo],stateLabels.get(oldClassNo).values());

			double[] probTable = new double[numClasses];

			for (int c = 0; c < numClasses; c++) {
				probTable[c] = 0;

				// Words are added one at a time with counts incremented, so a topic repeated in
				// the document is scored as (n+alpha)(n+1+alpha)... over
				// (s+sumAlpha)(s+1+sumAlpha)...; log10 keeps long documents from underflowing.
				for (TMWord word : doc.getWords()) {
					probTable[c] += Math.log10((N_CT.getValue(c,word.getTopic()) + alpha) / (sumCT[c] + sumAlpha));
					N_CT.incValue(c,word.getTopic());
					sumCT[c]++;
				}

				// The incoming weight's denominator is the same for every candidate and is left
				// out. The temporary increment stays in place while the outgoing term is computed,
				// so a self-transition repeated through this document is counted.
				if (d == 0) {
					probTable[c] += Math.log10(N_0C[c] + eta[c]);
					N_0C[c]++;
					sum0C++;
				} else {
					probTable[c] += Math.log10(N_CC.getValue(prevClassNo,c) + gamma);
					N_CC.incValue(prevClassNo,c);
					sumCC[prevClassNo]++;
				}

				// The outgoing transition is normalised by the candidate's own row, since sumCC[c]
				// differs per class; the last document instead uses the exit weight chosen by the
				// sequence label.
				if (d != docSeq.size() - 1) {
					probTable[c] += Math.log10((N_CC.getValue(c,docSeq.get(d + 1).getClassNo()) + gamma) / (sumCC[c] + sumGamma));
				} else if (label == null) {
					probTable[c] += Math.log10(rho[c]);
				} else if (label == 0) {
	  			probTable[c] += Math.log10(rho0[c]);
	  		} else {
	  			probTable[c] += Math.log10(rho1[c]);
	  		}

				double g = gaussian(doc.getLabel(),mu[c],sigma2[c]);

				// A density that underflows to 0 is replaced by the smallest positive double, so
				// the class keeps a tiny weight instead of negative infinity.
				if (g == 0) {
					probTable[c] += Math.log10(Double.MIN_VALUE);
				} else {
					probTable[c] += Math.log10(g);
				}

				// The temporary increments are undone so the next candidate sees the counts as
				// they stood after removal.
				for (TMWord word : doc.getWords()) {
					N_CT.decValue(c,word.getTopic());
					sumCT[c]--;
				}

				if (d == 0) {
					N_0C[c]--;
					sum0C--;
				} else {
					N_CC.decValue(prevClassNo,c);
					sumCC[prevClassNo]--;
				}
			}

			// The maximum is subtracted before converting back, e.g. log10 values -300 and -302
			// become weights 1 and 0.01, which would otherwise underflow.
			Double maxProb = null;

	  	for (int c = 0; c < numClasses; c++) {
	  		if (maxProb == null || probTable[c] > maxProb) {
	  			maxProb = probTable[c];
	  		}
	 		}

	 		double sumProb = 0.;

			for (int c = 0; c < numClasses; c++) {
				probTable[c] = Math.pow(10,probTable[c] - maxProb);
				sumProb += probTable[c];
			}

			int newClassNo = -1;
			double randNo = Math.random() * sumProb;
			double pointer = 0;

			for (int c = 0; c < numClasses; c++) {
				pointer += probTable[c];

				if (pointer >= randNo) {
					newClassNo = c;
					break;
				}
			}

			// The chosen class's incoming, outgoing and word counts are restored, mirroring the
			// earlier removal.
			if (d == 0) {
				N_0C[newClassNo]++;
				sum0C++;
			} else {
				N_CC.incValue(prevClassNo,newClassNo);
				sumCC[prevClassNo]++;
			}

			if (d != docSeq.size() - 1) {
				N_CC.incValue(newClassNo,docSeq.get(d + 1).getClassNo());
				sumCC[newClassNo]++;
			}

			for (TMWord word : doc.getWords()) {
				N_CT.incValue(newClassNo,word.getTopic());
				sumCT[newClassNo]++;
			}

			stateLabels.get(newClassNo).put(doc.getDocId(),doc.getLabel());

			mu[newClassNo] = estimateMean(stateLabels.get(newClassNo).values());
    	sigma2[newClassNo] = estimateVar(mu[newClassNo],stateLabels.get(newClassNo).values());

			// Setting the class last matters: the next document's step reads this value as its
			// previous class through prevClassNo.
			doc.setClassNo(newClassNo);
			prevClassNo = newClassNo;
		}
	}

	/**
	 * Normal density with variance sigma2, used to score a document label under a class.
	 */
	public double gaussian(double x, double mu, double sigma2) {
		return 1 / Math.sqrt(2 * Math.PI * sigma2) * Math.exp(-(x - mu) * (x - mu) / (2 * sigma2));
	}

	public double estimateMean(Collection<Double> values) {
		// An empty class gets mean 0.
		if (values.size() == 0) return 0.;

		double sum = 0.;

		for (double v : values) {
			sum += v;
		}

		return sum / values.size();
	}

	/**
	 * With one label or none, the prior value 1/99999 is returned; otherwise labels 1 and 3 give
	 * mean 2, S = 2 and (1 + 1) / (100000 + 1 - 1) = 2e-5.
	 */
	public double estimateVar(double mean, Collection<Double> values) {
		if (values.size() <= 1) return sigma2beta / (sigma2alpha - 1);

		double var = 0.;

		for (double v : values) {
			var += (v - mean) * (v - mean);
		}

		var =  (sigma2beta + var / 2) / (sigma2alpha + values.size() / 2.0 - 1);

		return var;
	}

	public void generateOutputFiles(String dir) throws Exception {
		// The prefix encodes the settings, e.g. STTM_SP-T10-C2-IC0,-A0.1-B0.01-G0.1-E1.0-I100;
		// each listed class is followed by a comma.
		String prefix = "STTM_SP-T" + numTopics + "-C" + numClasses;

		if (initClasses != null) {
			prefix += "-IC";

			for (int c : initClasses) {
				prefix += (c + ",");
			}
		}

		if (posClasses != null) {
			prefix += "-PC";

			for (int c : posClasses) {
				prefix += (c + ",");
			}

			prefix += "-NC";

			for (int c : negClasses) {
				prefix += (c + ",");
			}
		} else if (finalClasses != null) {
			prefix += "-FC";

			for (int c : finalClasses) {
				prefix += (c + ",");
			}
		}

		prefix  += "-A" + alpha + "-B" + beta + "-G" + gamma + "-E" + symmEta + "-I" + numRealIterations;

		//
		// 1. result file - Phi
		//
		System.out.println("Writing Phi...");

		PrintFileWriter out = new PrintFileWriter(dir + "/" + prefix + "-Phi.csv");

	 	for (int t = 0; t < numTopics; t++) {
			out.print(",T" + t);
		}

		out.println();

		// Phi has one row per word and one column per topic, read from Phi's (topic, word)
		// entries.
		for (int w = 0; w < wordList.size(); w++) {
			out.print(CSV.quote(wordList.get(w)));

			for (int t = 0; t < numTopics; t++) {
				out.print("," + Phi.getValue(t,w));
			}

			out.println();
		}

		out.close();

		//
		// 2. result file - Theta
		//
		System.out.println("Writing Theta...");

		out = new PrintFileWriter(dir + "/" + prefix + "-Theta.csv");

	 	for (int t = 0; t < numTopics; t++) {
			out.print(",T" + t);
		}

		out.println();

		for (int c = 0; c < numClasses; c++) {
			out.print("Class" + c);

			for (int t = 0; t < numTopics; t++) {
				out.print("," + Theta.getValue(c,t));
			}

			out.println();
		}

		out.close();

		//
		// 3. result file - Document topic distribution
		//
		System.out.println("Writing Document Topic Distribution...");

		out = new PrintFileWriter(dir + "/" + prefix + "-DocTopicDist.csv");

	 	for (int t = 0; t < numTopics; t++) {
			out.print(",T" + t);
		}

		out.println();

		// Rows follow DocumentList order, computed per document from its word topics.
		for (String docId : docList) {
			TMDocument doc = documents.get(docId);
			double[] topicDist = STTM_SP_Util.calculateTopicDist(doc,numTopics,alpha,sumAlpha);

			out.print(docId);

			for (int t = 0; t < numTopics; t++) {
				out.print("," + topicDist[t]);
			}

			out.println();
		}

		out.close();

		//
		// 4. result file - Pi
		//
		System.out.println("Writing Pi...");

		out = new PrintFileWriter(dir + "/" + prefix + "-Pi.csv");

	 	for (int c = 0; c < numClasses; c++) {
			out.print(",Class" + c);
		}

		// Layout: an Init row holding lambda, then one row per class with its transition
		// probabilities and its exit weight in the Exit column.
		out.println(",Exit");
		out.print("Init");

		for (int c = 0; c < numClasses; c++) {
			out.print("," + lambda[c]);
		}

		out.println();

		for (int c1 = 0; c1 < numClasses; c1++) {
			out.print("Class" + c1);

			for (int c2 = 0; c2 < numClasses; c2++) {
				out.print("," + Pi.getValue(c1,c2));
			}

			// The Exit column holds the 0/1 rho weight, not an estimated probability.
			out.println("," + rho[c1]);
		}

		out.close();

		//
		// 5. result file - mu & sigma2
		//
		System.out.println("Writing mu & sigma2...");
		out = new PrintFileWriter(dir + "/" + prefix + "-mu_sigma2.csv");

		for (int c = 0; c < numClasses; c++) {
			out.print(",Class" + c);
		}

		out.print("\nmu");

		for (int c = 0; c < numClasses; c++) {
			out.print("," + mu[c]);
		}

		out.print("\nsigma2");

		for (int c = 0; c < numClasses; c++) {
			out.print("," + sigma2[c]);
		}

		out.println();
	 	out.close();

		//
		// 6. result file - the most probable words of each topic
		//
		System.out.println("Writing the most probable words...");

		out = new PrintFileWriter(dir + "/" + prefix + "-ProbWords.csv");

		for (int t = 0; t < numTopics; t++) {
			out.print("T" + t + ",");
		}

		out.println();

		// If the vocabulary is smaller than numProbWords, unused slots stay 0, but only
		// min(numProbWords, vocabulary) rows are printed.
		int[][] wordIndices = new int[numTopics][numProbWords];

		for (int t = 0; t < numTopics; t++) {
			Vector<Integer> sortedIndexList = Phi.getSortedRowIndex(t,numProbWords);

			for (int w = 0; w < sortedIndexList.size(); w++) {
				wordIndices[t][w] = sortedIndexList.get(w);
			}
		}

		for (int w = 0; w < Math.min(numProbWords, wordList.size()); w++) {
			for (int t = 0; t < numTopics; t++) {
				int index = wordIndices[t][w];

				out.print(CSV.quote(wordList.get(index) + " (" + String.format("%.3f",Phi.getValue(t,index)) + ")") + ",");
			}

			out.println();
		}

		out.close();

		//
		// 7. result file - document-class mapping
		//
		System.out.println("Writing the document-class mapping...");

		out = new PrintFileWriter(dir + "/" + prefix + "-DocClassMap.txt");

		for (String docId : docList) {
			// Documents dropped by the constructor are written as NULL.
			out.println(docId + "\t" + (documents.get(docId) == null ? "NULL" : documents.get(docId).getClassNo()));
		}

		out.close();

		//
		// 8. Gephi graph input file
		//
		System.out.println("Writing Gephi input files...");

		// Count the sequences in which each class occurs
		TreeMap<Integer,Integer> classCnt = new TreeMap<Integer,Integer>();
		int classCntSum = 0;

		// Each class is counted once per sequence it appears in, however many of the sequence's
		// documents it labels.
		for (String seqId : docSeqs.keySet()) {
			TreeSet<Integer> classSet = new TreeSet<Integer>();

			for (TMDocument doc : docSeqs.get(seqId)) {
				classSet.add(doc.getClassNo());
			}

			for (int classNo : classSet) {
				if (!classCnt.containsKey(classNo)) {
					classCnt.put(classNo,1);
				} else {
					classCnt.put(classNo,classCnt.get(classNo) + 1);
				}

				classCntSum++;
			}
		}

		// Ids numClasses..2*numClasses-1 are extra start nodes, one per class, with size 0.
		for (int classNo = 0; classNo < numClasses; classNo++) {
			classCnt.put(classNo + numClasses,0);
		}

		// Gephi node file
		out = new PrintFileWriter(dir + "/" + prefix + "-Gephi_Node.csv");
		out.println("Id,Label,Size");

		for (int classNo : classCnt.keySet()) {
			// Node size is the class's share of the counts scaled to 20, e.g. counts 2 and 2 with
			// sum 4 give 10 each.
			out.println(classNo + ",Class " + classNo + "," + (classCnt.get(classNo) * 1. / classCntSum * 20));
		}

		out.close();

		// Gephi edge file
		out = new PrintFileWriter(dir + "/" + prefix + "-Gephi_Edge.csv");
		out.println("Source,Target,Weight");

		for (int c1 = 0; c1 < numClasses; c1++) {
			for (int c2 = 0; c2 < numClasses; c2++) {
				out.println(c1 + "," + c2 + "," + Pi.getValue(c1,c2));
			}
		}

		// Each start node links to its class with the start probability lambda.
		for (int classNo = 0; classNo < numClasses; classNo++) {
			out.println((classNo + numClasses) + "," + classNo + "," + lambda[classNo]);
		}

		out.close();
	}

	/**
	 * Worker that samples a contiguous slice of the sequences; the lock on the sampling methods
	 * serialises the actual count updates.
	 */
	private class STTMCoreThread extends Thread {
		private int				threadId;

		public STTMCoreThread(int threadId) {
			this.threadId = threadId;
		}

		@Override
		public void run() {
			try {
				// Integer division splits the sequences evenly, e.g. 10 sequences over 3 threads
				// give 0..2, 3..5 and 6..9.
				int startSeq = threadId * docSeqs.size() / numThreads;
				int endSeq = (threadId + 1) * docSeqs.size() / numThreads - 1;
				// TreeMap keys come out sorted, so every worker indexes the same order and the
				// slices do not overlap.
				Object[] keys = docSeqs.keySet().toArray();

				for (int s = startSeq; s <= endSeq; s++ ) {
					for (TMDocument doc : docSeqs.get(keys[s])) {
						sampleTopic(doc);
					}
				}

				// All topics in the slice are resampled before any class, so class scores use this
				// sweep's topics.
				for (int s = startSeq; s <= endSeq; s++ ) {
					if (seqLabels == null) {
						sampleClass(docSeqs.get(keys[s]),null);
					} else {
						sampleClass(docSeqs.get(keys[s]),seqLabels.get(keys[s]));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				threadException = e;
			}
		}
	}
}
