/*
 * Fits a hidden Markov model over sequences of documents by collapsed Gibbs sampling. Each
 * document holds one class, each class emits words, and classes chain through start, transition
 * and exit weights. main reads the word list, document list, documents, sequences and optional
 * sequence labels from the input directory. It then builds the core and calls initialization,
 * gibbsSampling and generateOutputFiles in that order. All sampling state lives in count tables
 * that sampleClass keeps consistent under the object's lock, and Phi, Pi and lambda are derived
 * from those counts by HMMUtil before any output is written.
 */
package topicmodel.hmm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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

/**
 * Holds the count tables, priors and derived distributions for one run; an instance is used once,
 * through initialization, then gibbsSampling, then generateOutputFiles.
 */
public class HMMCore {

	/* Model Settings */
	private int		numUniqueWords;
	private int		numClasses;
	/**
	 * Set by gibbsSampling and read by each worker thread to size its slice of sequences.
	 */
	private int		numThreads;
	/**
	 * Completed iterations; goes into output file names, so temporal outputs and the final output
	 * get distinct names.
	 */
	private int		numRealIterations;

	/* Output Parameters */
	private int		numProbWords = 100;

	/* Parameters */
	private double	beta;						// Dirichlet prior parameter on the per-topic word distribution
	/**
	 * Set in gibbsSampling to beta times the vocabulary size; the denominator prior of the word
	 * term.
	 */
	private double	sumBeta;
	/**
	 * Dirichlet prior on each row of class-to-class transitions.
	 */
	private double	gamma;
	private double	sumGamma;
	private double	symmEta;
	/**
	 * Per-class prior on the start class: symmEta for allowed start classes, 0 for the rest, so a
	 * class outside initClasses can never start a sequence.
	 */
	private double	eta[];
	private double	sumEta;

	public DoubleMatrix	Phi;				// per-topic word distributions (Phi[z][w] is the probability of word w in topic z).
	public DoubleMatrix Theta;				// per-doc topic distributions (Theta[d][z] is the probability of topic z in document d).
	/**
	 * Transition probabilities: Pi[c1][c2] is the chance that a document of class c1 is followed
	 * by one of class c2.
	 */
	public DoubleMatrix Pi;
	/**
	 * Start-class distribution computed from N_0C and eta.
	 */
	public double[]		lambda;
	/**
	 * Exit weight per class, either 0 or 1; scores the last document of a sequence when it has no
	 * label.
	 */
	public double[]		rho;
	/**
	 * Exit weights for sequences labelled 0, set to 1 for the posClasses entries.
	 */
	public double[]		rho0;
	/**
	 * Exit weights for sequences labelled 1, set to 1 for the negClasses entries.
	 */
	public double[]		rho1;
	public Vector<Integer> initClasses = null;
	public Vector<Integer> finalClasses = null;
	public Vector<Integer> posClasses = null;
	public Vector<Integer> negClasses = null;
	
	private List<String>	wordList	=	null;
	/**
	 * Document ids in output order for the document-class map; ids absent from documents print as
	 * NULL.
	 */
	private List<String>	docList		=	null;

	/* Counters and Cache Variables */
	private IntegerMatrix	N_CW;						// count of word w in topic t (except for the current instance)
	/**
	 * Transition counts: N_CC[c1][c2] is how often a class-c1 document is directly followed by a
	 * class-c2 document in some sequence.
	 */
	private IntegerMatrix	N_CC;
	/**
	 * Number of sequences whose first document holds each class.
	 */
	private int[]			N_0C;
	private int[]			sumCW;						// total count of words in topic t (except for the current instance)
	/**
	 * Row totals of N_CC: outgoing transitions per class.
	 */
	private int[]			sumCC;
	/**
	 * Total count in N_0C, one per sequence.
	 */
	private int				sum0C;

	/* Instances */
	private Map<String, TMDocument>	documents;			// document instances (documentId, document)
	/**
	 * Sequence id mapped to its documents in order; the TreeMap key order fixes the index each
	 * worker thread slices by.
	 */
	private TreeMap<String, Vector<TMDocument>> docSeqs;
	
	/**
	 * Sequence id mapped to an integer label; only loaded when positive and negative classes are
	 * given.
	 */
	private TreeMap<String, Integer> seqLabels = null;
	/**
	 * Set by a failing worker and rethrown by gibbsSampling after all joins; volatile so the main
	 * thread sees the worker's write.
	 */
	private volatile Exception threadException;
	

