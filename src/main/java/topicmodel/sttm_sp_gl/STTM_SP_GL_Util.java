/*
 * Reads a trained model's word-topic (Phi), class-transition (Pi) and class-topic (Theta) CSV
 * tables, runs Viterbi decoding over each document sequence to give every document a class,
 * estimates each document's topic distribution under that class, and writes both results. The
 * likelihood method runs these steps in a fixed order: parse alpha from the file name, load the
 * matrices, load the sequences and bag-of-words documents, decode, estimate, then save. The other
 * static helpers turn count tables into smoothed probabilities by adding a prior to each count and
 * dividing by the row total plus the prior sum.
 */
package topicmodel.sttm_sp_gl;

import java.io.File;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.util.TMDocument;
import topicmodel.util.TMWord;

import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

public class STTM_SP_GL_Util {
	public static void main(String[] args) throws Exception {
		// Arguments in order are the input directory, the model file prefix, the data-type suffix,
		// the estimation mode ("ml" or "sampling") and the smoothing flag.
		STTM_SP_GL_Util.likelihood(args[0], args[1], args[2], args[3], Boolean.parseBoolean(args[4]));
	}

	public static void likelihood(String inDir, String fileName, String type, String estMode, boolean smoothing) throws Exception {
		String prefix = inDir + "/" + fileName;
		String phiFileName = prefix + "-Phi.csv";
		String piFileName = prefix + "-Pi.csv";
		String thetaFileName = prefix + "-Theta.csv";
		String seqsFileName = inDir + "/" + "seqs-" + type + ".txt";
		String bosFileName = inDir + "/" + "BagOfSentences-" + type + ".txt";
		String docListFileName = inDir + "/" + "DocumentList-" + type + ".txt";
		String outDTThetaFileName = prefix + "-DocTopicDist-" + type + ".csv";
		String outDocClassFileName = prefix + "-DocClassMap-" + type + ".txt";

		// Returns before any input is read, so an existing topic-distribution file stops the whole
		// run.
		if(new File(outDTThetaFileName).exists()) {
			System.err.println("Warning: Already exists: " + outDTThetaFileName);
			return;
		}

		// The first regex greedily drops everything through the last "-A" that is followed by a
		// number character, and the second keeps the leading number with an optional exponent, so
		// "model-A0.1-B0.01" becomes "0.1-B0.01" and then "0.1"; a name without such a part makes
		// Double.valueOf throw.
		double alpha = Double.valueOf(fileName.replaceAll(".*-A(?=[\\d.Ee]+)", "").replaceAll("^([\\d.]+([Ee]-?\\d+)?).*", "$1"));
		System.out.println("Alpha: " + alpha);

		// read Phi
		BufferedFileReader phiFile = new BufferedFileReader(phiFileName);
		//   read number of topics
		int numTopics = phiFile.readLine().split(",").length - 1;
		//   read Phi
		Vector<String> phiStrs = new Vector<String>();
		while(phiFile.nextLine()) {
			phiStrs.add(phiFile.readLine());
		}
		phiFile.close();
		DoubleMatrix phi = new DoubleMatrix(phiStrs.size(), numTopics);
		for(int r=0; r<phiStrs.size(); r++) {
			String[] tokens = phiStrs.get(r).split(",");
			// Only the last numTopics columns are read, so leading label columns are skipped and
			// the row number becomes the word id used by phi.getValue(word, topic) below.
			for(int t=tokens.length-numTopics, c=0; t<tokens.length; t++, c++) {
				phi.setValue(r, c, Double.valueOf(tokens[t]));
			}
		}

		// read Pi
		BufferedFileReader piFile = new BufferedFileReader(piFileName);
		//   read number of classes
		int numClasses = piFile.readLine().split(",").length - 2;
		//   read Pi
		DoubleMatrix pi = new DoubleMatrix(numClasses, numClasses);
		//   skip the line following the header
		piFile.readLine();
		// The header has one column before and one after the class columns, and the loop below
		// reads tokens 1 to length-2 to match; each data row is the "from" class.
		int piRow = 0;
		while(piFile.nextLine()) {
			String[] tokens = piFile.readLine().split(",");
			for(int t=1; t < tokens.length-1; t++) {
				pi.setValue(piRow, t-1, Double.valueOf(tokens[t]));
			}
			piRow++;
		}
		piFile.close();

		// read Theta
		BufferedFileReader thetaFile = new BufferedFileReader(thetaFileName);
		//   skip header
		thetaFile.readLine();
		//   read Theta
		DoubleMatrix theta = new DoubleMatrix(numClasses, numTopics);
		int thetaRow = 0;
		while(thetaFile.nextLine()) {
			String[] tokens = thetaFile.readLine().split(",");
			// Columns after the first label column are topic probabilities, one row per class in
			// file order.
			for(int t=1; t < tokens.length; t++) {
				theta.setValue(thetaRow, t-1, Double.valueOf(tokens[t]));
			}
			thetaRow++;
		}
		thetaFile.close();

		// read seqs
		TreeMap<String, Vector<String>> seqs = new TreeMap<String, Vector<String>>();
		Vector<String> seqIds = new Vector<String>();
		BufferedFileReader seqsFile = new BufferedFileReader(seqsFileName);
		// Each line is a tab-separated sequence id followed by document ids in order; a repeated
		// id replaces the map entry, but it is also added to seqIds again, so that sequence is
		// decoded twice.
		while(seqsFile.nextLine()) {
			Vector<String> seq = new Vector<String>();
			String[] tokens = seqsFile.readLine().split("\t");
			for(int t=1; t < tokens.length; t++) {
				seq.add(tokens[t]);
			}
			seqs.put(tokens[0], seq);
			seqIds.add(tokens[0]);
		}
		seqsFile.close();

		TreeMap<String, Vector<Integer>> docs = new TreeMap<String, Vector<Integer>>();
		Vector<String> docIds = new Vector<String>();
		BufferedFileReader docListFile = new BufferedFileReader(docListFileName);
		BufferedFileReader bosFile = new BufferedFileReader(bosFileName);
		// DocumentList and BagOfSentences are read in step, so the nth id is paired with the nth
		// line of word ids; empty tokens from repeated whitespace are dropped.
		while(docListFile.nextLine()) {
			Vector<Integer> doc = new Vector<Integer>();
			String docId = docListFile.readLine();
			String[] tokens = bosFile.readLine().split("[\\s]");
			for(int t=0; t<tokens.length; t++) {
				if(!tokens[t].isEmpty())
					doc.add(Integer.valueOf(tokens[t]));
			}
			docs.put(docId, doc);
			docIds.add(docId);
		}
		docListFile.close();
		bosFile.close();

		// Viterbi algorithm
		//   docClassMap[d]=c: the class of document d is c.
		TreeMap<String, Integer> docClassMap = new TreeMap<String, Integer>();
		TreeMap<String, double[]> docTopicDist = new TreeMap<String, double[]>();
		for(String seqId : seqIds) {
			Vector<String> seq = seqs.get(seqId);
			//   for each sequence
			double[][] maxLogProb = new double[seq.size()][numClasses];
			int [][] backpointers = new int[seq.size()][numClasses];
			// maxLogProb[d][c] holds the best log score of any class path ending in class c at
			// position d, and backpointers[d][c] holds the previous class on that path; position 0
			// has no transition or start term.
			for(int d=0; d<seq.size(); d++) { // d := 1..n
				Vector<Integer> doc = docs.get(seq.get(d));
				// A missing document leaves its row at zeros, and the next position extends from
				// those zeros.
				if(doc == null)
					continue;
				for(int newClass=0; newClass < numClasses; newClass++) { // c_d := 1..K
					double logDocProb = 0;
					for(int word : doc) {
						// Lexical generation part
						double wordProb = 0;
						for(int topic=0; topic < numTopics; topic++) {
							wordProb += theta.getValue(newClass, topic) * phi.getValue(word, topic);
						}
						// Each word's probability is mixed over topics; for theta (0.7, 0.3) and
						// phi (0.2, 0.1) it is 0.14 + 0.03 = 0.17, and its log is about -1.77. A
						// zero mixture adds negative infinity.
						logDocProb += Math.log(wordProb);
					}
					if(d != 0) {
						for(int prevClass=0; prevClass < numClasses; prevClass++) { // c_{d-1} := 1..K
							double tmpLogProb = maxLogProb[d-1][prevClass] // MaxLogProb_{d-1,c_{d-1}}
							+ Math.log(pi.getValue(prevClass, newClass)) // Transition prob. part (\pi_{c_{d-1},c_d})
							+ logDocProb; // Lexical generation part
							// Taking the first candidate without comparing it keeps the zero the
							// array started with from beating real negative log scores.
							if(prevClass == 0 || tmpLogProb > maxLogProb[d][newClass]) {
								maxLogProb[d][newClass] = tmpLogProb;
								backpointers[d][newClass] = prevClass;
							}
						}
					}
					else {
						maxLogProb[d][newClass] = logDocProb;
					}
				}
			}
			int maxClass = -1;
			double maxProb = Double.MIN_VALUE;
			// The c == 0 seed makes the starting maxProb irrelevant; an empty sequence reaches
			// index -1 here and throws.
			for(int c=0; c < numClasses; c++) { // c_n := 1..K
				if(c == 0 || maxLogProb[seq.size()-1][c] > maxProb) {
					maxProb = maxLogProb[seq.size()-1][c];
					maxClass = c;
				}
			}
			docClassMap.put(seq.lastElement(), maxClass);
			// Walks the backpointers from the last position to the first; a document in several
			// sequences keeps the class from the last one decoded.
			for(int d=seq.size()-1; d>=1; d--) { // d := n..2
				maxClass = backpointers[d][maxClass];
				docClassMap.put(seq.get(d-1), maxClass);
			}
			// Estimation
			for(String docId : seq) {
				Vector<Integer> doc = docs.get(docId);
				if(doc == null)
					continue;
				int classNo = docClassMap.get(docId);
				double[] topicDist = new double[numTopics];
				// In "ml" mode each word adds one count to the topic with the largest theta times
				// phi under the document's class, with ties going to the lower topic.
				if(estMode.equals("ml")) {
					for(int word : doc) {
						int maxTopic = -1;
						double maxTopicProb = -1;
						for(int topic=0; topic < numTopics; topic++) {
							double prob = theta.getValue(classNo, topic) * phi.getValue(word, topic);
							if(topic == 0 || prob > maxTopicProb) {
								maxTopicProb = prob;
								maxTopic = topic;
							}
						}
						topicDist[maxTopic]++;
					}
				}
				else if(estMode.equals("sampling")) {
					for(int w=0; w < doc.size(); w++) {
						double[] probTable = new double[numTopics];
						double sumProb = 0;
						for(int t=0; t < numTopics; t++) {
							probTable[t] = theta.getValue(classNo, t) * phi.getValue(doc.get(w), t);
							sumProb += probTable[t];
						}
						// Draws a topic in proportion to its weight by walking cumulative sums
						// until they reach a uniform point in [0, sumProb]; with any other mode
						// string the counts stay zero.
						double pointer = Math.random() * sumProb;
						double tmpSumProb = 0;
						for(int t=0; t < numTopics; t++) {
							tmpSumProb += probTable[t];
							if(pointer <= tmpSumProb) {
								topicDist[t]++;
								break;
							}
						}
					}
				}
				for(int t=0; t < numTopics; t++) {
					// Counts (3, 1) with alpha 0.5 over two topics give 3.5/5 and 1.5/5, that is
					// 0.7 and 0.3; without smoothing an empty document keeps zeros instead of
					// dividing by zero.
					if(smoothing) // with smoothing
						topicDist[t] = (topicDist[t] + alpha) / (doc.size() + alpha * numTopics);
					else if(doc.size() > 0)
						topicDist[t] /= doc.size();
				}
				docTopicDist.put(docId, topicDist);
			}
		}

		// Save document-class map and document-topic distribution
		PrintFileWriter outDocClassFile = new PrintFileWriter(outDocClassFileName);
		// Output follows DocumentList order. A document in no sequence gets a null class, and the
		// later loop writes no topic-distribution row for it.
		for(String docId : docIds) {
			outDocClassFile.println(docId + "\t" + docClassMap.get(docId));
		}
		outDocClassFile.close();

		PrintFileWriter outDTThetaFile = new PrintFileWriter(outDTThetaFileName);
		for(int t=0; t < numTopics; t++) {
			// The header starts with an empty cell for the id column, followed by T0 to T(K-1).
			outDTThetaFile.print(",T" + t);
		}
		outDTThetaFile.println();
		for(String docId : docIds) {
			if(!docTopicDist.containsKey(docId))
				continue;
			outDTThetaFile.print(docId);
			double[] topicDist = docTopicDist.get(docId);
			for(int t=0; t < numTopics; t++) {
				outDTThetaFile.print("," + topicDist[t]);
			}
			outDTThetaFile.println();
		}
		outDTThetaFile.close();
	}

