/*
 * Fits a sequence model by collapsed Gibbs sampling, where each document in a sequence holds a
 * class (a hidden state), and each word in documents of topic-bearing groups holds a topic. main
 * reads the vocabulary, document list, documents, sequences, optional sequence labels and a group
 * config, tags each document with a keyword group, then builds a core and calls initialization,
 * gibbsSampling and generateOutputFiles in that order. The count matrices and their row sums are
 * filled by initialization and then updated by sampleTopic and sampleClass. Worker threads call
 * these two methods, which are synchronized on the core, so only one document or sequence updates
 * the counts at a time. After sampling, Phi, Theta, Pi and lambda are estimated from the counts
 * and written out as CSV and text files.
 */
package topicmodel.sttm2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import topicmodel.util.TMDocument;
import topicmodel.util.TMWord;

import util.container.Counter;
import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;
import util.text.CSV;

/**
 * One instance holds the input, the sampler counts and the estimates for a single fit.
 */
public class STTM2Core {
	
	//-------------------------------------
	// Parameters
	//-------------------------------------
	
	// Model sizes
	private int numUniqueWords;
	/**
	 * Number of classes (hidden states); main raises it to one past the highest state named in the
	 * config.
	 */
	private int numTopics;
	private int numClasses;
	/**
	 * Set by gibbsSampling and read by the worker threads to split the sequences.
	 */
	private int numThreads;
	/**
	 * Count of completed iterations; it goes into output file names, so intermediate outputs are
	 * told apart.
	 */
	private int numRealIterations;

	// Vocabulary and document ids
	private List<String> wordList = null;
	private List<String> docList = null;
	/**
	 * How many top words per topic the ProbWords file lists.
	 */
	private int numProbWords = 100;

	// LDA hyperparameters
	private double alpha;	// class-topic dirichlet
	/**
	 * alpha * numTopics, set at the start of gibbsSampling.
	 */
	private double sumAlpha;
	private double beta; 	// topic-word dirichlet
	/**
	 * beta * numUniqueWords, set at the start of gibbsSampling.
	 */
	private double sumBeta;
	private double gamma;	// class-class dirichlet
	/**
	 * gamma * numClasses, set at the start of gibbsSampling.
	 */
	private double sumGamma;
	/**
	 * Value given to each allowed initial class in eta.
	 */
	private double symmEta;
	/**
	 * Zero for classes outside initClasses when those are given, so an empty N_0C cell scores
	 * log10(0) and that class can never start a sequence.
	 */
	private double[] eta; 	// class-init dirichlet
	private double sumEta;
	
	//-------------------------------------
	// ModelParameters
	//-------------------------------------
	public DoubleMatrix Phi;	// Topic-Word matrix
	/**
	 * The estimates stay null until gibbsSampling computes them, so generateOutputFiles must not
	 * run before sampling.
	 */
	public DoubleMatrix Theta;	// Class-Topic matrix
	public DoubleMatrix Pi;		// Class-Class matrix
	public double[] lambda;		// Init-Class vector
	/**
	 * 1.0 for classes allowed to end a sequence and 0.0 otherwise; a zero gives log10(0) =
	 * -infinity in sampleClass.
	 */
	public double[] rho;		// Exit-Class vector
	/**
	 * Marks posClasses; used for the last document of sequences labelled 0.
	 */
	public double[] rho0;		// Exit-Class vector for label 0
	/**
	 * Marks negClasses; used for the last document of sequences with any label other than 0.
	 */
	public double[] rho1;		// Exit-Class vector for label 1
	public Vector<Integer> initClasses = null;
	public Vector<Integer> finalClasses = null;
	public Vector<Integer> posClasses = null;
	public Vector<Integer> negClasses = null;
	
	//-------------------------------------
	// Gibbs sampling
	//-------------------------------------
	private IntegerMatrix N_CT;	// Class-topic matrix
	/**
	 * N_TW[t][w] counts words of vocabulary index w assigned topic t.
	 */
	private IntegerMatrix N_TW;	// Topic-word matrix
	private IntegerMatrix N_CC;	// Class-class matrix
	/**
	 * N_0C[c] counts sequences whose first document has class c.
	 */
	private int[] N_0C;			// Init-class vector
	/**
	 * sampleTopic moves a word between topics inside the same class row, so sumCT only changes in
	 * sampleClass and initialization.
	 */
	private int[] sumCT;		// Sum of each row of N_CT
	private int[] sumTW; 		// Sum of each row of N_TW
	private int[] sumCC;		// Sum of each row of N_CC
	private int sum0C;			// Sum of N_0C
	
