/*
 * Fits a topic model in which each document sequence is a chain of classes linked by actions. Each
 * document holds a class, each word a topic, and a document's class depends on the previous class
 * and the action between them. main reads the word, document, sequence, label, config and action
 * files from the input directory, builds an STTM_LP_Core, then calls initialization, gibbsSampling
 * and generateOutputFiles in that order. The first two calls must come before output, because they
 * fill the count tables and the estimates that it writes. Worker threads share the count tables
 * (N_CT, N_TW, N_CAC, N_0AC, N_CD and their sums) and update them only through the synchronized
 * sampling methods.
 */
package topicmodel.sttm_lp;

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
 * Holds the input data, hyperparameters and count tables for one run; a single instance is shared
 * by all worker threads of a gibbsSampling call.
 */
public class STTM_LP_Core 
{
	// properties for input data ///////////////////////////////////////////////////////////
	private int					numUniqueWords;
	private int					numTopics;
	private int					numClasses;
	/**
	 * Number of config groups; the indexes of each document's type counts point into this range
	 * and into dtypes.
	 */
	private int					numTypes;
	private int					numThreads;
	/**
	 * Number of iterations finished so far; it goes into output file names, so temporary outputs
	 * show the iteration they were taken at.
	 */
	private int					numRealIterations;
	
	private List<String>		wordList = null;
	private List<String>		docList = null;
	/**
	 * Number of rows in the ProbWords output, capped by the vocabulary size when that is smaller.
	 */
	private int					numProbWords = 100;
	private double 				alpha, sumAlpha;
	private double 				beta, sumBeta;
	private double 				gamma;
	/**
	 * Each sum is set in gibbsSampling as the prior times the size of its dimension.
	 */
	private double 				sumGamma;
	private double 				nu, sumNu;
	/**
	 * Value of -e, copied into eta for every class, or only for the initClasses when they are
	 * given.
	 */
	private double				symmEta;
	/**
	 * Prior for the class of a sequence's first document; classes outside initClasses keep 0.
	 */
	private double[]			eta;
	private double				sumEta;
	
	// parameters based on the final results //////////////////////////////////////////////
	public DoubleMatrix			Phi;
	public DoubleMatrix			Theta;
	/**
	 * Pi.get(c) is laid out like N_CAC.get(c): rows are actions, columns are next classes.
	 */
	public Vector<DoubleMatrix>	Pi;
	public DoubleMatrix			Psi;
	/**
	 * Start estimates computed from N_0AC, indexed by action and then class.
	 */
	public double[][]			lambda;
	/**
	 * Exit weight for the last document of a sequence: 1 for an allowed final class, 0 otherwise,
	 * so log10 of 0 shuts the other classes out.
	 */
	public double[]				rho;
	/**
	 * Set only when both positive and negative classes are given: rho0 allows only the positive
	 * ones, rho1 only the negative ones.
	 */
	public double[]				rho0, rho1;
	public Vector<Integer>		initClasses = null;
	public Vector<Integer>		finalClasses = null;
	public Vector<Integer>		posClasses = null;
	public Vector<Integer>		negClasses = null;
	
	// Variables for the Gibbs-sampling ///////////////////////////////////////////////////
	private IntegerMatrix		N_CT;
	/**
	 * Topic-by-word counts over all words; sumTW[t] must stay equal to the total of row t.
	 */
	private IntegerMatrix		N_TW;
	/**
	 * One matrix for each previous class c': rows are the action taken after the document and
	 * columns the next document's class; sumCAC[c'][a] is the total of row a.
	 */
	private Vector<IntegerMatrix>		N_CAC;
	/**
	 * Counts of sequence-starting documents, by the action leading into the sequence (rows) and
	 * their class (columns).
	 */
	private int[][]				N_0AC;
	/**
	 * Class-by-type counts built from each document's type counts, which are already weighted by
	 * group weight.
	 */
	private int[][]				N_CD;
	/**
	 * sumCT[c] equals the row total of N_CT for class c; sumCD relates to N_CD in the same way.
	 */
	private int[]				sumCT;
	private int[]				sumTW;
	private int[][]				sumCAC;
	private int[]				sum0AC;
	private int[]				sumCD;
	
	// Document/word data ////////////////////////////////////////////////////////////////
	private String 												configStr = null;
	/**
	 * Same map object the caller passed in, so the constructor's removals also show in the
	 * caller's map.
	 */
	private Map<String, TMDocument>								documents;
	/**
	 * TreeMap order gives every worker the same sorted key array to split into blocks.
	 */
	private TreeMap<String, Vector<TMDocument>>					docSeqs;
	/**
	 * Loaded only when positive and negative classes are given; label 0 selects rho0 and any other
	 * value selects rho1.
	 */
	private TreeMap<String, Integer>							seqLabels = null;	
	private Vector<String>										dtypes;
	/**
	 * Action taken after each document; all 0 when actions are off.
	 */
	private TreeMap<String, Integer>							docActionMap;
	/**
	 * Action leading into the first loaded document of each sequence; only first documents have
	 * entries here.
	 */
	private TreeMap<String, Integer>							docPrevActionMap;
	private Vector<String>										actions;
	/**
	 * Set by a failing worker; it is volatile so the main thread sees it after join and can
	 * rethrow it.
	 */
	private volatile Exception									threadException;
	