	/**
	 * Options come as flag/value pairs; an unpaired trailing argument and unknown flags are
	 * ignored. -b and -g have no usable default and must be given.
	 */
	public static void main(String[] args) throws Exception{

		/* Parameters */
		// input/output parameters
		int		numIterations	= 100;
		int		numTmpOutIter	= -1;
		int		numClasses		= 2;
		int		numThreads		= 1;
		String	inputDir		= null;
		String	outputDir		= null;

		// model parameters
		double	beta	= -1;
		double	gamma	= -1;
		double	symmEta	= 1;

		Vector<Integer>	initClasses		= null;
		Vector<Integer>	finalClasses	= null;
		Vector<Integer>	posClasses		= null;
		Vector<Integer>	negClasses		= null;
		String	initClassesStr	= null;
		String	finalClassesStr	= null;
		String	posClassesStr	= null;
		String	negClassesStr	= null;

		String wordListFileName	= "WordList.txt";
		String docListFileName	= "DocumentList.txt";
		String seqsFileName		= "seqs.txt";
		String seqLabelsFileName	= "labels.txt";

		/* Analyze Arguments */
		for (int i = 0; i < args.length / 2; i++) {
			String option	= args[i * 2];
			String value	= args[i * 2 + 1];

			if (option.equals("-c"))			numClasses		= Integer.valueOf(value);
			else if (option.equals("-i"))		numIterations	= Integer.valueOf(value);
			else if (option.equals("-to"))		numTmpOutIter	= Integer.valueOf(value);
			else if (option.equals("-th"))		numThreads		= Integer.valueOf(value);
			else if (option.equals("-d"))		inputDir		= value.replaceAll("\\\\", "/").replaceAll("/$", "");
			else if (option.equals("-o"))		outputDir		= value.replaceAll("\\\\", "/").replaceAll("/$", "");

			else if (option.equals("-b"))		beta			= Double.valueOf(value);
			else if (option.equals("-g"))		gamma			= Double.valueOf(value);
			else if (option.equals("-e"))		symmEta			= Double.valueOf(value);
			else if (option.equals("-ic"))		initClassesStr	= value;
			else if (option.equals("-fc"))		finalClassesStr	= value;
			else if (option.equals("-pc"))		posClassesStr	= value;
			else if (option.equals("-nc"))		negClassesStr	= value;
		}

		if (inputDir == null)
			inputDir = ".";

		if (outputDir == null)
			outputDir = new String(inputDir);

		// Class lists are slash-separated indices, so "0/2" gives [0, 2]; a non-numeric token
		// throws NumberFormatException.
		if (initClassesStr != null) {
			initClasses = new Vector<Integer>();
			String[] tokens = initClassesStr.split("/");
			for (int i = 0; i < tokens.length; i++) {
				initClasses.add(Integer.valueOf(tokens[i]));
			}
		}

		// Positive classes take precedence over final classes; if both are given, final classes
		// are ignored. Positive classes without negative ones are reported by the check below.
		if (posClassesStr != null && negClassesStr != null) {
			posClasses = new Vector<Integer>();
			String[] tokens = posClassesStr.split("/");
			for (int i = 0; i < tokens.length; i++) {
				posClasses.add(Integer.valueOf(tokens[i]));
			}

			negClasses = new Vector<Integer>();
			tokens = negClassesStr.split("/");
			for (int i = 0; i < tokens.length; i++) {
				negClasses.add(Integer.valueOf(tokens[i]));
			}
		} else if (finalClassesStr != null) {
			finalClasses = new Vector<Integer>();
			String[] tokens = finalClassesStr.split("/");
			for (int i = 0; i < tokens.length; i++) {
				finalClasses.add(Integer.valueOf(tokens[i]));
			}
		}

		/* Checks */
		if (! new File(inputDir).exists()) {
			throw new Exception("There's no such input directory as " + inputDir);
		}

		if (! new File(outputDir).exists()) {
			throw new Exception("There's no such output directory as " + outputDir);
		}

		// The -1 defaults fail these checks, so beta and gamma must come from the command line.
		if (beta <= 0) {
			throw new Exception("Beta should be specified as a positive real number.");
		}

		if (gamma <= 0) {
			throw new Exception("Gamma should be specified as a positive real number.");
		}

		if (symmEta <= 0) {
			throw new Exception("Eta should be specified as a positive real number.");
		}

		if ((posClassesStr != null && negClassesStr == null) || (posClassesStr == null && negClassesStr != null)) {
			throw new Exception("One of posClasses and negClasses is null.");
		}
		
		

		/* Load Data */
		Vector<String>		wordList;			// word index (wordId, word)
		BufferedReader		wordListFile;
		Vector<String>		docList;
		BufferedReader		docListFile;
		TreeMap<String, TMDocument>		documents;
		TreeMap<String, Vector<TMDocument>> docSeqs;
		String		line;

		// Word List
		wordList = new Vector<String>();

		// The position of each line in WordList.txt is the word number used by TMWord.getWordNo
		// and by the Phi columns.
		wordListFile = new BufferedReader(new FileReader(new File(inputDir + "/" + wordListFileName)));
		while ((line = wordListFile.readLine()) != null) {
			if (line != "")
				wordList.add(line);
		}
		wordListFile.close();

		// Document List
		docList = new Vector<String>();

		docListFile = new BufferedReader(new FileReader(new File(inputDir + "/" + docListFileName)));
		while ((line = docListFile.readLine()) != null) {
			if (!line.isEmpty()) {
				docList.add(line);
			}
		}
		docListFile.close();

		// Documents
		documents = TMDocument.loadDocs(inputDir);

		// Document Sequences
		docSeqs = new TreeMap<String, Vector<TMDocument>>();
		// Each line is a sequence id followed by tab-separated document ids in order; unknown ids
		// are skipped, a sequence left empty is dropped, and a repeated sequence id replaces the
		// earlier one.
		BufferedFileReader seqsFile = new BufferedFileReader(inputDir + "/" + seqsFileName);
		while (seqsFile.nextLine()) {
			String[] tokens = seqsFile.readLine().split("\t");
			Vector<TMDocument> docSeq = new Vector<TMDocument>();
			
			for (int i = 1; i < tokens.length; i++) {
				TMDocument doc = documents.get(tokens[i]);
				if (doc != null) {
					docSeq.add(doc);
				}
			}
			
			if (docSeq.size() > 0) {
				docSeqs.put(tokens[0], docSeq);
			}
		}
		seqsFile.close();

		// Sequence Labels
		TreeMap<String, Integer> seqLabels = null;
		// Each label line is sequence id, tab, integer; sampleClass treats label 0 as positive and
		// any other value as negative.
		if (posClasses != null) {
			seqLabels = new TreeMap<String, Integer>();
			BufferedFileReader seqLabelsFile = new BufferedFileReader(inputDir + "/" + seqLabelsFileName);
			while (seqLabelsFile.nextLine()) {
				String[] tokens = seqLabelsFile.readLine().split("\t");
				seqLabels.put(tokens[0], Integer.valueOf(tokens[1]));
			}
			seqLabelsFile.close();
		}

		// Parameters
		System.out.println("Documents: " + documents.size());
		System.out.println("Sequences: " + docSeqs.size());
		System.out.println("Unique Words: " + wordList.size());
		System.out.println("Classes: " + numClasses);
		System.out.println("Init Classes: " + initClassesStr);
		System.out.println("Final Classes: " + finalClassesStr);
		System.out.println("Positive Classes: " + posClassesStr);
		System.out.println("Negative Classes: " + negClassesStr);
		System.out.println("Beta: " + beta);
		System.out.println("Gamma: " + gamma);
		System.out.println("Eta: " + symmEta);
		System.out.println("Iterations: " + numIterations);
		System.out.println("Temporal Output Iterations: " + numTmpOutIter);
		System.out.println("Threads: " + numThreads);
		System.out.println("Input Dir: " + inputDir);
		System.out.println("Output Dir: " + outputDir);

		/* Compute */
		HMMCore core = new HMMCore(numClasses, initClasses, finalClasses, posClasses, negClasses, wordList, docList, documents, docSeqs, seqLabels, beta, gamma, symmEta);
		core.initialization();
		core.gibbsSampling(numIterations, numTmpOutIter, numThreads, outputDir);

		/* Generate Output Files */
		core.generateOutputFiles(outputDir);
	}