	//-------------------------------------
	// Input
	//-------------------------------------
	private String configStr = null;
	/**
	 * The constructor can remove entries from this caller-supplied map.
	 */
	private Map<String,TMDocument> documents;		// <DocId,Document>
	/**
	 * Sorted by sequence id; worker threads split the work by position in this key order.
	 */
	private TreeMap<String,Vector<TMDocument>> docSeqs;
	// <SeqId,Sequence>
	private TreeMap<String,Integer> seqLabels = null;
	// <SeqId,Label>
	
	private TreeMap<String,String> docGroupMap;
	// <DocId,GroupName>
	private TreeMap<String,Integer> groupKeywordIndexMap;
	// <GroupName,KeywordIndex>
	private TreeMap<String, TreeSet<Integer>> groupStatesMap;
	// <GroupName,StateSet>
	private TreeMap<String,Boolean> groupTopicsMap;
	// <GroupName,BurstyState> (True implies documents should follow a topic distribution)
	private volatile Exception threadException;	// Set by a sampling thread that failed
	
	//-------------------------------------
	// Class Constructor
	//-------------------------------------
	public STTM2Core(String configStr, int numTopics, int numClasses,
					Vector<Integer> initClasses, Vector<Integer> finalClasses,
					Vector<Integer> posClasses, Vector<Integer> negClasses,
					List<String> wordList, List<String> docList,
					Map<String,TMDocument> documents, TreeMap<String,Vector<TMDocument>> docSeqs,
					TreeMap<String,Integer> seqLabels, TreeMap<String,String> docGroupMap,
					TreeMap<String,Integer> groupKeywordIndexMap, TreeMap<String,TreeSet<Integer>> groupStatesMap,
					TreeMap<String,Boolean> groupTopicsMap, double alpha, double beta,
					double gamma, double eta) {
		// Stores the input as given (no copies), then may prune sequences.
		super();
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
		this.configStr = configStr;
		this.docGroupMap = docGroupMap;
		this.groupKeywordIndexMap =groupKeywordIndexMap;
		this.groupStatesMap = groupStatesMap;
		this.groupTopicsMap = groupTopicsMap;
		
		// With initial classes, single-document sequences are dropped together with their
		// documents. Ids are collected first, then removed, because removing from docSeqs while
		// iterating its key set would throw ConcurrentModificationException. docList keeps the
		// removed ids, so they print as NULL in DocClassMap.
		if (initClasses != null) {
			// Initial classes are given
			System.err.println("Removing sequences whose length is 1");
			TreeSet<String> removeSeqId = new TreeSet<String>();
			for (String seqId: docSeqs.keySet()) {
				if (docSeqs.get(seqId).size() == 1) {
					// The id has no transition, so remove it
					removeSeqId.add(seqId);
				}
			}
			for (String seqId: removeSeqId) {
				for (TMDocument doc: docSeqs.get(seqId)) {
					// Remove the corresponding documents
					documents.remove(doc.getDocId());
				}
				docSeqs.remove(seqId);
			}
		}
	}

