package topicmodel.hmm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import topicmodel.util.TinySequences;

/** Also serves the MMM tests: both Utils read the same files and write the same map. */
public class HMMTest {
	/** Copies the files of a test resource folder under topicmodel/hmm into a new folder. */
	public static Path copy(String res) throws Exception {
		Path dir = Files.createTempDirectory("hmm");
		for (File f : new File(HMMTest.class.getResource("/topicmodel/hmm/" + res).toURI()).listFiles())
			Files.copy(f.toPath(), dir.resolve(f.getName()));
		return dir;
	}

	/** The Util's map for the "test" folder: t1 and t2 (one sequence) get a class, t3 (in none) null. */
	public static void assertTestClasses(Path test, String prefix) throws Exception {
		List<String> est = Files.readAllLines(test.resolve("Est-" + prefix + "-DocClassMap.txt"));
		assertEquals(3, est.size());
		assertTrue(est.get(0).matches("t1\t[01]"), est.get(0));
		assertTrue(est.get(1).matches("t2\t[01]"), est.get(1));
		assertEquals("t3\tnull", est.get(2));
	}

	/** Both maps of the "init" folder (uniform Phi, Init,0.9999,1.0E-4): every document is class 0. */
	public static void assertAllClass0(Path dir) throws Exception {
		for (String out : new String[] { "Est-P-DocClassMap.txt", "Est-sp-P-DocClassMap.txt" })
			for (String line : Files.readAllLines(dir.resolve(out)))
				assertTrue(line.endsWith("\t0"), out + ": " + line);
	}

	@Test
	void coreThenUtilLabelsNewSequences() throws Exception {
		Path train = TinySequences.write(), test = copy("test");
		Files.copy(train.resolve("Seqs.txt"), train.resolve("seqs.txt"));
		HMMCore.main(new String[] { "-d", train.toString(), "-c", "2", "-i", "5", "-b", "0.1", "-g", "0.1" });
		String prefix = "HMM-C2-B0.1-G0.1-E1.0-I5";
		List<String> pi = Files.readAllLines(train.resolve(prefix + "-Pi.csv"));
		assertEquals(",Class0,Class1,Exit", pi.get(0));
		assertEquals(3, pi.get(1).split(",").length);
		assertEquals(4, pi.size());
		assertEquals(9, Files.readAllLines(train.resolve(prefix + "-Phi.csv")).size());
		assertEquals(6, Files.readAllLines(train.resolve(prefix + "-DocClassMap.txt")).size());

		HMMUtil.main(new String[] { test.toString(), train.toString(), prefix, "" });
		assertTestClasses(test, prefix);
	}

	@Test
	void utilReadsTheLastClassStartProbability() throws Exception {
		Path dir = copy("init");
		HMMUtil.likelihood(dir.toString(), dir.toString(), "P", "");
		HMMUtil.sampling(dir.toString(), dir.toString(), "P", "", 1);
		assertAllClass0(dir);
	}
}
