/*
 * Tests the original STTM core and its utility on a five-document corpus of four words in three
 * sequences. The tests check the averaged Phi, Theta and Pi it writes, and the handling of fixed
 * initial classes and of labelled final classes. They check the utility's class and topic output,
 * including a test set with a document outside any sequence. The last builds a core directly and
 * checks, after sampling, that Phi, Theta, Pi and lambda equal counts recomputed from the final
 * assignments.
 */
package topicmodel.sttm_org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import topicmodel.util.TMDocument;
import topicmodel.util.TinySequences;

class STTMCoreTest {
	// Words a b c d; d1 = a b a, d2 = c d, d3 = a c, d4 = b, d5 = d; sequences s1 = d1 d2,
	// s2 = d3 d4, s3 = d5
	static Path makeInput() throws Exception {
		Path dir = Files.createTempDirectory("sttm");
		Files.writeString(dir.resolve("WordList.txt"), "a\nb\nc\nd\n");
		Files.writeString(dir.resolve("DocumentList.txt"), "d1\nd2\nd3\nd4\nd5\n");
		// Tabs split sentences, so d1's line "0 1\t0" is two sentences; all five documents hold 3
		// + 2 + 2 + 1 + 1 = 9 words.
		Files.writeString(dir.resolve("BagOfSentences.txt"), "0 1\t0\n2 3\n0 2\n1\n3\n");
		Files.writeString(dir.resolve("Seqs.txt"), "s1\td1\td2\ns2\td3\td4\ns3\td5\n");
		return dir;
	}

	/**
	 * Reads word a's row from the Phi file under the given prefix, after checking that it has one
	 * topic column and a row for each of the four words.
	 */
	static double phiOfA(Path prefix) throws Exception {
		List<String> phi = Files.readAllLines(Path.of(prefix + "-Phi.csv"));
		assertEquals(",T0", phi.get(0));
		assertEquals(5, phi.size());
		return Double.parseDouble(phi.get(1).split(",")[1]);
	}

	@Test
	void writesTheAveragedModel() throws Exception {
		Path dir = makeInput();
		// With a single topic every word is in topic 0, so Phi is fixed by the word counts and
		// does not depend on the sampled classes.
		STTMCore.main(new String[] { "-d", dir.toString(), "-t", "1", "-c", "2", "-i", "4", "-a", "0.1", "-b", "0.5", "-g", "0.1" });
		Path prefix = dir.resolve("STTM-T1-C2-A0.1-B0.5-G0.1-E1.0-I4");
		// a is 3 of the 9 words: (3 + 0.5) / (9 + 4 * 0.5), the same in both averaged samples
		assertEquals(3.5 / 11, phiOfA(prefix), 1e-12);
		// One topic gives every class a Theta of 1.0.
		assertEquals(List.of(",T0", "Class0,1.0", "Class1,1.0"), Files.readAllLines(Path.of(prefix + "-Theta.csv")));
		List<String> pi = Files.readAllLines(Path.of(prefix + "-Pi.csv"));
		assertEquals(",Class0,Class1,Exit", pi.get(0));
		// Pi has a header, an Init row and one row per class.
		assertEquals(4, pi.size());
		assertTrue(pi.get(3).startsWith("Class1,") && pi.get(3).endsWith(",1.0"));
		// 3.5 / 11 is 0.3181..., printed to three places.
		assertEquals("\"a (0.318)\",", Files.readAllLines(Path.of(prefix + "-ProbWords.csv")).get(1));
		List<String> classes = Files.readAllLines(Path.of(prefix + "-DocClassMap.txt"));
		assertEquals(5, classes.size());
		for (String line : classes)
			assertTrue(line.matches("d[1-5]\t[01]"), line);
	}

