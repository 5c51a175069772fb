/*
 * Fits a sequential topic model by Gibbs sampling. Documents are grouped into ordered sequences;
 * each document holds a hidden class and a real-valued label, and each word holds a topic. main
 * reads option pairs and loads the word list, the document list with its labels, the sequences
 * and, optionally, the sequence labels. It then calls initialization, gibbsSampling and
 * generateOutputFiles, in that order. The count tables N_CT, N_TW, N_CC and N_0C, their sums, and
 * the per-class label mean and variance must stay consistent with the current topic and class of
 * every word and document. Sampling keeps them consistent by removing an item's counts before
 * drawing it and adding them back afterwards.
 */
package topicmodel.sttm_sp_gl;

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

public class STTM_SP_GL_Core {
	private int numUniqueWords;
	private int numTopics;
	private int numClasses;
	private int numThreads;
	private int numRealIterations;
	private List<String> wordList = null;
	private List<String> docList = null;
	/**
	 * Caps how many rows the ProbWords file lists per topic.
	 */
	private int numProbWords = 100;
	
	private double alpha;		// Dirichlet prior parameter for topic-class distribution
	/**
	 * Set in gibbsSampling to alpha times (numTopics + numClasses), so every shared and
	 * class-specific topic column gets the same prior mass.
	 */
	private double sumAlpha;
	private double beta;		// Dirichlet prior parameter for topic-word distribution
	private double sumBeta;
	private double gamma;		// Dirichlet prior parameter for class-class transition distribution
	private double sumGamma;
	private double symmEta;		// Dirichlet prior parameter for initclass-class distribution
	/**
	 * Per-class initial prior. It is filled in initialization with symmEta for the allowed initial
	 * classes and zero for all others.
	 */
	private double[] eta;
	private double sumEta;

	public DoubleMatrix Phi;	// Output: Topic-word distribution
	public DoubleMatrix Theta;	// Output: Class-topic distribution
	public DoubleMatrix Pi;		// Output: Class-class transition distribution
	public double[] mu;			// Output: Mean of the normal distribution for each class
	/**
	 * Holds 1 for classes allowed to end a sequence and 0 otherwise. sampleClass adds log10 of it,
	 * so a 0 gives negative infinity and rules that class out at the last position.
	 */
	public double[] rho;		// Exit probability
	/**
	 * Allocated only when positive and negative classes are given; otherwise both stay null.
	 */
	public double[] rho0;		// Exit probability from positive status
	public double[] rho1;		// Exit probability from negative status
	public Vector<Integer> initClasses = null;
	public Vector<Integer> finalClasses = null;
	public Vector<Integer> posClasses = null;
	public Vector<Integer> negClasses = null;
	/**
	 * One map per class, from the document id to the label of every document currently in that
	 * class; mu and sigma2 are recomputed from these values.
	 */
	private Vector<TreeMap<String, Double>> stateLabels;
	public double[] sigma2;		// Output: Variance of the normal distribution for each class
	public double[] lambda;		// Output: init-class-class transition distribution
	/**
	 * With the defaults, a class holding at most one label gets variance 1 / (100000 - 1), about
	 * 1.00001e-5.
	 */
	public double sigma2alpha = 100000;	// Hyperparameter for sigma2
	public double sigma2beta = 1;		// Hyperparameter for sigma2
	
	/**
	 * Columns 0..numTopics-1 are shared topics, and column numTopics + c is the topic reserved for
	 * class c.
	 */
	private IntegerMatrix N_CT;	// Number of topics $t$ assigned to class $c$
	private IntegerMatrix N_TW;	// Number of words $v$ assigned to topic $t$
	private IntegerMatrix N_CC;	// Number of transitions from class $c_1$ to $c_2$
	private int[] N_0C;	// Number of transitions from init to class $c$
	private int[] sumCT;	// Sum of $N_CT$ over topics
	private int[] sumTW;	// Sum of $N_TW$ over words
	private int[] sumCC;	// Sum of $N_CC$ over another class number
	private int sum0C;	// Sum of $N_0C$
	private int sumCF;
	/**
	 * topicMask[c][t] tells whether class c may use topic t; it is filled in initialization.
	 */
	private boolean[][] topicMask;

	private Map<String, TMDocument> documents;
	/**
	 * Keyed by sequence id. The sorted key order is what the worker threads split by index.
	 */
	private TreeMap<String, Vector<TMDocument>> docSeqs;
	/**
	 * Non-null only when positive and negative classes are given. A value of 0 selects rho0 at the
	 * last document, and any other value selects rho1.
	 */
	private TreeMap<String, Integer> seqLabels = null;
	
