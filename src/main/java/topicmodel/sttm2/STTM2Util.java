/*
 * Assigns each document in a sequence of documents the most probable class by a Viterbi search
 * over class transitions, then estimates a topic distribution for each document from its class.
 * The model's three tables are read from CSV files, and the sequences, document list and word-id
 * lists are read from text files; the results are written to two files. The static helpers turn
 * count tables into smoothed estimates of the form (count + prior) / (row total + prior total).
 */
package topicmodel.sttm2;

import java.io.File;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.util.TMDocument;
import topicmodel.util.TMWord;

import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

/**
 * This class provides utility methods for LDA/STTM2 models.
 */
public class STTM2Util {

	/**
	 * Arguments in order: input directory, model prefix, mode, estimation method ("ml" or
	 * "sampling"), and smoothing flag.
	 */
	public static void main(String[] args) throws Exception {
		likelihood(args[0], args[1], args[2], args[3], Boolean.parseBoolean(args[4]));
	}

	public static void likelihood(final String inDir, final String prefix, final String mode,
			final String estimation, final boolean smoothing) throws Exception {
		final String inPrefix = inDir + "/" + prefix;
		final String phiPath = inPrefix + "-Phi.csv";
		final String piPath = inPrefix + "-Pi.csv";
		final String thetaPath = inPrefix + "-Theta.csv";
		final String seqsPath = inDir + "/seqs-" + mode + ".txt";
		final String bosPath = inDir + "/BagOfSentences-" + mode + ".txt";
		final String docListPath = inDir + "/DocumentList-" + mode + ".txt";
		final String outDTThetaPath = inPrefix + "-DocTopicDist-" + mode + ".csv";
		final String outDocClassPath = inPrefix + "-DocClassMap-" + mode + ".txt";
		// If the topic-distribution output already exists, the method returns before reading
		// anything, so neither output file is written.
		if (new File(outDTThetaPath).exists()) {
			System.err.println("Warning: Already exists: " + outDTThetaPath);
			return;
		}
		// Alpha is parsed from the prefix. For "m-K10-A0.5-B0.01", the first replace drops
		// everything up to "-A" and leaves "0.5-B0.01"; the second keeps the leading number "0.5".
		final double alpha = Double.valueOf(prefix.replaceAll(".*-A(?=[\\d.Ee]+)", "").replaceAll(
				"^([\\d.]+([Ee]-?\\d+)?).*", "$1"));
		System.out.println("Alpha: " + alpha);

		// load phi
		final BufferedFileReader phiFile = new BufferedFileReader(phiPath);
		String[] str = phiFile.readLine().split(",");
		// The header has one leading column, so numTopics is its field count minus one.
		final int numTopics = str.length - 1;
		final Vector<String> phiStrs = new Vector<String>();
		while (phiFile.nextLine()) {
			phiStrs.add(phiFile.readLine());
		}
		phiFile.close();
		final DoubleMatrix phi = new DoubleMatrix(phiStrs.size(), numTopics);
		// Row r of the file becomes the row for word id r, and only the last numTopics fields of
		// each row are used.
		for (int r = 0; r < phiStrs.size(); r++) {
			str = phiStrs.get(r).split(",");
			for (int c = 0, t = str.length - numTopics; t < str.length; t++, c++)
				phi.setValue(r, c, Double.valueOf(str[t]));
		}

		// load pi
		final BufferedFileReader piFile = new BufferedFileReader(piPath);
		String[] str2 = piFile.readLine().split(",");
		// The Pi header has a leading and a trailing column beyond the classes, and data rows use
		// only the fields between them.
		final int numClasses = str2.length - 2;
		final DoubleMatrix pi = new DoubleMatrix(numClasses, numClasses);
		piFile.readLine(); // skip the line after the header
		int r = 0;
		while (piFile.nextLine()) {
			str2 = piFile.readLine().split(",");
			for (int t = 1; t < str2.length - 1; t++)
				pi.setValue(r, t - 1, Double.valueOf(str2[t]));
			r++;
		}
		piFile.close();

		// load theta
		final BufferedFileReader thetaFile = new BufferedFileReader(thetaPath);
		thetaFile.readLine(); // skip header line
		final DoubleMatrix theta = new DoubleMatrix(numClasses, numTopics);
		r = 0;
		while (thetaFile.nextLine()) {
			str2 = thetaFile.readLine().split(",");
			for (int t = 1; t < str2.length; t++)
				theta.setValue(r, t - 1, Double.valueOf(str2[t]));
			r++;
		}
		thetaFile.close();

		// seqs
		final TreeMap<String, Vector<String>> seqs = new TreeMap<String, Vector<String>>();
		final Vector<String> seqIds = new Vector<String>();
		final BufferedFileReader seqsFile = new BufferedFileReader(seqsPath);
		// Each line is tab-separated: a sequence id followed by document ids. seqIds keeps file
		// order, while the map is keyed by id, so a repeated id is processed twice using its last
		// line.
		while (seqsFile.nextLine()) {
			final Vector<String> seq = new Vector<String>();
			str = seqsFile.readLine().split("\t");
			for (int t = 1; t < str.length; t++)
				seq.add(str[t]);
			seqs.put(str[0], seq);
			seqIds.add(str[0]);
		}
		seqsFile.close();

		// docs
		final TreeMap<String, Vector<Integer>> docs = new TreeMap<String, Vector<Integer>>();
		final Vector<String> docIds = new Vector<String>();
		final BufferedFileReader docListFile = new BufferedFileReader(docListPath);
		final BufferedFileReader bosFile = new BufferedFileReader(bosPath);
		// Line i of the document list is paired with line i of the bag-of-sentences file.
		// Splitting on single whitespace characters yields empty tokens for runs of spaces, and
		// those tokens are skipped.
		while (docListFile.nextLine()) {
			final Vector<Integer> doc = new Vector<Integer>();
			final String docId = docListFile.readLine();
			str = bosFile.readLine().split("[\\s]");
			for (int t = 0; t < str.length; t++)
				if (!str[t].isEmpty())
					doc.add(Integer.valueOf(str[t]));
			docs.put(docId, doc);
			docIds.add(docId);
		}
		docListFile.close();
		bosFile.close();

		// main
		final TreeMap<String, Integer> docClassMap = new TreeMap<String, Integer>();
		final TreeMap<String, double[]> docTopicDist = new TreeMap<String, double[]>();
		for (final String seqId : seqIds) {
			final Vector<String> seq = seqs.get(seqId);
			// Viterbi tables: maxLogProb[d][c] is the best log score of the first d+1 documents
			// ending in class c, and backpointers records the previous class that produced it.
			final double[][] maxLogProb = new double[seq.size()][numClasses];
			final int[][] backpointers = new int[seq.size()][numClasses];
			for (int d = 0; d < seq.size(); d++) {
				final Vector<Integer> doc = docs.get(seq.get(d));
				if (doc == null)
					continue;
				for (int newClass = 0; newClass < numClasses; newClass++) {
					double logDocProb = 0.0;
					// The log likelihood of a document under a class sums, over its words, the log
					// of the sum over topics of theta times phi. For example, theta (0.6, 0.4) and
					// phi (0.1, 0.5) give 0.06 + 0.2 = 0.26, whose log is about -1.347.
					for (final int word : doc) {
						double wordProb = 0.0;
						for (int topic = 0; topic < numTopics; topic++)
							wordProb += theta.getValue(newClass, topic) * phi.getValue(word, topic);
						logDocProb += Math.log(wordProb);
					}
					if (d == 0) {
						maxLogProb[d][newClass] = logDocProb;
					} else {
						for (int prevClass = 0; prevClass < numClasses; prevClass++) {
							final double tmpLogProb = maxLogProb[d - 1][prevClass]
									+ Math.log(pi.getValue(prevClass, newClass)) + logDocProb;
							// The prevClass == 0 test seeds the maximum with the first candidate.
							// Because the comparison is strict, ties keep the lower previous
							// class.
							if (prevClass == 0 || tmpLogProb > maxLogProb[d][newClass]) {
								maxLogProb[d][newClass] = tmpLogProb;
								backpointers[d][newClass] = prevClass;
							}
						}
					}
				}
			}
			// The best final class is chosen with the c == 0 seeding, so the initial maxProb value
			// never decides the result.
			int maxClass = -1;
			double maxProb = Double.MIN_VALUE;
			for (int c = 0; c < numClasses; c++)
				if (c == 0 || maxLogProb[seq.size() - 1][c] > maxProb) {
					maxProb = maxLogProb[seq.size() - 1][c];
					maxClass = c;
				}
			docClassMap.put(seq.lastElement(), maxClass);
			// Backtracking walks the backpointers from the last document to the first, labelling
			// each earlier document with the class that led to the chosen one.
			for (int d = seq.size() - 1; d >= 1; d--) {
				maxClass = backpointers[d][maxClass];
				docClassMap.put(seq.get(d - 1), maxClass);
			}
			for (final String docId : seq) {
				final Vector<Integer> doc = docs.get(docId);
				if (doc == null)
					continue;
				final int classNo = docClassMap.get(docId);
				final double[] topicDist = new double[numTopics];
				// For "ml", each word is counted under the topic that maximises theta times phi
				// for the document's class; ties go to the lower topic.
				if (estimation.equals("ml")) {
					for (final int word : doc) {
						int maxTopic = -1;
						double maxTopicProb = -1.0;
						for (int topic = 0; topic < numTopics; topic++) {
							final double prob = theta.getValue(classNo, topic)
									* phi.getValue(word, topic);
							if (topic == 0 || prob > maxTopicProb) {
								maxTopicProb = prob;
								maxTopic = topic;
							}
						}
						topicDist[maxTopic] += 1.0;
					}
				} else if (estimation.equals("sampling")) {
					for (int w = 0; w < doc.size(); w++) {
						// sample (z_i|w_i,c)
						final double[] probTable = new double[numTopics];
						double sumProb = 0.0;
						for (int t = 0; t < numTopics; t++) {
							probTable[t] = theta.getValue(classNo, t) * phi.getValue(doc.get(w), t);
							sumProb += probTable[t];
						}
						// This is a roulette draw. With probTable (0.2, 0.3, 0.5) and pointer
						// 0.45, the cumulative sums are 0.2 and then 0.5, so topic 1 is counted.
						final double pointer = Math.random() * sumProb;
						double tmpSumProb = 0.0;
						for (int t = 0; t < numTopics; t++) {
							tmpSumProb += probTable[t];
							if (pointer <= tmpSumProb) {
								topicDist[t] += 1.0;
								break;
							}
						}
					}
				}
				// Smoothing gives (count + alpha) / (length + alpha × K). With counts (3, 1) and
				// alpha 0.5, the result is (0.7, 0.3). Without smoothing, an empty document keeps
				// all zeros. With any other estimation string the counts stay zero, so smoothing
				// yields a uniform 1/K.
				for (int t = 0; t < numTopics; t++)
					if (smoothing)
						topicDist[t] = (topicDist[t] + alpha) / (doc.size() + alpha * numTopics);
					else if (doc.size() > 0)
						topicDist[t] = (topicDist[t]) / doc.size();
				docTopicDist.put(docId, topicDist);
			}
		}

		// Rows follow document-list order. A document in no sequence gets a null lookup, which is
		// printed as "null".
		final PrintFileWriter outDocClassFile = new PrintFileWriter(outDocClassPath);
		for (final String docId : docIds)
			outDocClassFile.println(docId + "\t" + docClassMap.get(docId));
		outDocClassFile.close();

		// output
		final PrintFileWriter outDTThetaFile = new PrintFileWriter(outDTThetaPath);
		// The header starts with a comma, which leaves the first column label empty to match the
		// document-id column.
		for (int t = 0; t < numTopics; t++)
			outDTThetaFile.print(",T" + t);
		outDTThetaFile.println();
		for (final String docId : docIds) {
			// Documents in no sequence have no distribution and get no row
			if (!docTopicDist.containsKey(docId))
				continue;
			outDTThetaFile.print(docId);
			final double[] topicDist = docTopicDist.get(docId);
			for (int t = 0; t < numTopics; t++)
				outDTThetaFile.print("," + topicDist[t]);
			outDTThetaFile.println();
		}
		outDTThetaFile.close();
	}

