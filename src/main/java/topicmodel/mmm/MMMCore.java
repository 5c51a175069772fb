/*
 * Fits a mixture model to sequences of documents by collapsed Gibbs sampling and writes the fitted
 * parameters to files. main reads the options, the word and document lists, the documents and the
 * sequence file, then calls the constructor, initialization, gibbsSampling and generateOutputFiles
 * in that order. Each document holds one class number, and after initialization the count fields
 * N_CW, sumCW, N_0C and sum0C describe the current assignment between calls to sampleClass. Each
 * iteration splits the sequences among fresh worker threads, which call the synchronized
 * sampleClass to move documents between classes. When initial classes are given, the run is in
 * inference mode: first documents start among those classes, and only those classes get prior
 * mass.
 */
package topicmodel.mmm;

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

public class MMMCore {
	
	private int numUniqueWords;
	private int numClasses;
	private int numThreads;
	private int numRealIterations;

	private List<String> wordList = null;
	private List<String> docList = null;

	/**
	 * Number of highest-probability words listed per class in the ProbWords file.
	 */
	private int numProbWords = 100;
	
	// Hyperparameters
	private double beta;
	private double sumBeta;
	private double gamma;
	private double sumGamma;
	/**
	 * Single prior value copied into eta for every class in training, or only for the initial
	 * classes in inference.
	 */
	private double symmEta;
	/**
	 * Per-class prior on class sizes, filled by initialization; in inference, classes outside
	 * initClasses keep zero.
	 */
	private double[] eta;
	private double sumEta;
	/**
	 * Class-by-word probabilities with classes as rows, set by gibbsSampling from N_CW and read by
	 * generateOutputFiles.
	 */
	public DoubleMatrix Phi;
	public DoubleMatrix Theta;
	public DoubleMatrix Pi;
	/**
	 * Per-class weights computed from N_0C and eta, written as the Init row of the Pi file and as
	 * Gephi edge weights.
	 */
	public double[] lambda;
	public double[] rho;
	/**
	 * Set only in the binary-label case: rho0 marks positive classes and rho1 negative ones with
	 * 1, and all other entries stay 0.
	 */
	public double rho0[];
	public double rho1[];
	
	/**
	 * A non-null value selects inference mode: the constructor drops one-document sequences, and
	 * each first document starts in one of these classes.
	 */
	public Vector<Integer> initClasses = null;
	public Vector<Integer> finalClasses = null;
	public Vector<Integer> posClasses = null;
	public Vector<Integer> negClasses = null;

	// Count matrices
	private IntegerMatrix N_CW;
	/**
	 * N_0C[c] counts the documents currently in class c and sum0C is their total; sumCW[c] is the
	 * row sum of N_CW for class c.
	 */
	private int N_0C[];
	private int sumCW[];
	private int sum0C;

	private Map<String, TMDocument> documents;
	private TreeMap<String, Vector<TMDocument>> docSeqs;
	/**
	 * Maps a sequence id to an integer label; it is loaded only when positive and negative classes
	 * are given, and stays null otherwise.
	 */
	private TreeMap<String, Integer> seqLabels = null;
	/**
	 * Set by any worker that throws; volatile so the main thread sees it after join and can
	 * rethrow it.
	 */
	private volatile Exception threadException;