	// Main Method ///////////////////////////////////////////////////////////////////////
	public static void main(String[] args) throws Exception
	{
		// Parameters /////////////////////////////////////////////////////////////////////
		int numTopics0 = 10;
		int numIterations0 = 100;
		int tmpOutIterations0 = -1;
		int numClasses0 = -1;
		int numThreads0 = 1;
		String inputDir0 = null;
		String outputDir0 = null;
		// A default of -1 forces alpha, beta, gamma and nu to be given, since the checks below
		// reject values of 0 or less; eta alone defaults to 1.
		double alpha0 = -1;
		double beta0 = -1;
		double gamma0 = -1;
		double nu0 = -1;
		double eta0 = 1;
		boolean actionOn = true;
		Vector<Integer> initClasses0 = null;
		Vector<Integer> finalClasses0 = null;
		Vector<Integer> posClasses0 = null;
		Vector<Integer> negClasses0 = null;
		String initClassesStr0 = null;
		String finalClassesStr0 = null;
		String posClassesStr0 = null;
		String negClassesStr0 = null;
		
		// Only the config name can be changed, with -conf; the other input names are fixed inside
		// the input directory.
		String configFileName = "Config.txt";
		final String wordListFileName = "WordList.txt";
		final String docListFileName = "DocumentList.txt";
		final String seqsFileName = "ActionSeqs.txt";
		final String actionsFileName = "Actions.txt";
		final String seqLabelsFileName = "labels.txt";		
		
		// Set Parameters /////////////////////////////////////////////////////////////////
		for(int i = 0; i < args.length/2; i++)
		{
			// Arguments are read as option/value pairs; a trailing odd argument and unknown
			// options are ignored.
			String option = args[2*i];
			String value = args[2*i+1];
			// Paths from -d and -o get backslashes turned into slashes and one trailing slash
			// dropped, so joins with "/" build valid names. Class lists are separated by slashes,
			// e.g. 0/2 parses to [0, 2].
			if(option.equals("-t"))
				numTopics0 = Integer.valueOf(value);
			else if(option.equals("-c"))
				numClasses0 = Integer.valueOf(value);
			else if(option.equals("-i"))
				numIterations0 = Integer.valueOf(value);
			else if(option.equals("-to"))
				tmpOutIterations0 = Integer.valueOf(value);
			else if(option.equals("-th"))
				numThreads0 = Integer.valueOf(value);
			else if(option.equals("-conf"))
				configFileName = value;
			else if(option.equals("-d"))
				inputDir0 = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			else if(option.equals("-o"))
				outputDir0 = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			else if(option.equals("-a"))
				alpha0 = Double.valueOf(value);
			else if(option.equals("-b"))
				beta0 = Double.valueOf(value);
			else if(option.equals("-g"))
				gamma0 = Double.valueOf(value);
			else if(option.equals("-n"))
				nu0 = Double.valueOf(value);
			else if(option.equals("-e"))
				eta0 = Double.valueOf(value);
			else if(option.equals("-act"))
				actionOn = Boolean.valueOf(value);
			else if(option.equals("-ic"))
				initClassesStr0 = value;
			else if(option.equals("-fc"))
				finalClassesStr0 = value;
			else if(option.equals("-pc"))
				posClassesStr0 = value;
			else if(option.equals("-nc"))
				negClassesStr0 = value;
		}
		
		if(inputDir0 == null)
			inputDir0 = ".";
		
		if(outputDir0 == null)
			outputDir0 = new String(inputDir0);
		
		// These are the only classes a sequence may start in.
		if(initClassesStr0 != null)
		{
			initClasses0 = new Vector<Integer>();
			String[] tokens = initClassesStr0.split("/");
			for(int i = 0; i < tokens.length; i++)
				initClasses0.add(Integer.valueOf(tokens[i]));
		}
		
		// Positive and negative lists take precedence: when they are given, -fc is never parsed.
		if(posClassesStr0 != null && negClassesStr0 != null)
		{
			posClasses0 = new Vector<Integer>();
			String[] tokens = posClassesStr0.split("/");
			for(int i = 0; i < tokens.length; i++)
				posClasses0.add(Integer.valueOf(tokens[i]));
			negClasses0 = new Vector<Integer>();
			tokens = negClassesStr0.split("/");
			for(int i = 0; i < tokens.length; i++)
				negClasses0.add(Integer.valueOf(tokens[i]));
		}
		else if(finalClassesStr0 != null)
		{
			finalClasses0 = new Vector<Integer>();
			String[] tokens = finalClassesStr0.split("/");
			for(int i = 0; i < tokens.length; i++)
				finalClasses0.add(Integer.valueOf(tokens[i]));
		}
		
		if(!new File(inputDir0).exists())
			throw new Exception("There's no such input directory as " + inputDir0);
		if(!new File(outputDir0).exists())
			throw new Exception("There's no such output directory as " + outputDir0);
		if(alpha0 <= 0)
			throw new Exception("Alpha should be specified as a positive real number.");
		if(beta0 <= 0)
			throw new Exception("Beta should be specified as a positive real number.");
		if(gamma0 <= 0)
			throw new Exception("Gamma should be specified as a positive real number.");
		if(nu0 <= 0)
			throw new Exception("Nu should be specified as a positive real number.");
		if(eta0 <= 0)
			throw new Exception("Eta should be specified as a positive real number.");
		// Giving only one of -pc and -nc is rejected; giving both or neither is accepted.
		if(posClassesStr0 != null && negClassesStr0 == null || posClassesStr0 == null && negClassesStr0 != null)
			throw new Exception("One of posClasses and negClasses is null.");
		
		// Read Word List /////////////////////////////////////////////////////////////////
		Vector<String> wordList0 = new Vector<String>();
		// A word's position in this list is its word number; it is the column of N_TW and Phi, and
		// config keywords are found by it.
		BufferedReader wordListFile = new BufferedReader(new FileReader(new File(inputDir0 + "/" + wordListFileName)));
		String line;
		while((line = wordListFile.readLine()) != null)
			if(line != "")
				wordList0.add(line);
		wordListFile.close();
		
		// Read Document List /////////////////////////////////////////////////////////////
		Vector<String> docList0 = new Vector<String>();
		BufferedReader docListFile = new BufferedReader(new FileReader(new File(inputDir0 + "/" + docListFileName)));
		while((line = docListFile.readLine()) != null)
			if(!line.isEmpty())
				docList0.add(line);
		docListFile.close();
		
		// Read Documents /////////////////////////////////////////////////////////////////
		TreeMap<String, TMDocument> documents0 = TMDocument.loadDocs(inputDir0);
		
		// Read Sequences /////////////////////////////////////////////////////////////////
		TreeMap<String, Vector<TMDocument>> docSeqs0 = new TreeMap<String, Vector<TMDocument>>();
		TreeMap<String, Integer> docActionMap0 = new TreeMap<String, Integer>();
		TreeMap<String, Integer> docPrevActionMap0 = new TreeMap<String, Integer>();
		BufferedFileReader seqsFile = new BufferedFileReader(inputDir0 + "/" + seqsFileName);
		while(seqsFile.nextLine())
		{
			// A line holds the sequence id, the action before the sequence, then document/action
			// pairs. With six tokens the loop below runs for i = 1 and 2, reading tokens 2-3 and
			// 4-5; a trailing unpaired token is dropped.
			String[] tokens = seqsFile.readLine().split("\t");
			
			Vector<TMDocument> docSeq = new Vector<TMDocument>();
			// Pairs start at tokens[2]. A document id missing from the loaded documents is skipped
			// together with its action, so the sequence closes up around it, and the action before
			// the line leads into its first loaded document.
			for(int i = 1; i < tokens.length/2; i++)
			{
				TMDocument doc = documents0.get(tokens[2*i]);
				if(doc != null)
				{
					if(docSeq.isEmpty())
						docPrevActionMap0.put(tokens[2*i], actionOn ? Integer.valueOf(tokens[1]) : 0);
					docSeq.add(doc);
					// With actions off every action is 0, which matches the single NoCondition
					// action added below.
					if(actionOn)
						docActionMap0.put(tokens[2*i], Integer.valueOf(tokens[2*i+1]));
					else
						docActionMap0.put(tokens[2*i], 0);
				}
			}
		
			// Sequences with no loaded document are not stored.
			if(docSeq.size() > 0)
				docSeqs0.put(tokens[0], docSeq);
		}
		seqsFile.close();
		
		// Read sequence labels ///////////////////////////////////////////////////////////
		TreeMap<String, Integer> seqLabels0 = null;
		if(posClasses0 != null)
		{
			// Each line is a sequence id and an integer label; the file is read only in the
			// positive/negative mode, the only mode in which sampleClass uses labels.
			seqLabels0 = new TreeMap<String, Integer>();
			seqsFile = new BufferedFileReader(inputDir0 + "/" + seqLabelsFileName);
			while(seqsFile.nextLine())
			{
				String[] tokens = seqsFile.readLine().split("\t");
				seqLabels0.put(tokens[0], Integer.valueOf(tokens[1]));
			}
			seqsFile.close();
		}
		
		// Read Config ////////////////////////////////////////////////////////////////////
		String configStr0 = "";
		TreeMap<String, Integer> groupIndex = new TreeMap<String, Integer>();
		TreeMap<String, Integer> groupWeights = new TreeMap<String, Integer>();
		Vector<String> dtypes0 = new Vector<String>();
		TreeMap<String, Integer> groupKeywordIndexMap = new TreeMap<String, Integer>();
		BufferedFileReader configFile = new BufferedFileReader(inputDir0 + "/" + configFileName);
		// Each line is a group name and an integer weight. Line order fixes the group's type
		// index, and the raw text is kept to be written back as the Config output.
		while(configFile.nextLine())
		{
			line = configFile.readLine();
			String[] tokens = line.split("\t");
			String group = tokens[0];
			
			groupIndex.put(group, groupIndex.size());
			dtypes0.add(group);
			groupWeights.put(group, Integer.valueOf(tokens[1]));
			
			int keywordIndex = -1;
			// ##OTHERS## has no keyword. Any other group whose name is missing from the word list
			// is reported and kept with index -1, so it never gives a document a type.
			if(!group.equals("##OTHERS##"))
				keywordIndex = wordList0.indexOf(group);
			if(!group.equals("##OTHERS##") && keywordIndex == -1)
				System.err.println("Error: keyword is not in the voca: " + group);
			groupKeywordIndexMap.put(group, keywordIndex);
			
			configStr0 += line + "\n";
		}
		configFile.close();
		
		Counter<String> groupCount = new Counter<String>();
		for(Map.Entry<String, TMDocument> entry : documents0.entrySet())
		{
			String docId = entry.getKey();
			TMDocument doc = entry.getValue();
			Map<Integer, Integer> wordCount = doc.getWordCount();
			
			boolean hasType = false;
			// For each group keyword found in a document, the document gets that group's type with
			// count times weight (a keyword seen 3 times in a group of weight 2 adds 6).
			// groupCount gets the raw count, and the keyword is removed from the document's words.
			for(String group : groupKeywordIndexMap.keySet())
			{
				int keywordIndex = groupKeywordIndexMap.get(group);
				if(keywordIndex != -1)
				if(wordCount.containsKey(keywordIndex))
				{
					doc.addType(groupIndex.get(group), wordCount.get(keywordIndex)*groupWeights.get(group));
					groupCount.increase(group, wordCount.get(keywordIndex));
					doc.removeWord(keywordIndex);
					hasType = true;
				}
			}
			
			// A document with no keyword gets no type; it is only counted under ##OTHERS## by that
			// group's weight, or reported when no such group exists.
			if(!hasType)
			{
				if(groupIndex.containsKey("##OTHERS##"))
					groupCount.increase("##OTHERS##", groupWeights.get("##OTHERS##"));
				else
					System.err.println("Error: doc has no valid group: " + docId);
			}
		}
		
		// Read Actions ///////////////////////////////////////////////////////////////////
		Vector<String> actions0 = new Vector<String>();
		// With actions off, the single NoCondition action sits at index 0, so every action-indexed
		// table has exactly one action row.
		if(actionOn)
		{
			BufferedFileReader actionsFile = new BufferedFileReader(inputDir0 + "/" + actionsFileName);
			while(actionsFile.nextLine())
				actions0.add(actionsFile.readLine());
			actionsFile.close();
		}
		else
			actions0.add("NoCondition");
		
		// Print Settings /////////////////////////////////////////////////////////////////
		System.out.println("Config: "					+ configFileName					);
		
		System.out.println("Action: "					+ actionOn							);
		
		System.out.println("Documents: "				+ documents0.size()					);
		System.out.println("Sequences: "				+ docSeqs0.size()					);
		System.out.println("Unique Words: "				+ wordList0.size()					);
		System.out.println("Topics: "					+ numTopics0						);
		System.out.println("Classes: "					+ numClasses0						);
		System.out.println("Init Classes: "				+ initClassesStr0					);
		System.out.println("Final Classes: "			+ finalClassesStr0					);
		System.out.println("Positive Classes: "			+ posClassesStr0					);
		System.out.println("Negative Classes: "			+ negClassesStr0					);
		System.out.println("Alpha: "					+ alpha0							);
		System.out.println("Beta: "						+ beta0								);
		System.out.println("Gamma: "					+ gamma0							);
		System.out.println("Nu: "						+ nu0								);
		System.out.println("Eta: "						+ eta0								);
		System.out.println("Iterations: "				+ numIterations0					);
		System.out.println("Temporal Output Iterations: "+ tmpOutIterations0				);
		System.out.println("Threads: "					+ numThreads0						);
		System.out.println("Input Dir: "				+ inputDir0							);
		System.out.println("Output Dir: "				+ outputDir0						);

		System.out.println("Group Counts");
		for(Map.Entry<String, Double> entry : groupCount.entrySet())
			System.out.println(" - " + entry.getKey() + ": " + entry.getValue());
		
		// Create a Core Object ///////////////////////////////////////////////////////////
		STTM_LP_Core core0 = new STTM_LP_Core(	configStr0,
										numTopics0, 
										numClasses0, 
										initClasses0, 
										finalClasses0, 
										posClasses0, 
										negClasses0, 
										wordList0,  
										docList0, 
										documents0, 
										docSeqs0,
										seqLabels0,
										dtypes0, 
										actions0, 
										docActionMap0, 
										docPrevActionMap0,
										alpha0, 
										beta0, 
										gamma0 , 
										nu0,
										eta0);
		
		// Body ///////////////////////////////////////////////////////////////////////////
		core0.initialization();
		core0.gibbsSampling(numIterations0, tmpOutIterations0, numThreads0, outputDir0);
		core0.generateOutputFiles(outputDir0);
	}
	