	/**
	 * This method calculates Phi results.
	 */
	public static DoubleMatrix calculatePhi(final IntegerMatrix N_TW, final int[] sumTW,
			final double beta, final double sumBeta) {
		System.out.println("Calculating Phi...");
		final int numTopics = N_TW.getNumRows();
		final int numWords = N_TW.getNumColumns();
		final DoubleMatrix Phi = new DoubleMatrix(numTopics, numWords);
		for (int w = 0; w < numWords; w++) {
			for (int t = 0; t < numTopics; t++) {
				// Phi[t][w] = (n_tw + beta) / (n_t + sumBeta). With counts 3 of 10, beta 0.1 and
				// sumBeta 1.0, this gives 3.1 / 11. Rows sum to 1 if sumTW holds the row totals
				// and sumBeta equals beta times the number of words.
				final double value = (N_TW.getValue(t, w) + beta) / (sumTW[t] + sumBeta);
				Phi.setValue(t, w, value);
			}
		}
		return Phi;
	}

	/**
	 * This method calculates Theta results.
	 */
	public static DoubleMatrix calculateTheta(final IntegerMatrix N_CT, final int[] sumCT,
			final double alpha, final double sumAlpha) {
		System.out.println("Calculating Theta...");
		final int numClasses = N_CT.getNumRows();
		final int numTopics = N_CT.getNumColumns();
		final DoubleMatrix Theta = new DoubleMatrix(numClasses, numTopics);
		for (int c = 0; c < numClasses; c++) {
			for (int t = 0; t < numTopics; t++) {
				// Each class row of Theta is smoothed with the same symmetric alpha. sumAlpha
				// should match alpha × numTopics for the rows to normalise.
				final double value = (N_CT.getValue(c, t) + alpha) / (sumCT[c] + sumAlpha);
				Theta.setValue(c, t, value);
			}
		}
		return Theta;
	}

