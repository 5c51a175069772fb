package topicmodel.hmm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import topicmodel.util.TinySequences;

/** Also serves the MMM tests: both Utils read the same files and write the same map. */
public class HMMTest {
	/** Copies the files of a test resource folder under topicmodel/hmm into a new folder. */
	public static Path copy(String res) throws Exception {
		// The resource is opened as a File through its URI, so it must lie on the file system.
		Path dir = Files.createTempDirectory("hmm");
		for (File f : new File(HMMTest.class.getResource("/topicmodel/hmm/" + res).toURI()).listFiles())
			Files.copy(f.toPath(), dir.resolve(f.getName()));
		return dir;
	}

	/** The Util's map for the "test" folder: t1 and t2 (one sequence) get a class, t3 (in none) null. */
	public static void assertTestClasses(Path test, String prefix) throws Exception {
		List<String> est = Files.readAllLines(test.resolve("Est-" + prefix + "-DocClassMap.txt"));
		// One line per test document, in the order t1, t2, t3.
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

	/** 400 sequences of three 30-word documents over 40 words, for runs with several threads. */
	public static Path manySequences() throws Exception {
		Path dir = TinySequences.writeMany(400);
		// HMMCore runs on the lower-case seqs.txt, so both names are kept. The folder is returned.
		return Files.copy(dir.resolve("Seqs.txt"), dir.resolve("seqs.txt")).getParent();
	}

	/** Each Phi cell (beta 0.1, two classes) is the estimate from the classes in the map: no count was lost. */
	public static void assertPhiMatchesClasses(Path dir, String prefix) throws Exception {
		List<String> bos = Files.readAllLines(dir.resolve("BagOfSentences.txt"));
		List<String> map = Files.readAllLines(dir.resolve(prefix + "-DocClassMap.txt"));
		int[][] n = new int[2][40];
		int[] sum = new int[2];
		for (int d = 0; d < bos.size(); d++) {
			// A map line is name, tab and class, in the same order as BagOfSentences.
			int c = Integer.parseInt(map.get(d).split("\t")[1]);
			for (String w : bos.get(d).split(" ")) {
				n[c][Integer.parseInt(w)]++;
				sum[c]++;
			}
		}
		List<String> phi = Files.readAllLines(dir.resolve(prefix + "-Phi.csv"));
		// Row 0 and column 0 of Phi.csv are headers, hence w + 1 and c + 1. The denominator adds
		// 40 words times beta 0.1.
		for (int w = 0; w < 40; w++)
			for (int c = 0; c < 2; c++)
				assertEquals((n[c][w] + 0.1) / (sum[c] + 40 * 0.1), Double.parseDouble(phi.get(w + 1).split(",")[c + 1]), 1e-12, "w" + w + " C" + c);
	}

	/**
	 * Writes a model "P" and one one-document sequence per bag-of-sentences line: the word a (0) is
	 * twice as likely in class 0 as in class 1, and both classes start with 0.5.
	 */
	public static Path oneDocumentSequences(List<String> bagOfSentences) throws Exception {
		Path dir = Files.createTempDirectory("hmm");
		StringBuilder docs = new StringBuilder(), seqs = new StringBuilder();
		for (int d = 0; d < bagOfSentences.size(); d++) {
			docs.append("d" + d + "\n");
			seqs.append("s" + d + "\td" + d + "\n");
		}
		Files.writeString(dir.resolve("WordList.txt"), "a\nb\n");
		// a has 0.2 against 0.1, the two-to-one odds, and b takes the rest of each column.
		Files.writeString(dir.resolve("P-Phi.csv"), ",C0,C1\na,0.2,0.1\nb,0.8,0.9\n");
		// The Init row gives the start probabilities. Each class moves to either class with 0.5
		// and exits with 1.0.
		Files.writeString(dir.resolve("P-Pi.csv"), ",Class0,Class1,Exit\nInit,0.5,0.5\nClass0,0.5,0.5,1.0\nClass1,0.5,0.5,1.0\n");
		Files.writeString(dir.resolve("DocumentList.txt"), docs);
		Files.writeString(dir.resolve("Seqs.txt"), seqs);
		Files.write(dir.resolve("BagOfSentences.txt"), bagOfSentences);
		return dir;
	}

	/** Share of the documents that sampling put in class 0. */
	public static double sampledShareOfClass0(Path dir) throws Exception {
		List<String> est = Files.readAllLines(dir.resolve("Est-sp-P-DocClassMap.txt"));
		// An empty map gives 0 / 0.0, which is NaN.
		return est.stream().filter(line -> line.endsWith("\t0")).count() / (double) est.size();
	}

	@Test
	void samplingDrawsWithTheModelsOdds() throws Exception {
		// 3000 documents "a": class 0 has odds 2 to 1, so two thirds of them (sd 0.009)
		Path dir = oneDocumentSequences(Collections.nCopies(3000, "0"));
		HMMUtil.sampling(dir.toString(), dir.toString(), "P", "", 1);
		// 0.05 is more than five standard deviations of the share.
		assertEquals(2 / 3.0, sampledShareOfClass0(dir), 0.05);
	}

	/** Both maps of a oneDocumentSequences folder give every document a class. */
	public static void assertEveryDocumentClassed(Path dir, int numDocs) throws Exception {
		for (String out : new String[] { "Est-P-DocClassMap.txt", "Est-sp-P-DocClassMap.txt" }) {
			List<String> est = Files.readAllLines(dir.resolve(out));
			assertEquals(numDocs, est.size());
			for (int d = 0; d < numDocs; d++)
				assertTrue(est.get(d).matches("d" + d + "\t[01]"), out + ": " + est.get(d));
		}
	}

	@Test
	void utilReadsEmptyLinesAndDoubledSeparators() throws Exception {
		// An empty line, a doubled space and a doubled tab must each still read as one document.
		Path dir = oneDocumentSequences(List.of("", "0  1", "0\t\t1"));
		HMMUtil.main(new String[] { dir.toString(), dir.toString(), "P", "" });
		HMMUtil.sampling(dir.toString(), dir.toString(), "P", "", 1);
		assertEveryDocumentClassed(dir, 3);
	}

	@Test
	void threadsLoseNoCount() throws Exception {
		Path dir = manySequences();
		// With four threads, Phi must still match the final class map exactly.
		HMMCore.main(new String[] { "-d", dir.toString(), "-c", "2", "-i", "30", "-th", "4", "-b", "0.1", "-g", "0.1" });
		assertPhiMatchesClasses(dir, "HMM-C2-B0.1-G0.1-E1.0-I30");
	}

	@Test
	void coreThenUtilLabelsNewSequences() throws Exception {
		Path train = TinySequences.write(), test = copy("test");
		Files.copy(train.resolve("Seqs.txt"), train.resolve("seqs.txt"));
		HMMCore.main(new String[] { "-d", train.toString(), "-c", "2", "-i", "5", "-b", "0.1", "-g", "0.1" });
		String prefix = "HMM-C2-B0.1-G0.1-E1.0-I5";
		List<String> pi = Files.readAllLines(train.resolve(prefix + "-Pi.csv"));
		assertEquals(",Class0,Class1,Exit", pi.get(0));
		// The Init row has a label and one probability per class, with no Exit column.
		assertEquals(3, pi.get(1).split(",").length);
		// A header, the Init row and one row per class.
		assertEquals(4, pi.size());
		// A header line plus eight rows.
		assertEquals(9, Files.readAllLines(train.resolve(prefix + "-Phi.csv")).size());
		// One line per training document.
		assertEquals(6, Files.readAllLines(train.resolve(prefix + "-DocClassMap.txt")).size());

		// The test folder is labelled with the model trained above.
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
