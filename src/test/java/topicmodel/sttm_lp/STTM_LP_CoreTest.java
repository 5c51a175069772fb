/*
 * Tests STTM_LP, which reads a keyword weight file given by -conf and writes a Psi table of
 * keyword weights per class. One test checks Psi against the final classes of the two keyword
 * documents before running the utility. Another checks the start-edge counts when a line's first
 * document is not loaded. The last runs four threads and checks the output sums.
 */
package topicmodel.sttm_lp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import topicmodel.util.TinySequences;

class STTM_LP_CoreTest {
	@Test
	void coreThenUtil() throws Exception {
		Path dir = TinySequences.write();
		// Each ConfigLP line is a keyword and its weight: kwA counts 2, kwB and all other
		// documents 1.
		Files.writeString(dir.resolve("ConfigLP.txt"), "kwA\t2\nkwB\t1\n##OTHERS##\t1\n");
		STTM_LP_Core.main(new String[] { "-d", dir.toString(), "-conf", "ConfigLP.txt", "-c", "3", "-t", "2", "-i", "5",
				"-a", "0.0001", "-b", "0.1", "-g", "0.1", "-n", "0.1" });
		String prefix = "STTM-T2-C3-A1.0E-4-B0.1-G0.1-N0.1-E1.0-I5";
		TreeMap<String, Integer> classes = TinySequences.classes(dir.resolve(prefix + "-DocClassMap.txt"));
		// Psi counts d4's kwA with weight 2 and d5's kwB with weight 1 under their classes
		List<String> psi = Files.readAllLines(dir.resolve(prefix + "-Psi.csv"));
		assertEquals(",kwA,kwB,##OTHERS##", psi.get(0));
		for (int c = 0; c < 3; c++) {
			// The denominator is the class's keyword weight plus 3 columns * 0.1; a class holding
			// only d4 gives 2.1/2.3, 0.1/2.3 and 0.1/2.3.
			double kwA = classes.get("d4") == c ? 2 : 0, kwB = classes.get("d5") == c ? 1 : 0, sum = kwA + kwB + 0.3;
			double[] values = Arrays.stream(psi.get(c + 1).split(",")).skip(1).mapToDouble(Double::parseDouble).toArray();
			assertArrayEquals(new double[] { (kwA + 0.1) / sum, (kwB + 0.1) / sum, 0.1 / sum }, values, 1e-12);
		}

		STTM_LP_Util.main(new String[] { dir.toString(), prefix, "test", "ml", "true" });
		TinySequences.checkUtilOutput(dir, prefix, 2, 1e-4);
		TinySequences.checkDocInNoSequence(dir, prefix, STTM_LP_Util.class);
	}

	@Test
	void firstDocumentOfALineNotLoaded() throws Exception {
		Path dir = TinySequences.write();
		Files.writeString(dir.resolve("ActionSeqs.txt"), "s1\t0\tx0\t1\td1\t1\td2\t0\ns2\t1\td3\t0\td4\t1\ns3\t0\td5\t1\td6\t0\n");
		Files.writeString(dir.resolve("ConfigLP.txt"), "##OTHERS##\t1\n");
		STTM_LP_Core.main(new String[] { "-d", dir.toString(), "-conf", "ConfigLP.txt", "-c", "2", "-t", "2", "-i", "5",
				"-a", "0.1", "-b", "0.1", "-g", "0.1", "-n", "0.1" });
		// the start edges count the action before each line: s1 and s3 start after "none", s2 after "click"
		List<String> edges = Files.readAllLines(dir.resolve("STTM-T2-C2-A0.1-B0.1-G0.1-N0.1-E1.0-I5-Gephi_Edge.csv"));
		int none = 0, click = 0;
		// With two classes, rows 5 and 6 are the start edges; column 2 counts the none action and
		// column 3 click.
		for (String edge : edges.subList(5, 7)) {
			none += Integer.parseInt(edge.split(",")[2]);
			click += Integer.parseInt(edge.split(",")[3]);
		}
		assertEquals(List.of(2, 1), List.of(none, click));
	}

	@Test
	void countsStayWholeWithThreads() throws Exception {
		Path dir = TinySequences.writeMany(300);
		Files.writeString(dir.resolve("ConfigLP.txt"), "##OTHERS##\t1\n");
		STTM_LP_Core.main(new String[] { "-d", dir.toString(), "-conf", "ConfigLP.txt", "-c", "3", "-t", "5", "-i", "10", "-th", "4",
				"-a", "0.1", "-b", "0.1", "-g", "0.1", "-n", "0.1" });
		// The 300-document corpus is sampled with four threads, and checkSums then checks the
		// written tables.
		TinySequences.checkSums(dir, "STTM-T5-C3-A0.1-B0.1-G0.1-N0.1-E1.0-I10");
	}
}
