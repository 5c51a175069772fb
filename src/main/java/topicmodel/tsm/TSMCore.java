/*
 * Fits a mixture model by expectation maximization, in which each word occurrence in a document is
 * explained by one of K topics and, within that topic, by the topic's own word distribution or by
 * one shared positive or negative word distribution, with an optional background distribution. The
 * Z maps hold per-document, per-topic responsibilities for each word; MStep turns them into
 * expected counts and re-estimates PIdj, the three DELTA tables and the word distributions, and
 * EStep recomputes Z from those parameters. EMStart fixes the order: random Z first, then M before
 * E on each pass, since every parameter starts at zero.
 */
package topicmodel.tsm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.util.TMDocument;

public class TSMCore {

	// W: word, D: doc, J: topic, Z: topic indicator, N(w,d): count of w in d
	/**
	 * main parameters (E step)
	 */
	// extend from topic model (Z_dwj topic indicator)
	Vector<TreeMap<Integer, Integer>> wordCountTables;
	/**
	 * ZdwjF[d][j] maps each word id of document d to its share explained by topic j's own
	 * distribution; ZdwjP and ZdwjN hold the shares for the positive and negative distributions
	 * under topic j, and only words present in d get entries.
	 */
	TreeMap<Integer, Double>[][] ZdwjF; // P(T_j_w,|d)
	TreeMap<Integer, Double>[][] ZdwjP; // P(Tp_w,|d)
	TreeMap<Integer, Double>[][] ZdwjN; // P(Tn_w,|d)

	/**
	 * main parameters (M step)
	 */
	// PIdj: theta, DELTAdj: pi
	double[][] PIdj; // topic distribution
	/**
	 * Indexed [topic][document], the reverse of PIdj; after MStep the F, P and N values for one
	 * (j, d) sum to 1.
	 */
	double[][] DELTAjdF; // probability of using each sentiment
	double[][] DELTAjdP; // probability of using each sentiment
	double[][] DELTAjdN; // probability of using each sentiment
	/**
	 * Indexed [word][topic], so each column, not each row, is a distribution over words.
	 */
	double[][] PROBwTj; // topic-word matrix
	double[] PROBwTp; // sentiment word vector for positive words
	double[] PROBwTn; // sentiment word vector for negative words
	// lambdaB : basic term that can be used in any words

	/**
	 * static parameters
	 */
	double lambdaB = 0.0; // lambda B

	// smoothness regularization parameter for P
	double muP = 0.5;
	double muN = 0.5;
	/**
	 * Per-topic prior weights for PROBwTj, all set to muJValue by the constructor; at the default
	 * 0 a supplied priorPROBwTj has no effect unless setMuJ is called before EMStart.
	 */
	double[] muJ;
	double muJValue = 0.0;

	double[] PROBwTb;

	/**
	 * prior knowledge
	 */
	double[][] priorPROBwTj;
	double[] priorPROBwTp;
	double[] priorPROBwTn;