	// Constructor ///////////////////////////////////////////////////////////////////////
	public STTM_LP_Core(String configStr0,
						int numTopics0,
						int numClasses0,
						Vector<Integer> initClasses0,
						Vector<Integer> finalClasses0,
						Vector<Integer> posClasses0,
						Vector<Integer> negClasses0,
						List<String> wordList0,
						List<String> docList0,
						Map<String, TMDocument> documents0,
						TreeMap<String, Vector<TMDocument>> docSeqs0,
						TreeMap<String, Integer> seqLabels0,
						Vector<String> dtypes0,
						Vector<String> actions0,
						TreeMap<String, Integer> docActionMap0,
						TreeMap<String, Integer> docPrevActionMap0,
						double alpha0,
						double beta0,
						double gamma0,
						double nu0,
						double eta0)
	{
		// Only references are stored, so the collections stay shared with the caller.
		numTopics = numTopics0;
		numClasses = numClasses0;
		numTypes = dtypes0.size();
		numUniqueWords = wordList0.size();		
		
		docList = docList0;
		documents = documents0;
		docSeqs = docSeqs0;
		seqLabels = seqLabels0;
		wordList = wordList0;
		
		alpha = alpha0;
		beta = beta0;
		gamma = gamma0;
		nu = nu0;
		symmEta = eta0;
		
		initClasses = initClasses0;
		finalClasses = finalClasses0;
		posClasses = posClasses0;
		negClasses = negClasses0;
		
		configStr = configStr0;
		dtypes = dtypes0;
		actions = actions0;
		docActionMap = docActionMap0;
		docPrevActionMap = docPrevActionMap0;
		
		// Remove sequences whose length is 1 when initial classes are given //////////////
		if(initClasses0 != null)
		{
			// With initial classes set, sequences of one document are dropped together with their
			// documents; docList still names those documents, so the class map output writes NULL
			// for them.
			System.err.println("Removing sequences whose length is 1");
			// Ids are collected first, because removing from a TreeMap while iterating over its
			// key set would throw ConcurrentModificationException.
			TreeSet<String> removeSeqId = new TreeSet<String>();
			for(String seqId : docSeqs.keySet())
			{
				if(docSeqs.get(seqId).size() == 1)
					removeSeqId.add(seqId);
			}
			for(String seqId : removeSeqId)
			{
				for(TMDocument doc : docSeqs.get(seqId))
					documents.remove(doc.getDocId());
				docSeqs.remove(seqId);
			}
		}
	}
	
