/*
 * Reads raw documents, one per line, part-of-speech tags them, keeps their nouns as words, and
 * fits an LDA topic model by Gibbs sampling. main fills documents, voca and vocaIndex. It then
 * calls initialization, which must come before gibbsSampling because it allocates the count arrays
 * and gives every token a random topic. All state is static and shared by these methods. Sampling
 * keeps C_WT, C_DT and sum_WT consistent with each document's wordTopics, and generateOutputFiles
 * turns the counts into Phi, Theta and CSV files.
 */
package topicmodel.LDA_compact;

import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

import language.StanfordPOSTagger;
import util.container.Counter;
import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

public class LDA {

	public int threadId;

	private static double alpha;
	private static double beta;
	/**
	 * Caps how many ranked words per topic go into the ProbWords file.
	 */
	private static int numProbWords = 100;

	private static int numTopics;
	private static int numWords;
	private static int numDocs;

	private static int numIterations;
	private static int numThreads;

	private static int tmpOutIterations;
	private static boolean printAlloc;
	private static boolean printSentTopicAlloc;

	private static String prefix;

	/**
	 * sum_WT[t] counts the tokens assigned to topic t, so it is the column sum of C_WT; sum_DT[d]
	 * is the token count of document d.
	 */
	private static int[] sum_WT;
	private static int[] sum_DT;
	private static IntegerMatrix C_WT; // [word index][topic index]
	private static IntegerMatrix C_DT; // [document index][topic index]
	private static DoubleMatrix Phi;
	private static DoubleMatrix Theta;
	/**
	 * Word indices follow order of first appearance: voca maps an index to its word, and vocaIndex
	 * maps a word back to its index.
	 */
	private static Vector<Document> documents = new Vector<Document>();
	private static Vector<String> voca = new Vector<String>();
	private static TreeMap<String, Integer> vocaIndex = new TreeMap<String, Integer>();
	private static Counter<String> vocaCnt = new Counter<String>();

	public static double perplexity = 999999999.0;
	public static double perplexityThres = -1;
	private static boolean stop = false;
	
	public static String inputDir = null;
	public static String outputDir = null;

	/**
	 * Options come as "-option value" pairs: LDACore's -d -o -t -i -a -b -to -al, plus -r, the
	 * raw-document file in the input folder (one document per line), and -m, the tagger model.
	 * The nouns of each document, lower-cased, are its words.
	 */
	public static void main(String[] args) throws Exception {
		String rawDocFile = null;
		String model = null;
		inputDir = ".";
		numTopics = 50;
		numIterations = 1;
		alpha = -1;
		beta = -1;
		numThreads = 1;
		tmpOutIterations = -1;

		// Arguments are read as pairs, so an odd trailing argument is dropped, and unknown options
		// are ignored without error.
		for (int i = 0; i < args.length / 2; i++) {
			final String option = args[2 * i];
			final String value = args[2 * i + 1];

			if (option.equals("-d"))
				inputDir = value;
			else if (option.equals("-o"))
				outputDir = value;
			else if (option.equals("-t"))
				numTopics = Integer.valueOf(value);
			else if (option.equals("-i"))
				numIterations = Integer.valueOf(value);
			else if (option.equals("-a"))
				alpha = Double.valueOf(value);
			else if (option.equals("-b"))
				beta = Double.valueOf(value);
			else if (option.equals("-to"))
				tmpOutIterations = Integer.valueOf(value);
			else if (option.equals("-al"))
				printAlloc = value.toLowerCase().equals("true");
			else if (option.equals("-r"))
				rawDocFile = value;
			else if (option.equals("-m"))
				model = value;
		}
		// With no -o, output goes to the input folder; alpha and beta start at -1, so leaving them
		// out fails here.
		if (outputDir == null)
			outputDir = inputDir;
		if (alpha <= 0)
			throw new Exception("Alpha should be specified as a positive real number.");
		if (beta <= 0)
			throw new Exception("Beta should be specified as a positive real number.");

		StanfordPOSTagger tagger = new StanfordPOSTagger(model);
		BufferedFileReader in = new BufferedFileReader(inputDir + "/" + rawDocFile);
		while (in.nextLine()) {
			String rawDoc = in.readLine();
			Document doc = new Document();
			for (String taggedWord : tagger.tag(rawDoc)) {
				// Each tagged token ends in an underscore and a tag; only tokens whose tag starts
				// with NN are kept.
				int sep = taggedWord.lastIndexOf('_');
				if (!taggedWord.startsWith("NN", sep + 1))
					continue;
				String word = taggedWord.substring(0, sep).toLowerCase();
				// The first time a word is seen it gets the next free index, so voca and vocaIndex
				// stay in step.
				if (!vocaIndex.containsKey(word)) {
					vocaIndex.put(word, voca.size());
					voca.add(word);
				}
				vocaCnt.increase(word);
				doc.words.add(vocaIndex.get(word));
			}
			documents.add(doc);
		}
		in.close();

		numWords = voca.size();
		numDocs = documents.size();
		// The prefix names every output file, e.g. -t 50 -a 0.1 -b 0.01 gives LDA-T50-A0.1-B0.01.
		prefix = "LDA-T" + numTopics + "-A" + alpha + "-B" + beta;

		initialization();
		gibbsSampling();
	}