	public static void main(String[] args) throws Exception {
		// Default parameters
		int numIterations = 100;
		int tmpOutIterations = -1;
		int numClasses = 2;
		int numThreads = 1;
		String inputDir = null;
		String outputDir = null;
		double beta = -1;
		double gamma = -1;
		double symmEta = 1;
		Vector<Integer> initClasses = null;
		Vector<Integer> finalClasses = null;
		Vector<Integer> posClasses = null;
		Vector<Integer> negClasses = null;
		String initClassesStr = null;
		String finalClassesStr = null;
		String posClassesStr = null;
		String negClassesStr = null;

		// Default file names
		String wordListFileName = "WordList.txt";
		String docListFileName = "DocumentList.txt";
		String seqsFileName = "seqs.txt";
		String seqLabelsFileName = "labels.txt";

		// Read arguments
		for ( int i = 0; i < args.length / 2; i++ ) {
			String option = args[2 * i];
			String value = args[2 * i + 1];
			if ( option.equals("-c") ) {
				numClasses = Integer.valueOf(value);
			} else if ( option.equals("-i") ) {
				numIterations = Integer.valueOf(value);
			} else if ( option.equals("-to") ) {
				tmpOutIterations = Integer.valueOf(value);
			} else if ( option.equals("-th") ) {
				numThreads = Integer.valueOf(value);
			} else if ( option.equals("-d") ) {
				// Backslashes become slashes and one trailing slash is dropped, so C:\data\
				// becomes C:/data.
				inputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			} else if ( option.equals("-o") ) {
				outputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			} else if ( option.equals("-b") ) {
				beta = Double.valueOf(value);
			} else if ( option.equals("-g") ) {
				gamma = Double.valueOf(value);
			} else if ( option.equals("-e") ) {
				symmEta = Double.valueOf(value);
			} else if ( option.equals("-ic") ) {
				initClassesStr = value;
			} else if ( option.equals("-fc") ) {
				finalClassesStr = value;
			} else if ( option.equals("-pc") ) {
				posClassesStr = value;
			} else if ( option.equals("-nc") ) {
				negClassesStr = value;
			}
		}

		// Arguments check
		if ( inputDir == null ) {
			inputDir = ".";
		}
		if ( outputDir == null ) {
			outputDir = new String(inputDir);
		}
		if ( initClassesStr != null ) {
			initClasses = new Vector<Integer>();
			// Class lists are slash-separated integers, e.g. 0/2/5 gives [0, 2, 5]; a token that
			// is not a number throws NumberFormatException.
			String initClassesNos[] = initClassesStr.split("/");
			for ( int i = 0; i < initClassesNos.length; i++ ) {
				initClasses.add(Integer.valueOf(initClassesNos[i]));
			}
		}
		// posClasses takes precedence: when it is set with negClasses, finalClasses is not parsed at all.
		if ( posClassesStr != null && negClassesStr != null ) {
			posClasses = new Vector<Integer>();
			String posClassesNos[] = posClassesStr.split("/");
			for ( int i = 0; i < posClassesNos.length; i++ ) {
				posClasses.add(Integer.valueOf(posClassesNos[i]));
			}
			// negClassesStr must be set whenever posClassesStr is; the check further down reports
			// a missing one.
			negClasses = new Vector<Integer>();
			String negClassesNos[] = negClassesStr.split("/");
			for ( int i = 0; i < negClassesNos.length; i++ ) {
				negClasses.add(Integer.valueOf(negClassesNos[i]));
			}
		} else if ( finalClassesStr != null ) {
			finalClasses = new Vector<Integer>();
			String finalClassesNos[] = finalClassesStr.split("/");
			for ( int i = 0; i < finalClassesNos.length; i++ ) {
				finalClasses.add(Integer.valueOf(finalClassesNos[i]));
			}
		}
		if ( !(new File(inputDir)).exists() ) {
			throw new Exception("There's no such input directory as " + inputDir);
		}
		if ( !(new File(outputDir)).exists() ) {
			throw new Exception("There's no such output directory as " + outputDir);
		}
		// Beta and gamma default to -1, so these checks force both to be supplied, while eta
		// defaults to 1.
		if ( beta <= 0 ) {
			throw new Exception("Beta should be specified as a positive real number.");
		}
		if ( gamma <= 0 ) {
			throw new Exception("Gamma should be specified as a positive real number.");
		}
		if ( symmEta <= 0 ) {
			throw new Exception("Eta should be specified as a positive real number.");
		}
		if ( ( posClassesStr != null && negClassesStr == null )
				|| ( posClassesStr == null && negClassesStr != null ) ) {
			throw new Exception("One of posClasses and negClasses is null.");
		}

		// Initialization: Loading files
		String line;
		Vector<String> wordList = new Vector<String>();
		BufferedReader wordListFile = new BufferedReader(
				new FileReader(new File(inputDir + "/" + wordListFileName)));
		while ( (line = wordListFile.readLine()) != null ) {
			if ( line != "" ) {
				wordList.add(line);
			}
		}
		wordListFile.close();
		Vector<String> docList = new Vector<String>();
		BufferedReader docListFile = new BufferedReader(
				new FileReader(new File(inputDir + "/" + docListFileName)));
		while ( (line = docListFile.readLine()) != null ) {
			if ( !line.isEmpty() ) {
				docList.add(line);
			}
		}
		docListFile.close();
		TreeMap<String, TMDocument> documents = TMDocument.loadDocs(inputDir);
		TreeMap<String, Vector<TMDocument>> docSeqs
				= new TreeMap<String, Vector<TMDocument>>();
		// Each line holds a sequence id followed by tab-separated document ids; ids that were not
		// loaded are skipped, and a sequence with no loaded document is dropped.
		BufferedFileReader seqsFile
				= new BufferedFileReader(inputDir + "/" + seqsFileName);
		while ( seqsFile.nextLine() ) {
			String tokens[] = seqsFile.readLine().split("\t");
			Vector<TMDocument> docSeq = new Vector<TMDocument>();
			for ( int d = 1; d < tokens.length; d++ ) {
				TMDocument doc = documents.get(tokens[d]);
				if ( doc != null ) {
					docSeq.add(doc);
				}
			}
			if ( docSeq.size() > 0 ) {
				docSeqs.put(tokens[0], docSeq);
			}
		}
		seqsFile.close();
		TreeMap<String, Integer> seqLabels = null;
		if ( posClasses != null ) {
			seqLabels = new TreeMap<String, Integer>();
			BufferedFileReader seqLabelsFile
					= new BufferedFileReader(inputDir + "/" + seqLabelsFileName);
			// Each line holds a sequence id, a tab and an integer label.
			while ( seqLabelsFile.nextLine() ) {
				String tokens[] = seqLabelsFile.readLine().split("\t");
				seqLabels.put(tokens[0], Integer.valueOf(tokens[1]));
			}
			seqLabelsFile.close();
		}

		// Initialization: show parameters etc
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
		System.out.println("Temporal Output Iterations: " + tmpOutIterations);
		System.out.println("Threads: " + numThreads);
		System.out.println("Input Dir: " + inputDir);
		System.out.println("Output Dir: " + outputDir);

		// Call the core class
		MMMCore core = new MMMCore(numClasses, initClasses, finalClasses,
                posClasses, negClasses, wordList, docList, documents,
                docSeqs, seqLabels, beta, gamma, symmEta);
		// initialization builds the counts and eta that gibbsSampling needs, and gibbsSampling
		// computes the Phi and lambda that generateOutputFiles writes.
		core.initialization();
		core.gibbsSampling(numIterations, tmpOutIterations, numThreads, outputDir);
		core.generateOutputFiles(outputDir);
	}

