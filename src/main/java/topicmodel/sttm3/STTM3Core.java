/*
 * Trains a sequence topic model by Gibbs sampling. Each document in an action sequence carries a
 * hidden class and each of its words a topic; a class weights topics, and a class together with
 * the action taken after a document sets the odds for the next document's class. main loads the
 * word list, document list, documents, action sequences, optional sequence labels, a config that
 * maps keyword groups to allowed class ranges, and the action names. It then calls initialization,
 * gibbsSampling and generateOutputFiles, in that order. The count matrices and their row sums are
 * the shared state: initialization fills them from random assignments, and sampling threads update
 * them under the object's lock. generateOutputFiles reads Phi, Theta, Pi and lambda, which only
 * gibbsSampling sets, so it must run after sampling.
 */
package topicmodel.sttm3;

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

public class STTM3Core {
	/**
	 * numClasses is one more than the highest state named in any config range, so class numbers
	 * run from 0 to numClasses - 1.
	 */
	private int numUniqueWords, numTopics, numClasses, numThreads;
	private int numRealIterations;
	private List<String> wordList = null, docList = null;
	
	/**
	 * How many top words per topic go into the ProbWords file; it also sizes wordIndices.
	 */
	private int numProbWords = 100;
	
	// You can use the following parameters to set the additive co-efficients in prior distributions
	private double alpha, sumAlpha;		// Parameter for document-topic distribution
	private double beta, sumBeta;		// Parameter for topic-word distribution
	private double gamma, sumGamma;		// Parameter for document class distribution
	private double symmEta;
	/**
	 * Set in initialization: symmEta for every class, or only for initClasses with 0 elsewhere. In
	 * sampleClass a class with eta 0 and no first-step count scores log10(0) = -Infinity, so it
	 * can never be drawn for a first document.
	 */
	private double[] eta;		        // Parameter for initial class distribution
	private double sumEta;
	public DoubleMatrix Phi, Theta;		// Multinomial parameters (topic-word and class-topic)
	public Vector<DoubleMatrix> Pi;		// Multinomial action distribution (C matrices of size A x C)
	public double[][] lambda;			// Multinomial init class distribution (A x C)
	/**
	 * A class with rho 1 may end a sequence and a class with 0 may not, because log10(0) removes
	 * it at the last position. rho0 marks posClasses and is used for label 0; rho1 marks
	 * negClasses and is used for any other label.
	 */
	public double[] rho, rho0, rho1;	// Multinomial generation probability for the last symbol in each sequence
	
	public Vector<Integer> initClasses = null, finalClasses = null, posClasses = null, negClasses = null;

    /**
     * Each sum array holds row totals that must stay equal to the matrix rows: sumCT[c] is the sum
     * of N_CT row c, sumTW[t] the sum of N_TW row t, sumCAC[c][a] the sum of row a of
     * N_CAC.get(c), and sum0AC[a] the sum of N_0AC[a].
     */
    private IntegerMatrix N_CT, N_TW;	        // Class-topic and topic-word counts
    private Vector<IntegerMatrix> N_CAC;	        // N_CAC.get(c)(a, c') is the number of times in class c that action a is followed by a transition to class c'
    private int[][] N_0AC;		// N_0AC[a][c] is the number of times at first timestep that action a is followed by a transition to class c
	private int[] sumCT, sumTW;
	private int[][] sumCAC;
	private int[] sum0AC;
	
	private String configStr = null;
	
	private Map<String, TMDocument> documents;
	private TreeMap<String, Vector<TMDocument>> docSeqs;
	private TreeMap<String, Integer> seqLabels = null;
	/**
	 * docGroupMap gives each document's group; the group decides its allowed states in
	 * groupStatesMap and whether its words take topics in groupTopicsMap.
	 */
	private TreeMap<String, String> docGroupMap;
	private TreeMap<String, Integer> groupKeywordIndexMap;
	private TreeMap<String, TreeSet<Integer>> groupStatesMap;
	private TreeMap<String, Boolean> groupTopicsMap;
	
	/**
	 * docActionMap holds the action that follows each document. docPrevActionMap holds an entry
	 * only for the first document of each sequence: the action that came before the sequence.
	 */
	private TreeMap<String, Integer> docActionMap, docPrevActionMap;
	private Vector<String> actions;
	/**
	 * gibbsSampling rethrows this after all threads of an iteration have joined.
	 */
	private volatile Exception threadException;	// Set by a sampling thread that failed
	