	/**
	 * Rows are topics and columns are words; a row sums to 1 when sumTW[t] is that row's count
	 * total and sumBeta equals beta times numWords.
	 */
	public static DoubleMatrix calculatePhi(IntegerMatrix N_TW, int[] sumTW, double beta, double sumBeta) {
		System.out.println("Calculating Phi...");
		int numTopics = N_TW.getNumRows();
		int numWords = N_TW.getNumColumns();
		DoubleMatrix Phi = new DoubleMatrix(numTopics, numWords);
		for(int w=0; w < numWords; w++) {
			for(int t=0; t < numTopics; t++) {
				double value = (N_TW.getValue(t, w) + beta) / (sumTW[t] + sumBeta);
				Phi.setValue(t, w, value);
			}
		}
		return Phi;
	}

	/**
	 * Each class row is a topic distribution with alpha added to every count; it sums to 1 when
	 * sumAlpha equals alpha times numTopics.
	 */
	public static DoubleMatrix calculateTheta(IntegerMatrix N_CT, int[] sumCT, double alpha, double sumAlpha) {
		System.out.println("Calculating Theta...");
		int numClasses = N_CT.getNumRows();
		int numTopics = N_CT.getNumColumns();
		DoubleMatrix Theta = new DoubleMatrix(numClasses, numTopics);
		for(int c=0; c < numClasses; c++) {
			for(int t=0; t < numTopics; t++) {
				double value = (N_CT.getValue(c, t) + alpha) / (sumCT[c] + sumAlpha);
				Theta.setValue(c, t, value);
			}
		}
		return Theta;
	}