	// Constructor
	public MMMCore(int numClasses, Vector<Integer> initClasses,
			Vector<Integer> finalClasses, Vector<Integer> posClasses,
			Vector<Integer> negClasses, List<String> wordList, List<String> docList,
			Map<String, TMDocument> documents, TreeMap<String, Vector<TMDocument>> docSeqs,
			TreeMap<String, Integer> seqLabels, double beta, double gamma, double eta) {
		
		// Initialization
		this.numClasses = numClasses;
		// Word numbers in the documents index the columns of N_CW, whose width is this vocabulary
		// size.
		this.numUniqueWords = wordList.size();
		this.docList = docList;
		this.documents = documents;
		this.docSeqs = docSeqs;
		this.seqLabels = seqLabels;
		this.wordList = wordList;
		this.beta = beta;
		this.gamma = gamma;
		this.symmEta = eta;
		this.initClasses = initClasses;
		this.finalClasses = finalClasses;
		this.posClasses = posClasses;
		this.negClasses = negClasses;

		// In the inference phase, sequences consisting of a single document
		// are removed together with their documents.
		if ( initClasses != null ) {
			System.err.println("Removing sequences whose length is 1");
			TreeSet<String> removeSeqId = new TreeSet<String>();
			for ( String seqId : docSeqs.keySet() ) {
				if ( docSeqs.get(seqId).size() == 1 ) {
					removeSeqId.add(seqId);
				}
			}
			for ( String seqId : removeSeqId ) {
				for ( TMDocument doc : docSeqs.get(seqId) ) {
					documents.remove(doc.getDocId());
				}
				docSeqs.remove(seqId);
			}
		}
	}

