/*
 * Turns the sampler's counts into smoothed probability tables, and through likelihood applies a
 * saved model to new documents. likelihood reads the Phi, Pi and Theta CSV files written by
 * STTMCore and maps the new corpus's word indices onto the model's vocabulary. It decodes the most
 * probable class path of each sequence with the Viterbi algorithm in natural-log space, then gives
 * each document a topic distribution by hard assignment or by sampling. It writes a document-class
 * map and a document-topic CSV into the input directory, and returns at once if that CSV already
 * exists.
 */
package topicmodel.sttm_org;

import java.io.File;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.util.TMDocument;
import topicmodel.util.TMWord;

import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

public class STTMUtil {

	public static void main(String[] args) throws Exception {
		// Arguments in order: input dir, model dir, model file prefix, mode, estimation ("ml" or
		// "sampling") and a smoothing flag; fewer than six throws ArrayIndexOutOfBoundsException.
		STTMUtil.likelihood(args[0], args[1], args[2], args[3], args[4], Boolean.parseBoolean(args[5]));		
	}
	
	public static void likelihood(
		String inDir, String rscDir, String prefix, String mode,
		String estimation, boolean smoothing) throws Exception {
	    
		String rscPrefix = rscDir + "/" + prefix;
		String phiPath = rscPrefix + "-Phi.csv";
		String piPath = rscPrefix + "-Pi.csv";
		String thetaPath = rscPrefix + "-Theta.csv";
	    
		String rscWordListPath = rscDir + "/WordList.txt";
		
		// mode is a suffix on the input file names: mode "Test" reads SeqsTest.txt,
		// BagOfSentencesTest.txt and DocumentListTest.txt.
		String inSeqsPath = inDir + "/Seqs" + mode + ".txt";
		String inBosPath = inDir + "/BagOfSentences" + mode + ".txt";
		String inDocListPath = inDir + "/DocumentList" + mode + ".txt";

		String inWordListPath = inDir + "/WordList.txt";
		
		String outPrefix = inDir + "/Est-" + prefix;
		String outDTThetaPath = outPrefix + "-DocTopicDist" + mode + ".csv";
		String outDocClassPath = outPrefix + "-DocClassMap" + mode + ".txt";
		
		if (new File(outDTThetaPath).exists()) {
			System.err.println("Warning: Already exists: " + outDTThetaPath);
			return;
		}
		
		// Load parameters of a learned ST model
		double alpha = 0.1;
		System.out.println("Alpha: " + alpha);
		
		BufferedFileReader phiFile = new BufferedFileReader(phiPath);
		// The header ",T0,T1,T2" splits into 4 tokens, so there are 3 topics.
		int numTopics = phiFile.readLine().split(",").length - 1;
		Vector<String> phiStrs = new Vector<String>();
		while (phiFile.nextLine())
			phiStrs.add(phiFile.readLine());
		phiFile.close();
		
		// Rows are words and columns are topics, as in the Phi file, which is the transpose of
		// STTMCore.Phi.
		DoubleMatrix Phi = new DoubleMatrix(phiStrs.size(), numTopics);
		String[] tokens;
		for (int r = 0; r < phiStrs.size(); r++) {
			tokens = phiStrs.get(r).split(",");
			// Reading the last numTopics tokens keeps the numbers aligned even when the quoted
			// word contains commas: "\"a,b\",0.1,0.2" with 2 topics splits into 4 tokens, so
			// reading starts at index 2.
			int t = tokens.length-numTopics;
			int c = 0;
			while (t < tokens.length) {
				Phi.setValue(r, c, Double.valueOf(tokens[t]));
				t += 1;
				c += 1;
			}
		}
		
		BufferedFileReader piFile = new BufferedFileReader(piPath);
		// The header ",Class0,...,Exit" has two tokens more than there are classes.
		int numClasses = piFile.readLine().split(",").length - 2;
		DoubleMatrix Pi = new DoubleMatrix(numClasses, numClasses);
		// The Init row holding the start distribution is skipped, so decoding uses no start
		// probability.
		piFile.readLine();
		int r = 0;
		while (piFile.nextLine()) {
			tokens = piFile.readLine().split(",");
			// The last token is the Exit weight and is not loaded.
			for (int t = 1; t < tokens.length-1; t++)
				Pi.setValue(r, t-1, Double.valueOf(tokens[t]));
			r += 1;
		}
		piFile.close();
		
		BufferedFileReader thetaFile = new BufferedFileReader(thetaPath);
		thetaFile.readLine();
		DoubleMatrix Theta = new DoubleMatrix(numClasses, numTopics);
		int r1 = 0;
		while (thetaFile.nextLine()) {
			tokens = thetaFile.readLine().split(",");
			for (int t = 1; t < tokens.length; t++)
				Theta.setValue(r1, t-1, Double.valueOf(tokens[t]));
			r1 += 1;
		}
		thetaFile.close();
	    
		BufferedFileReader wordListFile = new BufferedFileReader(rscWordListPath);
		TreeMap<String, Integer> rscVocaIndex = new TreeMap<String, Integer>();
		while (wordListFile.nextLine())
			rscVocaIndex.put(wordListFile.readLine(), rscVocaIndex.size());
		wordListFile.close();
		
		// Map input word indices to the model's word indices
		TreeMap<Integer, Integer> inRscVocaMap = new TreeMap<Integer, Integer>();
		BufferedFileReader inWordListFile = new BufferedFileReader(inWordListPath);
		int inWordIndex = 0;
		// Input words absent from the model vocabulary get no entry and are dropped below, so a
		// document can end up empty.
		while (inWordListFile.nextLine()) {
			Integer rscWordIndex = rscVocaIndex.get(inWordListFile.readLine());
			if (rscWordIndex != null)
				inRscVocaMap.put(inWordIndex, rscWordIndex);
			inWordIndex += 1;
		}
		inWordListFile.close();
		
		// Read in doc file
		TreeMap<String, Vector<Integer>> docs = new TreeMap<String, Vector<Integer>>();
		Vector<String> docIds = new Vector<String>();
		
		Vector<Integer> doc;
		String docId;
		Integer rscWordIndex;
		BufferedFileReader docListFile = new BufferedFileReader(inDocListPath);
		BufferedFileReader bosFile = new BufferedFileReader(inBosPath);
		
		while (docListFile.nextLine()) {
			doc = new Vector<Integer>();
			docId = docListFile.readLine();
			// Line i of the bag-of-sentences file belongs to the i-th document id; each non-empty
			// token must parse as an integer index or Integer.valueOf throws.
			tokens = bosFile.readLine().split("[\\s]");
			for (int t = 0; t < tokens.length; t++) {
				if (tokens[t].isEmpty())
					continue;
				rscWordIndex = inRscVocaMap.get(Integer.valueOf(tokens[t]));
				if (rscWordIndex != null)
					doc.add(rscWordIndex);
			}
			docs.put(docId, doc);
			docIds.add(docId);
		}
		docListFile.close();
		bosFile.close();
		
		// Read in sequences file
		TreeMap<String, Vector<String>> seqs = new TreeMap<String, Vector<String>>();
		Vector<String> seqIds = new Vector<String>();
		
		Vector<String> seq;
		BufferedFileReader seqsFile = new BufferedFileReader(inSeqsPath);
		while (seqsFile.nextLine()) {
			seq = new Vector<String>();
			tokens = seqsFile.readLine().split("\t");
			// Only ids present in the document list are kept, and a sequence left empty is not
			// stored.
			for (int t = 1; t < tokens.length; t++)
				if (docs.containsKey(tokens[t]))
					seq.add(tokens[t]);
			if (seq.size() > 0) {
				seqs.put(tokens[0], seq);
				seqIds.add(tokens[0]);
			}
		}
		seqsFile.close();
		
		// Get the classes of all the docs, Viterbi decoding
		TreeMap<String, Integer> docClassMap = new TreeMap<String, Integer>();
		TreeMap<String, double[]> docTopicDist = new TreeMap<String, double[]>();
			
		for (String seqId : seqIds) {
			seq = seqs.get(seqId);
			// maxLogProb[d][c] is the best log probability of a class path over documents 0..d
			// that ends in class c; backpointers[d][c] holds that path's class at d-1.
			double[][] maxLogProb = new double[seq.size()][numClasses];
			int[][] backpointers = new int[seq.size()][numClasses];
			
			for (int d = 0; d < seq.size(); d++) {
				doc = docs.get(seq.get(d));
				if (doc == null)
					continue;
				for (int newClass = 0; newClass < numClasses; newClass++) {
					double logDocProb = 0.0;
				    
					for (int word : doc) {
						double wordProb = 0.0;
						// The word's probability under a class sums Theta times Phi over all
						// topics.
						for (int topic = 0; topic < numTopics; topic++)
							wordProb += Theta.getValue(newClass, topic) * Phi.getValue(word, topic);
						logDocProb += Math.log(wordProb);
					}
					if (d != 0) {
						for (int prevClass = 0; prevClass < numClasses; prevClass++) {
							double tmpLogProb = maxLogProb[d-1][prevClass] + Math.log(Pi.getValue(prevClass, newClass)) + logDocProb;
							// The prevClass == 0 test seeds the maximum with the first candidate,
							// so later ones only need to beat it.
							if (prevClass == 0 || (tmpLogProb > maxLogProb[d][newClass])) {
								maxLogProb[d][newClass] = tmpLogProb;
								backpointers[d][newClass] = prevClass;
							}
						}
					}
					else
						maxLogProb[d][newClass] = logDocProb;
				}
			}
			int maxClass = -1;
			double maxProb = Double.MIN_VALUE;
			for (int c = 0; c < numClasses; c++)
				if (c == 0 || maxLogProb[seq.size()-1][c] > maxProb) {
					maxProb = maxLogProb[seq.size()-1][c];
					maxClass = c;
				}
			
			docClassMap.put(seq.lastElement(), maxClass);
			for (int d = seq.size()-1; d >= 1; d--) {
				maxClass = backpointers[d][maxClass];
				docClassMap.put(seq.get(d-1), maxClass);
			}
			
			for (String dId : seq) {
				doc = docs.get(dId);
				if (doc == null)
					continue;
				int classNo = docClassMap.get(dId);
				double[] topicDist = new double[numTopics];
				// "ml" counts each word under its single most probable topic; ties keep the lower
				// topic index.
				if (estimation.equals("ml")) {
					for (int word : doc) {
						int maxTopic = -1;
						double maxTopicProb = -1.0;
						for (int topic = 0; topic < numTopics; topic++) {
							double prob = Theta.getValue(classNo, topic) * Phi.getValue(word, topic);
							if (topic == 0 || prob > maxTopicProb) {
								maxTopicProb = prob;
								maxTopic = topic;
							}
						}
						topicDist[maxTopic] += 1;
					}
				}
				else if (estimation.equals("sampling")) {
					double[] probTable;
					double sumProb, pointer;
					for (int w = 0; w < doc.size(); w++) {
						probTable = new double[numTopics];
						sumProb = 0;
						for (int t = 0; t < numTopics; t++) {
							probTable[t] = Theta.getValue(classNo, t) * Phi.getValue(doc.get(w), t);
							sumProb += probTable[t];
						}
						pointer = Math.random() * sumProb;
						double tmpSumProb = 0.0;
						for (int t = 0; t < numTopics; t++) {
							tmpSumProb += probTable[t];
							if (pointer <= tmpSumProb) {
								topicDist[t] += 1;
								break;
							}
						}
					}
				}
				for (int t = 0; t < numTopics; t++) {
					// With counts {3, 1}, 4 words, alpha 0.1 and 2 topics this gives 3.1/4.2 ≈
					// 0.738 and 1.1/4.2 ≈ 0.262; without smoothing an empty document keeps zeros.
					if (smoothing)
						topicDist[t] = (topicDist[t] + alpha) / (doc.size() + alpha*numTopics);
					else if (doc.size() > 0)
						topicDist[t] /= doc.size();
				}
				docTopicDist.put(dId, topicDist);
			}
		}
		
		// Print out doc-class map in a file
		PrintFileWriter outDocClassFile = new PrintFileWriter(outDocClassPath);
		for (String dId : docIds)
			outDocClassFile.println(dId + "\t" + docClassMap.get(dId));
		outDocClassFile.close();
		
		// Print out document-topic Distributions in a file
		PrintFileWriter outDTThetaFile = new PrintFileWriter(outDTThetaPath);
		for (int t = 0; t < numTopics; t++)
			outDTThetaFile.print(",T" + t);
		outDTThetaFile.println();
		
		for (String dId : docIds) {
			// Documents outside every stored sequence have no distribution and get no row
			if (!docTopicDist.containsKey(dId))
				continue;
			outDTThetaFile.print(dId);
			double[] topicDist = docTopicDist.get(dId);
			for (int t = 0; t < numTopics; t++)
				outDTThetaFile.print("," + topicDist[t]);
			outDTThetaFile.println();
		}
		outDTThetaFile.close();
	}
	