	/**
	 * Arguments come in "-flag value" pairs, and unknown flags are skipped. alpha, beta and gamma
	 * have no usable default, so -a, -b and -g must be given.
	 */
	public static void main(String[] args) throws Exception {
		int numTopics = 10, numIterations = 100, tmpOutIterations = -1, numClasses = -1, numThreads = 1;
		String inputDir = null, outputDir = null;
		double alpha = -1, beta = -1, gamma = -1, symmEta = 1;
		
		Vector<Integer> initClasses = null, finalClasses = null, posClasses = null, negClasses = null;
		
		String initClassesStr = null, finalClassesStr = null, posClassesStr = null, negClassesStr = null;
		
		String configFileName = "Config.txt";
		String wordListFileName = "WordList.txt";
		String docListFileName = "DocumentList.txt";
		String seqsFileName = "ActionSeqs.txt";
		String actionsFileName = "Actions.txt";
		String seqLabelsFileName = "labels.txt";
		
		// Only whole pairs are read; with 5 arguments the loop reads two pairs and ignores the
		// fifth.
		for (int i = 0; i < args.length / 2; i++) {
			String option = args[2 * i];
			String value = args[2 * i + 1];
			
			if (option.equals("-t")){
				numTopics = Integer.valueOf(value);
			}else if (option.equals("-i")){
				numIterations = Integer.valueOf(value);
			}else if (option.equals("-to")){
				tmpOutIterations = Integer.valueOf(value);
			}else if (option.equals("-th")){
				numThreads = Integer.valueOf(value);
			}else if (option.equals("-conf")){
				configFileName = value;
			}else if (option.equals("-d")){
				// Turns backslashes into slashes and strips one trailing slash, so "C:\data\"
				// becomes "C:/data" before file names are appended with "/".
				inputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			}else if (option.equals("-o")){
				outputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			}else if (option.equals("-a")){
				alpha = Double.valueOf(value);
			}else if (option.equals("-b")){
				beta = Double.valueOf(value);
			}else if (option.equals("-g")){
				gamma = Double.valueOf(value);
			}else if (option.equals("-e")){
				symmEta = Double.valueOf(value);
			}else if (option.equals("-ic")){
				initClassesStr = value;
			}else if (option.equals("-fc")){
				finalClassesStr = value;
			}else if (option.equals("-pc")){
				posClassesStr = value;
			}else if (option.equals("-nc")){
				negClassesStr = value;
			}
		}
		
		if (inputDir == null)
			inputDir = ".";
		if (outputDir == null)
			outputDir = new String(inputDir);
		
		// Class lists are slash-separated numbers, for example "0/3" gives [0, 3].
		if (initClassesStr != null){
			initClasses = new Vector<Integer>();
			String[] tokens = initClassesStr.split("/");
			for (int t = 0; t < tokens.length; t++)
				initClasses.add(Integer.valueOf(tokens[t]));
		}
		
		// Positive and negative classes take precedence; when both are given, -fc is ignored.
		if (posClassesStr != null && negClassesStr != null){
			posClasses = new Vector<Integer>();
			String[] tokens = posClassesStr.split("/");
			for (int t = 0; t < tokens.length; t++)
				posClasses.add(Integer.valueOf(tokens[t]));
			
			negClasses = new Vector<Integer>();
			tokens = negClassesStr.split("/");
			for (int t = 0; t < tokens.length; t++)
				negClasses.add(Integer.valueOf(tokens[t]));
		}else if (finalClassesStr != null){
			finalClasses = new Vector<Integer>();
			String[] tokens = finalClassesStr.split("/");
			for (int t = 0; t < tokens.length; t++)
				finalClasses.add(Integer.valueOf(tokens[t]));
		}
		
		if (! new File(inputDir).exists())
			throw new Exception("There's no such input directory as " + inputDir);
		if (! new File(outputDir).exists())
			throw new Exception("There's no such output directory as " + outputDir);
		if (alpha <= 0)
			throw new Exception("Alpha should be specified as a positive real number.");
		if (beta <= 0)
			throw new Exception("Beta should be specified as a positive real number.");
		if (gamma <= 0)
			throw new Exception("Gamma should be specified as a positive real number.");
		if (symmEta <= 0)
			throw new Exception("Eta should be specified as a positive real number.");
		if ((posClassesStr != null && negClassesStr == null) || (posClassesStr == null && negClassesStr != null))
			throw new Exception("One of posClasses and negClasses is null.");
		
		
		/* Loading WordList */
		Vector<String> wordList = new Vector<String>();
		// A word's position in this list is its word number, used as the N_TW column and the Phi
		// row.
		BufferedReader wordListFile = new BufferedReader(new FileReader(new File(inputDir + "/" + wordListFileName)));
		String line;
		while ((line = wordListFile.readLine()) != null)
			if (line != "")
				wordList.add(line);
		wordListFile.close();
		
		/* Loading DocumentList */
		Vector<String> docList = new Vector<String>();
		// This list fixes the row order of the per-document output files.
		BufferedReader docListFile = new BufferedReader(new FileReader(new File(inputDir + "/" + docListFileName)));
		while ((line = docListFile.readLine()) != null)
			if (!line.isEmpty())
				docList.add(line);
		docListFile.close();
		
		/* Load documents */
		TreeMap<String, TMDocument> documents = TMDocument.loadDocs(inputDir);
		
		/* Load action sequence data */
		TreeMap<String, Vector<TMDocument>> docSeqs = new TreeMap<String, Vector<TMDocument>>();
		TreeMap<String, Integer> docActionMap = new TreeMap<String, Integer>(), docPrevActionMap = new TreeMap<String, Integer>();
		BufferedFileReader seqsFile = new BufferedFileReader(inputDir + "/" + seqsFileName);
		while (seqsFile.nextLine()){
			String[] tokens = seqsFile.readLine().split("\t");
			Vector<TMDocument> docSeq = new Vector<TMDocument>();
			// Field 1 holds the action that comes before the sequence and is stored under the id
			// of the sequence's first loaded document, which is the position where the first-step
			// transition reads it.
			// After the sequence id and the prior action, the fields alternate between a document
			// id and the action that follows it; ids missing from the loaded documents are
			// skipped.
			for (int t = 1; t < tokens.length / 2; t++){
				TMDocument doc = documents.get(tokens[t * 2]);
				if (doc != null){
					if (docSeq.isEmpty())
						docPrevActionMap.put(tokens[t * 2], Integer.valueOf(tokens[1]));
					docSeq.add(doc);
					docActionMap.put(tokens[t * 2], Integer.valueOf(tokens[t * 2 + 1]));
				}
			}
			// Sequences with no loaded document are dropped; a repeated sequence id replaces the
			// earlier entry.
			if (docSeq.size() > 0)
				docSeqs.put(tokens[0], docSeq);
		}
		seqsFile.close();
		
		TreeMap<String, Integer> seqLabels = null;
		// Labels are read only in pos/neg mode; each line is a sequence id, a tab, then an integer
		// label.
		if (posClasses != null){
			seqLabels = new TreeMap<String, Integer>();
			BufferedFileReader seqLabelsFile = new BufferedFileReader(inputDir + "/" + seqLabelsFileName);
			while (seqLabelsFile.nextLine()){
				String[] tokens = seqLabelsFile.readLine().split("\t");
				seqLabels.put(tokens[0], Integer.valueOf(tokens[1]));
			}
			seqLabelsFile.close();
		}
		
		/* Load config file */
		String configStr = "";
		TreeMap<String, Integer> groupKeywordIndexMap = new TreeMap<String, Integer>();
		TreeMap<String, TreeSet<Integer>> groupStatesMap = new TreeMap<String, TreeSet<Integer>>();
		TreeMap<String, Boolean> groupTopicsMap = new TreeMap<String, Boolean>();
		
		BufferedFileReader configFile = new BufferedFileReader(inputDir + "/" + configFileName);
		while (configFile.nextLine()){
			line = configFile.readLine();
			String[] tokens = line.split("\t");
			String[] stateTokens = tokens[1].split("-");
			String group = tokens[0];
			
			// A keyword missing from the word list keeps index -1, so no document is ever assigned
			// to it.
			int keywordIndex = -1;
			if (! group.equals("##OTHERS##"))
				keywordIndex = wordList.indexOf(group);
			if (! group.equals("##OTHERS##") && keywordIndex == -1)
				System.err.println("Error: keyword is not in the voca: " + group);
			groupKeywordIndexMap.put(group, keywordIndex);
			
			groupStatesMap.put(group, new TreeSet<Integer>());
			for (int s = Integer.valueOf(stateTokens[0]); s <= Integer.valueOf(stateTokens[1]); s++){
				groupStatesMap.get(group).add(s);
				if (s + 1 > numClasses)
					numClasses = s + 1;
			}
			
			// Any value other than "Y" is treated as N after the warning.
			if (! tokens[2].equals("Y") && ! tokens[2].equals("N"))
				System.err.println("Error: config file has an invalid value: " + line);
			boolean hasTopicDist = tokens[2].equals("Y");
			groupTopicsMap.put(group, hasTopicDist);
			
			configStr += line + "\n";
		}
		configFile.close();
		
		// Each document joins the first group, in the TreeMap's alphabetical order of group names,
		// whose keyword it contains, and that keyword is removed from its words so it adds no
		// topic counts. Documents with no keyword go to ##OTHERS##. That group therefore needs a
		// config line, since later lookups of its states and topic flag would otherwise get null.
		TreeMap<String, String> docGroupMap = new TreeMap<String, String>();
		Counter<String> groupCount = new Counter<String>();
		for (Map.Entry<String, TMDocument> entry : documents.entrySet()){
			TMDocument doc = entry.getValue();
			Map<Integer, Integer> wordCount = doc.getWordCount();
			boolean hasType = false;
			for (Map.Entry<String, Integer> groupKeywordEntry : groupKeywordIndexMap.entrySet())
				if (groupKeywordEntry.getValue() != -1 && wordCount.containsKey(groupKeywordEntry.getValue())){
					docGroupMap.put(entry.getKey(), groupKeywordEntry.getKey());
					groupCount.increase(groupKeywordEntry.getKey());
					doc.removeWord(groupKeywordEntry.getValue());
					hasType = true;
					break;
				}
			if (! hasType){
				docGroupMap.put(entry.getKey(), "##OTHERS##");
				groupCount.increase("##OTHERS##");
			}
		}
		
		// The line position of each action is its action number, as used in the sequences file and
		// in the N_CAC and N_0AC rows.
		Vector<String> actions = new Vector<String>();
		BufferedFileReader actionsFile = new BufferedFileReader(inputDir + "/" + actionsFileName);
		while (actionsFile.nextLine())
			actions.add(actionsFile.readLine());
		actionsFile.close();
		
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
		System.out.println("Input Dir: " + inputDir);
		System.out.println("Output Dir: " + outputDir);
		
		System.out.println("Group Counts");
		for (Map.Entry<String, Double> entry : groupCount.entrySet())
			System.out.println(" - " + entry.getKey() + ": " + entry.getValue());
		
		// The calls must run in this order: counts exist only after initialization, and the
		// estimates written out exist only after gibbsSampling.
		STTM3Core core = new STTM3Core(configStr, numTopics, numClasses, initClasses, finalClasses, posClasses, negClasses, wordList, docList,
				documents, docSeqs, seqLabels, docGroupMap, groupKeywordIndexMap, groupStatesMap, groupTopicsMap, actions, docActionMap, docPrevActionMap,
				alpha, beta, gamma, symmEta);
		core.initialization();
		core.gibbsSampling(numIterations, tmpOutIterations, numThreads, outputDir);
		core.generateOutputFiles(outputDir);
	}
	