	public static void main(String[] args) throws Exception {
		int numTopics = 10;
		int numIterations = 100;
		int tmpOutIterations = -1;
		int numClasses = 2;
		int numThreads = 1;
		String inputDir = null;
		String outputDir = null;
		
		double alpha = -1;
		double beta = -1;
		double gamma = -1;
		double symmEta = 1.0;
		
		Vector<Integer> initClasses = null;
		Vector<Integer> finalClasses = null;
		Vector<Integer> posClasses = null;
		Vector<Integer> negClasses = null;
		String initClassesStr = null;
		String finalClassesStr = null;
		String posClassesStr = null;
		String negClassesStr = null;
		
		String wordListFileName = "WordList.txt";
		String docListFileName = "DocumentList.txt";
		String seqsFileName = "Seqs.txt";
		String seqLabelsFileName = "SeqLabels.txt";
		String docLabelsFileName = "DocLabels.txt";
		
		// Arguments are read as option/value pairs. A trailing unpaired argument and any unknown
		// option are ignored.
		for(int i = 0; i < args.length / 2; i++){
			String option = args[2 * i];
			String value = args[2 * i + 1];
			if(option.equals("-t")){
				numTopics = Integer.valueOf(value);
			}else if(option.equals("-c")){
				numClasses = Integer.valueOf(value);
			}else if(option.equals("-i")){
				numIterations = Integer.valueOf(value);
			}else if(option.equals("-to")){
				tmpOutIterations = Integer.valueOf(value);
			}else if(option.equals("-th")){
				numThreads = Integer.valueOf(value);
			}else if(option.equals("-d")){
				// Turns backslashes into slashes and drops one trailing slash, e.g. "C:\data\"
				// becomes "C:/data".
				inputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			}else if(option.equals("-o")){
				outputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			}else if(option.equals("-a")){
				alpha = Double.valueOf(value);
			}else if(option.equals("-b")){
				beta = Double.valueOf(value);
			}else if(option.equals("-g")){
				gamma = Double.valueOf(value);
			}else if(option.equals("-e")){
				symmEta = Double.valueOf(value);
			}else if(option.equals("-ic")){
				initClassesStr = value;
			}else if(option.equals("-fc")){
				finalClassesStr = value;
			}else if(option.equals("-pc")){
				posClassesStr = value;
			}else if(option.equals("-nc")){
				negClassesStr = value;
			}
		}
		if(inputDir == null){
			inputDir = ".";
		}
		if(outputDir == null){
			outputDir = new String(inputDir);
		}
		
		// Class lists are slash-separated, e.g. "0/2" becomes [0, 2].
		if(initClassesStr != null){
			initClasses = new Vector<Integer>();
			String[] tokens = initClassesStr.split("/");
			for(int t = 0; t < tokens.length; t++){
				initClasses.add(Integer.valueOf(tokens[t]));
			}
		}
		// The positive and negative lists take precedence: when both are given, the final-class
		// list is never parsed.
		if(posClassesStr != null && negClassesStr != null){
			posClasses = new Vector<Integer>();
			String[] tokens = posClassesStr.split("/");
			for(int t = 0; t < tokens.length; t++){
				posClasses.add(Integer.valueOf(tokens[t]));
			}
			negClasses = new Vector<Integer>();
			tokens = negClassesStr.split("/");
			for(int t = 0; t < tokens.length; t++){
				negClasses.add(Integer.valueOf(tokens[t]));
			}
		}else{
			if(finalClassesStr != null){
				finalClasses = new Vector<Integer>();
				String[] tokens = finalClassesStr.split("/");
				for(int t = 0; t < tokens.length; t++){
					finalClasses.add(Integer.valueOf(tokens[t]));
				}
			}
		}
		
		// Error Checking
		if(!(new File(inputDir)).exists()){
			throw new Exception("There's no such input directory as " + inputDir);
		}
		if(!(new File(outputDir)).exists()){
			throw new Exception("There's no such output directory as " + outputDir);
		}
		// alpha, beta and gamma default to -1, so they must be passed explicitly; eta has a usable
		// default of 1.0.
		if(alpha <= 0){
			throw new Exception("Alpha should be specified as a positive real number.");
		}
		if(beta <= 0){
			throw new Exception("Beta should be specified as a positive real number.");
		}
		if(gamma <= 0){
			throw new Exception("Gamma should be specified as a positive real number.");
		}
		if(symmEta <= 0){
			throw new Exception("Eta should be specified as a positive real number.");
		}
		if(posClassesStr != null && negClassesStr == null || posClassesStr == null && negClassesStr != null){
			throw new Exception("One of posClasses and negClasses is null.");
		}
		
		// Load document datasets
		Vector<String> wordList = new Vector<String>();
		BufferedReader wordListFile = new BufferedReader(new FileReader(new File(inputDir + "/" + wordListFileName)));
		String line;
		while ((line = wordListFile.readLine()) != null) {
			if (line != "") {
				wordList.add(line);
			}
		}
		wordListFile.close();
		
		// DocLabels.txt is read one line per DocumentList.txt line, so the two files must be
		// line-aligned.
		Vector<String> docList = new Vector<String>();
		TreeMap<String, Double> docLabels = new TreeMap<String, Double>();
		BufferedFileReader docLabelsFile = new BufferedFileReader(inputDir + "/" + docLabelsFileName);
		BufferedReader docListFile = new BufferedReader(new FileReader(new File(inputDir + "/" + docListFileName)));
		while ((line = docListFile.readLine()) != null) {
			if (!line.isEmpty()) {
				docList.add(line);
			}
			double label = Double.valueOf(docLabelsFile.readLine());
			docLabels.put(line, label);
		}
		docListFile.close();
		docLabelsFile.close();
		
		// Labels are attached by document id, matching the ids used in the document list.
		TreeMap<String, TMDocument> documents = TMDocument.loadDocs(inputDir);
		for(TMDocument doc : documents.values()){
			doc.setLabel(docLabels.get(doc.getDocId()));
		}
		
		// Each Seqs.txt line holds a sequence id, then tab-separated document ids in order. Ids
		// without a loaded document are dropped, a sequence with no known document is skipped, and
		// an id seen twice across all sequences aborts loading.
		TreeMap<String, Vector<TMDocument>> docSeqs = new TreeMap<String, Vector<TMDocument>>();
		TreeSet<String> dupDocCheck = new TreeSet<String>();
		BufferedFileReader seqsFile = new BufferedFileReader(inputDir + "/" + seqsFileName);
		while(seqsFile.nextLine() == true){
			String[] tokens = seqsFile.readLine().split("\t");
			Vector<TMDocument> docSeq = new Vector<TMDocument>();
			for(int t = 1; t < tokens.length; t++){
				TMDocument doc = documents.get(tokens[t]);
				if(doc != null){
					docSeq.add(doc);
					if(!dupDocCheck.add(tokens[t])){
						throw new Exception("Error: duplicate doc IDs in seqs: " + tokens[t]);
					}
				}
			}
			if(docSeq.size() > 0){
				docSeqs.put(tokens[0], docSeq);
			}
		}
		seqsFile.close();
		
		TreeMap<String, Integer> seqLabels = null;
		// Sequence labels are needed only to choose between rho0 and rho1, so the file is read
		// only in positive/negative mode. Each line holds a sequence id, a tab and an integer.
		if(posClasses != null){
			seqLabels = new TreeMap<String, Integer>();
			BufferedFileReader seqLabelsFile = new BufferedFileReader(inputDir + "/" + seqLabelsFileName);
			while(seqLabelsFile.nextLine() == true){
				String[] tokens = seqLabelsFile.readLine().split("\t");
				seqLabels.put(tokens[0], Integer.valueOf(tokens[1]));
			}
			seqLabelsFile.close();
		}
		
		// Print parameters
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
		
		// Run the model
		STTM_SP_GL_Core core = new STTM_SP_GL_Core(numTopics, numClasses, 
				initClasses, finalClasses, posClasses, negClasses, wordList, docList, 
				documents, docSeqs, seqLabels, alpha, beta, gamma, symmEta);
		// generateOutputFiles reads Phi, Theta, Pi and lambda, which only gibbsSampling sets, so
		// this order is required.
		core.initialization();
		core.gibbsSampling(numIterations, tmpOutIterations, numThreads, outputDir);
		core.generateOutputFiles(outputDir);
	}
	