	// Random initialization of classes and topics ///////////////////////////////////////
	public void initialization()
	{
		// All counts start at zero and are filled by one random pass over every sequence below.
		N_CT = new IntegerMatrix(numClasses, numTopics);
		N_TW = new IntegerMatrix(numTopics, numUniqueWords);
		N_CAC = new Vector<IntegerMatrix>();
		for(int c = 0; c < numClasses; c++)
			N_CAC.add(new IntegerMatrix(actions.size(), numClasses));
		N_0AC = new int[actions.size()][numClasses];
		N_CD = new int[numClasses][numTypes];	
		sumCT = new int[numClasses];
		sumTW = new int[numTopics];
		sumCAC = new int[numClasses][actions.size()];
		sum0AC = new int[actions.size()];
		sumCD = new int[numClasses];
		
		// A class with eta 0 is never given a start here, so its start count stays 0, log10 of 0
		// is negative infinity in sampleClass, and it can never start a sequence.
		eta = new double[numClasses];
		if(initClasses == null)
		{
			for(int c = 0; c < eta.length; c++)
				eta[c] = symmEta;
		}
		else
		{
			for(int c : initClasses)
				eta[c] = symmEta;
		}
		
		// rho gives allowed final classes 1 and other classes 0. In the positive/negative mode it
		// allows the union of both lists, which applies to sequences without a label.
		rho = new double[numClasses];
		if(posClasses == null)
		{
			if(finalClasses == null)
			{
				for(int c = 0; c < numClasses; c++)
					rho[c] = 1;
			}
			else
			{	
				for(int c : finalClasses)
					rho[c] = 1;
			}
		}
		else
		{	
			rho0 = new double[numClasses];
			rho1 = new double[numClasses];
			for(int c : posClasses)
			{
				rho0[c] = 1;
				rho[c] = 1;
			}
			for(int c : negClasses)
			{
				rho1[c] = 1;
				rho[c] = 1;
			}
		}
		
		Random random = new Random();
		for(List<TMDocument> docSeq : docSeqs.values())
		{
			int prevClassNo = -1;
			int prevAction = -1;
			
			for(int d = 0; d < docSeq.size(); d++)
			{
				TMDocument doc = docSeq.get(d);
				Counter<Integer> typeCount = doc.getTypeCount();
				
				// Every class is allowed, except that a first document may only take the
				// initClasses when they are given.
				Set<Integer> states = new TreeSet<Integer>();
				for(int s = 0; s < numClasses; s++)
					states.add(s);
				
				int action = docActionMap.get(doc.getDocId());
				if(d == 0)
					prevAction = docPrevActionMap.get(doc.getDocId());
				
				if(d == 0 && initClasses != null)
					states.retainAll(initClasses);
				
				// Set class no for the document ////////////////////////////////////////////////
				int newClassNo = new Vector<Integer>(states).get(random.nextInt(states.size()));
				doc.setClassNo(newClassNo);
				
				// Add document type information /////////////////////////////////////////////////
				for(int dtype : typeCount.keySet())
				{
					N_CD[newClassNo][dtype] += typeCount.get(dtype);
					sumCD[newClassNo] += typeCount.get(dtype);
				}
				
				// Set topic numbers and store word topics /////////////////////////////////////////
				for(TMWord word : doc.getWords())
				{
					int newTopic = (int)(Math.random()*numTopics);
					word.setTopic(newTopic);
					N_CT.incValue(newClassNo, newTopic);
					sumCT[newClassNo]++;
					N_TW.incValue(newTopic, word.wordNo);
					sumTW[newTopic]++;
				}
				
				// Store Tr(c, a | c') //////////////////////////////////////////////////////////
				if(d == 0)
				{
					// Records the document's incoming transition: from the sequence start under
					// its leading action, or from the previous class under the previous action.
					// sampleClass removes exactly these entries, so the two methods must agree.
					N_0AC[prevAction][newClassNo]++;
					sum0AC[prevAction]++;
				}
				else
				{
					N_CAC.get(prevClassNo).incValue(prevAction, newClassNo);
					sumCAC[prevClassNo][prevAction]++;
				}
				
				// Store previous states
				prevClassNo = newClassNo;
				// The action taken after this document is the incoming action of the next one.
				prevAction = action;
			}
		}
	}
	