	public STTM3Core(String configStr, int numTopics, int numClasses, Vector<Integer> initClasses, Vector<Integer> finalClasses, Vector<Integer> posClasses, Vector<Integer> negClasses,
			List<String> wordList, List<String> docList, Map<String, TMDocument> documents, TreeMap<String, Vector<TMDocument>> docSeqs, TreeMap<String, Integer> seqLabels,
			TreeMap<String, String> docGroupMap, TreeMap<String, Integer> groupKeywordIndexMap, TreeMap<String, TreeSet<Integer>> groupStatesMap, TreeMap<String, Boolean> groupTopicsMap,
			Vector<String> actions, TreeMap<String, Integer> docActionMap, TreeMap<String, Integer> docPrevActionMap,
			double alpha, double beta, double gamma, double eta){
		// The maps and lists are kept as passed, so the document removal below also changes the
		// caller's documents and docSeqs.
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
		this.groupKeywordIndexMap = groupKeywordIndexMap;
		this.groupStatesMap = groupStatesMap;
		this.groupTopicsMap = groupTopicsMap;
		this.actions = actions;
		this.docActionMap = docActionMap;
		this.docPrevActionMap = docPrevActionMap;
		
		// With restricted initial classes, single-document sequences are dropped along with their documents
		if (initClasses != null){
			// Removed documents stay in docList, which is why the DocClassMap output writes NULL
			// for ids no longer in documents.
			System.err.println("Removing sequences whose length is 1");
			TreeSet<String> removeSeqId = new TreeSet<String>();
			for (String seqId : docSeqs.keySet())
				if (docSeqs.get(seqId).size() == 1)
					removeSeqId.add(seqId);
			for (String seqId : removeSeqId){
				for (TMDocument doc : docSeqs.get(seqId))
					documents.remove(doc.getDocId());
				docSeqs.remove(seqId);
			}
		}
	}
	