	/**
	 * This method calculates Pi results.
	 */
	public static DoubleMatrix calculatePi(final IntegerMatrix N_CC, final int[] sumCC,
			final double gamma, final double sumGamma) {
		System.out.println("Calculating Pi...");
		final int numClasses = N_CC.getNumRows();
		final DoubleMatrix Pi = new DoubleMatrix(numClasses, numClasses);
		for (int c1 = 0; c1 < numClasses; c1++) {
			for (int c2 = 0; c2 < numClasses; c2++) {
				// Pi[c1][c2] is the smoothed share of transitions from c1 to c2 out of the total
				// in sumCC[c1].
				final double value = (N_CC.getValue(c1, c2) + gamma) / (sumCC[c1] + sumGamma);
				Pi.setValue(c1, c2, value);
			}
		}
		return Pi;
	}

	/**
	 * This method calculates lambda results.
	 */
	public static double[] calculateLambda(final int[] N_0C, final int sum0C, final double[] eta,
			final double sumEta) {
		System.out.println("Calculating Lambda...");
		final int numClasses = N_0C.length;
		final double[] Lambda = new double[numClasses];
		for (int c = 0; c < numClasses; c++) {
			// Unlike the other helpers, the prior is per class (eta[c]), while sum0C and sumEta
			// form one shared denominator.
			final double value = (N_0C[c] + eta[c]) / (sum0C + sumEta);
			Lambda[c] = value;
		}
		return Lambda;
	}

