/*
 * Checks whether STTMCore can recover a known model. It draws true topic-word rows, class-topic
 * rows, class-transition rows and a start distribution from symmetric Dirichlet priors, samples
 * sequences of documents from them and writes the corpus files. It then runs the sampler in one
 * thread and compares its averaged estimates with the truth. Topics are matched by Phi, and that
 * topic matching is reused to match classes by Theta, whose class matching is in turn reused for
 * Pi. sampleIndex is the roulette draw that STTMCore's samplers also call.
 */
package topicmodel.sttm_org;

import java.io.File;
import java.util.TreeMap;
import java.util.Vector;

import cc.mallet.types.Dirichlet;

import topicmodel.util.TMDocument;

import util.io.PrintFileWriter;

/**
 * Convergence test: draws a true model, generates sequences of documents from it, learns them back
 * with STTMCore and prints how far the learned Phi, Theta and Pi lie from the true ones.
 */
public class STTMConvTest {

	public static void main(String[] args) throws Exception {
		int numTopics = 3;
		int numClasses = 3;
		int numWords = 30;
		int numSeqs = 50;
		int seqLength = 5;
		int docLength = 20;
		double alpha = 0.1;
		double beta = 0.1;
		double gamma = 1.0;
		String dir = "STTMConvTest";
		// The directory must exist before the corpus files and the model files under the dir/STTM
		// prefix are written into it.
		new File(dir).mkdirs();

		// A symmetric Dirichlet of the given size; each nextDistribution call returns a fresh
		// probability vector, so every topic and class gets its own independent row.
		Dirichlet phiPrior = new Dirichlet(numWords, beta);
		Dirichlet thetaPrior = new Dirichlet(numTopics, alpha);
		Dirichlet piPrior = new Dirichlet(numClasses, gamma);
		double[][] phi = new double[numTopics][];
		for (int t = 0; t < numTopics; t++) {
			phi[t] = phiPrior.nextDistribution();
		}
		double[][] theta = new double[numClasses][];
		double[][] pi = new double[numClasses][];
		for (int c = 0; c < numClasses; c++) {
			theta[c] = thetaPrior.nextDistribution();
			pi[c] = piPrior.nextDistribution();
		}
		// The start distribution uses the same gamma prior as the transition rows, so it also has
		// numClasses entries.
		double[] start = piPrior.nextDistribution();

		// Generate the sequences and write them as STTMCore.main reads them
		Vector<String> wordList = new Vector<String>();
		PrintFileWriter out = new PrintFileWriter(dir + "/WordList.txt");
		for (int w = 0; w < numWords; w++) {
			wordList.add("w" + w);
			out.println("w" + w);
		}
		out.close();

		Vector<String> docList = new Vector<String>();
		TreeMap<String,TMDocument> documents = new TreeMap<String,TMDocument>();
		TreeMap<String,Vector<TMDocument>> docSeqs = new TreeMap<String,Vector<TMDocument>>();
		PrintFileWriter docListFile = new PrintFileWriter(dir + "/DocumentList.txt");
		PrintFileWriter bosFile = new PrintFileWriter(dir + "/BagOfSentences.txt");
		PrintFileWriter seqsFile = new PrintFileWriter(dir + "/Seqs.txt");
		for (int s = 0; s < numSeqs; s++) {
			Vector<TMDocument> docSeq = new Vector<TMDocument>();
			seqsFile.print("s" + s);
			// Only the first document's class comes from start; each later one is drawn from the
			// transition row of the class before it.
			int classNo = sampleIndex(start);
			for (int d = 0; d < seqLength; d++) {
				if (d > 0) {
					classNo = sampleIndex(pi[classNo]);
				}
				TMDocument doc = new TMDocument();
				doc.setDocId("s" + s + "d" + d);
				for (int i = 0; i < docLength; i++) {
					// Topic first from the class's Theta row, then word from that topic's Phi row;
					// only the word index is kept, so the true topics stay hidden from the
					// sampler.
					int wordNo = sampleIndex(phi[sampleIndex(theta[classNo])]);
					doc.addWord(wordNo);
					// Line k of BagOfSentences holds the space-separated word indices of the k-th
					// id in DocumentList, so both files must be written in the same order.
					bosFile.print((i == 0? "" : " ") + wordNo);
				}
				bosFile.println();
				docListFile.println(doc.getDocId());
				seqsFile.print("\t" + doc.getDocId());
				docList.add(doc.getDocId());
				documents.put(doc.getDocId(), doc);
				docSeq.add(doc);
			}
			seqsFile.println();
			docSeqs.put("s" + s, docSeq);
		}
		docListFile.close();
		bosFile.close();
		seqsFile.close();

		// One thread, no initial, final, positive or negative class lists and no labels, so every
		// class may start and end a sequence; the final 1.0 is the start prior eta.
		STTMCore core = new STTMCore(numTopics, 1, null, null, null, null, wordList, docList, documents, docSeqs, null, alpha, beta, gamma, 1.0);
		// The constructor does not take the class count, and initialization sizes every count
		// matrix by it, so it must be set first.
		core.numClasses = numClasses;
		core.initialization();
		// With burn-in 200 and lag 5, samples are taken after iterations 205, 210, ..., 300, so
		// the estimates average 20 samples.
		core.gibbsSampling(300, 200, 5, dir + "/STTM");

		// Learned topics and classes come in any order: match each true topic to the closest
		// learned one by Phi, then each true class to the closest learned one by Theta.
		int[] topicMap = new int[numTopics];
		double phiDist = 0.0;
		for (int t = 0; t < numTopics; t++) {
			double minDist = Double.MAX_VALUE;
			// Matching is greedy per true topic with no one-to-one constraint, and a strict
			// less-than keeps the lower learned index on ties.
			for (int l = 0; l < numTopics; l++) {
				double dist = 0.0;
				for (int w = 0; w < numWords; w++) {
					dist += Math.abs(phi[t][w] - core.Phi.getValue(l, w));
				}
				if (dist < minDist) {
					minDist = dist;
					topicMap[t] = l;
				}
			}
			phiDist += minDist;
		}
		int[] classMap = new int[numClasses];
		double thetaDist = 0.0;
		for (int c = 0; c < numClasses; c++) {
			double minDist = Double.MAX_VALUE;
			for (int l = 0; l < numClasses; l++) {
				double dist = 0.0;
				for (int t = 0; t < numTopics; t++) {
					// The learned Theta column is read through topicMap, so learned topic
					// topicMap[t] is compared with true topic t.
					dist += Math.abs(theta[c][t] - core.Theta.getValue(l, topicMap[t]));
				}
				if (dist < minDist) {
					minDist = dist;
					classMap[c] = l;
				}
			}
			thetaDist += minDist;
		}
		double piDist = 0.0;
		for (int c1 = 0; c1 < numClasses; c1++) {
			for (int c2 = 0; c2 < numClasses; c2++) {
				// Both the row and the column go through classMap, so the transition between
				// matched classes is compared.
				piDist += Math.abs(pi[c1][c2] - core.Pi.getValue(classMap[c1], classMap[c2]));
			}
		}

		// Mean L1 distance of the matched rows (at most 2)
		System.out.println("Phi distance: " + phiDist / numTopics);
		System.out.println("Theta distance: " + thetaDist / numClasses);
		System.out.println("Pi distance: " + piDist / numClasses);
	}

	/**
	 * Roulette draw: index i with probability probs[i] / sum(probs).
	 */
	public static int sampleIndex(double[] probs) {
		// The weights need not sum to 1. For probs {1, 3} the draw lies in [0, 4): a draw up to 1
		// gives 0, any larger draw gives 1. An empty array leaves index at -1.
		double sumProb = 0.0;
		for (double prob: probs) {
			sumProb += prob;
		}
		int index = -1;
		double randNo = Math.random() * sumProb;
		double pointer = 0.0;
		for (int i = 0; i < probs.length; i++) {
			pointer += probs[i];
			if (pointer >= randNo) {
				index = i;
				break;
			}
		}
		return index;
	}
}
