package topicmodel.sttm2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class STTM2Test {
	/** A new folder with the HMM training corpus and the STTM2 files (Config, Seqs, test files). */
	static Path corpus() throws Exception {
		Path dir = Files.createTempDirectory("sttm2");
		for (String res : new String[] { "hmm/train", "sttm2" })
			for (File f : new File(STTM2Test.class.getResource("/topicmodel/" + res).toURI()).listFiles())
				Files.copy(f.toPath(), dir.resolve(f.getName()));
		return dir;
	}

	@Test
	void coreThenUtilEstimatesTestDocuments() throws Exception {
		// alpha 1.0E-4 puts an exponent with a minus sign into the prefix, which the Util parses back.
		Path dir = corpus();
		STTM2Core.main(new String[] { "-d", dir.toString(), "-t", "2", "-i", "5", "-a", "0.0001", "-b", "0.1", "-g", "0.1" });
		String prefix = "STTM-T2-C3-A1.0E-4-B0.1-G0.1-E1.0-I5";
		assertEquals(4, Files.readAllLines(dir.resolve(prefix + "-Theta.csv")).size());
		assertEquals(5, Files.readAllLines(dir.resolve(prefix + "-Pi.csv")).size());

		STTM2Util.main(new String[] { dir.toString(), prefix, "test", "ml", "true" });
		List<String> classes = Files.readAllLines(dir.resolve(prefix + "-DocClassMap-test.txt"));
		assertTrue(classes.get(0).matches("t1\t[012]") && classes.get(1).matches("t2\t[012]"), classes.toString());
		List<String> dist = Files.readAllLines(dir.resolve(prefix + "-DocTopicDist-test.csv"));
		assertEquals(",T0,T1", dist.get(0));
		// t1 has one word: (1 + alpha) / (1 + 2 alpha) on its topic, alpha / (1 + 2 alpha) on the other.
		String[] t1 = dist.get(1).split(",");
		assertEquals("t1", t1[0]);
		double[] p = { Double.valueOf(t1[1]), Double.valueOf(t1[2]) };
		Arrays.sort(p);
		assertArrayEquals(new double[] { 1e-4 / 1.0002, 1.0001 / 1.0002 }, p, 1e-12);
	}

	@Test
	void groupWithoutTopicsLeavesClassTopicCountsAlone() throws Exception {
		// Ten documents of 1 to 10 words, all in the "N" group kwB with states 0-2: no word counts
		// toward any class, so every Theta row stays alpha / (2 alpha) = 0.5 whatever classes are drawn.
		Path dir = Files.createTempDirectory("sttm2");
		StringBuilder docs = new StringBuilder(), bos = new StringBuilder(), seqs = new StringBuilder("s0");
		for (int d = 0; d < 10; d++) {
			docs.append("n" + d + "\n");
			bos.append("1" + " 0".repeat(d + 1) + "\n");
			seqs.append((d == 5 ? "\ns1" : "") + "\tn" + d);
		}
		Files.writeString(dir.resolve("WordList.txt"), "w\nkwB\n");
		Files.writeString(dir.resolve("DocumentList.txt"), docs);
		Files.writeString(dir.resolve("BagOfSentences.txt"), bos);
		Files.writeString(dir.resolve("Seqs.txt"), seqs + "\n");
		Files.writeString(dir.resolve("Config.txt"), "kwB\t0-2\tN\n##OTHERS##\t0-2\tY\n");
		STTM2Core.main(new String[] { "-d", dir.toString(), "-t", "2", "-i", "10", "-a", "0.1", "-b", "0.1", "-g", "0.1" });
		assertEquals(List.of(",T0,T1", "Class0,0.5,0.5", "Class1,0.5,0.5", "Class2,0.5,0.5"),
				Files.readAllLines(dir.resolve("STTM-T2-C3-A0.1-B0.1-G0.1-E1.0-I10-Theta.csv")));
	}
}