	/**
	 * Builds zeroed count tables and priors, then gives every document in every sequence a random
	 * class and adds its words to the counts. It must run before gibbsSampling, because the counts
	 * are created here.
	 */
	public void initialization() {
		N_CW = new IntegerMatrix(numClasses, numUniqueWords);
		N_0C = new int[numClasses];
		sumCW = new int[numClasses];
		sum0C = 0;
		eta = new double[numClasses];
		if ( initClasses == null ) {
			// Training phase
			for ( int c = 0; c < eta.length; c++ ) {
				eta[c] = symmEta;
			}
		} else {
			// Inference phase
			for ( int c : initClasses ) { 
				eta[c] = symmEta;
			}
		}
		// rho is 1 for the classes allowed at the end: all classes, the finalClasses, or the
		// positive and negative classes together.
		rho = new double[numClasses];
		if ( posClasses == null ) {
			if ( finalClasses == null ) {
				// Single-label
				for ( int c = 0; c < numClasses; c++ ) {
					rho[c] = 1;
				}
			} else {
				// Multi-label
				for ( int c : finalClasses ) {
					rho[c] = 1;
				}
			}
		} else {
			// Binary-label
			rho0 = new double[numClasses];
			rho1 = new double[numClasses];
			for ( int c : posClasses ) {
				rho0[c] = 1;
				rho[c] = 1;
			}
			for ( int c : negClasses ) {
				rho1[c] = 1;
				rho[c] = 1;
			}
		}
		for ( List<TMDocument> docSeq : docSeqs.values() ) {
			int prevClassNo = -1;
			for ( int d = 0; d < docSeq.size(); d++ ) {
				TMDocument doc = docSeq.get(d);
				int newClassNo;
				// Training phase: Random class ID
				// Inference Phase: Random ID among the initial classes for the first document
				if ( d == 0 && initClasses != null ) {
					// Uniform pick among the initial classes; e.g. with [1, 3], a Math.random()
					// value below 0.5 gives index 0, so class 1.
					newClassNo = initClasses.get((int)(Math.random() * initClasses.size()));
				} else {
					// Math.random() is below 1, so the index runs from 0 to numClasses - 1.
					newClassNo = (int)(Math.random() * numClasses);
				}
				doc.setClassNo(newClassNo);
				// Each word entry adds one to its class-word cell and to the class total, which
				// keeps sumCW equal to the row sums of N_CW.
				for ( TMWord word : doc.getWords() ) {
					N_CW.incValue(newClassNo, word.getWordNo());
					sumCW[newClassNo]++;
				}
				N_0C[newClassNo]++;
				sum0C++;
				// Not used
				prevClassNo = newClassNo;
			}
		}
	}