	/**
	 * Row c1 gives the transition probabilities out of class c1, smoothed the same way with gamma.
	 */
	public static DoubleMatrix calculatePi(IntegerMatrix N_CC, int[] sumCC, double gamma, double sumGamma) {
		System.out.println("Calculating Pi...");
		int numClasses = N_CC.getNumRows();
		DoubleMatrix Pi = new DoubleMatrix(numClasses, numClasses);
		for(int c1=0; c1 < numClasses; c1++) {
			for(int c2=0; c2 < numClasses; c2++) {
				double value = (N_CC.getValue(c1, c2) + gamma) / (sumCC[c1] + sumGamma);
				Pi.setValue(c1, c2, value);
			}
		}
		return Pi;
	}

	/**
	 * The one vector is smoothed with a per-class prior eta[c], so the classes can have different
	 * prior weights.
	 */
	public static double[] calculateLambda(int[] N_0C, int sum0C, double[] eta, double sumEta) {
		System.out.println("Calculating Lambda...");
		int numClasses = N_0C.length;
		double[] Lambda = new double[numClasses];
		for(int c=0; c < numClasses; c++) {
			double value = (N_0C[c] + eta[c]) / (sum0C + sumEta);
			Lambda[c] = value;
		}
		return Lambda;
	}

	/**
	 * Like calculateLambda but with one scalar prior mu for every class.
	 */
	public static double[] calculateRho(int[] N_CF, int sumCF, double mu, double sumMu) {
		System.out.println("Calculating Rho...");
		int numClasses = N_CF.length;
		double[] Rho = new double[numClasses];
		for(int c=0; c < numClasses; c++) {
			double value = (N_CF[c] + mu) / (sumCF + sumMu);
			Rho[c] = value;
		}
		return Rho;
	}

	/**
	 * A null document gives all zeros; otherwise each word's assigned topic is counted and
	 * smoothed, so a topic index at or above numTopics throws.
	 */
	public static double[] calculateTopicDist(TMDocument doc, int numTopics, double alpha, double sumAlpha) {
		double[] topicDist = new double[numTopics];
		if(doc == null)
			return topicDist;
		int sum = 0;
		for(TMWord word : doc.getWords()) {
			topicDist[word.getTopic()]++;
			sum++;
		}
		for(int t=0; t < numTopics; t++) {
			double value = (topicDist[t] + alpha) / (sum + sumAlpha);
			topicDist[t] = value;
		}
		return topicDist;
	}
}
