/*
 * Runs the model from the command line: it reads option pairs, resolves and checks the input,
 * output and dictionary directories, loads the vocabulary and the documents, reads up to two
 * sentiment word lists, and hands each document's word counts to TSMLowMemFast before calling
 * EMStart. The vocabulary size read here fixes the length of every sentiment array and the word
 * dimension given to the model.
 */
package topicmodel.tsm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.util.TMDocument;

public class Driver {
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

		// Arguments are read as flag-value pairs, so a trailing unpaired argument and any unknown
		// flag are skipped; paths have backslashes turned into slashes and one trailing slash
		// dropped, so a value such as out\ becomes out.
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
		// Output and dictionary directories fall back to the input directory, which itself falls
		// back to the working directory.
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
		// Index 0 comes from SentiWords-0.txt and index 1 from SentiWords-1.txt, one number per
		// line in word-list order; reading ends at end of file or at the first empty line, words
		// not reached keep 0, and a missing file leaves that entry null.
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
		// Documents are added in the map's ascending key order, so that order fixes each
		// document's index in the model.
		for (TMDocument document : documents.values()) {
			wordCountTable.add(document.getWordCount());
		}

		// run
		TSMLowMemFast tsm = new TSMLowMemFast(wordCountTable, null, numTopics,
				wordList.size(), null, sentiWordsList[0], sentiWordsList[1]);
		// The directories are set on the model before EMStart runs; index 0 and index 1 of the
		// sentiment list were passed, in that order, in the same last two argument positions where
		// TSMCore takes its positive and negative priors.
		tsm.inputDir = inputDir;
		tsm.outputDir = outputDir;
		tsm.EMStart(numIterations);
	}
}
