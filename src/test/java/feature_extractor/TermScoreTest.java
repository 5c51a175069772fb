/*
 * Runs TermScore.main end to end: it writes a three-word, two-topic Phi file, the word list and a
 * word-count file where main looks for them, then checks the ranked word list and the term score
 * of w3.
 */
package feature_extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import util.matrix.DoubleMatrix;

class TermScoreTest {
	@Test
	void scoresWordsOfAnLdaPhiFile() throws Exception {
		Path dir = Files.createDirectories(Path.of("D:/Research/mimic2/mortality/LDA/fold-0"));
		DoubleMatrix phi = new DoubleMatrix(3, 2);
		double[][] values = { { 0.6, 0.1 }, { 0.3, 0.2 }, { 0.1, 0.7 } };
		for (int w = 0; w < 3; w++)
			for (int t = 0; t < 2; t++)
				phi.setValue(w, t, values[w][t]);
		phi.writeMatrixToCSVFile(dir.resolve("LDA-T50-A0.1-B0.001-I2000-Phi.csv").toString());
		Files.writeString(dir.resolve("WordList.txt"), "w1\nw2\nw3\n");
		Files.writeString(dir.getParent().resolve("WordCount.csv"), "w1,10\nw2,5\nw3,1\n");
		TermScore.main(new String[0]);
		List<String> prob = Files.readAllLines(dir.resolve("LDA-T50-A0.1-B0.001-I2000-ProbTermScore.csv"));
		assertEquals(List.of("w3,w3,", "w2,w2,", "w1,w1,"), prob);
		List<String> scores = Files.readAllLines(dir.resolve("LDA-T50-A0.1-B0.001-I2000-TermScore.csv"));
		// The last row of the score file holds w3.
		String[] w3 = scores.get(scores.size() - 1).split(",");
		assertEquals("w3", w3[0]);
		// P(w3) = 1/16 from WordCount.csv
		assertEquals(0.7 * Math.log(0.7 * 16), Double.parseDouble(w3[2]), 1e-9);
	}
}