	/**
	 * Runs numIterations sweeps. Each sweep starts fresh threads, because a Java Thread cannot be
	 * started twice, waits for all of them, then rethrows any worker exception.
	 */
	public void gibbsSampling(int numIterations, int tmpOutIterations,
			int numThreads, String outputDir) throws Exception {
		this.numThreads = numThreads;
		this.numRealIterations = 0;
		// Prior totals used as denominators: sumBeta is beta times the vocabulary size, e.g. 0.01
		// * 5000 = 50.
		sumBeta = beta * numUniqueWords;
		sumGamma = gamma * numClasses;
		// In inference, sumEta adds only the initial classes' eta, since the others are zero.
		sumEta = 0;
		for ( int c = 0; c < eta.length; c++ ) {
			sumEta += eta[c];
		}
		System.out.println("Gibbs sampling started (Iterations: " + numIterations
				+ ", Threads: " + numThreads + ")");
		STTMCoreThread threads[] = new STTMCoreThread[numThreads];
		for ( int i = 0; i < numIterations; i++ ) {
			System.out.println("  - Iteration " + i);
			long startTime = (new Date()).getTime();
			for ( int threadId = 0; threadId < numThreads; threadId++ ) {
				threads[threadId] = new STTMCoreThread(threadId);
			}
			for ( int threadId = 0; threadId < numThreads; threadId++ ) {
				threads[threadId].start();
			}
			for ( int threadId = 0; threadId < numThreads; threadId++ ) {
				try {
					threads[threadId].join();
				} catch (InterruptedException exception) {
					exception.printStackTrace();
				}
			}
			if ( threadException != null ) {
				throw threadException;
			}
			long endTime = (new Date()).getTime();
			// E.g. 12500 ms gives 12.5 s; with 100 iterations at i = 3, 96 remain, and 12.5 * 96 /
			// 60 = 20 minutes, printed as 0h 20m.
			double seconds = (int)(endTime - startTime) / 1000.0;
			int minutes = (int)(seconds * (numIterations - i - 1) / 60.0);
			System.out.println("    Iteration " + i + " took " + seconds
					+ "s. (Estimated Time: "
					+ (minutes / 60) + "h " + (minutes % 60) + "m)");
			numRealIterations = i + 1;

			// Temporal output files
			if ( tmpOutIterations > 0 && outputDir != null 
					&& numRealIterations % tmpOutIterations == 0
					&& numRealIterations < numIterations ) {
				Phi = MMMUtil.calculatePhi(N_CW, sumCW, beta, sumBeta);
				lambda = MMMUtil.calculateLambda(N_0C, sum0C, eta, sumEta);
				generateOutputFiles(outputDir);
			}
		}
		System.out.println("Gibbs sampling terminated.");
		Phi = MMMUtil.calculatePhi(N_CW, sumCW, beta, sumBeta);
		lambda = MMMUtil.calculateLambda(N_0C, sum0C, eta, sumEta);
	}

	/**
	 * Implementation of the collapsed Gibbs sampling for MMM
	 * Phi, Theta, Pi are not calculated here.
	 * @param docSeq
	 * @param label label of the sequence (null if no labels are given; not used)
	 */
	private synchronized void sampleClass(List<TMDocument> docSeq, Integer label) {
		// Because the method is synchronized on the core object, only one worker runs it at a
		// time, so the shared counts change one document at a time; documents are resampled in
		// sequence order, each given all the others.
		for ( int d = 0; d < docSeq.size(); d++ ) {
			TMDocument doc = docSeq.get(d);

			// Discounting the current word vector
			int oldClassNo = doc.getClassNo();
			// Removing the document first leaves counts that describe only the other documents,
			// which is what the conditional distribution needs.
			N_0C[oldClassNo]--;
			sum0C--;
			for ( TMWord word : doc.getWords() ) {
				N_CW.decValue(oldClassNo, word.getWordNo());
				sumCW[oldClassNo]--;
			}

			// Sampling a class using "N_CW"
			// (log10 probabilities, since Phi is not calculated at the moment)
			double probTable[] = new double[numClasses];
			for ( int c = 0; c < numClasses; c++ ) {
				probTable[c] = 0;
				for ( TMWord word : doc.getWords() ) {
					// The smoothed probability of each word under class c is multiplied in log
					// space, which keeps a long document's product from underflowing to zero.
					probTable[c] += Math.log10(
							( N_CW.getValue(c, word.getWordNo()) + beta )
							/ ( sumCW[c] + sumBeta ));
					// Count the word temporarily for the following words
					N_CW.incValue(c, word.getWordNo());
					sumCW[c]++;
				}
				// This is the class-size factor; in inference, a class with zero prior and no
				// documents gives log10(0), negative infinity, and so gets weight zero.
				probTable[c] += Math.log10(N_0C[c] + eta[c]);
				// Undoes the temporary counts so the next class starts from the same tables; after
				// this loop N_CW and sumCW are as they were.
				for ( TMWord word : doc.getWords() ) {
					N_CW.decValue(c, word.getWordNo());
					sumCW[c]--;
				}
			}

			// Scale by the maximum to avoid underflow
			Double maxProb = null;
			for ( int c = 0; c < numClasses; c++ ) {
				if ( maxProb == null || probTable[c] > maxProb ) {
					maxProb = probTable[c];
				}
			}
			double sumProb = 0;
			for ( int c = 0; c < numClasses; c++ ) {
				probTable[c] = Math.pow(10, (probTable[c] - maxProb));
				sumProb += probTable[c];
			}

			// Draw a class from the unnormalized distribution
			int newClassNo = -1;
			// Cumulative draw: with weights 1 and 0.01 and randNo 1.005, the running sum first
			// reaches randNo at class 1.
			double randNo = Math.random() * sumProb;
			double pointer = 0;
			for ( int c = 0; c < numClasses; c++ ) {
				pointer += probTable[c];
				if ( pointer >= randNo ) {
					newClassNo = c;
					break;
				}
			}
			
			// Increasing the current word vector
			N_0C[newClassNo]++;
			sum0C++;
			for ( TMWord word : doc.getWords() ) {
				N_CW.incValue(newClassNo, word.getWordNo());
				sumCW[newClassNo]++;
			}

			// Update the document information
			doc.setClassNo(newClassNo);
		}
	}

