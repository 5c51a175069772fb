/*
 * Extends the naive Bayes classifier with expectation maximization over labelled and unlabelled
 * documents. pDC holds one row of class probabilities per document, training documents first and
 * test documents after. maximize turns those rows into pWC and pC, and train alternates updating
 * the test rows with calls to maximize. test reads the most probable class off each row, so train
 * must run before test and writeTrainingResults, and test before writeTestResults.
 */
package naivebayes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

import util.doc.DocumentFile;
import util.doc.Sentence;
import util.doc.Vocabulary;
import util.doc.Word;
import util.matrix.DoubleMatrix;

public class NaiveBayesEMClassifier {

	public Vocabulary voca;
	public List<Document> trainingData = null;
	public List<Document> testData = null;

	int vocaSize = -1;
	int numClasses;
	double smoothing = 0.0;

	public DoubleMatrix pWC;
	public double[] pC;
	public DoubleMatrix pDC;
	Vector<int[]> results;

	public NaiveBayesEMClassifier(int numClasses, Vocabulary voca) {
		this.voca = voca;
		this.vocaSize = voca.size();
		this.numClasses = numClasses;
		pWC = new DoubleMatrix(vocaSize, numClasses);
		pC = new double[numClasses];
	}

	public void addTrainingData(List<Document> trainingData) {
		if (this.trainingData == null) {
			this.trainingData = trainingData;
		} else {
			this.trainingData.addAll(trainingData);
		}
	}

	/**
	 * Like addTrainingData, the first list is kept by reference and later lists are appended to
	 * it.
	 */
	public void addTestData(List<Document> testData) {
		if (this.testData == null) {
			this.testData = testData;
		} else {
			this.testData.addAll(testData);
		}
	}

	public void setSmoothingFactor(double smoothingFactor) {
		smoothing = smoothingFactor;
	}

	/**
	 * Semi-supervised EM: the training documents keep their labels, the test documents get
	 * P(class|document) in the E-step, and the M-step re-estimates pWC and pC from all documents
	 * weighted by pDC. It stops when no entry of pDC moves by more than 1e-6, or after 100 rounds.
	 */
	public void train() {
		// Row d of pDC refers to allData.get(d), so training rows come first and test rows start
		// at trainingData.size(); maximize and test depend on this order.
		List<Document> allData = new Vector<Document>(trainingData);
		allData.addAll(testData);
		pDC = new DoubleMatrix(allData.size(), numClasses);
		for (int d = 0; d < trainingData.size(); d++) {
			// Training rows are one-hot on their label, and the E-step never changes them.
			pDC.setValue(d, trainingData.get(d).classNo(), 1.0);
		}
		// The start is the model of the labelled documents alone, since the test rows are still 0.
		maximize(allData);
		for (int iter = 0; iter < 100; iter++) {
			double maxChange = 0.0;
			double[] logPCD = new double[numClasses];
			// Only test rows are re-estimated.
			for (int d = trainingData.size(); d < allData.size(); d++) {
				for (int c = 0; c < numClasses; c++) {
					logPCD[c] = Math.log(pC[c]);
				}
				for (Sentence sentence : allData.get(d).sentences()) {
					for (Word word : sentence.words()) {
						for (int c = 0; c < numClasses; c++) {
							logPCD[c] += Math.log(pWC.getValue(word.wordNo(), c));
						}
					}
				}
				// Subtracting the largest log before exp makes the largest term exactly 1, so the
				// sum cannot underflow to 0; e.g. logs -1000 and -1001 become 1 and 0.368, giving
				// p = 0.731 and 0.269. If every log is negative infinity, the difference is NaN.
				double maxLogPCD = Double.NEGATIVE_INFINITY;
				for (int c = 0; c < numClasses; c++) {
					maxLogPCD = Math.max(maxLogPCD, logPCD[c]);
				}
				double sum = 0.0;
				for (int c = 0; c < numClasses; c++) {
					sum += Math.exp(logPCD[c] - maxLogPCD);
				}
				for (int c = 0; c < numClasses; c++) {
					double p = Math.exp(logPCD[c] - maxLogPCD) / sum;
					// The change is measured against the previous row before it is overwritten.
					maxChange = Math.max(maxChange, Math.abs(p - pDC.getValue(d, c)));
					pDC.setValue(d, c, p);
				}
			}
			// Running maximize after each E-step keeps pWC and pC in step with the latest pDC,
			// including on the round that stops.
			maximize(allData);
			if (maxChange < 1e-6) {
				break;
			}
		}
	}