	/**
	 * Keeps references to the given collections. Any removal below therefore also changes the
	 * caller's documents and docSeqs maps.
	 */
	public STTM_SP_GL_Core(int numTopics, int numClasses, 
			Vector<Integer> initClasses, Vector<Integer> finalClasses,
			Vector<Integer> posClasses, Vector<Integer> negClasses, 
			List<String> wordList, List<String> docList, 
			Map<String, TMDocument> documents, TreeMap<String, Vector<TMDocument>> docSeqs, 
			TreeMap<String, Integer> seqLabels, 
			double alpha, double beta, double gamma, double eta){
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
		
		// With restricted initial classes, sequences of one document are removed along with their
		// documents. Their ids stay in docList, so the DocClassMap file writes NULL for them.
		if(initClasses != null){
			System.err.println("Removing sequences whose length is 1");
			TreeSet<String> removeSeqId = new TreeSet<String>();
			for(String seqId : docSeqs.keySet()){
				if(docSeqs.get(seqId).size() == 1){
					removeSeqId.add(seqId);
				}
			}
			for(String seqId : removeSeqId){
				for(TMDocument doc : docSeqs.get(seqId)){
					documents.remove(doc.getDocId());
				}
				docSeqs.remove(seqId);
			}
		}
	}
	
	public void initialization(){
		// Each table is sized with numTopics + numClasses topic slots, so class-specific topics
		// share indexing with the shared ones.
		this.N_CT = new IntegerMatrix(numClasses, numTopics + numClasses);
		this.N_TW = new IntegerMatrix(numTopics + numClasses, numUniqueWords);
		this.N_CC = new IntegerMatrix(numClasses, numClasses);
		this.N_0C = new int[numClasses];
		this.sumCT = new int[numClasses];
		this.sumTW = new int[numTopics + numClasses];
		this.sumCC = new int[numClasses];
		this.sum0C = 0;
		this.sumCF = 0;
		// Each class may use the shared topics and only its own class-specific topic
		this.topicMask = new boolean[numClasses][];
		// Example with 10 topics and 2 classes: class 1 may use topics 0..9 and 11, but not 10.
		for(int c = 0; c < numClasses; c++){
			this.topicMask[c] = new boolean[numTopics + numClasses];
			for(int t = 0; t < numTopics; t++){
				this.topicMask[c][t] = true;
			}
			for(int c2 = 0; c2 < numClasses; c2++){
				if(c2 == c){
					this.topicMask[c][numTopics + c2] = true;
				}else{
					this.topicMask[c][numTopics + c2] = false;
				}
			}
		}
		
		this.stateLabels = new Vector<TreeMap<String, Double>>();
		for(int c = 0; c < numClasses; c++){
			this.stateLabels.add(new TreeMap<String, Double>());
		}
		this.mu = new double[numClasses];
		this.sigma2 = new double[numClasses];
		
		this.eta = new double[numClasses];
		// With no initial-class list every class gets symmEta. Otherwise non-listed classes keep
		// eta 0, and their N_0C count stays 0, so log10(0 + 0) excludes them at the first
		// position.
		if(initClasses == null){
			for(int c = 0; c < eta.length; c++){
				eta[c] = symmEta;
			}
		}else{
			for(int c : initClasses){
				eta[c] = symmEta;
			}
		}
		
		this.rho = new double[numClasses];
		// In positive/negative mode rho is the union of both lists, while rho0 and rho1 each keep
		// only their own list.
		if(posClasses == null){
			if(finalClasses == null){
				for(int c = 0; c < numClasses; c++){
					rho[c] = 1;
				}
			}else{
				for(int c : finalClasses){
					rho[c] = 1;
				}
			}
		}else{
			rho0 = new double[numClasses];
			rho1 = new double[numClasses];
			for(int c : posClasses){
				rho0[c] = 1;
				rho[c] = 1;
			}
			for(int c : negClasses){
				rho1[c] = 1;
				rho[c] = 1;
			}
		}
		
		// Assigns random starting classes and topics and records every assignment in the counts,
		// which later sampling assumes are exact.
		for(List<TMDocument> docSeq : docSeqs.values()){
			int prevClassNo = -1;
			for(int d = 0; d < docSeq.size(); d++){
				TMDocument doc = docSeq.get(d);
				int newClassNo;
				// The first document of a sequence draws uniformly from the initial classes when
				// they are restricted; every other document draws from all classes.
				if(d == 0 && initClasses != null){
					newClassNo = initClasses.get((int)(Math.random() * initClasses.size()));
				}else{
					newClassNo = (int)(Math.random() * numClasses);
				}
				doc.setClassNo(newClassNo);
				
				for(TMWord word : doc.getWords()){
					// Counts the topics this class may use; with the mask above this is numTopics
					// + 1.
					int tmpNumTopics = 0;
					for(int t = 0; t < numTopics + numClasses; t++){
						if(this.topicMask[newClassNo][t]){
							tmpNumTopics++;
						}
					}
					int newTopic = -1;
					// Picks uniformly among allowed topics by stepping through them and
					// subtracting 1 until rand < 1. E.g. with 11 allowed topics and rand 10.4, the
					// 11th allowed topic (the class's own) is chosen.
					double rand = Math.random() * tmpNumTopics;
					for(int t = 0; t < numTopics + numClasses; t++){
						if(this.topicMask[newClassNo][t]){
							if(rand < 1){
								newTopic = t;
								break;
							}else{
								rand -= 1;
							}
						}
					}
					assert newTopic >= 0;
					word.setTopic(newTopic);
					this.N_CT.incValue(newClassNo, newTopic);
					this.sumCT[newClassNo]++;
					this.N_TW.incValue(newTopic, word.wordNo);
					this.sumTW[newTopic]++;
				}
				
				// A first document adds a start transition, and a later one adds a transition from
				// the previous document's class, matching how sampleClass removes them.
				if(d == 0){
					this.N_0C[newClassNo]++;
					this.sum0C++;
				}else{
					this.N_CC.incValue(prevClassNo, newClassNo);
					this.sumCC[prevClassNo]++;
				}
				this.stateLabels.get(newClassNo).put(doc.getDocId(), doc.getLabel());
				prevClassNo = newClassNo;
			}
		}
		
		// Starting label statistics for each class, computed only after all documents are placed.
		for(int c = 0; c < numClasses; c++){
			this.mu[c] = estimateMean(stateLabels.get(c).values());
			this.sigma2[c] = estimateVar(this.mu[c], stateLabels.get(c).values());
		}
	}
	