	//-------------------------------------
	// Main Method
	//-------------------------------------
	public static void main(String[] args) throws Exception {
		
		int numTopics = 10;
		int numIterations = 100;
		int tmpOutIterations = -1;
		int numClasses = -1;
		int numThreads = 1;
		String inputDir = null;
		String outputDir = null;
		double alpha = -1.0;
		double beta = -1.0;
		double gamma = -1.0;
		double symmEta = 1.0;
		Vector<Integer> initClasses = null;
		Vector<Integer> finalClasses = null;
		Vector<Integer> posClasses = null;
		Vector<Integer> negClasses = null;
		String initClassesStr = null;
		String finalClassesStr = null;
		String posClassesStr = null;
		String negClassesStr = null;
		String configFileName = "Config.txt";
		String wordListFileName = "WordList.txt";
		String docListFileName = "DocumentList.txt";
		String seqsFileName = "Seqs.txt";
		String seqLabelsFileName = "labels.txt";


		// Arguments are read as option/value pairs; unknown options are ignored, and a trailing
		// unpaired argument is skipped.
		for (int i = 0; i < args.length/2; i++) {
			String option = args[2*i];
			String value = args[2*i+1];

			if (option.equals("-t")) {
				numTopics = Integer.valueOf(value);
			} else if (option.equals("-i")) {
				numIterations = Integer.valueOf(value);
			} else if (option.equals("-to")) {
				tmpOutIterations = Integer.valueOf(value);
			} else if (option.equals("-th")) {
				numThreads = Integer.valueOf(value);
			} else if (option.equals("-conf")) {
				configFileName = value;
			} else if (option.equals("-d")) {
				// Backslashes become slashes and one trailing slash is dropped, so paths can be
				// joined with "/".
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

		//--------------------------------------------
		// Check input parameters
		//--------------------------------------------
		
		// Set default directory
		if (inputDir == null) {
			inputDir = ".";
		}
		if (outputDir == null) {
			outputDir = new String(inputDir);
		}
		
		// Parse "initClasses"/"posClasses"/"negClasses"
		if (initClassesStr != null) {
			initClasses = new Vector<Integer>();
			String[] tokens = initClassesStr.split("/");
			for (int t = 0; t < tokens.length; t++) {
				initClasses.add(Integer.valueOf(tokens[t]));
			}
		}
		// When both posClasses and negClasses are given, finalClassesStr is ignored.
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

		// Check directories
		if (!new File(inputDir).exists()) {
			throw new Exception("There's no such input directory as " + inputDir);
		} else if (!new File(outputDir).exists()) {
			throw new Exception("There's no such output directory as " + outputDir);
		}

		// Check hyper parameters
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

		//--------------------------------------------
		// Read input files
		//--------------------------------------------
		// Read the wordList
		Vector<String> wordList = new Vector<String>();
		// One word per line; the line position is the word number used in documents, Phi columns
		// and keyword lookup.
		BufferedReader br = new BufferedReader(new FileReader(new File(inputDir + "/" + wordListFileName)));
		String line;
		while ((line = br.readLine()) != null) {
			if (line != "") {
				wordList.add(line);
			}
		}
		br.close();
		
		// Read DocumentList
		Vector<String> docList = new Vector<String>();
		br = new BufferedReader(new FileReader(new File(inputDir + "/" + docListFileName)));
		while ((line = br.readLine()) != null) {
			if (!line.isEmpty()) {
				docList.add(line);
			}
		}
		br.close();
		
		// Read Documents
		TreeMap<String,TMDocument> documents = TMDocument.loadDocs(inputDir);

		
		// Read Sequence File
		TreeMap<String,Vector<TMDocument>> docSeqs = new TreeMap<String,Vector<TMDocument>>();
		BufferedFileReader seqsFile = new BufferedFileReader(inputDir + "/" + seqsFileName);
		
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
				docSeqs.put(tokens[0], docSeq);
			}
		}
		seqsFile.close();
		
		// Read labels
		TreeMap<String,Integer> seqLabels = null;
		// Labels are only read in the positive/negative mode; each line is "seqId<TAB>label".
		if (posClasses != null) {
			seqLabels = new TreeMap<String,Integer>();
			BufferedFileReader seqLabelsFile = new BufferedFileReader(inputDir + "/" + seqLabelsFileName);
			
			while (seqLabelsFile.nextLine()) {
				String[] tokens = seqLabelsFile.readLine().split("\t");
				seqLabels.put(tokens[0], Integer.valueOf(tokens[1]));
			}
			seqLabelsFile.close();
		}

		//----------------------------------------------
		// Set groupfile information
		//----------------------------------------------
		String configStr = "";
		TreeMap<String,Integer> groupKeywordIndexMap = new TreeMap<String,Integer>();
		TreeMap<String, TreeSet<Integer>> groupStatesMap = new TreeMap<String, TreeSet<Integer>>();
		TreeMap<String,Boolean> groupTopicsMap = new TreeMap<String,Boolean>();

		BufferedFileReader configFile = new BufferedFileReader(inputDir + "/" + configFileName);
		while (configFile.nextLine()) {
			line = configFile.readLine();
			String[] tokens = line.split("\t");
			String[] stateTokens = tokens[1].split("-");
			String group = tokens[0];
			int keywordIndex = -1;

			// ##OTHERS## is not a word, so it keeps index -1, which the allocation below skips.
			if (!group.equals("##OTHERS##")) {
				// Keyword for dividing documents into groups
				keywordIndex = wordList.indexOf(group);
			}

			if (!group.equals("##OTHERS##") && keywordIndex == -1) {
				// A keyword is not in the vocabulary.
				System.err.println("Error: keyword is not in the voca: " + group);
			}

			groupKeywordIndexMap.put(group, keywordIndex);
			groupStatesMap.put(group, new TreeSet<Integer>());
			
			for (int s = Integer.valueOf(stateTokens[0]); s <= Integer.valueOf(stateTokens[1]); s++) {
				groupStatesMap.get(group).add(s);
				if (s+1 > numClasses) {
					numClasses = s+1;
				}
			}

			// Only "Y" enables topics; any other value is reported and then treated as "N".
			if (!(tokens[2].equals("Y") || tokens[2].equals("N"))) {
				System.err.println("Error: config file has an invalid value: " + line);
			}
			boolean hasTopicDist = tokens[2].equals("Y");
			groupTopicsMap.put(group, hasTopicDist);
			configStr += line + "\n";
		}
		configFile.close();
		
		// Allocate documents to groups
		TreeMap<String,String> docGroupMap = new TreeMap<String,String>(); // <DocId,GroupName>
		Counter<String> groupCount = new Counter<String>();	// Number of documents in each group
		for (Map.Entry<String,TMDocument> entry: documents.entrySet()) {
			TMDocument doc = entry.getValue();
			Map<Integer,Integer> wordCount = doc.getWordCount();
			boolean hasType = false;
			
			for (Map.Entry<String,Integer> groupKeywordEntry: groupKeywordIndexMap.entrySet()) {
				if (groupKeywordEntry.getValue() == -1) {
					// Dealing with OTHERS
					continue;
				} else if (wordCount.containsKey(groupKeywordEntry.getValue())) {
					docGroupMap.put(entry.getKey(), groupKeywordEntry.getKey());
					groupCount.increase(groupKeywordEntry.getKey());
					doc.removeWord(groupKeywordEntry.getValue());
					hasType = true;
					break;
				}
			}

			if (!hasType) {
				docGroupMap.put(entry.getKey(), "##OTHERS##");
				groupCount.increase("##OTHERS##");
			}
		}
		
		
		System.out.println("Config: " + configFileName);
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
		System.out.println("Input Dir: "+ inputDir);
		System.out.println("Output Dir: "+ outputDir);
		System.out.println("Group Counts");
		for (Map.Entry<String,Double> entry: groupCount.entrySet()) {
			System.out.println(" - " + entry.getKey() + ": " + entry.getValue());
		}

		//-------------------------------------
		// Execute
		//-------------------------------------
		STTM2Core core = new STTM2Core(configStr,
									   numTopics, numClasses,
									   initClasses, finalClasses,
									   posClasses, negClasses,
									   wordList, docList,
									   documents, docSeqs, 
									   seqLabels, docGroupMap,
									   groupKeywordIndexMap, groupStatesMap, groupTopicsMap,
									   alpha, beta, gamma, symmEta);
		// initialization must come first, because gibbsSampling reads the counts and eta, and
		// generateOutputFiles reads the estimates computed at the end of sampling.
		core.initialization();
		core.gibbsSampling(numIterations, tmpOutIterations, numThreads, outputDir);
		core.generateOutputFiles(outputDir);
	}
	
