package naivebayes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

import util.doc.DocumentFile;
import util.doc.Vocabulary;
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

	/**
	 * pDC is not created here; it is left for train() to build.
	 */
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
	 * Appends into the first list passed in, as addTrainingData does.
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

	public void train() {
		throw new Error("Unresolved compilation problem: \n\tUnhandled exception type Exception\n");
	}

	public Vector<int[]> test() {
		Vector<List<Document>> allData = new Vector<List<Document>>();
		// Both lists must be set; a null list here throws when its size is read.
		allData.add(this.trainingData);
		allData.add(this.testData);

		Vector<int[]> results = new Vector<int[]>();

		int docIndex = 0;
		// docIndex runs across both lists, so rows of pDC are training documents first, then test
		// documents, in that order.
		for (List<Document> data : allData) {
			int[] result = new int[data.size()];
			for (int d = 0; d < data.size(); d++) {
				// Picks the class with the highest pDC value; ties go to the lowest class number.
				int maxClassNo = 0;
				// pDC is only assigned by train(). Until then it is null and this throws.
				double maxPC = pDC.getValue(docIndex, 0);
				for (int c = 1; c < numClasses; c++) {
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
		// pDC has to be filled before this runs, or the write fails after pWC and pC are already
		// written.
		pDC.writeMatrixToCSVFile(outDir + "/pDC.csv");
	}

	public void writeTestResults(String outDir) throws Exception {
		PrintWriter outFile = new PrintWriter(new FileWriter(outDir
				+ "/TestResult-TrainingData.csv"));
		// Index 0 holds training-data predictions and index 1 test-data predictions, matching the
		// order in test().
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
				document.setClassNo(i);
			}
			classifier.addTrainingData(trainingData);
		}

		List<Document> testData = DocumentFile.instantiate(Document.class,
				testDataPath);
		classifier.addTestData(testData);

		// Test data is added before train() so that pDC covers the test documents as well.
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
		for (String fileName : new File(inDir).list()) {
			BufferedReader file = new BufferedReader(new FileReader(inDir + "/"
					+ fileName));
			String line;
			while ((line = file.readLine()) != null) {
				df.buildDocument(line);
			}
		}
		df.filterWords();
		df.write(outDir);
	}
}