	public void gibbsSampling(int numIterations, int tmpOutIterations, int numThreads, String outputDir) throws Exception{
		this.numThreads = numThreads;
		numRealIterations = 0;
		
		// The prior sums are set here, not in initialization, and the estimators below need them.
		this.sumAlpha = this.alpha * (this.numTopics + this.numClasses);
		this.sumBeta = this.beta * this.numUniqueWords;
		this.sumGamma = this.gamma * this.numClasses;
		// Only classes with non-zero eta add to sumEta.
		this.sumEta = 0;
		for(int c = 0; c < eta.length; c++){
			this.sumEta += eta[c];
		}
		
		System.out.println("Gibbs sampling started " + "(Iterations: " + numIterations + ", Threads: " + numThreads + ")");
		STTMCoreThread[] threads = new STTMCoreThread[numThreads];
		
		for(int i = 0; i < numIterations; i++){
			System.out.println("  - Iteration " + i);
			long startTime = (new Date()).getTime();
			// New thread objects are made every iteration because a Java Thread can be started
			// only once.
			for(int threadId = 0; threadId < numThreads; threadId++){
				threads[threadId] = new STTMCoreThread(threadId);
			}
			for(int threadId = 0; threadId < numThreads; threadId++){
				threads[threadId].start();
			}
			// Joining all threads ensures the sweep is complete before timing, intermediate output
			// or the next sweep.
			for(int threadId = 0; threadId < numThreads; threadId++){
				try{
					threads[threadId].join();
				}catch(InterruptedException exception){
					exception.printStackTrace();
					throw exception;
				}
			}
			
			long endTime = (new Date()).getTime();
			// The remaining-time estimate scales this iteration's time. E.g. 2.5 s at i = 0 of 100
			// gives 2.5 * 99 / 60 = 4 minutes, printed as "0h 4m".
			double seconds = (int)(endTime - startTime) / (double)1000;
			int minutes = (int)(seconds * (numIterations - i - 1) / 60);
			System.out.println("    Iteration " + i + " took " + seconds + "s. "
					+ "(Estimated Time: " + (minutes/60) + "h " + (minutes%60) + "m)");
			numRealIterations = i + 1;
			
			// Writes snapshots every tmpOutIterations iterations but skips the last one. E.g. -i
			// 100 -to 30 writes at 30, 60 and 90, and main writes the final files.
			if(tmpOutIterations > 0 && outputDir != null && numRealIterations % tmpOutIterations == 0 && numRealIterations < numIterations){
				this.Phi = STTM_SP_GL_Util.calculatePhi(this.N_TW, this.sumTW, this.beta, this.sumBeta);
				this.Theta = STTM_SP_GL_Util.calculateTheta(this.N_CT, this.sumCT, this.alpha, this.sumAlpha);
				this.Pi = STTM_SP_GL_Util.calculatePi(this.N_CC, this.sumCC, this.gamma, this.sumGamma);
				this.lambda = STTM_SP_GL_Util.calculateLambda(this.N_0C, this.sum0C, this.eta, this.sumEta);
				this.generateOutputFiles(outputDir);
			}
		}
		System.out.println("Gibbs sampling terminated.");
		
		// Final distributions from the counts left by the last iteration; numRealIterations
		// already holds the count used in file names.
		this.Phi = STTM_SP_GL_Util.calculatePhi(this.N_TW, this.sumTW, this.beta, this.sumBeta);
		this.Theta = STTM_SP_GL_Util.calculateTheta(this.N_CT, this.sumCT, this.alpha, this.sumAlpha);
		this.Pi = STTM_SP_GL_Util.calculatePi(this.N_CC, this.sumCC, this.gamma, this.sumGamma);
		this.lambda = STTM_SP_GL_Util.calculateLambda(this.N_0C, this.sum0C, this.eta, this.sumEta);
	}
	