	@Test
	void keepsInitialAndLabelledFinalClasses() throws Exception {
		Path dir = makeInput();
		Files.writeString(dir.resolve("SeqLabels.txt"), "s1\t0\ns2\t1\n");
		STTMCore.main(new String[] { "-d", dir.toString(), "-t", "1", "-c", "2", "-i", "3", "-a", "0.1", "-b", "0.5", "-g", "0.1",
			"-ic", "1", "-pc", "0", "-nc", "1" });
		Path prefix = dir.resolve("STTM-T1-C2-IC1-PC0-NC1-A0.1-B0.5-G0.1-E1.0-I3");
		// s3 has one document, so d5 is dropped: a is 3 of 8 words
		assertEquals(3.5 / 10, phiOfA(prefix), 1e-12);
		// Both first documents are in class 1; s1 (label 0) ends in class 0 and s2 (label 1) in
		// class 1, while d5 gets no class.
		assertEquals(List.of("d1\t1", "d2\t0", "d3\t1", "d4\t1", "d5\tNULL"), Files.readAllLines(Path.of(prefix + "-DocClassMap.txt")));
		// Both kept sequences start in class 1, so the Init row gives class 1 all the start mass.
		assertEquals("Init,0.0,1.0", Files.readAllLines(Path.of(prefix + "-Pi.csv")).get(1));
	}

	@Test
	void utilLabelsSequencesWithTheModel() throws Exception {
		Path dir = makeInput();
		STTMCore.main(new String[] { "-d", dir.toString(), "-t", "2", "-c", "2", "-i", "4", "-a", "0.1", "-b", "0.5", "-g", "0.1" });
		String prefix = "STTM-T2-C2-A0.1-B0.5-G0.1-E1.0-I4";
		// The arguments are the test directory, the model directory, the model prefix, a file-name
		// suffix, then "ml" and "true".
		STTMUtil.main(new String[] { dir.toString(), dir.toString(), prefix, "", "ml", "true" });
		List<String> classes = Files.readAllLines(dir.resolve("Est-" + prefix + "-DocClassMap.txt"));
		assertEquals(5, classes.size());
		for (String line : classes)
			assertTrue(line.matches("d[1-5]\t[01]"), line);
		List<String> dist = Files.readAllLines(dir.resolve("Est-" + prefix + "-DocTopicDist.csv"));
		assertEquals(",T0,T1", dist.get(0));
		// d4 has one word: (1 + 0.1) / (1 + 0.2) for its topic, 0.1 / 1.2 for the other
		String[] d4 = dist.get(4).split(",");
		assertEquals("d4", d4[0]);
		// d4's topic is sampled, so the larger and smaller entries are compared instead of fixed
		// columns.
		assertEquals(1.1 / 1.2, Math.max(Double.parseDouble(d4[1]), Double.parseDouble(d4[2])), 1e-12);
		assertEquals(0.1 / 1.2, Math.min(Double.parseDouble(d4[1]), Double.parseDouble(d4[2])), 1e-12);

		// d6 of the test set "-lone" is in no sequence and gets no topic distribution row; d1 has a
		// doubled space and d2 no word
		Files.writeString(dir.resolve("Seqs-lone.txt"), "t1\td1\td2\n");
		Files.writeString(dir.resolve("DocumentList-lone.txt"), "d1\nd6\nd2\n");
		Files.writeString(dir.resolve("BagOfSentences-lone.txt"), "0  1\n1\n\n");
		// The suffix "-lone" picks the Seqs, DocumentList and BagOfSentences files of this test
		// set and names the output files.
		STTMUtil.main(new String[] { dir.toString(), dir.toString(), prefix, "-lone", "ml", "true" });
		dist = Files.readAllLines(dir.resolve("Est-" + prefix + "-DocTopicDist-lone.csv"));
		assertEquals(3, dist.size());
		// Rows follow d1 and d2 only; d6 is absent.
		assertEquals(List.of("d1", "d2"), List.of(dist.get(1).split(",")[0], dist.get(2).split(",")[0]));
	}

	@Test
	void countsStayWholeWithFourThreads() throws Exception {
		TreeMap<String, TMDocument> documents = new TreeMap<String, TMDocument>();
		TreeMap<String, Vector<TMDocument>> docSeqs = TinySequences.randomSequences(2000, 20, documents);
		STTMCore core = new STTMCore(2, 4, null, null, null, null, Collections.nCopies(20, "w"), null, documents, docSeqs, null, 0.1, 0.1, 0.1, 1.0);
		// numClasses is set before initialization(), so that run uses three classes.
		core.numClasses = 3;
		core.initialization();
		// the burn-in leaves one sample, the last iteration's counts
		core.gibbsSampling(10, 9, 1, null);
		TinySequences.checkTopicCounts(documents.values(), core.Phi, core.Theta, 0.1, 0.1);
		TinySequences.checkClassCounts(docSeqs.values(), core.Pi, core.lambda, 0.1, 1.0);
	}
}