	/**
	 * Allocates the count matrices, sets the eta and rho priors, then gives every document a
	 * random class and every topic-bearing word a random topic, counting each assignment so the
	 * sums match the matrices before sampling starts.
	 */
	public void initialization() {
		N_CT = new IntegerMatrix(numClasses, numTopics);
		N_TW = new IntegerMatrix(numTopics, numUniqueWords);
		N_CAC = new Vector<IntegerMatrix>();
		for (int c = 0; c < numClasses; c++)
			N_CAC.add(new IntegerMatrix(actions.size(), numClasses));
		N_0AC = new int[actions.size()][numClasses];
		
		sumCT = new int[numClasses];
		sumTW = new int[numTopics];
		sumCAC = new int[numClasses][actions.size()];
		sum0AC = new int[actions.size()];
		
		// With symmEta 1 and initClasses [0, 2] over 4 classes, eta becomes [1, 0, 1, 0].
		eta = new double[numClasses];
		if (initClasses == null){
			for (int c = 0; c < eta.length; c++)
				eta[c] = symmEta;
		}else{
			for (int c : initClasses)
				eta[c] = symmEta;
		}
		
		// Without labels, every class may end a sequence unless finalClasses restricts it. In
		// pos/neg mode rho marks the union of both sets, and rho0 and rho1 mark each set.
		rho = new double[numClasses];
		if (posClasses == null){
			if (finalClasses == null){
				for (int c = 0; c < numClasses; c++)
					rho[c] = 1d;
			}else{
				for (int c : finalClasses)
					rho[c] = 1d;
			}
		}else{
			rho0 = new double[numClasses];
			rho1 = new double[numClasses];
			for (int c : posClasses){
				rho0[c] = 1d;
				rho[c] = 1d;
			}
			for (int c : negClasses){
				rho1[c] = 1d;
				rho[c] = 1d;
			}
		}
		
		// Each document draws its class uniformly from its group's states. The first document of a
		// sequence transitions from the pre-sequence action into N_0AC; each later one transitions
		// from the previous document's class and action into N_CAC.
		Random random = new Random();
		for (List<TMDocument> docSeq : docSeqs.values()){
			int prevClassNo = -1, prevAction = -1;
			for (int d = 0; d < docSeq.size(); d++){
				TMDocument doc = docSeq.get(d);
				Set<Integer> states = new TreeSet<Integer>(groupStatesMap.get(docGroupMap.get(doc.getDocId())));
				int action = docActionMap.get(doc.getDocId());
				if (d == 0)
					prevAction = docPrevActionMap.get(doc.getDocId());
				// initClasses must overlap every first document's group states; an empty set makes
				// nextInt(0) throw.
				if (d == 0 && initClasses != null)
					states.retainAll(initClasses);
				
				int newClassNo = new Vector<Integer>(states).get(random.nextInt(states.size()));
				doc.setClassNo(newClassNo);
				
				// Words of N groups get no topic and are never counted, so sampleTopic and
				// sampleClass skip them too.
				if (groupTopicsMap.get(docGroupMap.get(doc.getDocId()))){
					for (TMWord word : doc.getWords()){
						int newTopic = (int) (Math.random() * numTopics);
						word.setTopic(newTopic);
						N_CT.incValue(newClassNo, newTopic);
						sumCT[newClassNo]++;

						N_TW.incValue(newTopic, word.wordNo);
						sumTW[newTopic]++;
					}
				}
				
				if (d == 0){
					N_0AC[prevAction][newClassNo]++;
					sum0AC[prevAction]++;
				}else{
					N_CAC.get(prevClassNo).incValue(prevAction, newClassNo);
					sumCAC[prevClassNo][prevAction]++;
				}
				
				prevClassNo = newClassNo;
				prevAction = action;
			}
		}
	}