	/**
	 * Same command-line flow as Driver, but fitting this class; word ids in each count map must be
	 * below the word-list size, since they index PROBwTj, PROBwTp and PROBwTn.
	 */
	public static void main(String[] args) throws Exception {
		// set the parameters
		int numTopics = 10;
		int numIterations = 100;
		String inputDir = null;
		String outputDir = null;
		String dicDir = null;
		String sentiFilePrefix = "SentiWords-";
		String wordListFileName = "WordList.txt";
		String docListFileName = "DocumentList.txt";
		String wordDocFileName = "WORDxDOC.txt";

		for (int i = 0; i < args.length / 2; i++) {
			String option = args[2 * i];
			String value = args[2 * i + 1];
			if (option.equals("-t"))
				numTopics = Integer.valueOf(value);
			else if (option.equals("-i"))
				numIterations = Integer.valueOf(value);
			else if (option.equals("-d"))
				inputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			else if (option.equals("-o"))
				outputDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
			else if (option.equals("-dic"))
				dicDir = value.replaceAll("\\\\", "/").replaceAll("/$", "");
		}

		// set directory & check it
		if (inputDir == null)
			inputDir = ".";
		if (outputDir == null)
			outputDir = new String(inputDir);
		if (dicDir == null)
			dicDir = new String(inputDir);
		if (!new File(inputDir).exists())
			throw new Exception("There's no such an input directory as "
					+ inputDir);
		if (!new File(outputDir).exists())
			throw new Exception("There's no such an output directory as "
					+ outputDir);
		if (!new File(dicDir).exists())
			throw new Exception(
					"Tehre's no such a dictionary directory as " + dicDir);

		// read word list
		Vector<String> wordList = new Vector<String>();
		BufferedReader wordListFile = new BufferedReader(new FileReader(
				new File(inputDir + "/" + wordListFileName)));
		String line;
		while ((line = wordListFile.readLine()) != null) {
			if (line != "")
				wordList.add(line);
		}
		wordListFile.close();
		// read document list
		Vector<String> docList = new Vector<String>();
		BufferedReader docListFile = new BufferedReader(new FileReader(new File(
				inputDir + "/" + docListFileName)));
		while ((line = docListFile.readLine()) != null) {
			if (line != "")
				docList.add(line);
		}
		docListFile.close();

		// load document
		TreeMap<String, TMDocument> documents = TMDocument.loadDocs(inputDir);
		System.out.println("Documents: " + documents.size());
		System.out.println("Unique Words: " + wordList.size());

		// read file of polarity
		double[][] sentiWordsList = new double[2][wordList.size()];
		for (int s = 0; s < 2; s++) {
			String dicFilePath = dicDir + "/" + sentiFilePrefix + s + ".txt";
			if (new File(dicFilePath).exists()) {
				sentiWordsList[s] = new double[wordList.size()];
				BufferedReader dicFile = new BufferedReader(new FileReader(
						new File(dicFilePath)));

				int w = 0;
				while ((line = dicFile.readLine()) != null) {
					if (line.equals(""))
						break;
					sentiWordsList[s][w++] = Double.valueOf(line);
				}
				dicFile.close();
			} else
				sentiWordsList[s] = null;
		}

		// output the current settings
		System.out.println("Documents: " + documents.size());
		System.out.println("Unique Words: " + wordList.size());
		System.out.println("Topics: " + numTopics);
		System.out.println("Iterations: " + numIterations);
		System.out.println("Input Dir: " + inputDir);
		System.out.println("Dictionary Dir: " + dicDir);
		System.out.println("Output Dir: " + outputDir);

		// select all word count vectors
		Vector<TreeMap<Integer, Integer>> wordCountTable = new Vector<TreeMap<Integer, Integer>>();
		for (TMDocument document : documents.values()) {
			wordCountTable.add(document.getWordCount());
		}

		// run
		TSMCore tsm = new TSMCore(wordCountTable, null, numTopics,
				wordList.size(), null, sentiWordsList[0], sentiWordsList[1]);
		tsm.EMStart(numIterations);
	}

	/**
	 * Z maps start empty and every parameter at zero, so initializeRandom must run before MStep. A
	 * non-null prior needs numOfAllWord rows, because MStep reads it for every word id, and the
	 * count vector is held by reference.
	 */
	public TSMCore(Vector<TreeMap<Integer, Integer>> wordCountTable,

			double[] PROBwTb, // basic term that can be used in any words
			int numOfTopic, int numOfAllWord,

			// prior knowledge
			double[][] priorPROBwTj, double[] priorPROBwTp,
			double[] priorPROBwTn) {
		this.wordCountTables = wordCountTable;
		this.PROBwTb = PROBwTb;

		// initialize the model from Z to PROBwTj
		ZdwjF = new TreeMap[wordCountTable.size()][numOfTopic];
		ZdwjP = new TreeMap[wordCountTable.size()][numOfTopic];
		ZdwjN = new TreeMap[wordCountTable.size()][numOfTopic];
		for (int i = 0; i < ZdwjF.length; i++)
			for (int j = 0; j < ZdwjF[0].length; j++) {
				ZdwjF[i][j] = new TreeMap<Integer, Double>();
				ZdwjP[i][j] = new TreeMap<Integer, Double>();
				ZdwjN[i][j] = new TreeMap<Integer, Double>();
			}

		PIdj = new double[wordCountTable.size()][numOfTopic];
		DELTAjdF = new double[numOfTopic][wordCountTable.size()];
		DELTAjdP = new double[numOfTopic][wordCountTable.size()];
		DELTAjdN = new double[numOfTopic][wordCountTable.size()];
		PROBwTj = new double[numOfAllWord][numOfTopic];
		PROBwTp = new double[numOfAllWord];
		PROBwTn = new double[numOfAllWord];

		muJ = new double[numOfTopic];
		setMuJ(muJValue);

		this.priorPROBwTj = priorPROBwTj;
		this.priorPROBwTp = priorPROBwTp;
		this.priorPROBwTn = priorPROBwTn;
		// An absent sentiment prior gets no weight, so that word vector is estimated from the
		// expected counts alone, as PROBwTj is without its prior.
		if (priorPROBwTp == null) {
			muP = 0.0;
			this.priorPROBwTp = new double[numOfAllWord];
		}
		if (priorPROBwTn == null) {
			muN = 0.0;
			this.priorPROBwTn = new double[numOfAllWord];
		}
	}