	/**
	 * Writes CSV and text files named by a prefix of class settings, hyperparameters and completed
	 * iterations. It needs Phi and lambda already computed, so it must follow gibbsSampling or run
	 * from a snapshot inside it.
	 */
	public void generateOutputFiles(String dir) throws Exception {
		// Setting the file name
		String prefix = new String("MMM-C" + numClasses);
		// E.g. 5 classes, initClasses [0,1], finalClasses [3,4], beta 0.01, gamma 0.1 and eta 1
		// after 100 iterations give MMM-C5-IC0,1,-FC3,4,-B0.01-G0.1-E1.0-I100, with the trailing
		// commas kept.
		if ( initClasses != null ) {
			prefix += "-IC";
			for ( int c : initClasses ) {
				prefix += c + ",";
			}
		}
		if ( posClasses != null ) {
			prefix += "-PC";
			for ( int c : posClasses ) {
				prefix += c + ",";
			}
			prefix += "-NC";
			for ( int c : negClasses ) {
				prefix += c + ",";
			}
		} else if ( finalClasses != null ) {
			prefix += "-FC";
			for ( int c : finalClasses ) {
				prefix += c + ",";
			}
		}
		// Filename structure: MMM-C<numClasses>-<classes>-<hyperparameters>-I<numRealIterations>-*
		prefix += "-B" + beta + "-G" + gamma + "-E" + symmEta
				+ "-I" + numRealIterations;
		
		// Output files
		PrintFileWriter out;

		// Phi(class to word probabilities)
		System.out.println("Writing Phi...");
		// Rows are words in wordList order and columns are classes, read from Phi at (class,
		// word).
		out = new PrintFileWriter(dir + "/" + prefix + "-Phi.csv");
		for ( int c = 0; c < numClasses; c++ ) {
			out.print(",C" + c);
		}
		out.println();
		for ( int w = 0; w < wordList.size(); w++ ) {
			out.print(CSV.quote(wordList.get(w)));
			for ( int c = 0; c < numClasses; c++ ) {
				out.print("," + Phi.getValue(c, w));
			}
			out.println();
		}
		out.close();

		// Pi(initial probabilities)
		System.out.println("Writing Pi...");
		// Below the header, only the Init row of lambda values is written.
		out = new PrintFileWriter(dir + "/" + prefix + "-Pi.csv");
		for ( int c = 0; c < numClasses; c++ ) {
			out.print(",Class" + c);
		}
		out.println(",Exit");
		out.print("Init");
		for ( int c = 0; c < numClasses; c++ ) {
			out.print("," + lambda[c]);
		}
		out.println();
		out.close();

		// Most probable words
		System.out.println("Writing the most probable words...");
		out = new PrintFileWriter(dir + "/" + prefix + "-ProbWords.csv");
		for ( int c = 0; c < numClasses; c++ ) {
			out.print("C" + c + ",");
		}
		out.println();
		// Holds the top word indices for each class, taken from that class's sorted row of Phi.
		int wordIndices[][] = new int[numClasses][numProbWords];
		for ( int c = 0; c < numClasses; c++ ) {
			Vector<Integer> sortedIndexList = Phi.getSortedRowIndex(c, numProbWords);
			for ( int w = 0; w < sortedIndexList.size(); w++ ) {
				wordIndices[c][w] = sortedIndexList.get(w);
			}
		}
		// Rows stop at the smaller of numProbWords and the vocabulary size, so a small vocabulary
		// gives fewer rows.
		for ( int w = 0; w < Math.min(numProbWords, wordList.size()); w++ ) { 
			for ( int c = 0; c < numClasses; c++ ) {
				int index = wordIndices[c][w];
				out.print(CSV.quote(wordList.get(index)
						+ " (" + String.format("%.3f", Phi.getValue(c, index)) + ")") + ",");
			}
			out.println();
		}
		out.close();

		// Document - class mapping
		System.out.println("Writing the document-class mapping...");
		out = new PrintFileWriter(dir + "/" + prefix + "-DocClassMap.txt");
		// Follows docList order; ids missing from documents, such as those dropped with
		// one-document sequences, print NULL.
		for ( String docId : docList ) {
			out.println(docId + "\t"
					+ (documents.get(docId) == null ? "NULL"
					: documents.get(docId).getClassNo()));
		}
		out.close();

		// Statistics File for Gephi
		System.out.println("Writing Gephi input files...");
		TreeMap<Integer,Integer> classCnt = new TreeMap<Integer,Integer>();
		int classCntSum = 0;
		// classCnt[c] counts the sequences that contain class c at least once, since the TreeSet
		// collapses repeats; classCntSum adds up those counts.
		for ( String seqId : docSeqs.keySet() ) {
			TreeSet<Integer> classSet = new TreeSet<Integer>();
			for ( TMDocument doc : docSeqs.get(seqId) ) {
				classSet.add(doc.getClassNo());
			}
			for ( int classNo : classSet ) {
				if ( !classCnt.containsKey(classNo) ) {
					classCnt.put(classNo, 1);
				} else {
					classCnt.put(classNo, classCnt.get(classNo) + 1);
				}
				classCntSum++;
			}
		}
		// Exit nodes get ids from numClasses upward with a count of 0; e.g. classes 0 and 1 add
		// nodes 2 and 3.
		for ( int classNo = 0; classNo < numClasses; classNo++ ) {
			classCnt.put(classNo + numClasses, 0);
		}

		// Gephi Node File (including the EXIT states)
		out = new PrintFileWriter(dir + "/" + prefix + "-Gephi_Node.csv");
		out.println("Id,Label,Size");
		// Size is the class's share of classCntSum scaled to 20; e.g. counts 3 and 1 give 15.0 and
		// 5.0, and exit nodes get 0.0. A class that no sequence contains gets no node row.
		for ( int classNo : classCnt.keySet() ) {
			out.println(classNo + ",Class " + classNo
					+ "," + (1.0 * classCnt.get(classNo) / classCntSum * 20.0));
		}
		out.close();
		out = new PrintFileWriter(dir + "/" + prefix + "-Gephi_Edge.csv");
		out.println("Source,Target,Weight");
		// One edge per class runs from its exit node to the class, weighted by lambda.
		for ( int classNo = 0; classNo < numClasses; classNo++ ) {
			out.println((classNo + numClasses) + "," + classNo
					+ "," + lambda[classNo]);
		}
		out.close();
	}

	/**
	 * Worker that resamples one contiguous block of sequences in docSeqs key order.
	 */
	private class STTMCoreThread extends Thread {
		private int threadId;

		public STTMCoreThread(int threadId) {
			this.threadId = threadId;
		}

		public void run() {
			try {
				// Integer split of the sequences: with 10 sequences and 3 threads the blocks are
				// 0-2, 3-5 and 6-9, which covers each index once.
				int startSeq = threadId * docSeqs.size() / numThreads;
				int endSeq = (threadId + 1) * docSeqs.size() / numThreads - 1;
				Object keys[] = docSeqs.keySet().toArray();

				for ( int s = startSeq; s <= endSeq; s++ ) {
					// When labels are present, the label is looked up by sequence id and passed
					// along.
					if ( seqLabels == null ) {
						sampleClass(docSeqs.get(keys[s]), null);
					} else {
						sampleClass(docSeqs.get(keys[s]), seqLabels.get(keys[s]));
					}
				}
			} catch ( Exception e ) {
				// An exception ends this worker's block; it is stored so gibbsSampling rethrows it
				// after the join.
				e.printStackTrace();
				threadException = e;
			}
		}
	}
}
