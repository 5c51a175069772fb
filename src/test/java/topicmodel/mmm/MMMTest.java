package topicmodel.mmm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class MMMTest {
	/** Copies the files of a test resource folder under topicmodel/hmm (shared with the HMM tests). */
	static Path copy(String res) throws Exception {
		Path dir = Files.createTempDirectory("mmm");
		for (File f : new File(MMMTest.class.getResource("/topicmodel/hmm/" + res).toURI()).listFiles())
			Files.copy(f.toPath(), dir.resolve(f.getName()));
		return dir;
	}

	@Test
	void coreThenUtilLabelsNewDocuments() throws Exception {
		Path train = copy("train"), test = copy("test");
		MMMCore.main(new String[] { "-d", train.toString(), "-c", "2", "-i", "5", "-b", "0.1", "-g", "0.1" });
		String prefix = "MMM-C2-B0.1-G0.1-E1.0-I5";
		List<String> pi = Files.readAllLines(train.resolve(prefix + "-Pi.csv"));
		assertEquals(List.of(",Class0,Class1,Exit"), pi.subList(0, 1));
		assertEquals(2, pi.size());
		String[] init = pi.get(1).split(",");
		assertEquals(1.0, Double.valueOf(init[1]) + Double.valueOf(init[2]), 1e-9);
		assertEquals(9, Files.readAllLines(train.resolve(prefix + "-Phi.csv")).size());

		MMMUtil.main(new String[] { test.toString(), train.toString(), prefix, "" });
		List<String> est = Files.readAllLines(test.resolve("Est-" + prefix + "-DocClassMap.txt"));
		assertEquals(3, est.size());
		assertTrue(est.get(0).matches("t1\t[01]"), est.get(0));
		assertTrue(est.get(1).matches("t2\t[01]"), est.get(1));
		assertEquals("t3\tnull", est.get(2));
	}

	@Test
	void utilReadsTheLastClassStartProbability() throws Exception {
		// Phi is uniform and Pi holds only Init,0.9999,1.0E-4: every document is class 0.
		Path dir = copy("init");
		MMMUtil.likelihood(dir.toString(), dir.toString(), "P", "");
		MMMUtil.sampling(dir.toString(), dir.toString(), "P", "", 1);
		for (String out : new String[] { "Est-P-DocClassMap.txt", "Est-sp-P-DocClassMap.txt" })
			for (String line : Files.readAllLines(dir.resolve(out)))
				assertTrue(line.endsWith("\t0"), out + ": " + line);
	}
}