	/**
	 * The constructor resets every weight to muJValue, so this must be called after construction
	 * to take effect.
	 */
	public void setMuJ(double value) {
		for (int i = 0; i < muJ.length; i++) {
			muJ[i] = value;
		}
	}

	/**
	 * Each family is normalized over topics on its own, so for one word the F, P and N values
	 * together sum to 3, unlike the joint normalization EStep produces; fresh random values
	 * replace any earlier entries.
	 */
	public void initializeRandom() {
		// set random values to ZdwjF, ZdwjP, ZdwjN and normalize over topics
		for (int d = 0; d < ZdwjF.length; d++) {
			for (int w : this.wordCountTables.get(d).keySet()) {

				for (int j = 0; j < ZdwjF[0].length; j++) {
					this.ZdwjF[d][j].put(w, Math.random());
					this.ZdwjP[d][j].put(w, Math.random());
					this.ZdwjN[d][j].put(w, Math.random());
				}

				double sumF = 0.0;
				double sumP = 0.0;
				double sumN = 0.0;
				for (int j = 0; j < ZdwjF[0].length; j++) {
					sumF += this.ZdwjF[d][j].get(w);
					sumP += this.ZdwjP[d][j].get(w);
					sumN += this.ZdwjN[d][j].get(w);

				}

				for (int j = 0; j < ZdwjF[0].length; j++) {
					this.ZdwjF[d][j].put(w, this.ZdwjF[d][j].get(w) / sumF);
					this.ZdwjP[d][j].put(w, this.ZdwjP[d][j].get(w) / sumP);
					this.ZdwjN[d][j].put(w, this.ZdwjN[d][j].get(w) / sumN);

				}
			}
		}
	}

	public void EStep() {
		// execute E-Step: update ZdwjF, ZdwjP, ZdwjN

		// we can use commonDenominator for all the topics and sentiment
		// polarity.
		for (int d = 0; d < ZdwjF.length; d++) {
			for (int w : this.wordCountTables.get(d).keySet()) {

				double commonDenominator = 0.0;
				// With no background vector lambdaB is reset to 0 here, and that reset persists
				// for all later passes.
				if (PROBwTb == null)
					lambdaB = 0.0;
				else
					commonDenominator += lambdaB * PROBwTb[w];
				// The denominator is the word's full probability in document d: the background
				// term plus, for each topic, PIdj times the DELTA-weighted mix of the topic's own,
				// positive and negative word probabilities.
				double plusValue = 0.0;
				for (int j = 0; j < ZdwjF[0].length; j++)
					plusValue += PIdj[d][j]
							* (DELTAjdF[j][d] * PROBwTj[w][j]
									+ DELTAjdP[j][d] * PROBwTp[w]
									+ DELTAjdN[j][d] * PROBwTn[w]);
				commonDenominator += (1 - lambdaB) * plusValue;

				// Each entry is one of those 3K terms over the denominator, so with lambdaB 0 a
				// word's entries sum to 1. Example, one topic, PIdj 1, DELTA 0.5/0.3/0.2, word
				// probabilities 0.1/0.2/0: denominator 0.05 + 0.06 = 0.11, so F gets about 0.455,
				// P about 0.545 and N 0; a zero denominator gives NaN.
				for (int j = 0; j < ZdwjF[0].length; j++) {
					this.ZdwjF[d][j].put(w, (1 - lambdaB) * PIdj[d][j]
							* DELTAjdF[j][d] * PROBwTj[w][j]
							/ commonDenominator);
					this.ZdwjP[d][j].put(w, (1 - lambdaB) * PIdj[d][j]
							* DELTAjdP[j][d] * PROBwTp[w] / commonDenominator);
					this.ZdwjN[d][j].put(w, (1 - lambdaB) * PIdj[d][j]
							* DELTAjdN[j][d] * PROBwTn[w] / commonDenominator);
				}
			}
		}
	}