	/**
	 * This method calculates Rho results.
	 */
	public static double[] calculateRho(final int[] N_CF, final int sumCF, final double mu,
			final double sumMu) {
		System.out.println("Calculating Rho...");
		final int numClasses = N_CF.length;
		final double[] Rho = new double[numClasses];
		for (int c = 0; c < numClasses; c++) {
			// Each class receives its count plus mu over one shared denominator.
			final double value = (N_CF[c] + mu) / (sumCF + sumMu);
			Rho[c] = value;
		}
		return Rho;
	}

	/**
	 * Return the topic distribution of the given document.
	 * 
	 * The size of topic distribution is the same as the number of topics in the
	 * topic model.
	 */
	public static double[] calculateTopicDist(final TMDocument doc, final int numTopics,
			final double alpha, final double sumAlpha) {
		final double[] topicDist = new double[numTopics];
		// A null document yields an all-zero distribution, with no smoothing applied.
		if (doc == null)
			return topicDist;
		int sum = 0;
		for (final TMWord word : doc.getWords()) {
			// Each word's topic must lie in [0, numTopics), since it is used directly as an index.
			topicDist[word.getTopic()]++;
			sum++;
		}
		for (int t = 0; t < numTopics; t++) {
			// Two words on topics (0, 0) with alpha 1 and sumAlpha 2 for two topics give (3/4,
			// 1/4).
			final double value = (topicDist[t] + alpha) / (sum + sumAlpha);
			topicDist[t] = value;
		}
		return topicDist;
	}

}