	// Gibbs-sampling body ///////////////////////////////////////////////////////////////
	public void gibbsSampling(	int numIterations, 
								int tmpOutIterations,
								int numThreads0,
								String outputDir) 
		throws Exception
	{
		this.numThreads = numThreads0;

		// For example, alpha 0.1 over 10 topics gives sumAlpha 1.0; sumEta adds the eta of each
		// class, so classes with eta 0 add nothing.
		numRealIterations = 0;
		sumAlpha = alpha*numTopics;
		sumBeta = beta*numUniqueWords;
		sumGamma = gamma*numClasses;
		sumNu = nu*numTypes;
		sumEta = 0;
		for(int c = 0; c < eta.length; c++)
			sumEta += eta[c];
		
		System.out.println("Gibbs sampling started (Iterations: " + numIterations + ", Threads: " + numThreads + ")");

		STTMCoreThread[] threads = new STTMCoreThread[numThreads];
		
		for(int i = 0; i < numIterations; i++)
		{
			System.out.print("  - Iteration " + i);
			long startTime = new Date().getTime();
			
			// New threads are built every iteration, because a Java Thread can be started only
			// once.
			for(int k = 0; k < numThreads; k++)
				threads[k] = new STTMCoreThread(k);
			for(int k = 0; k < numThreads; k++)
				threads[k].start();
			for(int k = 0; k < numThreads; k++)
			{
				try
				{
					threads[k].join();
				}
				catch(InterruptedException exception)
				{
					exception.printStackTrace();
				}
			}
			// A worker's failure surfaces here, after all workers have ended, and stops sampling.
			if(threadException != null)
				throw threadException;

			long endTime = new Date().getTime();
			// Remaining time is the last iteration's duration times the iterations left: 12.5s
			// with 96 left gives 1200s, printed as 0h 20m.
			double seconds = (int)(endTime - startTime) / 1000.0;
			int minutes = (int)(seconds*(numIterations-i-1)/60.0);
			System.out.println(" took " + seconds + "s. (Estimated Time: " + (minutes/60) + "h " + (minutes%60) + "m)");

			numRealIterations = i+1;
			if(tmpOutIterations > 0 && outputDir != null)
			{
				// Writes temporary output every tmpOutIterations iterations but skips the last
				// one, whose estimates are computed after the loop. The estimates are recomputed
				// first because generateOutputFiles reads these fields.
				if(numRealIterations % tmpOutIterations == 0 && numRealIterations < numIterations)
				{
					Phi = STTM_LP_Util.calculatePhi(N_TW, sumTW, beta, sumBeta);
					Theta = STTM_LP_Util.calculateTheta(N_CT, sumCT, alpha, sumAlpha);
					Psi = STTM_LP_Util.calculatePsi(N_CD, sumCD, nu, sumNu);
					Pi = STTM_LP_Util.calculatePi(N_CAC, sumCAC, gamma, sumGamma);
					lambda = STTM_LP_Util.calculateLambda(N_0AC, sum0AC, eta, sumEta);
					
					generateOutputFiles(outputDir);
				}
			}
		}
		System.out.println("Gibbs sampling terminated.");
		
		// Final estimates from the last counts; generateOutputFiles must not be called before
		// this.
		Phi = STTM_LP_Util.calculatePhi(N_TW, sumTW, beta, sumBeta);
		Theta = STTM_LP_Util.calculateTheta(N_CT, sumCT, alpha, sumAlpha);
		Psi = STTM_LP_Util.calculatePsi(N_CD, sumCD, nu, sumNu);
		Pi = STTM_LP_Util.calculatePi(N_CAC, sumCAC, gamma, sumGamma);
		lambda = STTM_LP_Util.calculateLambda(N_0AC, sum0AC, eta, sumEta);
	}
	/**
	 * Worker that sweeps one contiguous block of sequences: it first resamples the topics of every
	 * document in the block, then the classes of each sequence.
	 */
	private class STTMCoreThread extends Thread
	{
        private int threadId;
        
        public STTMCoreThread(int threadId)
        {
            this.threadId = threadId;
        }

        @Override
        public void run()
        {
            try
            {
            	// Integer split of the keys: 10 sequences on 3 threads give blocks 0-2, 3-5 and
            	// 6-9. Blocks never overlap and together cover every sequence; with more threads
            	// than sequences, some blocks are empty.
            	int startSeq = threadId * docSeqs.size() / numThreads;
            	int endSeq = (threadId+1) * docSeqs.size() / numThreads - 1;
            	
            	// toArray on the TreeMap key set gives the same sorted order in every thread, so
            	// the index ranges of all workers refer to the same sequences.
            	Object[] keys = docSeqs.keySet().toArray();
            	for(int s = startSeq; s <= endSeq; s++)
            	{
        			for(TMDocument doc : docSeqs.get(keys[s]))
    					sampleTopic(doc);
    			}
            	for(int s = startSeq; s <= endSeq; s++)
            	{
            		// A sequence missing from the labels map gets a null label and is treated as
            		// unlabelled.
            		if(seqLabels == null)
            			sampleClass(docSeqs.get(keys[s]), null);
            		else
            			sampleClass(docSeqs.get(keys[s]), seqLabels.get(keys[s]));
    			}
            }
            catch(Exception e)
            {
                e.printStackTrace();
                threadException = e;
            }
        }
	}
	