	//-------------------------------------
	// Main Functions
	//-------------------------------------
	public void initialization() {
		// Counts start empty and are filled only by the random assignment below.
		N_CT = new IntegerMatrix(numClasses, numTopics);
		N_TW = new IntegerMatrix(numTopics, numUniqueWords);
		N_CC = new IntegerMatrix(numClasses, numClasses);
		N_0C = new int[numClasses];
		sumCT = new int[numClasses];
		sumTW = new int[numTopics];
		sumCC = new int[numClasses];
		sum0C = 0;

		eta = new double[numClasses];
		// Without initClasses every class may start a sequence.
		if (initClasses == null) {
			for (int c = 0; c < eta.length; c++) {
				eta[c] = symmEta;
			}
		} else {
			for (int c: initClasses) {
				eta[c] = symmEta;
			}
		}

		rho = new double[numClasses];
		// rho is the union of both label masks in the positive/negative mode; it is also what the
		// Pi file prints in its Exit column.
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
		
		Random random = new Random();
		
		for (List<TMDocument> docSeq: docSeqs.values()) {
			int prevClassNo = -1;
			// Initialize classNo and topics randomly in each document
			for (int d = 0; d < docSeq.size(); d++) {
				TMDocument doc = docSeq.get(d);
				// Copied, because retainAll below would otherwise shrink the group's shared state
				// set.
				Set<Integer> states = new TreeSet<Integer>(groupStatesMap.get(docGroupMap.get(doc.getDocId())));

				// The first document may only take an initial class. If the group shares none with
				// initClasses, states is empty and nextInt(0) throws IllegalArgumentException.
				if (d == 0 && initClasses != null) {
					states.retainAll(initClasses);
				}

				// Uniform pick among the allowed states, in ascending order.
				int newClassNo = (new Vector<Integer>(states)).get(random.nextInt(states.size()));
				doc.setClassNo(newClassNo);
				
				// Only words of topic-bearing groups enter N_CT and N_TW; documents of other
				// groups still take part in the class transitions below.
				if (groupTopicsMap.get(docGroupMap.get(doc.getDocId()))) {
					// Use a topic distribution
					for (TMWord word: doc.getWords()) {
						int newTopic = (int)(Math.random() * numTopics);
						word.setTopic(newTopic);
						N_CT.incValue(newClassNo, newTopic);
						sumCT[newClassNo]++;
						N_TW.incValue(newTopic, word.wordNo);
						sumTW[newTopic]++;
					}
				}

				// The first document counts as a start transition; each later one counts as a
				// transition from the previous document's class.
				if (d == 0) {
					// The transition from the first state
					N_0C[newClassNo]++;
					sum0C++;
				} else {
					// The transition from another state
					N_CC.incValue(prevClassNo, newClassNo);
					sumCC[prevClassNo]++;
				}

				prevClassNo = newClassNo;
			}
		}
	}
	
