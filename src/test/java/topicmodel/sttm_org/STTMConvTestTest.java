/*
 * Runs STTMConvTest's main with standard output captured, then checks the synthetic corpus it
 * leaves in the STTMConvTest directory and the three distances it prints last.
 */
package topicmodel.sttm_org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class STTMConvTestTest {
	@Test
	void generatesDataLearnsItAndPrintsDistances() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The finally block restores the real System.out even if main throws, so later tests still
		// print normally.
		System.setOut(new PrintStream(out));
		try {
			STTMConvTest.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		Path dir = Path.of("STTMConvTest");
		assertEquals(30, Files.readAllLines(dir.resolve("WordList.txt")).size());
		assertEquals(250, Files.readAllLines(dir.resolve("DocumentList.txt")).size());
		List<String> seqs = Files.readAllLines(dir.resolve("Seqs.txt"));
		assertEquals(50, seqs.size());
		assertEquals("s0\ts0d0\ts0d1\ts0d2\ts0d3\ts0d4", seqs.get(0));
		for (String line : Files.readAllLines(dir.resolve("BagOfSentences.txt")))
			assertTrue(line.matches("([12]?[0-9] ){19}[12]?[0-9]"), line);
		assertEquals(31, Files.readAllLines(dir.resolve("STTM-Phi.csv")).size());
		String[] lines = out.toString().trim().split("\\R");
		String[] names = { "Phi", "Theta", "Pi" };
		for (int i = 0; i < 3; i++) {
			// Only the last three printed lines are read; each is a name, ": " and a distance that
			// must lie in [0, 2].
			String[] line = lines[lines.length - 3 + i].split(": ");
			assertEquals(names[i] + " distance", line[0]);
			double dist = Double.parseDouble(line[1]);
			assertTrue(dist >= 0 && dist <= 2, line[1]);
		}
	}
}