	/**
	 * Stores the given lists and maps by reference; the documents map and docSeqs are changed here
	 * when initClasses is set.
	 */
	public HMMCore(int numClasses, Vector<Integer> initClasses, Vector<Integer> finalClasses, Vector<Integer> posClasses, Vector<Integer> negClasses, List<String> wordList, List<String> docList, Map<String, TMDocument> documents, TreeMap<String, Vector<TMDocument>> docSeqs, TreeMap<String, Integer> seqLabels, double beta, double gamma, double eta) {
		this.numClasses		= numClasses;
		this.numUniqueWords	= wordList.size();

		this.docList		= docList;
		this.documents		= documents;
		this.docSeqs		= docSeqs;
		this.seqLabels		= seqLabels;

		this.wordList		= wordList;

		this.beta		= beta;
		this.gamma		= gamma;
		this.symmEta	= eta;

		this.initClasses	= initClasses;
		this.finalClasses	= finalClasses;
		this.posClasses		= posClasses;
		this.negClasses		= negClasses;
		
		
		
		// With start classes set, single-document sequences are removed along with their
		// documents, so those document ids later print as NULL in the class map.
		if (initClasses != null) {
			System.err.println("Removing sequences whose length is 1");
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
	 * Resets every counter, so calling it again restarts sampling from a fresh random state.
	 */
	public void initialization() {
		/* Variable Initialization */
		N_CW  = new IntegerMatrix(numClasses, numUniqueWords);
		N_CC  = new IntegerMatrix(numClasses, numClasses);
		N_0C  = new int[numClasses];
		sumCW = new int[numClasses];
		sumCC = new int[numClasses];
		sum0C = 0;

		eta = new double[numClasses];

		// With no initClasses every class gets symmEta; otherwise only the listed ones do and the
		// rest stay 0.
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
		
		// Exit weights start at 0; only the allowed final classes, or the union of positive and
		// negative classes, get weight 1 in rho.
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

		/* for all documents */
		for (List<TMDocument> docSeq : docSeqs.values()) {
			int prevClassNo = -1;
			for (int d = 0; d < docSeq.size(); d++) {
				TMDocument doc = docSeq.get(d);
				int newClassNo;
				
				// The first document of a sequence draws uniformly from initClasses, keeping N_0C
				// at zero for classes whose eta is 0.
				if (d == 0 && initClasses != null) {
					newClassNo = initClasses.get((int) (Math.random() * initClasses.size()));
				} else {
					newClassNo = (int) (Math.random() * numClasses);
				}

				doc.setClassNo(newClassNo);

				// probability in Phi
				for (TMWord word : doc.getWords()) {
					N_CW.incValue(newClassNo, word.getWordNo());
					sumCW[newClassNo] += 1;
				}

				// probability in Pi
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

	
	/**
	 * Requires initialization first; may write temporal outputs into outputDir and always leaves
	 * Phi, Pi and lambda computed from the final counts.
	 */
	public void gibbsSampling(int numIterations, int numTmpOutIter, int numThreads, String outputDir) throws Exception {

		this.numThreads = numThreads;

		/* Iterations */
		this.numRealIterations = 0;

		// For example beta 0.1 over 5000 unique words gives sumBeta 500.
		sumBeta = beta * numUniqueWords;
		sumGamma = gamma * numClasses;
		sumEta = 0;
		for (int c = 0; c < eta.length; c++) {
			sumEta += eta[c];
		}

		System.out.println("Gibbs sampling started (Iterations: " + numIterations + ", Threads: " + numThreads + ")");

		// Threads are rebuilt every iteration because a Java Thread cannot be started twice; the
		// join loop is the barrier between iterations.
		STTMCoreThread[] threads = new STTMCoreThread[numThreads];

		for (int i = 0; i < numIterations; i++) {
			System.out.println("  - Iteration " + i);

			long startTime, endTime;
			double seconds;
			int    minutes;

			startTime = new Date().getTime();

			for (int thread = 0; thread < numThreads; thread++)
				threads[thread] = new STTMCoreThread(thread);

			for (int thread = 0; thread < numThreads; thread++)
				threads[thread].start();

			for (int thread = 0; thread < numThreads; thread++) {
				try {
					threads[thread].join();
				} catch (InterruptedException exception) {
					exception.printStackTrace();
				}
			}
			// Rethrowing after every join reports a worker failure only once all threads of the
			// iteration have finished.
			if (threadException != null) throw threadException;

			endTime = new Date().getTime();
			// The estimate multiplies this iteration's time by those left: 12.5 s with 40
			// iterations left gives 500 s, printed as "0h 8m".
			seconds = (int) (endTime - startTime) / 1000.0;
			minutes = (int) (seconds * (numIterations - i - 1) / 60);
			System.out.println("    Iteration " + i + " took " + seconds + "s. (Estimated Time: " + minutes / 60 + "h " + (minutes % 60) + "m)");

			this.numRealIterations = i + 1;

			// Temporal Output
			if (numTmpOutIter > 0 && outputDir != null && this.numRealIterations % numTmpOutIter == 0 && this.numRealIterations < numIterations) {
				// Calculate Phi
				Phi = HMMUtil.calculatePhi(N_CW, sumCW, beta, sumBeta);

				// Calculate Pi
				Pi = HMMUtil.calculatePi(N_CC, sumCC, gamma, sumGamma);

				// Calculate lambda
				lambda = HMMUtil.calculateLambda(N_0C, sum0C, eta, sumEta);

				// Generate Output Files
				generateOutputFiles(outputDir);
			}
		}

		System.out.println("Gibbs sampling terminated.");

		// Calculate Phi
		Phi = HMMUtil.calculatePhi(N_CW, sumCW, beta, sumBeta);

		// Calculate Pi
		Pi = HMMUtil.calculatePi(N_CC, sumCC, gamma, sumGamma);

		// Calculate lambda
		lambda = HMMUtil.calculateLambda(N_0C, sum0C, eta, sumEta);
	}
	
	
	/**
	 * Resamples every class in one sequence, front to back: it removes the document's word,
	 * incoming and outgoing transition counts, scores each class in log10, draws one, then adds
	 * the counts back for the chosen class.
	 */
	private synchronized void sampleClass(List<TMDocument> docSeq, Integer label) {
		/* For all documents */
		int prevClassNo = -1;
		for (int d = 0; d < docSeq.size(); d++) {
			TMDocument doc = docSeq.get(d);
			int oldClassNo = doc.getClassNo();

			// A document's incoming link is the start count for the first document and a
			// transition from the previous document otherwise.
			if (d == 0) {
				N_0C[oldClassNo]--;
				sum0C--;
			} else {
				N_CC.decValue(prevClassNo, oldClassNo);
				sumCC[prevClassNo]--;
			}

			// The outgoing link to the next document's current class is removed too, so the
			// transition counts exclude this document entirely.
			if (d != docSeq.size() - 1) {
				N_CC.decValue(oldClassNo, docSeq.get(d + 1).getClassNo());
				sumCC[oldClassNo]--;
			}

			// probability in Phi
			for (TMWord word : doc.getWords()) {
				N_CW.decValue(oldClassNo, word.getWordNo());
				sumCW[oldClassNo]--;
			}

			double[]	probTable = new double[numClasses];


			for (int c = 0; c < numClasses; c++) {
				probTable[c] = 0;

				// probability in Phi
				for (TMWord word : doc.getWords()) {
					probTable[c] += Math.log10((N_CW.getValue(c, word.getWordNo()) + beta) / (sumCW[c] + sumBeta));

					N_CW.incValue(c, word.getWordNo());
					sumCW[c] += 1;
				}

				// probability in Pi
				if (d == 0) {
					probTable[c] += Math.log10(N_0C[c] + eta[c]);

					N_0C[c]++;
					sum0C++;
				} else {
					probTable[c] += Math.log10(N_CC.getValue(prevClassNo, c) + gamma);

					// The incoming transition stays counted while the outgoing term is scored, so
					// when the previous, candidate and next classes coincide the outgoing factor
					// sees the extra count.
					N_CC.incValue(prevClassNo, c);
					sumCC[prevClassNo]++;
				}

				if (d != docSeq.size() - 1) {
					probTable[c] += Math.log10((N_CC.getValue(c, docSeq.get(d + 1).getClassNo()) + gamma) / (sumCC[c] + sumGamma));
				} else {
					if (label == null) {
						probTable[c] += Math.log10(rho[c]);
					} else {
						if (label == 0) {
							probTable[c] += Math.log10(rho0[c]);
						} else {
							probTable[c] += Math.log10(rho1[c]);
						}
					}
				}
				
				// probability in Phi
				for (TMWord word : doc.getWords()) {
					N_CW.decValue(c, word.getWordNo());
					sumCW[c]--;
				}

				// probability in Pi
				if (d == 0) {
					N_0C[c]--;
					sum0C--;
				} else {
					N_CC.decValue(prevClassNo, c);
					sumCC[prevClassNo]--;
				}
			}

			// Subtracting the largest log score before exponentiating keeps values in range:
			// scores -350 and -352 become weights 1 and 0.01 instead of underflowing to zero.
			Double maxProb = null;
			for (int c = 0; c < numClasses; c++) {
				if (maxProb == null || probTable[c] > maxProb) {
					maxProb = probTable[c];
				}
			}

			double sumProb = 0;
			for (int c = 0; c < numClasses; c++) {
				probTable[c] = Math.pow(10, probTable[c] - maxProb);
				sumProb += probTable[c];
			}
			
			int		newClassNo = -1;
			// Draws a class in proportion to its weight by walking the cumulative sum until it
			// reaches a uniform number in [0, sumProb).
			double	randNo = Math.random() * sumProb;
			double	pointer = 0;

			for (int c = 0; c < numClasses; c++) {
				pointer += probTable[c];
				if (pointer >= randNo) {
					newClassNo = c;
					break;
				}
			}

			/* Add to Counters */
			if (d == 0) {
				N_0C[newClassNo]++;
				sum0C++;
			} else {
				N_CC.incValue(prevClassNo, newClassNo);
				sumCC[prevClassNo]++;
			}

			if (d != docSeq.size() - 1) {
				N_CC.incValue(newClassNo, docSeq.get(d + 1).getClassNo());
				sumCC[newClassNo]++;
			}

			for (TMWord word : doc.getWords()) {
				N_CW.incValue(newClassNo, word.getWordNo());
				sumCW[newClassNo]++;
			}

			doc.setClassNo(newClassNo);
			prevClassNo = newClassNo;
		}
	}


	/**
	 * Needs Phi, Pi and lambda already computed; writes six files whose names share a prefix built
	 * from the run's settings.
	 */
	public void generateOutputFiles(String outputDir) throws Exception {
		/* Generate Output File Names */
		String prefix = "HMM-C" + numClasses;
		
		if (initClasses != null) {
			prefix += "-IC"; for (int i : initClasses) { prefix += i + ","; }
		}
		
		if (posClasses != null) {
			prefix += "-PC"; for (int i : posClasses) { prefix += i + ","; }
			prefix += "-NC"; for (int i : negClasses) { prefix += i + ","; }
		} else if (finalClasses != null) {
			prefix += "-FC"; for (int i : finalClasses) { prefix += i + ","; }
		}

		prefix += "-B" + beta + "-G" + gamma + "-E" + symmEta + "-I" + numRealIterations;

		/* Generate Phi Output File */
		System.out.println("Writing Phi...");

		// One row per word in word-number order, one column per class, holding Phi for that word.
		PrintFileWriter out = new PrintFileWriter(outputDir + "/" + prefix + "-Phi.csv");

		for (int c = 0; c < numClasses; c++)
			out.print(",C" + c);
		out.println();

		for (int w = 0; w < wordList.size(); w++) {
			out.print(CSV.quote(wordList.get(w)));
			for (int c = 0; c < numClasses; c++) {
				out.print("," + Phi.getValue(c, w));
			}
			out.println();
		}		
		out.close();


		/* Generate Pi Output File */
		System.out.println("Writing Pi...");

		out = new PrintFileWriter(outputDir + "/" + prefix + "-Pi.csv");


		// The Pi table has an Init row from lambda, then one row per class with its transitions
		// and its rho value in the Exit column.
		for (int c = 0; c < numClasses; c++)
			out.print(",Class" + c);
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
			out.println("," + rho[c1]);
		}
		out.close();


		/* Generate Most Probable Words Output File */
		System.out.println("Writing the most probable words...");

		out = new PrintFileWriter(outputDir + "/" + prefix + "-ProbWords.csv");

		// table header
		for (int c = 0; c < numClasses; c++)
			out.print("C" + c + ",");
		out.println();

		// indices of the most probable words per class
		int wordIndices[][] = new int[numClasses][numProbWords];

		for (int c = 0; c < numClasses; c++) {
			Vector<Integer> sortedIndexList = Phi.getSortedRowIndex(c, numProbWords);
			for (int w = 0; w < sortedIndexList.size(); w++) {
				wordIndices[c][w] = sortedIndexList.get(w);
			}
		}

		for (int w = 0; w < Math.min(numProbWords, wordList.size()); w++) {
			for (int c = 0; c < numClasses; c++) {
				int index = wordIndices[c][w];
				out.print(CSV.quote(wordList.get(index) + " (" + String.format("%.3f", Phi.getValue(c, index)) + ")") + ",");
			}
			out.println();
		}

		out.close();

		/* Generate Document-Class Map */
		System.out.println("Writing the document-class mapping...");

		out = new PrintFileWriter(outputDir + "/" + prefix + "-DocClassMap.txt");

		// Prints the class each document held after the last sampling pass.
		for (String docId : docList) {
			out.println(docId + "\t" + (documents.get(docId) == null ? "NULL" : documents.get(docId).getClassNo()));
		}
		
		out.close();

		/* Generate Gephi Input files */
		System.out.println("Writing Gephi input files...");

		// Counts, per class, the sequences containing it at least once; classCntSum is the total
		// of those counts, used to scale node sizes.
		TreeMap<Integer, Integer> classCnt = new TreeMap<Integer, Integer>();
		int classCntSum = 0;

		for (String seqId : docSeqs.keySet()) {
			TreeSet<Integer> classSet = new TreeSet<Integer>();
			for (TMDocument doc : docSeqs.get(seqId)) {
				classSet.add(doc.getClassNo());
			}
			
			for (int classNo : classSet) {
				if (!classCnt.containsKey(classNo)) {
					classCnt.put(classNo, 1);
				} else {
					classCnt.put(classNo, classCnt.get(classNo) + 1);
				}
				classCntSum++;
			}
		}

		// Adds one start node per class, numbered numClasses to 2*numClasses-1 with size 0; with 3
		// classes node 3 starts class 0.
		for (int classNo = 0; classNo < numClasses; classNo++) {
			classCnt.put(classNo + numClasses, 0);
		}
		
		// Node File
		out = new PrintFileWriter(outputDir + "/" + prefix + "-Gephi_Node.csv");

		out.println("Id,Label,Size");

		for (int classNo : classCnt.keySet()) {
			// Node size is 20 times the class's share: a class found in 40 of 100 counted entries
			// gets 8.0.
			out.println(classNo + ",Class "+ classNo + "," + (20 * (1.0 * classCnt.get(classNo) / classCntSum)));
		}
		
		out.close();

		// Edge File
		out = new PrintFileWriter(outputDir + "/" + prefix + "-Gephi_Edge.csv");

		out.println("Source,Target,Weight");

		// Transition edges carry Pi weights; the start-node edges below carry lambda weights.
		for (int c1 = 0; c1 < numClasses; c1++) {
			for (int c2 = 0; c2 < numClasses; c2++) {
				out.println(c1 + "," + c2 + "," + Pi.getValue(c1, c2));
			}
		}

		for (int classNo = 0; classNo < numClasses; classNo++) {
			out.println((classNo + numClasses) + "," + classNo + "," + lambda[classNo]);
		}

		out.close();
	}

	/**
	 * Worker that resamples one contiguous range of sequences per iteration.
	 */
	private class STTMCoreThread extends Thread {
		private int threadId;

		public STTMCoreThread(int threadId) {
			this.threadId = threadId;
		}

		public void run() {
			try {
				// Each thread takes a contiguous slice of sequences; with 10 sequences and 3
				// threads the slices are 0-2, 3-5 and 6-9. sampleClass holds the Core's lock, so one
				// sequence at a time updates the shared counters.
				int startSeq = (threadId * docSeqs.size()) / numThreads;
				int endSeq = ((threadId + 1) * docSeqs.size()) / numThreads - 1;

				// Every thread builds the same key array from the sorted TreeMap, so the slices do
				// not overlap.
				Object[] keys = docSeqs.keySet().toArray();

				for (int s = startSeq; s <= endSeq; s++) {
					// A sequence missing from the labels gets a null label and is scored with rho
					// like an unlabelled run.
					if (seqLabels == null) {
						sampleClass(docSeqs.get(keys[s]), null);
					} else {
						sampleClass(docSeqs.get(keys[s]), seqLabels.get(keys[s]));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				threadException = e;
			}
		}
	}

}
