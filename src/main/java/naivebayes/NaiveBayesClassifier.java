/*
 * Trains and applies a multinomial naive Bayes text classifier over documents whose words are
 * vocabulary indices. Labelled documents go in through addTrainingData, train turns word and
 * document counts into smoothed P(word|class) in pWC and P(class) in pC, and test picks for each
 * document the class with the largest log posterior. Calls must run in that order: train before
 * test, and test before writeTestResult, whose result array is null until then. main and
 * prepareData run the whole flow on fixed files.
 */
package naivebayes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;

import util.doc.DocumentFile;
import util.doc.Sentence;
import util.doc.Vocabulary;
import util.doc.Word;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

public class NaiveBayesClassifier {

	public Vocabulary voca;
	public List<Document> trainingData = null;
	public List<Document> testData = null;

	int vocaSize = -1;
	int numClasses;
	double smoothing = 0.0;

	public DoubleMatrix pWC;
	public double[] pC;
	int[] result;

	public NaiveBayesClassifier(int numClasses, Vocabulary voca) {
		this.voca = voca;
		this.vocaSize = voca.size();
		this.numClasses = numClasses;
		pWC = new DoubleMatrix(vocaSize, numClasses);
		pC = new double[numClasses];
	}

	public void addTrainingData(List<Document> trainingData) {
		// The first list is kept by reference and later lists are appended to it, so it must be
		// modifiable and the caller's list grows.
		if(this.trainingData == null){
			this.trainingData = trainingData;
		}
		else{
			this.trainingData.addAll(trainingData);
		}
	}

	public void setTestData(List<Document> testData) {
		this.testData = testData;
	}
	
	public void setSmoothingFactor(double smoothingFactor){
		smoothing = smoothingFactor;
	}

	public void train() {
		IntegerMatrix nWC = new IntegerMatrix(vocaSize, numClasses);
		// nC counts documents per class and nWC counts word occurrences per word and class; every
		// classNo must lie in 0..numClasses-1 and every wordNo in 0..vocaSize-1.
		int[] nC = new int[numClasses];
		for (Document document : trainingData) {
			int classNo = document.classNo();
			nC[classNo]++;
			for (Sentence sentence : document.sentences()) {
				for (Word word : sentence.words()) {
					int wordNo = word.wordNo();
					nWC.incValue(wordNo, classNo);
				}
			}
		}

		// Compute P(W|C)
		for (int c = 0; c < numClasses; c++) {
			int sum = nWC.getColSum(c);
			// Prints each class's total word count to standard output.
			System.out.println(sum);
			for (int w = 0; w < vocaSize; w++) {
				// Add-smoothing keeps each column summing to 1; e.g. smoothing 1, vocaSize 3 and
				// counts 2, 0, 1 (sum 3) give 3/6 = 0.5, 1/6 and 2/6. With smoothing 0 an unseen
				// word gets 0, and a class with no words gets 0/0, which is NaN.
				pWC.setValue(w, c,
						(smoothing + nWC.getValue(w, c))
								/ (smoothing * vocaSize + sum));
			}
		}

		// Compute P(C)
		for (int c = 0; c < numClasses; c++) {
			// E.g. smoothing 1, two classes and document counts 3 and 1 give 4/6 and 2/6.
			pC[c] = (smoothing + nC[c])
					/ (smoothing * numClasses + trainingData
							.size());
		}
	}

	public int[] test(List<Document> testData) {
		this.setTestData(testData);
		int[] result = new int[testData.size()];
		double[] logPCD = new double[numClasses];
		for (int d = 0; d < testData.size(); d++) {
			Document document = testData.get(d);
			for (int c = 0; c < numClasses; c++) {
				// Logs are summed instead of multiplying probabilities so that long documents do
				// not underflow to 0; the array is reset for each document.
				logPCD[c] = Math.log(pC[c]);
			}
			for (Sentence sentence : document.sentences()) {
				for (Word word : sentence.words()) {
					for (int c = 0; c < numClasses; c++) {
						logPCD[c] += Math.log(pWC.getValue(word.wordNo(), c));
					}
				}
			}

			int maxClassNo = 0;
			double maxPC = logPCD[0];
			for (int c = 1; c < numClasses; c++) {
				// Strict comparison keeps the lower class on a tie; e.g. logs -10 and -12 pick
				// class 0. A document with no words is decided by pC alone.
				if (logPCD[c] > maxPC) {
					maxPC = logPCD[c];
					maxClassNo = c;
				}
			}
			result[d] = maxClassNo;
		}
		this.result = result;
		return result;
	}

	public void writeTrainingResults(String outDir) throws Exception {
		pWC.writeMatrixToCSVFile(outDir + "/pWC.csv");
		PrintWriter pCFile = new PrintWriter(new FileWriter(outDir + "/pC.csv"));
		// One prior per line, in class order.
		for(int i=0; i<pC.length; i++){
			pCFile.println(pC[i]);
		}
		pCFile.close();
	}
	
	public void writeTestResult(String outDir) throws Exception{
		PrintWriter outFile = new PrintWriter(new FileWriter(outDir + "/TestResult.csv"));
		// One predicted class per line, in test document order.
		for(int i=0; i<result.length; i++){
			outFile.println(result[i]);
		}
		outFile.close();
	}

	public static void main(String[] args) throws Exception {
		String vocaPath = "C:/Research/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data/WordList.txt";
		String[] trainDataPath = {"C:/Research/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data/TrainingData-FreeLunch.txt"
				, "C:/Research/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data/TrainingData-GalS.txt"};
		String testDataPath = "C:/Research/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data/TestData.txt";
		
		String trainResultsDir = "C:/Research/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data";
		String testResultDir = "C:/Research/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data";
		
		Vocabulary voca = new Vocabulary(vocaPath);

		NaiveBayesClassifier classifier = new NaiveBayesClassifier(2, voca);
		classifier.setSmoothingFactor(1.0);
		
		for(int i=0; i<2; i++){
			List<Document> trainingData = DocumentFile.instantiate(Document.class, trainDataPath[i]);
			for(Document document : trainingData){
				// The class number is the index of the training file.
				document.setClassNo(i);
			}
			classifier.addTrainingData(trainingData);
		}
		
		classifier.train();
		
		classifier.writeTrainingResults(trainResultsDir);
		
		List<Document> testData = DocumentFile.instantiate(Document.class, testDataPath);
		
		classifier.setTestData(testData);
		classifier.test(testData);
		
		classifier.writeTestResult(testResultDir);
	}

	public static void prepareData() throws Exception {
		String inDir = "C:/Research/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Text";
		String outDir = "C:/Research/Data/Twitter/Experiments/2011-09-19 Naive Bayes Classifier Test/Data";
		DocumentFile df = new DocumentFile();
		df.minWordOccur = 10;
		// Every line of every file in the input directory is passed to buildDocument before
		// filterWords and write run.
		for (String fileName : new File(inDir).list()) {
			BufferedReader file = new BufferedReader(
					new FileReader(inDir + "/" + fileName));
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