	/**
	 * M-step
	 */
	public void MStep() {
		// execute M-Step
		double[][] sumCountWdZdwjF = new double[this.ZdwjF[0].length][this.ZdwjF.length];
		// Expected counts, the sum over a document's words of N(w,d)·Z, indexed [topic][document]
		// like DELTA; the topic count is read from ZdwjF[0], so at least one document is needed.
		double[][] sumCountWdZdwjP = new double[this.ZdwjF[0].length][this.ZdwjF.length];
		double[][] sumCountWdZdwjN = new double[this.ZdwjF[0].length][this.ZdwjF.length];

		// the below three also can be calculated from the above three
		double[] sumCountWdZdwjFOverJ = new double[this.ZdwjF.length];
		double[] sumCountWdZdwjPOverJ = new double[this.ZdwjF.length];
		double[] sumCountWdZdwjNOverJ = new double[this.ZdwjF.length];

		double[] sumCountWdZdwjFOverD = new double[this.ZdwjF[0].length];
		double[] sumCountWdZdwjPOverD = new double[this.ZdwjF[0].length];
		double[] sumCountWdZdwjNOverD = new double[this.ZdwjF[0].length];

		// Word-level counts summed over documents; the P and N ones are also summed over topics,
		// since those two word distributions are shared by all topics.
		double[][] sumCountDZdwjF = new double[this.PROBwTj.length][this.PROBwTj[0].length];
		double[] sumCountDZdwjP = new double[this.PROBwTj.length];
		double[] sumCountDZdwjN = new double[this.PROBwTj.length];

		// Grand totals per family over all topics and documents, used as the denominators of
		// PROBwTp and PROBwTn.
		double sumCountWdZdwjFOverJD = 0.0;
		double sumCountWdZdwjPOverJD = 0.0;
		double sumCountWdZdwjNOverJD = 0.0;

		for (int d = 0; d < ZdwjF.length; d++) {
			for (int j = 0; j < ZdwjF[0].length; j++) {
				for (int w : this.wordCountTables.get(d).keySet()) {
					int wordCountValue = this.wordCountTables.get(d).get(w);
					sumCountWdZdwjF[j][d] += wordCountValue
							* this.ZdwjF[d][j].get(w);
					sumCountWdZdwjP[j][d] += wordCountValue
							* this.ZdwjP[d][j].get(w);
					sumCountWdZdwjN[j][d] += wordCountValue
							* this.ZdwjN[d][j].get(w);

					sumCountDZdwjF[w][j] += wordCountValue
							* this.ZdwjF[d][j].get(w);
					sumCountDZdwjP[w] += wordCountValue
							* this.ZdwjP[d][j].get(w);
					sumCountDZdwjN[w] += wordCountValue
							* this.ZdwjN[d][j].get(w);
				}
				sumCountWdZdwjFOverJ[d] += sumCountWdZdwjF[j][d];
				sumCountWdZdwjPOverJ[d] += sumCountWdZdwjP[j][d];
				sumCountWdZdwjNOverJ[d] += sumCountWdZdwjN[j][d];

				sumCountWdZdwjFOverD[j] += sumCountWdZdwjF[j][d];
				sumCountWdZdwjPOverD[j] += sumCountWdZdwjP[j][d];
				sumCountWdZdwjNOverD[j] += sumCountWdZdwjN[j][d];

			}
			sumCountWdZdwjFOverJD += sumCountWdZdwjFOverJ[d];
			sumCountWdZdwjPOverJD += sumCountWdZdwjPOverJ[d];
			sumCountWdZdwjNOverJD += sumCountWdZdwjNOverJ[d];
		}

		for (int d = 0; d < PIdj.length; d++) {
			for (int j = 0; j < PIdj[0].length; j++) {

				// PIdj is topic j's share of document d's count over all three families, and DELTA
				// splits that topic's count among them. Example: F 6, P 3, N 1 against a document
				// total of 20 gives PIdj 0.5 and DELTA 0.6/0.3/0.1; a topic with zero count gives
				// 0/0, which is NaN.
				PIdj[d][j] = (sumCountWdZdwjF[j][d] + sumCountWdZdwjP[j][d] + sumCountWdZdwjN[j][d])
						/ (sumCountWdZdwjFOverJ[d] + sumCountWdZdwjPOverJ[d] + sumCountWdZdwjNOverJ[d]);
				double tempSum = sumCountWdZdwjF[j][d] + sumCountWdZdwjP[j][d]
						+ sumCountWdZdwjN[j][d];
				DELTAjdF[j][d] = (sumCountWdZdwjF[j][d]) / (tempSum);
				DELTAjdP[j][d] = (sumCountWdZdwjP[j][d]) / (tempSum);
				DELTAjdN[j][d] = (sumCountWdZdwjN[j][d]) / (tempSum);
			}
		}

		// This branch still reads priorPROBwTp and priorPROBwTn; the constructor has replaced an
		// absent one by zeros with no weight.
		if (this.priorPROBwTj == null) {
			// With no topic prior each PROBwTj column is the topic's expected word counts over its
			// total, so it sums to 1 over words.
			for (int w = 0; w < PROBwTj.length; w++) {
				for (int j = 0; j < PROBwTj[0].length; j++) {
					this.PROBwTj[w][j] = (sumCountDZdwjF[w][j])
							/ (sumCountWdZdwjFOverD[j]);
				}
				// Sentiment vectors are smoothed toward their prior with weight muP or muN: prior
				// 0.2, muP 0.5, count 3 and total 10 give (0.1 + 3) / 10.5, about 0.295; at weight
				// 0 this is the plain count share.
				this.PROBwTp[w] = (muP * this.priorPROBwTp[w] + sumCountDZdwjP[w])
						/ (muP + sumCountWdZdwjPOverJD);
				this.PROBwTn[w] = (muN * this.priorPROBwTn[w] + sumCountDZdwjN[w])
						/ (muN + sumCountWdZdwjNOverJD);
			}
		} else {
			for (int w = 0; w < PROBwTj.length; w++) {
				for (int j = 0; j < PROBwTj[0].length; j++) {
					// Each column is pulled toward priorPROBwTj by muJ[j] pseudo-counts; with
					// every muJ at 0 this equals the branch above.
					this.PROBwTj[w][j] = (muJ[j] * this.priorPROBwTj[w][j] + sumCountDZdwjF[w][j])
							/ (muJ[j] + sumCountWdZdwjFOverD[j]);
				}
				this.PROBwTp[w] = (muP * this.priorPROBwTp[w] + sumCountDZdwjP[w])
						/ (muP + sumCountWdZdwjPOverJD);
				this.PROBwTn[w] = (muN * this.priorPROBwTn[w] + sumCountDZdwjN[w])
						/ (muN + sumCountWdZdwjNOverJD);
			}
		}
	}

	public void EMStart(int iter) {
		System.out.println("before initialization");
		initializeRandom();
		for (int i = 0; i < iter; i++) {
			System.out.println("iter: " + i);
			// M runs before E on each pass because, after construction, the parameters are all
			// zero and EStep on them would divide 0 by 0; the random Z gives the first MStep
			// counts to work from, and a run ends in the state left by the final EStep.
			MStep();
			EStep();
		}
	}
}