	/**
	 * pWC and pC from the documents weighted by their rows of pDC, smoothed as in
	 * NaiveBayesClassifier.train.
	 */
	void maximize(List<Document> allData) {
		DoubleMatrix nWC = new DoubleMatrix(vocaSize, numClasses);
		double[] nC = new double[numClasses];
		double numDocs = 0.0;
		// Each document adds its row of pDC to the class counts and, for each word occurrence, to
		// that word's counts; e.g. a row 0.75, 0.25 and a word seen twice add 1.5 and 0.5 to its
		// counts and 0.75 and 0.25 to nC.
		for (int d = 0; d < allData.size(); d++) {
			for (int c = 0; c < numClasses; c++) {
				nC[c] += pDC.getValue(d, c);
				// numDocs is the sum of all weights: the document count when every row sums to 1,
				// but only the training count on the first call, while test rows are still 0.
				numDocs += pDC.getValue(d, c);
			}
			for (Sentence sentence : allData.get(d).sentences()) {
				for (Word word : sentence.words()) {
					for (int c = 0; c < numClasses; c++) {
						nWC.setValue(word.wordNo(), c, nWC.getValue(word.wordNo(), c) + pDC.getValue(d, c));
					}
				}
			}
		}
		for (int c = 0; c < numClasses; c++) {
			double sum = nWC.getColSum(c);
			for (int w = 0; w < vocaSize; w++) {
				// Same smoothing as the plain classifier, applied to fractional counts.
				pWC.setValue(w, c, (smoothing + nWC.getValue(w, c)) / (smoothing * vocaSize + sum));
			}
			pC[c] = (smoothing + nC[c]) / (smoothing * numClasses + numDocs);
		}
	}

	public Vector<int[]> test() {
		Vector<List<Document>> allData = new Vector<List<Document>>();
		allData.add(this.trainingData);
		allData.add(this.testData);

		Vector<int[]> results = new Vector<int[]>();

		// docIndex keeps counting across both lists, so it follows the row order set up in train;
		// results holds the training labels first and the test labels second.
		int docIndex = 0;
		for (List<Document> data : allData) {
			int[] result = new int[data.size()];
			for (int d = 0; d < data.size(); d++) {
				int maxClassNo = 0;
				double maxPC = pDC.getValue(docIndex, 0);
				for (int c = 1; c < numClasses; c++) {
					// Strict comparison keeps the lower class on a tie.
					if (pDC.getValue(docIndex, c) > maxPC) {
						maxPC = pDC.getValue(docIndex, c);
						maxClassNo = c;
					}
				}
				result[d] = maxClassNo;
				
				docIndex++;
			}
			results.add(result);
		}

		this.results = results;
		return results;
	}

	public void writeTrainingResults(String outDir) throws Exception {
		pWC.writeMatrixToCSVFile(outDir + "/pWC.csv");
		PrintWriter pCFile = new PrintWriter(new FileWriter(outDir + "/pC.csv"));
		for (int i = 0; i < pC.length; i++) {
			pCFile.println(pC[i]);
		}
		pCFile.close();
		// pDC is written too, so train must have run.
		pDC.writeMatrixToCSVFile(outDir + "/pDC.csv");
	}

	public void writeTestResults(String outDir) throws Exception {
		PrintWriter outFile = new PrintWriter(new FileWriter(outDir
				+ "/TestResult-TrainingData.csv"));
		// Requires test to have filled results.
		int[] trainingResult = results.get(0);
		for (int i = 0; i < trainingResult.length; i++) {
			outFile.println(trainingResult[i]);
		}
		outFile.close();
		outFile = new PrintWriter(new FileWriter(outDir
				+ "/TestResult-TestData.csv"));
		int[] testResult = results.get(1);
		for (int i = 0; i < testResult.length; i++) {
			outFile.println(testResult[i]);
		}
		outFile.close();
	}

	public static void main(String[] args) throws Exception {
		String vocaPath = "G:/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data/WordList.txt";
		String[] trainDataPath = {
				"G:/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data/TrainingData-FreeLunch.txt",
				"G:/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data/TrainingData-GalS.txt" };
		String testDataPath = "G:/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data/TestData.txt";

		String trainResultsDir = "G:/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data";
		String testResultDir = "G:/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data";

		Vocabulary voca = new Vocabulary(vocaPath);

		NaiveBayesEMClassifier classifier = new NaiveBayesEMClassifier(2, voca);
		classifier.setSmoothingFactor(1.0);

		for (int i = 0; i < 2; i++) {
			List<Document> trainingData = DocumentFile.instantiate(
					Document.class, trainDataPath[i]);
			for (Document document : trainingData) {
				// The class number is the index of the training file.
				document.setClassNo(i);
			}
			classifier.addTrainingData(trainingData);
		}

		List<Document> testData = DocumentFile.instantiate(Document.class,
				testDataPath);
		classifier.addTestData(testData);

		classifier.train();

		classifier.writeTrainingResults(trainResultsDir);

		classifier.test();

		classifier.writeTestResults(testResultDir);
	}

	public static void prepareData() throws Exception {
		String inDir = "G:/Research/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Text";
		String outDir = "G:/Research/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data";
		DocumentFile df = new DocumentFile();
		df.minWordOccur = 10;
		// Every line of every file in the input directory is passed to buildDocument before
		// filterWords and write run.
		for (String fileName : new File(inDir).list()) {
			BufferedReader file = new BufferedReader(new FileReader(inDir + "/"
					+ fileName));
			String line;
			while ((line = file.readLine()) != null) {
				df.buildDocument(line);
			}
			file.close();
		}
		df.filterWords();
		df.write(outDir);
	}
}