	/**
	 * Runs numIterations sweeps; each sweep samples topics and then classes for every sequence,
	 * spread over numThreads threads.
	 */
	public void gibbsSampling(int numIterations, int tmpOutIterations, int numThreads, String outputDir) throws Exception {
		this.numThreads = numThreads;
		numRealIterations = 0;
		sumAlpha = alpha * numTopics;
		sumBeta = beta * numUniqueWords;
		sumGamma = gamma * numClasses;
		sumEta = 0.0;

		// Sums all of eta, so classes excluded from starting add nothing.
		for (int c = 0; c < eta.length; c++) {
			sumEta += eta[c];
		}

		System.out.println("Gibbs sampling started (Iterations: " + numIterations + ", Threads: " + numThreads + ")");
		STTMCoreThread[] threads = new STTMCoreThread[numThreads];

		for (int i = 0; i < numIterations; i++) {
			System.out.println("  - Iteration " + i);
			long startTime = (new Date()).getTime();

			// Fresh threads are made each iteration because a Thread object cannot be started
			// twice.
			for (int threadId = 0; threadId < numThreads; threadId++) {
				threads[threadId] = new STTMCoreThread(threadId);
			}
			for (int threadId = 0; threadId < numThreads; threadId++) {
				threads[threadId].start();
			}
			// Each sweep is finished before the next starts. An interruption is only printed, and
			// the loop goes on to join the remaining threads.
			for (int threadId = 0; threadId < numThreads; threadId++) {
				try {
					threads[threadId].join();
				} catch (InterruptedException exception) {
					exception.printStackTrace();
				}
			}
			// A failure in any worker ends sampling here; if several fail, the one written last is
			// thrown.
			if (threadException != null) {
				throw threadException;
			}

			long endTime = (new Date()).getTime();
			// Remaining time is the last iteration's duration times the iterations left; e.g. 30 s
			// with 10 left gives 5 minutes, printed as "0h 5m".
			double seconds = (int)(endTime - startTime) / 1000.0;
			int minutes = (int)(seconds * (numIterations - i - 1) / 60.0);
			System.out.println("    Iteration " + i + " took " + seconds + "s." + " (Estimated Time: " + minutes/60 + "h " + minutes%60 + "m)");
			numRealIterations = i + 1;

			// Generate output file if needed
			if (tmpOutIterations > 0 && outputDir != null && (numRealIterations % tmpOutIterations == 0) && numRealIterations < numIterations) {
				Phi = STTM2Util.calculatePhi(N_TW, sumTW, beta, sumBeta);
				Theta = STTM2Util.calculateTheta(N_CT, sumCT, alpha, sumAlpha);
				Pi = STTM2Util.calculatePi(N_CC, sumCC, gamma, sumGamma);
				lambda = STTM2Util.calculateLambda(N_0C, sum0C, eta, sumEta);
				generateOutputFiles(outputDir);
			}
		}

		System.out.println("Gibbs sampling terminated.");
		Phi = STTM2Util.calculatePhi(N_TW, sumTW, beta, sumBeta);
		Theta = STTM2Util.calculateTheta(N_CT, sumCT, alpha, sumAlpha);
		Pi = STTM2Util.calculatePi(N_CC, sumCC, gamma, sumGamma);
		lambda = STTM2Util.calculateLambda(N_0C, sum0C, eta, sumEta);
	}
	
	
	/**
	 * Collapsed Gibbs step for each word of the document: remove the word's counts, weight each
	 * topic z by (N_CT[c][z]+alpha) * (N_TW[z][w]+beta) / (sumTW[z]+sumBeta), draw a topic, and
	 * add the counts back. The class-topic denominator is the same for every z, so it is left out.
	 */
	private synchronized void sampleTopic(TMDocument doc) {
		// Words in groups without topics were never counted, so there is nothing to resample.
		if (!groupTopicsMap.get(docGroupMap.get(doc.getDocId()))) {
			// Documents do not follow a topic distribution
			return;
		}

		int classNo = doc.getClassNo();
		double[] probTable = new double[numTopics];
		for (TMWord word: doc.getWords()) {
			int oldTopic = word.getTopic();
			int wordNo = word.wordNo;
			N_CT.decValue(classNo, oldTopic);
			N_TW.decValue(oldTopic, wordNo);
			sumTW[oldTopic]--;

			double sumProb = 0.0;
			for (int z = 0; z < numTopics; z++) {
				probTable[z] = 1.0;
				probTable[z] *= (N_CT.getValue(classNo,z) + alpha);
				probTable[z] *= (N_TW.getValue(z,wordNo) + beta) / (sumTW[z] + sumBeta);
				sumProb += probTable[z];
			}

			int newTopic = -1;
			// Roulette draw over the unnormalised weights; e.g. weights [1, 3] with randNo 2.5
			// pass topic 0 (pointer 1) and pick topic 1 (pointer 4).
			double randNo = Math.random() * sumProb;
			double pointer = 0.0;
			for (int t = 0; t < numTopics; t++) {
				pointer += probTable[t];
				if (pointer >= randNo) {
					newTopic = t;
					break;
				}
			}

			N_CT.incValue(classNo, newTopic);
			N_TW.incValue(newTopic, wordNo);
			sumTW[newTopic]++;
			word.setTopic(newTopic);
		}
	}
	