	/**
	 * Synchronized on the shared core, so only one thread changes counts at a time; threads take
	 * turns at the level of whole documents.
	 */
	private synchronized void sampleTopic(TMDocument doc)
	{
		// The class stays fixed here, so sumCT is not touched, and the class-topic denominator,
		// which is the same for every topic, is left out of the weights.
		int classNo = doc.getClassNo();
		double[] probTable = new double[numTopics];
		
		for(TMWord word : doc.getWords())
		{
			int oldTopic = word.getTopic();
			int wordNo = word.wordNo;
			// The word's own assignment is removed before weighing, so it does not count as
			// evidence for its old topic.
			N_CT.decValue(classNo, oldTopic);
			N_TW.decValue(oldTopic, wordNo);
			sumTW[oldTopic]--;

			double sumProb = 0.0;
			for(int z = 0; z < numTopics; z++)
			{
				probTable[z] = 1;
				probTable[z] *= (N_CT.getValue(classNo, z) + alpha);
				probTable[z] *= (N_TW.getValue(z, wordNo) + beta) / (sumTW[z] + sumBeta);
				sumProb += probTable[z];
			}

			int newTopic = -1;
			// Inverse-CDF draw: with weights 0.2, 0.5 and 0.3 and randNo 0.6, the running sums are
			// 0.2 and then 0.7, so topic 1 is picked.
			double randNo = Math.random()*sumProb;
			double pointer = 0.0;
			for(int t = 0; t < numTopics; t++)
			{
				pointer += probTable[t];
				if(pointer >= randNo)
				{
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
	 * Synchronized on the shared core, so a whole sequence is resampled while no other thread
	 * changes the counts. Each document's contributions are removed, each class is scored in
	 * log10, one is drawn, and the contributions are put back.
	 */
	private synchronized void sampleClass(List<TMDocument> docSeq, Integer label)
		throws Exception
	{
		int prevClassNo = -1;
		int prevAction = -1;
		
		for(int d = 0; d < docSeq.size(); d++)
		{
			TMDocument doc = docSeq.get(d);
			Counter<Integer> typeCount = doc.getTypeCount();
			
			int oldClassNo = doc.getClassNo();
			int action = docActionMap.get(doc.getDocId());
			if(d == 0)
				prevAction = docPrevActionMap.get(doc.getDocId());
			
			// Remove class and action statistics of the document /////////////////////////////
			if(d  == 0)
			{
				// All four contributions are removed first: the incoming transition, the outgoing
				// transition to the next document's current class, the type counts, and the
				// class-topic counts.
				N_0AC[prevAction][oldClassNo]--;
				sum0AC[prevAction]--;
			}
			else
			{
				N_CAC.get(prevClassNo).decValue(prevAction, oldClassNo);
				sumCAC[prevClassNo][prevAction]--;
			}
			if(d != docSeq.size()-1)
			{
				N_CAC.get(oldClassNo).decValue(action, docSeq.get(d+1).getClassNo());
				sumCAC[oldClassNo][action]--;
			}
			for(int dtype : typeCount.keySet())
			{
				N_CD[oldClassNo][dtype] -= typeCount.get(dtype);
				sumCD[oldClassNo] -= typeCount.get(dtype);
			}
			for(TMWord word : doc.getWords())
			{
				N_CT.decValue(oldClassNo, word.getTopic());
				sumCT[oldClassNo]--;
			}
						
			// Calculate probabilities of each class //////////////////////////////////////////
			double[] probTable = new double[numClasses];
			// Scores are sums of log10 terms, so long documents do not underflow.
			for(int c = 0; c < numClasses; c++)
			{
				probTable[c] = 0;
				
				// Assign c to the document temporarily //////////////////////////////////////////
				for(TMWord word : doc.getWords())
				{
					// Each word is added after it is scored, so a topic that repeats in the
					// document raises its own later weight: two words of topic z score
					// (n+alpha)/(s+sumAlpha) and then (n+1+alpha)/(s+1+sumAlpha).
					probTable[c] += Math.log10((N_CT.getValue(c, word.getTopic()) + alpha) / (sumCT[c] + sumAlpha));
					N_CT.incValue(c, word.getTopic());
					sumCT[c]++;
				}
				for(int dtype : typeCount.keySet())
				{
					// Each type present adds one log term, whatever its weighted count; the whole
					// count is then added, which affects the types scored after it.
					probTable[c] += Math.log10((N_CD[c][dtype] + nu) / (sumCD[c] + sumNu));
					N_CD[c][dtype] += typeCount.get(dtype);
					sumCD[c] += typeCount.get(dtype);
				}
				
				// Add class-action probability
				if(d  == 0)
				{
					// No denominator is needed, because sum0AC[prevAction] + sumEta is the same
					// for every class. With eta[c] 0 and no start count, log10 of 0 is negative
					// infinity, which rules c out.
					probTable[c] += Math.log10(N_0AC[prevAction][c] + eta[c]);
					N_0AC[prevAction][c]++;
					sum0AC[prevAction]++;
				}
				else
				{
					// The denominator sumCAC[prevClassNo][prevAction] + sumGamma is the same for
					// all classes and is left out.
					probTable[c] += Math.log10(N_CAC.get(prevClassNo).getValue(prevAction, c) + gamma);
					N_CAC.get(prevClassNo).incValue(prevAction, c);
					sumCAC[prevClassNo][prevAction]++;
				}
				// The incoming transition was added just above, so when c equals prevClassNo under
				// the same action, the outgoing counts already include this document. The last
				// document gets its exit weight instead.
				if(d != docSeq.size()-1)
					probTable[c] += Math.log10((N_CAC.get(c).getValue(action, docSeq.get(d+1).getClassNo()) + gamma) / (sumCAC[c][action] + sumGamma));
				else if(label == null)
					probTable[c] += Math.log10(rho[c]);
				else
				{
					// Label 0 limits the last class to the positive classes through rho0, and any
					// other label to the negative classes through rho1; a weight of 0 gives
					// negative infinity and drops the class.
					if(label == 0)
						probTable[c] += Math.log10(rho0[c]);
					else
						probTable[c] += Math.log10(rho1[c]);
				}
				
				// Remove the temporary class statistics //////////////////////////////////////////
				for(TMWord word : doc.getWords())
				{
					// The temporary counts are removed so that each candidate class is scored
					// against the same state.
					N_CT.decValue(c, word.getTopic());
					sumCT[c]--;
				}
				for(int dtype : typeCount.keySet())
				{
					N_CD[c][dtype] -= typeCount.get(dtype);
					sumCD[c] -= typeCount.get(dtype);
				}
				
				// Remove class-action statistics
				if(d  == 0)
				{
					N_0AC[prevAction][c]--;
					sum0AC[prevAction]--;
				}
				else
				{
					N_CAC.get(prevClassNo).decValue(prevAction, c);
					sumCAC[prevClassNo][prevAction]--;
				}	
			}
			
			// Normalize //////////////////////////////////////////////////////////////////////
			Double maxProb = null;
			// Subtracting the largest log score before taking 10^x keeps the best class at 1:
			// scores -300 and -302 become 1 and 0.01 instead of underflowing to 0.
			for(int c = 0; c < numClasses; c++)
				if(maxProb == null || probTable[c] > maxProb)
					maxProb = probTable[c];
			
			double sumProb = 0.0;
			for(int c = 0; c < numClasses; c++)
			{
				probTable[c] = Math.pow(10, probTable[c] - maxProb);
				sumProb += probTable[c];
			}
			
			// Sample a class no from the distribution /////////////////////////////////////////
			int newClassNo = -1;
			// Same running-sum draw as in sampleTopic.
			double randNo = Math.random()*sumProb;
			double pointer = 0.0;
			for(int c = 0; c < numClasses; c++)
			{
				pointer += probTable[c];
				if(pointer >= randNo)
				{
					newClassNo = c;
					break;
				}
			}
			
			// Add class and action statistics of the document ////////////////////////////////
			if(d  == 0)
			{
				// Counts are restored under the new class, including the outgoing transition to
				// the next document, whose class has not been resampled yet in this sweep.
				N_0AC[prevAction][newClassNo]++;
				sum0AC[prevAction]++;
			}
			else
			{
				N_CAC.get(prevClassNo).incValue(prevAction, newClassNo);
				sumCAC[prevClassNo][prevAction]++;
			}
			if(d != docSeq.size()-1)
			{
				N_CAC.get(newClassNo).incValue(action, docSeq.get(d+1).getClassNo());
				sumCAC[newClassNo][action]++;
			}
			for(int dtype : typeCount.keySet())
			{
				N_CD[newClassNo][dtype] += typeCount.get(dtype);
				sumCD[newClassNo] += typeCount.get(dtype);
			}
			for(TMWord word : doc.getWords())
			{
				N_CT.incValue(newClassNo, word.getTopic());
				sumCT[newClassNo]++;
			}
			
			doc.setClassNo(newClassNo);
			
			// The new class becomes the previous class when the next document is scored.
			prevClassNo = newClassNo;
			prevAction = action;
		
		}
	}
	
	/**
	 * Writes ten files with one shared prefix into dir. It reads Phi, Theta, Psi, Pi, lambda and
	 * rho, so gibbsSampling must have set them.
	 */
	public void generateOutputFiles(String dir)
		throws Exception
	{
		// Make prefix of output file /////////////////////////////////////////////////////////
		String prefix = "STTM-T" + numTopics + "-C" + numClasses;
		if(initClasses != null)
		{
			prefix += "-IC";
			for(int c : initClasses)
				prefix += c + ",";
		}
		if(posClasses != null)
		{
			prefix += "-PC";
			for(int c : posClasses)
				prefix += c + ",";
			prefix += "-NC";
			for(int c : negClasses)
				prefix += c + ",";
		}
		else if(finalClasses != null)
		{
			prefix += "-FC";
			for(int c : finalClasses)
				prefix += c + ",";
		}
		// Any run with exactly one action, including actions off, is marked ActOff.
		if(actions.size() == 1)
		{
			prefix += "-ActOff";
		}
		prefix += "-A" + alpha + "-B" + beta + "-G" + gamma + "-N" + nu + "-E" + symmEta + "-I" + numRealIterations;
		// Only the Config file is checked. If the prefix is taken, the first free suffix from (2)
		// upward is appended: with (2) present, the prefix gets (3).
		if(new File(dir + "/" + prefix + "-Config" + ".txt").exists())
		{
			int index = 2;
			TreeSet<String> fileNames = new TreeSet<String>(Arrays.asList((new File(dir)).list()));
			while(true)
				if(fileNames.contains(prefix + "(" + index + ")-Config" + ".txt"))
					index++;
				else
					break;
			prefix += "(" + index + ")";
		}
		
		PrintFileWriter out;
		
		// Config /////////////////////////////////////////////////////////////////////////////
		System.out.println("Writing Config...");
		
		out = new PrintFileWriter(dir + "/" + prefix + "-Config.txt");
		out.print(configStr);
		out.close();
		
		// Phi ////////////////////////////////////////////////////////////////////////////////
		System.out.println("Writing Phi...");
		
		out = new PrintFileWriter(dir + "/" + prefix + "-Phi.csv");
		for(int t = 0; t < numTopics; t++)
			out.print(",T" + t);
		out.println();
		// One row per word, in word-number order, and one column per topic; Phi is indexed by
		// topic and then by word.
		for(int w = 0; w < wordList.size(); w++)
		{
			out.print(CSV.quote(wordList.get(w)));
			for(int t = 0; t < numTopics; t++)
				out.print("," + Phi.getValue(t, w));
			out.println();
		}
		out.close();
		
		// Psi ////////////////////////////////////////////////////////////////////////////////
		System.out.println("Writing Psi...");
		
		out = new PrintFileWriter(dir + "/" + prefix + "-Psi.csv");
		for(int t = 0; t < numTypes; t++)
			out.print("," + dtypes.get(t));
		out.println();
		for(int c = 0; c < numClasses; c++)
		{
			out.print("Class" + c);
			for(int t = 0; t < numTypes; t++)
				out.print("," + Psi.getValue(c, t));
			out.println();
		}
		out.close();
		
		// Theta //////////////////////////////////////////////////////////////////////////////
		System.out.println("Writing Theta...");
		
		out = new PrintFileWriter(dir + "/" + prefix + "-Theta.csv");
		for(int t = 0; t < numTopics; t++)
			out.print(",T" + t);
		out.println();
		for(int c = 0; c < numClasses; c++)
		{
			out.print("Class" + c);
			for(int t = 0; t < numTopics; t++)
				out.print("," + Theta.getValue(c, t));
			out.println();
		}
		out.close();
		
		// Document Topic Dist ////////////////////////////////////////////////////////////////
		System.out.println("Writing Document Topic Distribution...");
		
		out = new PrintFileWriter(dir + "/" + prefix + "-DocTopicDist.csv");
		for(int t = 0; t < numTopics; t++)
			out.print(",T" + t);
		out.println();
		// Rows follow docList order.
		for(String docId : docList)
		{
			TMDocument doc = documents.get(docId);
			double[] topicDist = STTM_LP_Util.calculateTopicDist(doc, numTopics, alpha, sumAlpha);
			out.print(docId);
			for(int t = 0; t < numTopics; t++)
				out.print("," + topicDist[t]);
			out.println();
		}
		out.close();
		
		// Pi /////////////////////////////////////////////////////////////////////////////////
		System.out.println("Writing Pi...");
		
		out = new PrintFileWriter(dir + "/" + prefix + "-Pi.csv");
		// The columns are every action/next-class pair plus Exit. The Init row holds lambda per
		// action and class, and row C c1 holds Pi for previous class c1 followed by its rho exit
		// weight.
		for(int a = 0; a < actions.size(); a++)
			for(int c = 0; c < numClasses; c++)
				out.print(",A" + a + "-C" + c);
		out.println(",Exit");
		out.print("Init");
		for(int a = 0; a < actions.size(); a++)
			for(int c = 0; c < numClasses; c++)
				out.print("," + lambda[a][c]);
		out.println();
		for(int c1 = 0; c1 < numClasses; c1++)
		{
			out.print("C" + c1);
			for(int a = 0; a < actions.size(); a++)
				for(int c2 = 0; c2 < numClasses; c2++)
					out.print("," + Pi.get(c1).getValue(a, c2));
			out.println("," + rho[c1]);
		}
		out.close();
		
		// Topical Words //////////////////////////////////////////////////////////////////////
		System.out.println("Writing the most probable words...");
		
		out = new PrintFileWriter(dir + "/" + prefix + "-ProbWords.csv");
		for(int t = 0; t < numTopics; t++)
			out.print("T" + t + ",");
		out.println();
		
		int[][] wordIndices = new int[numTopics][numProbWords];
		for(int t = 0; t < numTopics; t++)
		{
			// Top word indexes for each topic; the rows below stop at the vocabulary size when it
			// is smaller than numProbWords.
			Vector<Integer> sortedIndexlist = Phi.getSortedRowIndex(t, numProbWords);
			for(int w = 0; w < sortedIndexlist.size(); w++)
				wordIndices[t][w] = sortedIndexlist.get(w);
		}
		for(int w = 0; w < Math.min(numProbWords, wordList.size()); w++)
		{
			for(int t = 0; t < numTopics; t++)
			{
				int index = wordIndices[t][w];
				out.print(CSV.quote(wordList.get(index) + " (" + String.format("%.3f", Phi.getValue(t, index)) + ")") + ",");
			}
			out.println();
		}
		out.close();
		
		// Document-class mapping /////////////////////////////////////////////////////////////
		System.out.println("Writing the document-class mapping...");
		
		out = new PrintFileWriter(dir + "/" + prefix + "-DocClassMap.txt");
		for(String docId : docList)
			out.println(docId + "\t" + (documents.get(docId) == null ? "NULL" : documents.get(docId).getClassNo()));
		out.close();
		
		// Gephi //////////////////////////////////////////////////////////////////////////////
		System.out.println("Writing Gephi input files...");
		
		// Node
		out = new PrintFileWriter(dir + "/" + prefix + "-Gephi_Node.csv");
		out.print("Id,Label");
		for(int a = 0; a < actions.size(); a++)
			out.print("," + actions.get(a));
		out.println();
		// Node weight per class and action: transitions into the class from any class under that
		// action, plus sequence starts in the class under that action.
		int[][] nodeCnt = new int[numClasses][actions.size()];
		for(int c1 = 0; c1 < numClasses; c1++)
			for(int a = 0; a < actions.size(); a++)
				for(int c2 = 0; c2 < numClasses; c2++)
					nodeCnt[c2][a] += N_CAC.get(c1).getValue(a, c2);
		for(int c = 0; c < numClasses; c++)
		{
			out.print(c + ",Class" + c);
			for(int a = 0; a < actions.size(); a++)
			{
				nodeCnt[c][a] += N_0AC[a][c];
				out.print("," + nodeCnt[c][a]);
			}
			out.println();
		}
		// Nodes numClasses through 2*numClasses-1 are start nodes with zero weights; the edge file
		// links start node c+numClasses to class c with the counts from N_0AC.
		for(int c = 0; c < numClasses; c++)
		{
			out.print((c+numClasses) + ",Class" + (c+numClasses));
			for(int a = 0; a < actions.size(); a++)
				out.print("," + 0);
			out.println();
		}
		out.close();
		// Edge
		out = new PrintFileWriter(dir + "/" + prefix + "-Gephi_Edge.csv");
		out.print("Source,Target");
		for(int a = 0; a < actions.size(); a++)
			out.print("," + actions.get(a));
		out.println();
		// The edge from c1 to c2 carries the per-action transition counts from N_CAC.
		for(int c1 = 0; c1 < numClasses; c1++)
			for(int c2 = 0; c2 < numClasses; c2++)
			{
				out.print(c1 + "," + c2);
				for(int a = 0; a < actions.size(); a++)
					out.print("," + N_CAC.get(c1).getValue(a, c2));
				out.println();
			}
		for(int classNo = 0; classNo < numClasses; classNo++)
		{
			out.print((classNo+numClasses) + "," + classNo);
			for(int a = 0; a < actions.size(); a++)
				out.print("," + N_0AC[a][classNo]);
			out.println();
		}
		out.close();
	}
}