	public static DoubleMatrix calculatePhi(IntegerMatrix N_TW, int[] sumTW, double beta, double sumBeta) {
		System.out.println("Calculating Phi...");
		int numTopics = N_TW.getNumRows();
		int numWords = N_TW.getNumColumns();
		DoubleMatrix Phi = new DoubleMatrix(numTopics, numWords);
		for (int w = 0; w < numWords; w++)
			for (int t = 0; t < numTopics; t++) {
				// Each row sums to 1 when sumBeta is beta times the vocabulary size: 3 of 10
				// tokens with beta 0.1 and 30 words gives 3.1/13 ≈ 0.238.
				double value = (N_TW.getValue(t, w) + beta) / (sumTW[t] + sumBeta);
				Phi.setValue(t, w, value);
			}
		return Phi;
	}
	
	public static DoubleMatrix calculateTheta(IntegerMatrix N_CT, int[] sumCT, double alpha, double sumAlpha) {
		System.out.println("Calculating Theta...");
		int numClasses = N_CT.getNumRows();
		int numTopics = N_CT.getNumColumns();
		DoubleMatrix Theta = new DoubleMatrix(numClasses, numTopics);
		for (int c = 0; c < numClasses; c++) {
			for (int t = 0; t < numTopics; t++) {
				// The same smoothed ratio as Phi, over topics within each class.
				double value = (N_CT.getValue(c, t) + alpha) / (sumCT[c] + sumAlpha);
				Theta.setValue(c, t, value);
			}
		}
		return Theta;
	}
	