	/**
	 * Runs numIterations sweeps, each split across numThreads threads that resample topics and
	 * then classes over their share of sequences. It fills Phi, Theta, Pi and lambda from the
	 * final counts through STTM3Util.
	 */
	public void gibbsSampling(int numIterations, int tmpOutIterations, int numThreads, String outputDir) throws Exception {
		this.numThreads = numThreads;
		this.numRealIterations = 0;
		
		// These prior totals are the denominators' smoothing terms: with alpha 0.1 and 10 topics,
		// sumAlpha is 1.0. sumEta adds only the nonzero eta entries, so restricted initial classes
		// lower it.
		sumAlpha = alpha * numTopics;
		sumBeta = beta * numUniqueWords;
		sumGamma = gamma * numClasses;
		sumEta = 0; for (int c = 0; c < eta.length; c++) sumEta += eta[c];
		
		System.out.println("Gibbs sampling started (Iterations: " + numIterations + ", Threads: " + numThreads + ")");

		// A Thread can be started only once, so fresh thread objects are built each iteration.
		STTMCoreThread[] threads = new STTMCoreThread[numThreads];
		for (int i = 0; i < numIterations; i++){
			System.out.println("  - Iteration " + i);
			
			long startTime = new Date().getTime();
			for (int threadId = 0; threadId < numThreads; threadId++)
				threads[threadId] = new STTMCoreThread(threadId);
			for (int threadId = 0; threadId < numThreads; threadId++)
				threads[threadId].start();
			for (int threadId = 0; threadId < numThreads; threadId++){
				try {
					threads[threadId].join();
				} catch (InterruptedException exception) { exception.printStackTrace(); }
			}
			if (threadException != null)
				throw threadException;
			long endTime = new Date().getTime();
			
			// The remaining-time estimate assumes every later iteration takes as long as this one:
			// 30 s with 100 iterations at i = 9 gives 30 * 90 / 60 = 45 minutes, printed as "0h
			// 45m".
			double seconds = (int) (endTime - startTime) / 1000.0;
			int minutes = (int) (seconds * (numIterations - i - 1) / 60.0);
			
			System.out.println("    Iteration " + i + " took " + seconds + "s. (Estimated Time: " + (minutes / 60) + "h " + (minutes % 60) + "m)");
			this.numRealIterations = i + 1;

			if (tmpOutIterations > 0 && outputDir != null){
				// Interim files are written every tmpOutIterations iterations except the last.
				// With -to 25 and 100 iterations they come after 25, 50 and 75, and main writes
				// the final set after 100.
				if (numRealIterations % tmpOutIterations == 0 && numRealIterations < numIterations){
					Phi = STTM3Util.calculatePhi(N_TW, sumTW, beta, sumBeta);
					Theta = STTM3Util.calculateTheta(N_CT, sumCT, alpha, sumAlpha);
					Pi = STTM3Util.calculatePi(N_CAC, sumCAC, gamma, sumGamma);
					lambda = STTM3Util.calculateLambda(N_0AC, sum0AC, eta, sumEta);
					generateOutputFiles(outputDir);
				}
			}
		}
		System.out.println("Gibbs sampling terminated.");
		
		Phi = STTM3Util.calculatePhi(N_TW, sumTW, beta, sumBeta);
		Theta = STTM3Util.calculateTheta(N_CT, sumCT, alpha, sumAlpha);
		Pi = STTM3Util.calculatePi(N_CAC, sumCAC, gamma, sumGamma);
		lambda = STTM3Util.calculateLambda(N_0AC, sum0AC, eta, sumEta);
	}
	
