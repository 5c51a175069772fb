/*
 * Builds a five-file corpus with two sentiment dictionaries and runs the TSM driver and core on
 * it. The expected numbers follow by hand from a one-topic, one-iteration EM step. The column
 * helper reads a single CSV column, checking each row name and the row count. The tests also cover
 * running without one dictionary and check that the core alone prints its iterations but writes no
 * files.
 */
package topicmodel.tsm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class TSMTest {

	// word counts over the corpus: good 2, bad 2, food 3, service 3 (10 tokens)
	static Path corpus() throws Exception {
		Path dir = Files.createTempDirectory("tsm");
		Files.writeString(dir.resolve("WordList.txt"), "good\nbad\nfood\nservice\n");
		Files.writeString(dir.resolve("DocumentList.txt"), "d2\nd1\nd3\n");
		// Lines map to DocumentList.txt in order, so d2 is "good food food | service", d1 is "bad
		// service" and d3 holds one of each word; a tab splits sentences.
		Files.writeString(dir.resolve("BagOfSentences.txt"), "0 2 2\t3\n1 3\n0 1 2 3\n");
		// Prior for the positive side: (0.5 × 0.7 + 2) / 10.5 gives good 2.35/10.5, and every
		// other word gets 0.5 × 0.1 added to its count.
		Files.writeString(dir.resolve("SentiWords-0.txt"), "0.7\n0.1\n0.1\n0.1\n");
		Files.writeString(dir.resolve("SentiWords-1.txt"), "0.1\n0.7\n0.1\n0.1\n");
		return dir;
	}

	/**
	 * Row r of the result is line r+1, after the header. The test fails if the rows are not
	 * exactly rowNames, in that order.
	 */
	static double[] column(Path file, int col, String... rowNames) throws Exception {
		List<String> lines = Files.readAllLines(file);
		double[] values = new double[rowNames.length];
		for (int r = 0; r < rowNames.length; r++) {
			String[] cells = lines.get(r + 1).split(",");
			assertEquals("\"" + rowNames[r] + "\"", cells[0]);
			values[r] = Double.parseDouble(cells[col]);
		}
		assertEquals(rowNames.length + 1, lines.size());
		return values;
	}

	@Test
	void driverWritesEstimates() throws Exception {
		Path in = corpus();
		Path out = Files.createTempDirectory("tsm-out");
		// -o keeps the outputs apart from the input files.
		Driver.main(new String[] { "-t", "1", "-i", "1", "-d", in.toString(), "-o", out.toString(), "-dic", in.toString() });

		// One topic and one iteration: the random start is all ones, so the M step gives
		// PROBwTj = count/10, PROBwTp/n = (0.5 prior + count) / 10.5, PIdj = 1, DELTA = 1/3.
		String[] words = { "good", "bad", "food", "service" };
		// DocumentList.txt lists d2 first, yet the rows are expected as d1, d2, d3, so the output
		// is ordered by id, not by input order.
		String[] docs = { "d1", "d2", "d3" };
		String prefix = "TSM-T1-I1-";
		assertEquals(",T0", Files.readAllLines(out.resolve(prefix + "PROBwTj.csv")).get(0));
		assertArrayEquals(new double[] { 0.2, 0.2, 0.3, 0.3 }, column(out.resolve(prefix + "PROBwTj.csv"), 1, words), 1e-12);
		assertArrayEquals(new double[] { 2.35 / 10.5, 2.05 / 10.5, 3.05 / 10.5, 3.05 / 10.5 },
				column(out.resolve(prefix + "PROBwTp.csv"), 1, words), 1e-12);
		assertArrayEquals(new double[] { 2.05 / 10.5, 2.35 / 10.5, 3.05 / 10.5, 3.05 / 10.5 },
				column(out.resolve(prefix + "PROBwTn.csv"), 1, words), 1e-12);
		assertArrayEquals(new double[] { 1, 1, 1 }, column(out.resolve(prefix + "PIdj.csv"), 1, docs), 1e-12);
		for (String f : new String[] { "F", "P", "N" })
			assertArrayEquals(new double[] { 1 / 3.0, 1 / 3.0, 1 / 3.0 }, column(out.resolve(prefix + "DELTAjd" + f + ".csv"), 1, docs), 1e-12);
	}

	@Test
	void driverRunsWithOneDictionaryAbsent() throws Exception {
		Path in = corpus();
		Files.delete(in.resolve("SentiWords-1.txt"));
		// Without -o, the outputs are read back from the input directory.
		Driver.main(new String[] { "-t", "1", "-i", "1", "-d", in.toString() });

		// Without its prior, PROBwTn is count/10, as PROBwTj; PROBwTp keeps its prior.
		String[] words = { "good", "bad", "food", "service" };
		assertArrayEquals(new double[] { 2.35 / 10.5, 2.05 / 10.5, 3.05 / 10.5, 3.05 / 10.5 },
				column(in.resolve("TSM-T1-I1-PROBwTp.csv"), 1, words), 1e-12);
		assertArrayEquals(new double[] { 0.2, 0.2, 0.3, 0.3 }, column(in.resolve("TSM-T1-I1-PROBwTn.csv"), 1, words), 1e-12);
	}

	@Test
	void coreRunsEMToItsEnd() throws Exception {
		Path in = corpus();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Printed output is captured so the iteration counter can be checked; the finally block
		// puts System.out back even if the run throws.
		System.setOut(new PrintStream(printed));
		try {
			TSMCore.main(new String[] { "-t", "2", "-i", "3", "-d", in.toString() });
		} finally {
			System.setOut(stdout);
		}
		// Under -i 3, the printed counter must reach 2, the last of iterations 0 to 2.
		assertTrue(printed.toString().contains("iter: 2"));
		// The count is still the five files corpus wrote, so the core writes nothing into the
		// input directory.
		assertEquals(5, in.toFile().list().length);
	}
}