	public static DoubleMatrix calculatePi(IntegerMatrix N_CC, int[] sumCC, double gamma, double sumGamma) {
		System.out.println("Calculating Pi...");
		int numClasses = N_CC.getNumRows();
		DoubleMatrix Pi = new DoubleMatrix(numClasses, numClasses);
		for (int c1 = 0; c1 < numClasses; c1++)
			for (int c2 = 0; c2 < numClasses; c2++) {
				// Smoothed transition probabilities from class c1, read from the consecutive-pair
				// counts.
				double value = (N_CC.getValue(c1, c2) + gamma) / (sumCC[c1] + sumGamma);
				Pi.setValue(c1, c2, value);
			}
		return Pi;
	}
	
	public static double[] calculateLambda(int[] N_0C, int sum0C, double[] eta, double sumEta) {
		System.out.println("Calculating Lambda...");
		int numClasses = N_0C.length;
		double[] Lambda = new double[numClasses];
		for (int c = 0; c < numClasses; c++) {
			// A class with eta 0 and no start count gets probability 0.
			double value = (N_0C[c] + eta[c]) / (sum0C + sumEta);
			Lambda[c] = value;
		}
		return Lambda;
	}
	
	public static double[] calculateRho(int[] N_CF, int sumCF, double mu, double sumMu) {
		System.out.println("Calculating Rho...");
		int numClasses = N_CF.length;
		double[] Rho = new double[numClasses];
		for (int c = 0; c < numClasses; c++) {
			// The same smoothed ratio for per-class counts under a prior mu.
			double value = (N_CF[c] + mu) / (sumCF + sumMu);
			Rho[c] = value;
		}
		return Rho;
	}
	
	public static double[] calculateTopicDist(TMDocument doc, int numTopics, double alpha, double sumAlpha) {
		double[] topicDist = new double[numTopics];
		// A null document gets all zeros rather than the smoothed uniform value.
		if (doc == null)
			return topicDist;
		
		int sum = 0;
		for (TMWord word : doc.getWords()) {
			// Counts each word's current topic, which must be in 0..numTopics-1, then smooths the
			// counts with alpha.
			topicDist[word.getTopic()] += 1;
			sum += 1;
		}
		for (int t = 0; t < numTopics; t++) {
			double value = (topicDist[t] + alpha) / (sum + sumAlpha);
			topicDist[t] = value;
		}
		return topicDist;
	}
}