	private class STTMCoreThread extends Thread{
		private int threadId;
		
		public STTMCoreThread(int threadId){
			this.threadId = threadId;
		}
		
		@Override
		public void run(){
			try{
				// Integer division splits sequences evenly. E.g. 10 sequences and 3 threads give
				// index ranges 0..2, 3..5 and 6..9. Every thread builds keys from the same sorted
				// key set, so the ranges never overlap.
				int startSeq = threadId * docSeqs.size() / numThreads;
				int endSeq = (threadId + 1) * docSeqs.size() / numThreads - 1;
				Object[] keys = docSeqs.keySet().toArray();
				
				for(int s = startSeq; s <= endSeq; s++){
					// Sampling topics
					for(TMDocument doc : docSeqs.get(keys[s])){
						sampleTopic(doc);
					}
				}
				for(int s = startSeq; s <= endSeq; s++){
					// Sampling classes
					if(seqLabels == null){
						sampleClass(docSeqs.get(keys[s]), null);
					}else{
						sampleClass(docSeqs.get(keys[s]), seqLabels.get(keys[s]));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				System.exit(1);
			}
		}
	}
	
	/**
	 * Synchronized on the model, so a whole document's topic updates never interleave with another
	 * thread's updates.
	 */
	private synchronized void sampleTopic(TMDocument doc){
		int classNo = doc.getClassNo();
		double[] probTable = new double[this.numTopics + this.numClasses];
		
		for(TMWord word : doc.getWords()){
			int oldTopic = word.getTopic();
			int wordNo = word.wordNo;
			
			// Reduce the counters of the old topic
			this.N_CT.decValue(classNo, oldTopic);
			this.N_TW.decValue(oldTopic, wordNo);
			this.sumTW[oldTopic]--;
			
			// Sampling a new topic
			double sumProb = 0;
			// Unnormalized weight (N_CT + alpha) * (N_TW + beta) / (sumTW + sumBeta). The
			// class-side denominator is the same for every topic, so it is omitted. Masked topics
			// are skipped and keep stale table entries.
			for(int t = 0; t < this.numTopics + this.numClasses; t++){
				if(this.topicMask[classNo][t]){
					probTable[t] = 1;
					probTable[t] *= this.N_CT.getValue(classNo, t) + this.alpha;
					probTable[t] *= (this.N_TW.getValue(t,wordNo) + this.beta) / (this.sumTW[t] + this.sumBeta);
					sumProb += probTable[t];
				}
			}
			
			int newTopic = -1;
			// Roulette draw over allowed topics. E.g. weights 0.2, 0.5, 0.3 and randNo 0.6 give
			// pointer 0.2, then 0.7 ≥ 0.6, so topic 1.
			double randNo = Math.random() * sumProb;
			double pointer = 0;
			for(int t = 0; t < this.numTopics + this.numClasses; t++){
				if(this.topicMask[classNo][t]){
					pointer += probTable[t];
					if(pointer >= randNo){
						newTopic = t;
						break;
					}
				}
			}
			
			// Set the new topic
			this.N_CT.incValue(classNo, newTopic);
			this.N_TW.incValue(newTopic, wordNo);
			this.sumTW[newTopic]++;
			word.setTopic(newTopic);
		}
	}
	
	/**
	 * For each document in order, this removes the document's transitions, word counts and label.
	 * It scores every class in log10 by adding the document's counts for that class, then removing
	 * them again. It then draws a class and re-adds everything under the chosen class.
	 */
	private synchronized void sampleClass(List<TMDocument> docSeq, Integer label) throws Exception {
		int prevClassNo = -1;
		for(int d = 0; d < docSeq.size(); d++){
			TMDocument doc = docSeq.get(d);
			int oldClassNo = doc.getClassNo();
			
			// Decrease old class counters
			if(d == 0){
				this.N_0C[oldClassNo]--;
				this.sum0C--;
			}else{
				this.N_CC.decValue(prevClassNo, oldClassNo);
				this.sumCC[prevClassNo]--;
			}
			// The outgoing transition uses the next document's current class, which is itself
			// resampled in the next step.
			if(d != docSeq.size() - 1){
				this.N_CC.decValue(oldClassNo, docSeq.get(d + 1).getClassNo());
				this.sumCC[oldClassNo]--;
			}
			
			// Decrease topic-class counters
			for(TMWord word : doc.getWords()){
				this.N_CT.decValue(oldClassNo, word.getTopic());
				this.sumCT[oldClassNo]--;
			}
			
			// The old class's label mean and variance are recomputed without this document, so its
			// own label does not favour its old class.
			this.stateLabels.get(oldClassNo).remove(doc.getDocId());
			this.mu[oldClassNo] = estimateMean(stateLabels.get(oldClassNo).values());
			this.sigma2[oldClassNo] = estimateVar(this.mu[oldClassNo], stateLabels.get(oldClassNo).values());
			
			// Sampling a new class
			double[] probTable = new double[this.numClasses];
			for(int c = 0; c < this.numClasses; c++){
				probTable[c] = 0;
				for(TMWord word : doc.getWords()){
					// Words are added one at a time, so repeated topics in the document see
					// growing counts. E.g. two words of topic 3 give (N + alpha) / (S + sumAlpha)
					// times (N + 1 + alpha) / (S + 1 + sumAlpha).
					probTable[c] += Math.log10((this.N_CT.getValue(c, word.getTopic()) + alpha) / (this.sumCT[c] + this.sumAlpha));
					this.N_CT.incValue(c, word.getTopic());
					this.sumCT[c]++;
				}
				if(d == 0){
					// The start denominator sum0C + sumEta is the same for every candidate class,
					// so only the numerator is used.
					probTable[c] += Math.log10(this.N_0C[c] + this.eta[c]);
					this.N_0C[c]++;
					this.sum0C++;
				}else{
					probTable[c] += Math.log10(this.N_CC.getValue(prevClassNo, c) + gamma);
					// The incoming transition prev→c is counted before scoring the outgoing one.
					// When prev, c and the next class are equal, the second self-transition then
					// sees the first.
					this.N_CC.incValue(prevClassNo, c);
					this.sumCC[prevClassNo]++;
				}
				
				if(d != docSeq.size() - 1){
					// The outgoing denominator depends on the candidate class c, so it must stay
					// in.
					probTable[c] += Math.log10((this.N_CC.getValue(c, docSeq.get(d+1).getClassNo()) + this.gamma) / (this.sumCC[c] + this.sumGamma));
				}else{
					// The exit factor applies only to the last document: rho for unlabeled
					// sequences, rho0 for label 0, rho1 for any other label.
					if(label == null){
						probTable[c] += Math.log10(this.rho[c]);
					}else if(label == 0){
						probTable[c] += Math.log10(this.rho0[c]);
					}else{
						probTable[c] += Math.log10(this.rho1[c]);
					}
				}
				double g = gaussian(doc.getLabel(), this.mu[c], this.sigma2[c]);
				// A density that underflows to 0 is replaced by the smallest positive double,
				// giving a finite log10 of about -323.3 instead of negative infinity.
				if(g == 0){
					probTable[c] += Math.log10(Double.MIN_VALUE);
				}else{
					probTable[c] += Math.log10(g);
				}
				// Prints the factors of a NaN score to standard error; sampling continues.
				if(Double.isNaN(probTable[c])){
					System.err.println("doc:" + doc.getDocId());
					System.err.print("N_CT denom:" + (this.sumCT[c] + this.sumAlpha));
					for(TMWord word : doc.getWords()){
						System.err.print("[" + word.getWordNo() + "]" + (this.N_CT.getValue(c, word.getTopic()) + alpha) + " ");
					}
					System.err.println();
					if(d == 0){
						System.err.println("N_0C:" + (this.N_0C[c] + this.eta[c]));
					}else{
						System.err.println("N_CC:" + this.N_CC.getValue(prevClassNo, c) + this.gamma);
					}
					if(d != docSeq.size() - 1){
						System.err.println("N_CC2:" + (this.N_CC.getValue(c, docSeq.get(d+1).getClassNo()) + this.gamma) + ", sum:" + (this.sumCC[c] + this.sumGamma));
					}else{
						if(label == null){
							System.err.println("rho:" + this.rho[c]);
						}else if(label == 0){
							System.err.println("rho0:" + this.rho0[c]);
						}else{
							System.err.println("rho1:" + this.rho1[c]);
						}
					}
					System.err.println("g:" + g);
				}
				
				// Reverse update
				for(TMWord word : doc.getWords()){
					this.N_CT.decValue(c, word.getTopic());
					this.sumCT[c]--;
				}
				if(d == 0){
					this.N_0C[c]--;
					this.sum0C--;
				}else{
					this.N_CC.decValue(prevClassNo, c);
					this.sumCC[prevClassNo]--;
				}
			}
			// Subtracting the largest log10 score before exponentiating makes the best class 1 and
			// avoids underflow. E.g. scores -400 and -402 become 1 and 0.01.
			Double maxProb = null;
			for(int c = 0; c < this.numClasses; c++){
				if(maxProb == null || probTable[c] > maxProb){
					maxProb = probTable[c];
				}
			}
			double sumProb = 0;
			for(int c = 0; c < this.numClasses; c++){
				probTable[c] = Math.pow(10, (probTable[c] - maxProb));
				sumProb += probTable[c];
			}
			
			int newClassNo = -1;
			double randNo = Math.random() * sumProb;
			double pointer = 0;
			for(int c = 0; c < this.numClasses; c++){
				pointer += probTable[c];
				if(pointer >= randNo){
					newClassNo = c;
					break;
				}
			}
			
			// Increase new counters
			if(d == 0){
				this.N_0C[newClassNo]++;
				this.sum0C++;
			}else{
				this.N_CC.incValue(prevClassNo, newClassNo);
				this.sumCC[prevClassNo]++;
			}
			if(d != docSeq.size() - 1){
				this.N_CC.incValue(newClassNo, docSeq.get(d + 1).getClassNo());
				this.sumCC[newClassNo]++;
			}
			for(TMWord word : doc.getWords()){
				this.N_CT.incValue(newClassNo, word.getTopic());
				this.sumCT[newClassNo]++;
			}
			
			// The document's label joins its new class, and that class's statistics are refreshed
			// before the next document is scored.
			this.stateLabels.get(newClassNo).put(doc.getDocId(), doc.getLabel());
			this.mu[newClassNo] = estimateMean(stateLabels.get(newClassNo).values());
			this.sigma2[newClassNo] = estimateVar(this.mu[newClassNo], stateLabels.get(newClassNo).values());
			doc.setClassNo(newClassNo);
			prevClassNo = newClassNo;
		}
	}
	
	/**
	 * Normal density at x. E.g. x = mu and sigma2 = 1 gives 1 / sqrt(2π), about 0.399.
	 */
	public double gaussian(double x, double mu, double sigma2){
		return 1.0 / Math.sqrt(2 * Math.PI * sigma2) * Math.exp(-(x - mu) * (x - mu) / (2 * sigma2));
	}

	public double estimateMean(Collection<Double> values){
		// An empty class has mean 0.
		if(values.size() == 0){
			return 0;
		}else{
			double sum = 0;
			for(double v : values){
				sum += v;
			}
			return sum / values.size();
		}
	}

	public double estimateVar(double mean, Collection<Double> values){
		// Fewer than two labels give the prior ratio sigma2beta / (sigma2alpha - 1).
		if(values.size() <= 1){
			return this.sigma2beta / (this.sigma2alpha - 1);
		}else{
			double var = 0;
			for(double v : values){
				var += (v - mean) * (v - mean);
			}
			// Computes (sigma2beta + sumSq / 2) / (sigma2alpha + n / 2 - 1). E.g. labels 1 and 3
			// with mean 2 give sumSq 2 and (1 + 1) / (100000 + 1 - 1) = 2e-5.
			var = (this.sigma2beta + var / 2) / (this.sigma2alpha + values.size() / 2.0 - 1);
			return var;
		}
	}
		
	/**
	 * Writes every result file under a prefix built from the settings. It reads Phi, Theta, Pi and
	 * lambda, so these must be computed first.
	 */
	public void generateOutputFiles(String dir) throws Exception {
		// E.g. 10 topics, 2 classes, initial class 0, alpha 0.1, beta 0.01, gamma 0.1, eta 1.0 and
		// 100 iterations give "STTM_SP_GL-T10-C2-IC0,-A0.1-B0.01-G0.1-E1.0-I100". Each listed
		// class is followed by a comma.
		String prefix = "STTM_SP_GL-T" + numTopics + "-C" + numClasses;
		if(initClasses != null){
			prefix += "-IC";
			for(int c : initClasses){
				prefix += c + ",";
			}
		}
		if(posClasses != null){
			prefix += "-PC";
			for(int c : posClasses){
				prefix += c + ",";
			}
			prefix += "-NC";
			for(int c : negClasses){
				prefix += c + ",";
			}
		}else{
			if(finalClasses != null){
				prefix += "-FC";
				for(int c : finalClasses){
					prefix += c + ",";
				}
			}
		}
		prefix += "-A" + alpha + "-B" + beta + "-G" + gamma + "-E" + symmEta + "-I" + numRealIterations;
		
		// Write the Phi (topic-word distribution)
		System.out.println("Writing Phi...");
		PrintFileWriter out = new PrintFileWriter(dir + "/" + prefix + "-Phi.csv");
		for(int t = 0; t < this.numTopics + this.numClasses; t++){
			out.print(",T" + t);
		}
		out.println();
		// One row per vocabulary word and one column per topic slot, including the class-specific
		// topics.
		for(int w = 0; w < this.wordList.size(); w++){
			out.print(CSV.quote(this.wordList.get(w)));
			for(int t = 0; t < this.numTopics + this.numClasses; t++){
				out.print("," + this.Phi.getValue(t, w));
			}
			out.println();
		}
		out.close();
		
		// Write the Theta (class-topic distribution)
		System.out.println("Writing Theta...");
		out = new PrintFileWriter(dir + "/" + prefix + "-Theta.csv");
		for(int t = 0; t < this.numTopics + this.numClasses; t++){
			out.print(",T" + t);
		}
		out.println();
		for(int c = 0; c < this.numClasses; c++){
			out.print("Class" + c);
			for(int t = 0; t < this.numTopics + this.numClasses; t++){
				out.print("," + this.Theta.getValue(c, t));
			}
			out.println();
		}
		out.close();
		
		// Write the Document Topic Distribution
		System.out.println("Writing Document Topic Distribution...");
		out = new PrintFileWriter(dir + "/" + prefix + "-DocTopicDist.csv");
		for(int t = 0; t < this.numTopics + this.numClasses; t++){
			out.print(",T" + t);
		}
		out.println();
		// Rows follow docList order, so ids kept in the list but removed from the documents map
		// are still visited.
		for(String docId : docList){
			TMDocument doc = documents.get(docId);
			double[] topicDist = STTM_SP_GL_Util.calculateTopicDist(doc, this.numTopics + this.numClasses, this.alpha, this.sumAlpha);
			out.print(docId);
			for(int t = 0; t < this.numTopics + this.numClasses; t++){
				out.print("," + topicDist[t]);
			}
			out.println();
		}
		out.close();
		
		// Write the Pi (class-class transition distribution)
		System.out.println("Writing Pi...");
		out = new PrintFileWriter(dir + "/" + prefix + "-Pi.csv");
		for(int c = 0; c < numClasses; c++){
			out.print(",Class" + c);
		}
		// The first row holds the start distribution lambda. Each class row then holds its
		// transitions to every class, followed by its rho exit flag.
		out.println(",Exit");
		out.print("Init");
		for(int c = 0; c < numClasses; c++){
			out.print("," + this.lambda[c]);
		}
		out.println();
		for(int c1 = 0; c1 < numClasses; c1++){
			out.print("Class" + c1);
			for(int c2 = 0; c2 < numClasses; c2++){
				out.print("," + this.Pi.getValue(c1, c2));
			}
			out.println("," + this.rho[c1]);
		}
		out.close();
		
		// Write mu & sigma2
		System.out.println("Writing mu & sigma2...");
		out = new PrintFileWriter(dir + "/" + prefix + "-mu_sigma2.csv");
		for(int c = 0; c < numClasses; c++){
			out.print(",Class" + c);
		}
		out.print("\nmu");
		for(int c = 0; c < numClasses; c++){
			out.print("," + this.mu[c]);
		}
		out.print("\nsigma2");
		for(int c = 0; c < numClasses; c++){
			out.print("," + this.sigma2[c]);
		}
		out.println();
		out.close();
		
		// Write the most probable words
		System.out.println("Writing the most probable words...");
		out = new PrintFileWriter(dir + "/" + prefix + "-ProbWords.csv");
		for(int t = 0; t < this.numTopics + this.numClasses; t++){
			out.print("T" + t + ",");
		}
		out.println();
		int[][] wordIndices = new int[this.numTopics + this.numClasses][this.numProbWords];
		for(int t = 0; t < this.numTopics + this.numClasses; t++){
			// For each topic, keeps the indices of its highest-probability words from Phi, up to
			// numProbWords.
			Vector<Integer> sortedIndexList = this.Phi.getSortedRowIndex(t, this.numProbWords);
			for(int w = 0; w < sortedIndexList.size(); w++){
				wordIndices[t][w] = sortedIndexList.get(w);
			}
		}
		// Rows stop at the vocabulary size when it is below numProbWords. Each cell shows a word
		// and its probability to three decimals.
		for(int w = 0; w < Math.min(this.numProbWords, this.wordList.size()); w++){
			for(int t = 0; t < this.numTopics + this.numClasses; t++){
				int index = wordIndices[t][w];
				out.print(CSV.quote(this.wordList.get(index) + " (" + String.format("%.3f", this.Phi.getValue(t, index)) + ")") + ",");
			}
			out.println();
		}
		out.close();
		
		// Write the document-class mapping
		System.out.println("Writing the document-class mapping...");
		out = new PrintFileWriter(dir + "/" + prefix + "-DocClassMap.txt");
		for(String docId : docList){
			// Writes NULL for ids in docList with no document in the map, such as those from
			// removed one-document sequences.
			out.println(docId + "\t" + (documents.get(docId) == null ? "NULL" : documents.get(docId).getClassNo()));
		}
		out.close();
		
		// For Gephi
		System.out.println("Writing Gephi input files...");
		// Node size is each class's share of (sequence, class) pairs times 20, counting a class
		// once per sequence. E.g. sequences with classes {0, 1} and {0} give 2/3*20 and 1/3*20.
		TreeMap<Integer, Integer> classCnt = new TreeMap<Integer, Integer>();
		int classCntSum = 0;
		for(String seqId : docSeqs.keySet()){
			TreeSet<Integer> classSet = new TreeSet<Integer>();
			for(TMDocument doc : docSeqs.get(seqId)){
				classSet.add(doc.getClassNo());
			}
			for(int classNo : classSet){
				if(!classCnt.containsKey(classNo)){
					classCnt.put(classNo, 1);
				}else{
					classCnt.put(classNo, classCnt.get(classNo) + 1);
				}
				classCntSum++;
			}
		}
		// Adds numClasses extra size-0 nodes, numbered numClasses + c; their edges below carry the
		// start probability lambda[c] into class c.
		for(int classNo = 0; classNo < numClasses; classNo++){
			classCnt.put(classNo + numClasses, 0);
		}
		out = new PrintFileWriter(dir + "/" + prefix + "-Gephi_Node.csv");
		out.println("Id,Label,Size");
		for(int classNo : classCnt.keySet()){
			out.println(classNo + ",Class " + classNo + "," + (1.0*classCnt.get(classNo)/classCntSum*20));
		}
		out.close();
		out = new PrintFileWriter(dir + "/" + prefix + "-Gephi_Edge.csv");
		out.println("Source,Target,Weight");
		for(int c1 = 0; c1 < numClasses; c1++){
			for(int c2 = 0; c2 < numClasses; c2++){
				out.println(c1 + "," + c2 + "," + this.Pi.getValue(c1, c2));
			}
		}
		for(int classNo = 0; classNo < numClasses; classNo++){
			out.println((classNo + numClasses) + "," + classNo + "," + this.lambda[classNo]);
		}
		out.close();
	}
}