	public static void initialization() {
		C_WT = new IntegerMatrix(numWords, numTopics);
		C_DT = new IntegerMatrix(numDocs, numTopics);
		sum_WT = new int[numTopics];
		sum_DT = new int[numDocs];

		for (int d = 0; d < documents.size(); d++) {
			Document doc = documents.get(d);

			for (int w = 0; w < doc.words.size(); w++) {
				// Uniform random topic in 0..numTopics-1; the counts are raised in step so they
				// match wordTopics from the start.
				int newTopic = (int) (Math.random() * numTopics);
				doc.wordTopics.add(newTopic);

				C_WT.incValue(doc.words.get(w), newTopic);
				C_DT.incValue(d, newTopic);
				sum_WT[newTopic]++;
				sum_DT[d]++;
			}
 
		}
	}

	public static class Document {
		public Vector<Integer> words;
		public Vector<Integer> wordTopics;

		public Document() {
			words = new Vector<Integer>();
			wordTopics = new Vector<Integer>();
		}
	}

	public static void gibbsSampling() throws Exception {
		System.out.println(
				"Gibbs sampling started (Iterations: " + numIterations + ", Threads: " + numThreads + ")");

		for (int i = 0; i < numIterations; i++) {
			System.out.println("  - Iteration " + i);
			long startTime = new Date().getTime();

			for (int docNo = 0; docNo < documents.size(); docNo++) {
				Document doc = documents.get(docNo);

				for (int w = 0; w < doc.words.size(); w++) {
					int wordNo = doc.words.get(w);
					int oldTopic = doc.wordTopics.get(w);

					double sum = 0;
					double[] probTable = new double[numTopics];

					// The token's current assignment is removed first, so the probabilities below
					// are conditioned on all other tokens.
					C_DT.decValue(docNo, oldTopic);
					C_WT.decValue(wordNo, oldTopic);
					synchronized (sum_WT) {
						sum_WT[oldTopic]--;
					}

					for (int t = 0; t < numTopics; t++) {
						// Word-topic term times document-topic term. The -1 stands for the removed
						// token, since sum_DT is not decremented. The second denominator is the
						// same for every t, so it scales probTable without changing the draw.
						probTable[t] = (C_WT.getValue(wordNo, t) + beta) / (sum_WT[t] + numWords * beta)
								* (C_DT.getValue(docNo, t) + alpha) / (sum_DT[docNo] - 1 + numTopics * alpha);
						sum += probTable[t];
					}

					// Draws from the unnormalised table by cumulative sum: for {0.2, 0.5, 0.3} and
					// randNo 0.6, tempSum passes 0.2 and then reaches 0.7, so topic 1 is chosen.
					double randNo = Math.random() * sum;
					double tempSum = 0;
					int newTopic = 0;
					for (int t = 0; t < numTopics; t++) {
						tempSum += probTable[t];
						if (randNo <= tempSum) {
							newTopic = t;
							break;
						}
					}
					doc.wordTopics.set(w, newTopic);
					C_WT.incValue(wordNo, newTopic);
					C_DT.incValue(docNo, newTopic);
					synchronized (sum_WT) {
						sum_WT[newTopic]++;
					}

				}
			}
			long endTime = new Date().getTime();
			// Remaining time is this iteration's duration times the iterations left: 120 s with 31
			// left gives 62 minutes, printed as 1h 2m.
			double seconds = (int) (endTime - startTime) / 1000.0;
			int minutes = (int) (seconds * (numIterations - i - 1) / 60);

			System.out.println("    Iteration " + i + " took " + seconds + "s. (Estimated Time: " + (minutes / 60)
					+ "h " + (minutes % 60) + "m)");

			int numRealIterations = i + 1;
			// && binds before ||, so files are written every tmpOutIterations iterations when it
			// is positive, and always after the last; -i 100 -to 30 writes at 30, 60, 90 and 100.
			if ((tmpOutIterations > 0) && (numRealIterations % tmpOutIterations == 0)
					|| numRealIterations == numIterations) 
				generateOutputFiles(numRealIterations);
			
		}
	}

