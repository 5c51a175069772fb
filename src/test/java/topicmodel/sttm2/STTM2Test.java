/*
 * Tests STTM2, which groups documents by keyword through Config.txt; each group fixes the classes
 * its documents may take and a Y/N flag. One test trains on the tiny corpus and feeds the prefix
 * to the utility. Another uses only an N group, whose words count toward no class, and expects a
 * uniform Theta. The last builds a core directly and checks, after four-thread sampling, that Phi,
 * Theta, Pi and lambda equal counts recomputed from the final assignments.
 */
package topicmodel.sttm2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import topicmodel.util.TMDocument;
import topicmodel.util.TinySequences;

class STTM2Test {
	@Test
	void coreThenUtil() throws Exception {
		// alpha 1.0E-4 puts an exponent with a minus sign into the prefix, which the Util parses back
		Path dir = TinySequences.write();
		// Each Config.txt line is a keyword, a class range and a Y/N flag, tab separated.
		Files.writeString(dir.resolve("Config.txt"), "kwA\t0-1\tY\nkwB\t2-2\tN\n##OTHERS##\t0-2\tY\n");
		STTM2Core.main(new String[] { "-d", dir.toString(), "-t", "2", "-i", "5", "-a", "0.0001", "-b", "0.1", "-g", "0.1" });
		// No -c is passed; the C3 in the prefix matches the highest class, 2, named in Config.txt.
		String prefix = "STTM-T2-C3-A1.0E-4-B0.1-G0.1-E1.0-I5";
		// d5 holds kwB, the one-state group 2
		assertEquals(2, TinySequences.classes(dir.resolve(prefix + "-DocClassMap.txt")).get("d5"));
		assertEquals(4, Files.readAllLines(dir.resolve(prefix + "-Theta.csv")).size());

		STTM2Util.main(new String[] { dir.toString(), prefix, "test", "ml", "true" });
		TinySequences.checkUtilOutput(dir, prefix, 2, 1e-4);
		TinySequences.checkDocInNoSequence(dir, prefix, STTM2Util.class);
	}

	@Test
	void classSweepLeavesTopicCountsOfNGroupsAlone() throws Exception {
		// ten documents of 1 to 10 words, all in the N group kwB with states 0-2: no word counts
		// toward any class, so every Theta row stays alpha / (2 alpha) = 0.5 whatever classes are drawn
		Path dir = Files.createTempDirectory("sttm2");
		String docs = "", bos = "", seqs = "s0";
		for (int d = 0; d < 10; d++) {
			docs += "n" + d + "\n";
			// Document d is kwB (word 1) followed by d + 1 copies of w (word 0), e.g. d = 2 gives
			// "1 0 0 0".
			bos += "1" + " 0".repeat(d + 1) + "\n";
			// The newline inserted before n5 splits the documents into s0 = n0..n4 and s1 =
			// n5..n9.
			seqs += (d == 5 ? "\ns1" : "") + "\tn" + d;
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

	@Test
	void countsStayWholeWithFourThreads() throws Exception {
		TreeMap<String, TMDocument> documents = new TreeMap<String, TMDocument>();
		TreeMap<String, Vector<TMDocument>> docSeqs = TinySequences.randomSequences(2000, 20, documents);
		TreeMap<String, String> docGroupMap = new TreeMap<String, String>();
		for (String docId : documents.keySet())
			docGroupMap.put(docId, "##OTHERS##");
		// Every document is in the ##OTHERS## group, whose classes 0 to 2 carry the flag true, so
		// sampling may place any document in any of the three classes.
		STTM2Core core = new STTM2Core("", 2, 3, null, null, null, null, Collections.nCopies(20, "w"), null, documents, docSeqs, null,
				docGroupMap, new TreeMap<String, Integer>(Map.of("##OTHERS##", -1)), new TreeMap<String, TreeSet<Integer>>(Map.of("##OTHERS##", new TreeSet<Integer>(Set.of(0, 1, 2)))),
				new TreeMap<String, Boolean>(Map.of("##OTHERS##", true)), 0.1, 0.1, 0.1, 1.0);
		core.initialization();
		core.gibbsSampling(10, -1, 4, null);
		// Both checks use the priors passed to the constructor, 0.1 for topics and words and 0.1
		// with 1.0 for the class counts.
		TinySequences.checkTopicCounts(documents.values(), core.Phi, core.Theta, 0.1, 0.1);
		TinySequences.checkClassCounts(docSeqs.values(), core.Pi, core.lambda, 0.1, 1.0);
	}
}