	/**
	 * Collapsed Gibbs step for each word of one document: take the word's counts out, weight each
	 * topic z by (N_CT(c,z) + alpha) * (N_TW(z,w) + beta) / (sumTW[z] + sumBeta), draw a topic,
	 * and put the counts back. The lock makes each document's update atomic with respect to other
	 * threads.
	 */
	private synchronized void sampleTopic(TMDocument doc){
		if (! groupTopicsMap.get(docGroupMap.get(doc.getDocId())))
			return;
		int classNo = doc.getClassNo();
		double[] probTable = new double[numTopics];
		for (TMWord word : doc.getWords()){
			int oldTopic = word.getTopic(), wordNo = word.wordNo;
			
			// sumCT is left as it is because the word leaves and rejoins the same class row, so
			// the row total ends unchanged.
			N_CT.decValue(classNo, oldTopic);
			N_TW.decValue(oldTopic, wordNo);
			sumTW[oldTopic]--;
			
			double sumProb = 0;
			for (int z = 0; z < numTopics; z++){
				probTable[z] = 1;
				probTable[z] *= (N_CT.getValue(classNo, z) + alpha);
				probTable[z] *= (N_TW.getValue(z, wordNo) + beta) / (sumTW[z] + sumBeta);
				sumProb += probTable[z];
			}
			
			int newTopic = -1;
			
			// Draws from the cumulative weights: weights [0.2, 0.5, 0.3] and randNo 0.6 pass 0.2,
			// then reach 0.7 >= 0.6, so topic 1 is chosen.
			double randNo = Math.random() * sumProb;
			
			double pointer = 0;
			for (int t = 0; t < numTopics; t++){
				pointer += probTable[t];
				if (pointer >= randNo){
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
	 * Resamples each document's class in sequence order, so a document sees its predecessor's new
	 * class and its successor's old one. For each document it removes the incoming transition, the
	 * outgoing transition and its topic counts. It then scores each allowed class in log10 by
	 * adding and later removing that class's counts, draws a class, and adds the counts back under
	 * the chosen class. label selects rho, rho0 or rho1 for the last position.
	 */
	private synchronized void sampleClass(List<TMDocument> docSeq, Integer label) throws Exception {
		int prevClassNo = -1, prevAction = -1;
		for (int d = 0; d < docSeq.size(); d++){
			TMDocument doc = docSeq.get(d);
			int oldClassNo = doc.getClassNo(), action = docActionMap.get(doc.getDocId());
			// Words of groups configured with N were never counted in N_CT, so they are left out
			// here too.
			Vector<TMWord> words = groupTopicsMap.get(docGroupMap.get(doc.getDocId())) ? doc.getWords() : new Vector<TMWord>();
			if (d == 0)
				prevAction = docPrevActionMap.get(doc.getDocId());
			
			if (groupStatesMap.get(docGroupMap.get(doc.getDocId())).size() == 1){
				// A document whose group allows a single state keeps its class; prevClassNo and
				// prevAction still have to advance so the next document reads the correct
				// transition row.
				prevClassNo = oldClassNo;
				prevAction = action;
				continue;
			}
			
			// The incoming transition is the pre-sequence action into N_0AC for the first
			// document, else the previous document's class and action.
			if (d == 0){
				N_0AC[prevAction][oldClassNo]--;
				sum0AC[prevAction]--;
			}else{
				N_CAC.get(prevClassNo).decValue(prevAction, oldClassNo);
				sumCAC[prevClassNo][prevAction]--;
			}
			// The last document has no outgoing transition; its ending is scored through rho
			// instead.
			if (d != docSeq.size() - 1){
				N_CAC.get(oldClassNo).decValue(action, docSeq.get(d + 1).getClassNo());
				sumCAC[oldClassNo][action]--;
			}
			for (TMWord word : words){
				N_CT.decValue(oldClassNo, word.getTopic());
				sumCT[oldClassNo]--;
			}
			
			double[] probTable = new double[numClasses];
			// probTable entries for states outside the group stay 0 and are never read, because
			// every later loop walks only the group's states.
			for (int c : groupStatesMap.get(docGroupMap.get(doc.getDocId()))){
				probTable[c] = 0;
				
				for (TMWord word : words){
					// Counts are raised word by word, so the score is the joint predictive
					// probability of the document's topics. Two words with topic t give (n +
					// alpha) / (s + sumAlpha) * (n + 1 + alpha) / (s + 1 + sumAlpha).
					probTable[c] += Math.log10((N_CT.getValue(c, word.getTopic()) + alpha) / (sumCT[c] + sumAlpha));
					N_CT.incValue(c, word.getTopic());
					sumCT[c]++;
				}
				
				if (d == 0){
					// The denominator sum0AC[prevAction] + sumEta is the same for every c, so it
					// is dropped.
					probTable[c] += Math.log10(N_0AC[prevAction][c] + eta[c]);
					N_0AC[prevAction][c]++;
					sum0AC[prevAction]++;
				}else{
					probTable[c] += Math.log10(N_CAC.get(prevClassNo).getValue(prevAction, c) + gamma);
					// The incoming count is added before the outgoing term is read because, when c
					// equals prevClassNo and action equals prevAction, both terms read the same
					// N_CAC row and sumCAC entry. The incoming denominator is the same for every
					// c, so it is dropped.
					N_CAC.get(prevClassNo).incValue(prevAction, c);
					sumCAC[prevClassNo][prevAction]++;
				}
				if (d != docSeq.size() - 1)
					probTable[c] += Math.log10((N_CAC.get(c).getValue(action, docSeq.get(d + 1).getClassNo()) + gamma) / (sumCAC[c][action] + sumGamma));
				else{
					// A label missing from seqLabels arrives as null, so that sequence ends on rho
					// like unlabeled data.
					if (label == null)
						probTable[c] += Math.log10(rho[c]);
					else
						if (label == 0)
							probTable[c] += Math.log10(rho0[c]);
						else
							probTable[c] += Math.log10(rho1[c]);
				}
				
				for (TMWord word : words){
					N_CT.decValue(c, word.getTopic());
					sumCT[c]--;
				}
				if (d == 0){
					N_0AC[prevAction][c]--;
					sum0AC[prevAction]--;
				}else{
					N_CAC.get(prevClassNo).decValue(prevAction, c);
					sumCAC[prevClassNo][prevAction]--;
				}
			}
			
			// Subtracting the largest log score before pow keeps the best class at weight 1 and
			// avoids underflow: scores -300 and -302 become 1 and 0.01.
			Double maxProb = null;
			for (int c : groupStatesMap.get(docGroupMap.get(doc.getDocId()))){
				if (maxProb == null || probTable[c] > maxProb)
					maxProb = probTable[c];
			}
			double sumProb = 0;
			for (int c : groupStatesMap.get(docGroupMap.get(doc.getDocId()))){
				probTable[c] = Math.pow(10, probTable[c] - maxProb);
				sumProb += probTable[c]; 
			}
			
			int newClassNo = -1;
			
			double randNo = Math.random() * sumProb;
			
			double pointer = 0;
			for (int c : groupStatesMap.get(docGroupMap.get(doc.getDocId()))){
				pointer += probTable[c];
				if (pointer >= randNo){
					newClassNo = c;
					break;
				}
			}
			
			// The chosen class gets the same three kinds of counts that were removed, which
			// restores the row-sum invariants.
			if (d == 0){
				N_0AC[prevAction][newClassNo]++;
				sum0AC[prevAction]++;
			}else{
				N_CAC.get(prevClassNo).incValue(prevAction, newClassNo);
				sumCAC[prevClassNo][prevAction]++;
			}
			if (d != docSeq.size() - 1){
				N_CAC.get(newClassNo).incValue(action, docSeq.get(d + 1).getClassNo());
				sumCAC[newClassNo][action]++;
			}
			for (TMWord word : words){
				N_CT.incValue(newClassNo, word.getTopic());
				sumCT[newClassNo]++;
			}
			
			doc.setClassNo(newClassNo);
			prevClassNo = newClassNo;
			prevAction = action;
		}
	}
	
	/**
	 * Writes every result file under a prefix built from the settings, such as
	 * "STTM-T10-C5-A0.1-B0.01-G0.1-E1.0-I100"; numRealIterations marks interim versus final
	 * output.
	 */
	public void generateOutputFiles(String dir) throws Exception {
		String prefix = "STTM-T" + numTopics + "-C" + numClasses;
		if (initClasses != null){
			prefix += "-IC";
			for (int c : initClasses)
				prefix += c + ",";
		}
		if (posClasses != null){
			prefix += "-PC";
			for (int c : posClasses)
				prefix += c + ",";
			prefix += "-NC";
			for (int c : negClasses)
				prefix += c + ",";
		}else if (finalClasses != null){
			prefix += "-FC";
			for (int c : finalClasses)
				prefix += c + ",";
		}
		prefix += "-A" + alpha + "-B" + beta + "-G" + gamma + "-E" + symmEta + "-I" + numRealIterations;
		
		// When a Config file with this prefix exists, the first free "(n)" suffix from 2 upward is
		// appended. Only Config names are checked, and the other files follow the chosen prefix.
		if (new File(dir + "/" + prefix + "-Config.txt").exists()){
			TreeSet<String> fileNames = new TreeSet<String>(Arrays.asList((new File(dir).list())));
			int index;
			for (index = 2; fileNames.contains(prefix + "("+ index + ")-Config.txt"); index++);
			prefix += "(" + index + ")";
		}
		
		System.out.println("Writing Config...");
		PrintFileWriter out = new PrintFileWriter(dir + "/" + prefix + "-Config.txt");
		out.print(configStr);
		out.close();
		
		System.out.println("Writing Phi...");
		out = new PrintFileWriter(dir + "/" + prefix + "-Phi.csv");
		for (int t = 0; t < numTopics; t++)
			out.print(",T" + t);
		out.println();
		// Phi is written as one row per word with one column per topic, read as Phi(t, w).
		for (int w = 0; w < wordList.size(); w++){
			out.print(CSV.quote(wordList.get(w)));
			for (int t = 0; t < numTopics; t++)
				out.print("," + Phi.getValue(t, w));
			out.println();
		}
		out.close();
		
		System.out.println("Writing Theta...");
		out = new PrintFileWriter(dir + "/" + prefix + "-Theta.csv");
		for (int t = 0; t < numTopics; t++)
			out.print(",T" + t);
		out.println();
		for (int c = 0; c < numClasses; c++){
			out.print("Class" + c);
			for (int t = 0; t < numTopics; t++)
				out.print("," + Theta.getValue(c, t));
			out.println();
		}
		out.close();
		
		System.out.println("Writing Document Topic Distribution...");
		out = new PrintFileWriter(dir + "/" + prefix + "-DocTopicDist.csv");
		for (int t = 0; t < numTopics; t++)
			out.print(",T" + t);
		out.println();
		for (String docId : docList){
			TMDocument doc = documents.get(docId);
			double[] topicDist = STTM3Util.calculateTopicDist(doc, numTopics, alpha, sumAlpha);
			out.print(docId);
			for (int t = 0; t < numTopics; t++)
				out.print("," + topicDist[t]);
			out.println();
		}
		out.close();
		
		System.out.println("Writing Pi...");
		out = new PrintFileWriter(dir + "/" + prefix + "-Pi.csv");
		// Pi columns run over every (action, next class) pair. The Init row comes from lambda, and
		// each class row ends with its rho value under Exit.
		for (int a = 0; a < actions.size(); a++)
			for (int c = 0; c < numClasses; c++)
				out.print(",A" + a + "-C" + c);
		out.println(",Exit");
		out.print("Init");
		for (int a = 0; a < actions.size(); a++)
			for (int c = 0; c < numClasses; c++)
				out.print("," + lambda[a][c]);
		out.println();
		for (int c1 = 0; c1 < numClasses; c1++){
			out.print("C" + c1);
			for (int a = 0; a < actions.size(); a++)
				for (int c2 = 0; c2 < numClasses; c2++)
					out.print("," + Pi.get(c1).getValue(a, c2));
			out.println("," + rho[c1]);
		}
		out.close();
		
		System.out.println("Writing the most probable words...");
		out = new PrintFileWriter(dir + "/" + prefix + "-ProbWords.csv");
		for (int t = 0; t < numTopics; t++)
			out.print("T" + t + ",");
		out.println();
		
		// Rows are sized by numProbWords; the print loop stops at the word-list size, so a shorter
		// vocabulary never reads unfilled slots.
		int[][] wordIndices = new int[numTopics][numProbWords];
		for (int t = 0; t < numTopics; t++){
			Vector<Integer> sortedIndexList = Phi.getSortedRowIndex(t, numProbWords);
			for (int w = 0; w < sortedIndexList.size(); w++)
				wordIndices[t][w] = sortedIndexList.get(w);
		}
		for (int w = 0; w < Math.min(numProbWords, wordList.size()); w++){
			for (int t = 0; t < numTopics; t++){
				int index = wordIndices[t][w];
				out.print(CSV.quote(wordList.get(index) + " (" + String.format("%.3f", Phi.getValue(t, index)) + ")") + ",");
			}
			out.println();
		}
		out.close();
		
		System.out.println("Writing the document-class mapping...");
		out = new PrintFileWriter(dir + "/" + prefix + "-DocClassMap.txt");
		for (String docId : docList){
			out.println(docId + "\t" + (documents.get(docId) == null ? "NULL" : documents.get(docId).getClassNo()));
		}
		out.close();
		
		System.out.println("Writing Gephi input files...");
		// Node size is the class's share of (sequence, class) pairs, with each class counted once
		// per sequence it appears in: 3 of 10 pairs gives 3 / 10 * 20 = 6.0. Classes that appear
		// in no sequence get no node.
		TreeMap<Integer, Integer> classCnt = new TreeMap<Integer, Integer>();
		int classCntSum = 0;
		for (String seqId : docSeqs.keySet()){
			TreeSet<Integer> classSet = new TreeSet<Integer>();
			for (TMDocument doc : docSeqs.get(seqId)){
				classSet.add(doc.getClassNo());
			}
			for (int classNo : classSet){
				if (! classCnt.containsKey(classNo))
					classCnt.put(classNo, 1);
				else
					classCnt.put(classNo, classCnt.get(classNo) + 1);
				classCntSum++;
			}
		}
		// Node ids numClasses and above are start nodes of size 0. The edges from start node
		// classNo + numClasses to classNo carry the N_0AC first-step counts.
		for (int classNo = 0; classNo < numClasses; classNo++)
			classCnt.put(classNo + numClasses, 0);
		out = new PrintFileWriter(dir + "/" + prefix + "-Gephi_Node.csv");
		out.println("Id,Label,Size");
		for (int classNo : classCnt.keySet()){
			out.println(classNo + "," + "Class " + classNo + "," + (1.0 * classCnt.get(classNo) / classCntSum * 20.0));
		}
		out.close();
		out = new PrintFileWriter(dir + "/" + prefix + "-Gephi_Edge.csv");
		out.print("Source,Target");
		for (int a = 0; a < actions.size(); a++)
			out.print("," + actions.get(a));
		out.println();
		// Edge weights are raw transition counts per action, not the smoothed Pi probabilities.
		for (int c1 = 0; c1 < numClasses; c1++){
			for (int c2 = 0; c2 < numClasses; c2++){
				out.print(c1 + "," + c2);
				for (int a = 0; a < actions.size(); a++)
					out.print("," + N_CAC.get(c1).getValue(a, c2));
				out.println();
			}
		}
		for (int classNo = 0; classNo < numClasses; classNo++){
			out.print((classNo + numClasses) + "," + classNo);
			for (int a = 0; a < actions.size(); a++)
				out.print("," + N_0AC[a][classNo]);
			out.println();
		}
		out.close();
	}
	
	/**
	 * Worker for one sampling iteration: it handles a contiguous slice of the sequence keys,
	 * resampling topics first and then classes.
	 */
	private class STTMCoreThread extends Thread {
		private int threadId;
		
		public STTMCoreThread(int threadId){
			this.threadId = threadId;
		}
		 
		public void run(){
			try{
				// Integer division splits the keys evenly: 10 sequences over 3 threads give slices
				// 0-2, 3-5 and 6-9.
				int startSeq = threadId * docSeqs.size() / numThreads;
				int endSeq = (threadId + 1) * docSeqs.size() / numThreads - 1;
				
				// The keys come from a TreeMap and are in the same sorted order for each thread,
				// so the slices never overlap.
				Object[] keys = docSeqs.keySet().toArray();
				
				// Threads share the count matrices; sampleTopic and sampleClass hold the Core's lock,
				// so each document's and sequence's update is atomic.
				for (int s = startSeq; s <= endSeq; s++)
					for (TMDocument doc : docSeqs.get(keys[s]))
						sampleTopic(doc);
				// Topics for the whole slice are resampled before any class in it, so class scores
				// use this iteration's topics.
				for (int s = startSeq; s <= endSeq; s++)
					if (seqLabels == null)
						sampleClass(docSeqs.get(keys[s]), null);
					else
						sampleClass(docSeqs.get(keys[s]), seqLabels.get(keys[s]));
			}catch(Exception e){ e.printStackTrace(); threadException = e; }
		}
	}
}
