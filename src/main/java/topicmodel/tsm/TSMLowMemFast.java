/*
 * Extends TSMCore so that each EMStart call, after the inherited EM has run, writes the estimates
 * as CSV files. generateOutputFiles takes row names from inputDir's WordList.txt and from the keys
 * of TMDocument.loadDocs, so inputDir and outputDir must be set before EMStart. writeCSV does all
 * the writing, reading the single-vector and DELTA arrays transposed.
 */
package topicmodel.tsm;

import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.util.TMDocument;
import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.text.CSV;

/**
 * TSMCore run by Driver: when EM ends, the estimates are written to outputDir as CSV files,
 * words named from inputDir's WordList.txt and documents in the model's (sorted docId) order.
 */
public class TSMLowMemFast extends TSMCore {
	public String inputDir, outputDir;

	public TSMLowMemFast(Vector<TreeMap<Integer, Integer>> wordCountTable,
			double[] PROBwTb, int numOfTopic, int numOfAllWord,
			double[][] priorPROBwTj, double[] priorPROBwTp,
			double[] priorPROBwTn) {
		super(wordCountTable, PROBwTb, numOfTopic, numOfAllWord, priorPROBwTj,
				priorPROBwTp, priorPROBwTn);
	}

	@Override
	public void EMStart(int iter) {
		super.EMStart(iter);
		try {
			// Checked exceptions from writing are wrapped in a RuntimeException, so the override
			// needs no throws clause.
			generateOutputFiles(iter);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void generateOutputFiles(int iter) throws Exception {
		Vector<String> wordList = new Vector<String>();
		BufferedFileReader wordListFile = new BufferedFileReader(inputDir + "/WordList.txt");
		while (wordListFile.nextLine())
			wordList.add(wordListFile.readLine());
		wordListFile.close();
		Vector<String> docList = new Vector<String>(TMDocument.loadDocs(inputDir).keySet());
		Vector<String> topics = new Vector<String>();
		// The topic count is the length of PIdj's first row, so PIdj needs at least one row;
		// topics are named T0, T1 and so on.
		for (int j = 0; j < PIdj[0].length; j++)
			topics.add("T" + j);

		// For example, 5 topics after iteration 100 give files named TSM-T5-I100-... in outputDir.
		String prefix = outputDir + "/TSM-T" + topics.size() + "-I" + iter;
		writeCSV(prefix + "-PROBwTj.csv", wordList, topics, PROBwTj, false);
		// The vector is wrapped as the one row of a 2-D array and read transposed, so values[0][r]
		// fills the single column for word r.
		writeCSV(prefix + "-PROBwTp.csv", wordList, List.of("Tp"), new double[][] { PROBwTp }, true);
		writeCSV(prefix + "-PROBwTn.csv", wordList, List.of("Tn"), new double[][] { PROBwTn }, true);
		writeCSV(prefix + "-PIdj.csv", docList, topics, PIdj, false);
		// The DELTA arrays are laid out as [topic][document], hence transposed.
		writeCSV(prefix + "-DELTAjdF.csv", docList, topics, DELTAjdF, true);
		writeCSV(prefix + "-DELTAjdP.csv", docList, topics, DELTAjdP, true);
		writeCSV(prefix + "-DELTAjdN.csv", docList, topics, DELTAjdN, true);
	}

	/**
	 * A header of column names, then one row per row name; values is [row][column], or
	 * [column][row] when transposed.
	 */
	static void writeCSV(String fileName, List<String> rowNames, List<String> colNames,
			double[][] values, boolean transposed) throws Exception {
		PrintFileWriter out = new PrintFileWriter(fileName);
		// The header starts with a comma, leaving the row-name column's header empty; row names
		// are quoted and values are not.
		for (String colName : colNames)
			out.print("," + colName);
		out.println();
		for (int r = 0; r < rowNames.size(); r++) {
			out.print(CSV.quote(rowNames.get(r)));
			for (int c = 0; c < colNames.size(); c++)
				out.print("," + (transposed ? values[c][r] : values[r][c]));
			out.println();
		}
		out.close();
	}
}