	/**
	 * Resamples each document's class in sequence order. The previous class is the one just drawn
	 * in this pass, and the next class is the next document's current value. label selects which
	 * exit mask scores the last document.
	 */
	private synchronized void sampleClass(List<TMDocument> docSeq, Integer label) {
		int prevClassNo = -1;
		for (int d = 0; d < docSeq.size(); d++) {
			TMDocument doc = docSeq.get(d);
			int oldClassNo = doc.getClassNo();

			// A single-state group cannot change class, but prevClassNo must still follow it for
			// the next document.
			if (groupStatesMap.get(docGroupMap.get(doc.getDocId())).size() == 1) {
				// The group has only one state, so the class is fixed
				prevClassNo = oldClassNo;
				continue;
			}

			// Remove current class transition
			if (d == 0) {
				N_0C[oldClassNo]--;
				sum0C--;
			} else {
				N_CC.decValue(prevClassNo, oldClassNo);
				sumCC[prevClassNo]--;
			}
			if (d != docSeq.size() - 1) {
				N_CC.decValue(oldClassNo, docSeq.get(d+1).getClassNo());
				sumCC[oldClassNo]--;
			}

			// Words of a group without topics are not in N_CT, as in sampleTopic.
			List<TMWord> topicWords = groupTopicsMap.get(docGroupMap.get(doc.getDocId())) ? doc.getWords() : new Vector<TMWord>();
			for (TMWord word: topicWords) {
				N_CT.decValue(oldClassNo, word.getTopic());
				sumCT[oldClassNo]--;
			}

			// Only the group's states are filled; other entries stay 0.0 and are never read.
			double[] probTable = new double[numClasses];
			for (int c: groupStatesMap.get(docGroupMap.get(doc.getDocId()))) {
				// Score a candidate class
				probTable[c] = 0.0;
				
				// Multiply Pr[words|topics]
				for (TMWord word: topicWords) {
					probTable[c] += Math.log10((N_CT.getValue(c, word.getTopic()) + alpha) / (sumCT[c] + sumAlpha));
					N_CT.incValue(c, word.getTopic());
					sumCT[c]++;
				}

				// Multiply Pr[prev_class|curr_class]
				if (d == 0) {
					// The class is the zeroth state
					probTable[c] += Math.log10(N_0C[c] + eta[c]);
					N_0C[c]++;
					sum0C++;
				} else {
					probTable[c] += Math.log10(N_CC.getValue(prevClassNo, c) + gamma);
					N_CC.incValue(prevClassNo, c);
					sumCC[prevClassNo]++;
				}

				// Multiply Pr[curr_class|next_class]
				if (d != docSeq.size()-1) {
					probTable[c] += Math.log10((N_CC.getValue(c,docSeq.get(d+1).getClassNo()) + gamma) / (sumCC[c] + sumGamma));
				} else if (label == null) {
					probTable[c] += Math.log10(rho[c]);
				} else if (label == 0) {
					probTable[c] += Math.log10(rho0[c]);
				} else {
					probTable[c] += Math.log10(rho1[c]);
				}

				// Roll back to the original values
				for (TMWord word: topicWords) {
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

			// Subtract the maximum log probability to prevent underflow errors.
			Double maxProb = null;
			for (int c: groupStatesMap.get(docGroupMap.get(doc.getDocId()))) {
				if (maxProb == null || probTable[c] > maxProb) {
					maxProb = probTable[c];
				}
			}

			double sumProb = 0.0;
			for (int c: groupStatesMap.get(docGroupMap.get(doc.getDocId()))) {
				probTable[c] = Math.pow(10.0, probTable[c] - maxProb);
				sumProb += probTable[c];
			}

			// Sample a class
			int newClassNo = -1;
			double randNo = Math.random() * sumProb;
			double pointer = 0.0;
			for (int c: groupStatesMap.get(docGroupMap.get(doc.getDocId()))) {
				pointer += probTable[c];
				if (pointer >= randNo) {
					newClassNo = c;
					break;
				}
			}

			// Set sampled class to the transition
			if (d == 0) {
				N_0C[newClassNo]++;
				 sum0C++;
			} else {
				N_CC.incValue(prevClassNo, newClassNo);
				sumCC[prevClassNo]++;
			}
			if (d != docSeq.size()-1) {
				N_CC.incValue(newClassNo, docSeq.get(d+1).getClassNo());
				sumCC[newClassNo]++;
			}
			for (TMWord word: topicWords) {
				N_CT.incValue(newClassNo, word.getTopic());
				sumCT[newClassNo]++;
			}
			doc.setClassNo(newClassNo);

			prevClassNo = newClassNo;
		}
	}
	
	//-------------------------------------
	// Output Files
	//-------------------------------------
	public void generateOutputFiles(String dir) throws Exception {
		// The prefix encodes the settings; e.g. 10 topics, 5 classes, initClasses [0], alpha 0.1,
		// beta 0.01, gamma 0.1, eta 1.0 after 100 iterations gives
		// "STTM-T10-C5-IC0,-A0.1-B0.01-G0.1-E1.0-I100".
		String prefix = "STTM-T" + numTopics + "-C" + numClasses;
		
		if (initClasses != null) {
			prefix += "-IC";
			for (int c:initClasses) {
				prefix += c + ",";
			}
		}
		if (posClasses != null) {
			prefix += "-PC";
			for (int c: posClasses) {
				prefix += c + ",";
			}
			prefix += "-NC";
			for (int c: negClasses) {
				prefix += c + ",";
			}
		} else if (finalClasses != null) {
			prefix += "-FC";
			for (int c:finalClasses) {
				prefix += c + ",";
			}
		}
		
		prefix += "-A" + alpha + "-B" + beta + "-G" + gamma + "-E" + symmEta + "-I" + numRealIterations;
		
		// If the prefix is duplicated, rename prefix
		if (new File(dir + "/" + prefix + "-Config.txt").exists()) {
			TreeSet<String> fileNames = new TreeSet<String>(Arrays.asList((new File(dir)).list()));
			int index = 2;
			while (fileNames.contains(prefix + "(" + index + ")-Config.txt")) {
				index++;
			}
			prefix += "(" + index + ")";
		}
		
		PrintFileWriter out = null;
		
		System.out.println("Writing Config...");
		out = new PrintFileWriter(dir + "/" + prefix + "-Config.txt");
		out.print(configStr);
		out.close();
		
		// Output Phi
		System.out.println("Writing Phi...");
		// Rows are words and columns are topics, the transpose of Phi's storage.
		out = new PrintFileWriter(dir + "/" + prefix +"-Phi.csv");
		for (int t = 0; t < numTopics; t++) {
			out.print(",T" + t);
		}
		out.println();
		for (int w = 0; w < wordList.size(); w++) {
			out.print(CSV.quote(wordList.get(w)));
			for (int t = 0; t < numTopics; t++) {
				out.print("," + Phi.getValue(t,w));
			}
			out.println();
		}
		out.close();
		
		// Output Theta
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
		
		// Output DocTopicDist
		System.out.println("Writing Document Topic Distribution...");
		// Rows follow docList order; each document's distribution comes from its own word topics.
		out = new PrintFileWriter(dir + "/" + prefix + "-DocTopicDist.csv");
		for (int t = 0; t < numTopics; t++) {
			out.print(",T" + t);
		}
		out.println();
		for (String docId: docList) {
			TMDocument doc = documents.get(docId);
			double[] topicDist = STTM2Util.calculateTopicDist(doc, numTopics, alpha, sumAlpha);
			out.print(docId);
			for (int t = 0; t < numTopics; t++) {
				out.print("," + topicDist[t]);
			}
			out.println();
		}
		out.close();
		
		// Output Pi
		System.out.println("Writing Pi...");
		// The first row holds the start probabilities lambda; each class row holds Pi plus its rho
		// exit flag.
		out = new PrintFileWriter(dir + "/" + prefix + "-Pi.csv");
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
			out.println("," + rho[c1]);										
		}
		out.close();
		
		// Output ProbWords
		System.out.println("Writing the most probable words...");
		out = new PrintFileWriter(dir + "/" + prefix + "-ProbWords.csv");
		for (int t = 0; t < numTopics; t++) {
			out.print("T" + t + ",");
		}
		out.println();
		// Holds the top word indices per topic, read column-wise below so each CSV row shows the
		// next-ranked word of every topic.
		int[][] wordIndices = new int[numTopics][numProbWords];
		
		for (int t = 0; t < numTopics; t++) {
			// Get top words based on index
			Vector<Integer> sortedIndexList = Phi.getSortedRowIndex(t, numProbWords);
			for (int w = 0; w < sortedIndexList.size(); w++) {
				wordIndices[t][w] = sortedIndexList.get(w);
			}
		}
		// Capped at the vocabulary size, for the case where it has fewer than numProbWords words.
		for (int w = 0; w < Math.min(numProbWords, wordList.size()); w++) {
			for (int t = 0; t < numTopics; t++) {
				int index = wordIndices[t][w];
				out.print(CSV.quote(wordList.get(index) + " (" + String.format("%.3f", Phi.getValue(t, index)) + ")") + ",");
			}
			out.println();
		}
		out.close();
		
		// Document Class Mapping
		System.out.println("Writing the document-class mapping...");
		out = new PrintFileWriter(dir + "/" + prefix + "-DocClassMap.txt");
		for (String docId: docList) {
			// Ids whose documents were pruned in the constructor print NULL.
			out.println(docId + "\t" + (documents.get(docId) == null? "NULL" : documents.get(docId).getClassNo()));
		}
		out.close();
		
		// Gephi files
		System.out.println("Writing Gephi input files...");
		// A node's size is the number of sequences in which its class appears at least once,
		// scaled so the class nodes together sum to 20. E.g. 30 out of 60 sequence-class pairs
		// gives 10.
		TreeMap<Integer,Integer> classCnt = new TreeMap<Integer,Integer>();
		int classCntSum = 0;
		for (String seqId: docSeqs.keySet()) {
			TreeSet<Integer> classSet = new TreeSet<Integer>();
			for (TMDocument doc: docSeqs.get(seqId)) {
				classSet.add(doc.getClassNo());
			}
			for (int classNo: classSet) {
				if (!classCnt.containsKey(classNo)) {
					classCnt.put(classNo, 1);
				} else {
					classCnt.put(classNo, classCnt.get(classNo)+1);
				}
				classCntSum++;
			}
		}

		// Extra nodes numClasses..2*numClasses-1 of size 0 serve as start points; the edges below
		// from them carry lambda.
		for (int classNo = 0; classNo < numClasses; classNo++) {
			classCnt.put(classNo+numClasses, 0);
		}

		out = new PrintFileWriter(dir + "/" + prefix + "-Gephi_Node.csv");
		out.println("Id,Label,Size");
		for (int classNo: classCnt.keySet()) {
			out.println(classNo + ",Class " + classNo + "," + (1.0*classCnt.get(classNo)/classCntSum*20));
		}
		out.close();
		
		// Every class pair gets an edge, weighted by Pi, including zero-weight ones.
		out = new PrintFileWriter(dir + "/" + prefix + "-Gephi_Edge.csv");
		out.println("Source,Target,Weight");
		for (int c1 = 0; c1 < numClasses; c1++) {
			for (int c2 = 0; c2 < numClasses; c2++) {
				out.println(c1 + "," + c2 + "," + Pi.getValue(c1, c2));
			}
		}
		for (int classNo = 0; classNo < numClasses; classNo++) {
			out.println((classNo+numClasses) + "," + classNo + "," + lambda[classNo]);
		}
		out.close();
	}

	/**
	 * Works on one contiguous slice of the sequences per iteration: topics for all its documents
	 * first, then classes. Both calls lock the core, so threads take turns on the counts.
	 */
	private class STTMCoreThread extends Thread {
		private int threadId;

		public STTMCoreThread(int threadId) {
			this.threadId = threadId;
		}

		@Override
		public void run() {
			try {
				// E.g. 10 sequences over 3 threads give ranges [0,2], [3,5] and [6,9]; every
				// sequence falls in exactly one range.
				int startSeq = threadId * docSeqs.size() / numThreads;
				int endSeq = (threadId + 1) * docSeqs.size() / numThreads - 1;
				// Every thread sees the same sorted key order, so the index ranges select disjoint
				// sequences.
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
						sampleClass(docSeqs.get(keys[s]), seqLabels.get(keys[s]));
					}
				}
			} catch (Exception e) {
				// The exception is stored instead of rethrown, so gibbsSampling can raise it after
				// the join.
				e.printStackTrace();
				threadException = e;
			}
		}
	}
}