	private static void sampleForDoc(Document doc) {

	}

	public static void generateOutputFiles(int iter) throws Exception {
		System.out.println("Generating output files...");

		// proportion matrices
		calculatePhi();
		calculateTheta();
		Phi.writeMatrixToCSVFile(outputDir + "/" + prefix + "-I" + iter + "-Phi.csv");
		Theta.writeMatrixToCSVFile(outputDir + "/" + prefix + "-I" + iter + "-DTTheta.csv");

		// most probable word
		PrintFileWriter out = new PrintFileWriter(outputDir + "/" + prefix + "-I" + iter + "-ProbWords.csv");
		for (int t = 0; t < numTopics - 1; t++)
			out.print("T" + t + ",");
		out.println("T" + (numTopics - 1));

		// One ranked list of word indices per topic, taken from that topic's column of Phi.
		Vector<Vector<Integer>> sortedWordTopicIndex = new Vector<Vector<Integer>>(numTopics);
		for (int t = 0; t < numTopics; t++)
			sortedWordTopicIndex.add(Phi.getSortedColIndex(t, numProbWords));

		// Row w holds entry w of each topic's list, one column per topic under the T headers; rows
		// stop at numProbWords or the vocabulary size, whichever is smaller.
		for (int w = 0; w < Math.min(numProbWords, numWords); w++) {
			for (int t = 0; t < numTopics; t++) {
				int index = sortedWordTopicIndex.get(t).get(w);
				out.print(voca.get(index));
				if (t < numTopics - 1)
					out.print(",");
			}
			out.println();
		}

		out.close();

		// doc allocation
		if (printAlloc) {
			PrintFileWriter allocFile = new PrintFileWriter(outputDir + "/" + prefix + "-I" + iter + "-Alloc.txt");
			// One line per document, holding "wordIndex topic" pairs for its tokens in order.
			for (Document doc : documents) {
				for (int w = 0; w < doc.words.size(); w++) {
					if (w != 0)
						allocFile.print(" ");
					allocFile.print(doc.words.get(w) + " " + doc.wordTopics.get(w));
				}
				allocFile.println();
			}
			allocFile.close();
		}

	}

	public static void calculatePhi() {
		System.out.println("Calculating Phi...");
		final int numWords = C_WT.getNumRows();
		final int numTopics = C_WT.getNumColumns();

		Phi = new DoubleMatrix(numWords, numTopics);
		// Because sum_WT[ti] equals column ti's count total, each Phi column sums to 1 over the
		// vocabulary.
		for (int ti = 0; ti < numTopics; ti++) {
			for (int wi = 0; wi < numWords; wi++) {
				Phi.setValue(wi, ti, (C_WT.getValue(wi, ti) + beta) / (sum_WT[ti] + numWords * beta));
			}
		}

	}

	public static void calculateTheta() {
		System.out.println("Calculating Theta...");
		final int numDocs = C_DT.getNumRows();
		final int numTopics = C_DT.getNumColumns();

		Theta = new DoubleMatrix(numDocs, numTopics);
		// Each Theta row sums to 1 over topics, since sum_DT[di] is that row's count total in
		// C_DT.
		for (int di = 0; di < numDocs; di++) {
			for (int ti = 0; ti < numTopics; ti++) {
				Theta.setValue(di, ti, (C_DT.getValue(di, ti) + alpha) / (sum_DT[di] + numTopics * alpha));
			}
		}
	}
}
