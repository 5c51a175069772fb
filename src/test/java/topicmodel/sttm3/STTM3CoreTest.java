/*
 * Tests STTM3, which extends the keyword-group class model with an action between consecutive
 * documents, so class transitions and start classes are counted per action. One test trains on the
 * tiny corpus and rebuilds the Gephi edge counts from ActionSeqs.txt and the final classes. Others
 * force every document of an N group into class 2, and start a sequence with an unknown document.
 * The last runs four threads and checks that all counts match the final assignments.
 */
package topicmodel.sttm3;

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

import util.matrix.DoubleMatrix;

class STTM3CoreTest {
	@Test
	void coreThenUtil() throws Exception {
		Path dir = TinySequences.write();
		// d5 holds kwB, a one-state group, and is followed by d6 in s3
		Files.writeString(dir.resolve("Config.txt"), "kwA\t0-1\tY\nkwB\t2-2\tN\n##OTHERS##\t0-2\tY\n");
		STTM3Core.main(new String[] { "-d", dir.toString(), "-t", "2", "-i", "5", "-a", "0.0001", "-b", "0.1", "-g", "0.1" });
		String prefix = "STTM-T2-C3-A1.0E-4-B0.1-G0.1-E1.0-I5";
		TreeMap<String, Integer> classes = TinySequences.classes(dir.resolve(prefix + "-DocClassMap.txt"));
		assertEquals(2, classes.get("d5"));
		// the transition counts are those of the final classes along ActionSeqs.txt
		int[][][] counts = new int[3][2][3];
		int[][] startCounts = new int[2][3];
		for (String line : Files.readAllLines(dir.resolve("ActionSeqs.txt"))) {
			// An ActionSeqs line is the sequence ID, the action before the first document, then
			// pairs of document and action.
			String[] tokens = line.split("\t");
			startCounts[Integer.parseInt(tokens[1])][classes.get(tokens[2])]++;
			// For "s2 1 d3 0 d4 1" only t = 2 runs, adding counts[class d3][0][class d4]; the
			// action after the last document leads nowhere and is not counted.
			for (int t = 2; t + 2 < tokens.length; t += 2)
				counts[classes.get(tokens[t])][Integer.parseInt(tokens[t + 1])][classes.get(tokens[t + 2])]++;
		}
		List<String> edges = Files.readAllLines(dir.resolve(prefix + "-Gephi_Edge.csv"));
		assertEquals("Source,Target,none,click", edges.get(0));
		for (int c1 = 0; c1 < 3; c1++)
			for (int c2 = 0; c2 < 3; c2++)
				assertEquals(c1 + "," + c2 + "," + counts[c1][0][c2] + "," + counts[c1][1][c2], edges.get(1 + 3 * c1 + c2));
		for (int c = 0; c < 3; c++)
			assertEquals((c + 3) + "," + c + "," + startCounts[0][c] + "," + startCounts[1][c], edges.get(10 + c));

		STTM3Util.main(new String[] { dir.toString(), prefix, "test", "ml", "true" });
		TinySequences.checkUtilOutput(dir, prefix, 2, 1e-4);
		TinySequences.checkDocInNoSequence(dir, prefix, STTM3Util.class);
	}

	@Test
	void classSweepLeavesTopicCountsOfNGroupsAlone() throws Exception {
		// ten one-document sequences of the two-state N group kw; -fc 2 moves each document from
		// its random first class to class 2, and no word is ever counted under a class
		Path dir = Files.createTempDirectory("sttm3");
		String docs = "", bos = "", seqs = "";
		for (int d = 0; d < 10; d++) {
			docs += "n" + d + "\n";
			// Each document is two copies of w and one kw; each sequence holds a single document
			// with action 0 before and after it.
			bos += "0 0 1\n";
			seqs += "s" + d + "\t0\tn" + d + "\t0\n";
		}
		Files.writeString(dir.resolve("WordList.txt"), "w\nkw\n");
		Files.writeString(dir.resolve("DocumentList.txt"), docs);
		Files.writeString(dir.resolve("BagOfSentences.txt"), bos);
		Files.writeString(dir.resolve("ActionSeqs.txt"), seqs);
		Files.writeString(dir.resolve("Actions.txt"), "none\n");
		Files.writeString(dir.resolve("Config.txt"), "kw\t1-2\tN\n##OTHERS##\t0-0\tY\n");
		STTM3Core.main(new String[] { "-d", dir.toString(), "-t", "2", "-i", "2", "-a", "0.1", "-b", "0.1", "-g", "0.1", "-fc", "2" });
		// The forced class shows up in the prefix as "FC2,".
		String prefix = "STTM-T2-C3-FC2,-A0.1-B0.1-G0.1-E1.0-I2";
		assertEquals(Set.of(2), new TreeSet<Integer>(TinySequences.classes(dir.resolve(prefix + "-DocClassMap.txt")).values()));
		assertEquals(List.of(",T0,T1", "Class0,0.5,0.5", "Class1,0.5,0.5", "Class2,0.5,0.5"), Files.readAllLines(dir.resolve(prefix + "-Theta.csv")));
	}

	@Test
	void sequenceStartingWithAnUnknownDocument() throws Exception {
		// x0 is in no document list: d1 is the first document of s1 and takes its prior action
		Path dir = TinySequences.write();
		Files.writeString(dir.resolve("ActionSeqs.txt"), "s1\t0\tx0\t1\td1\t1\td2\t0\ns2\t1\td3\t0\td4\t1\n");
		Files.writeString(dir.resolve("Config.txt"), "##OTHERS##\t0-1\tY\n");
		STTM3Core.main(new String[] { "-d", dir.toString(), "-t", "2", "-i", "2", "-a", "0.1", "-b", "0.1", "-g", "0.1" });
		List<String> edges = Files.readAllLines(dir.resolve("STTM-T2-C2-A0.1-B0.1-G0.1-E1.0-I2-Gephi_Edge.csv"));
		// start counts per prior action (none, click): s1 starts after none, s2 after click
		assertEquals(1, Integer.parseInt(edges.get(5).split(",")[2]) + Integer.parseInt(edges.get(6).split(",")[2]));
		assertEquals(1, Integer.parseInt(edges.get(5).split(",")[3]) + Integer.parseInt(edges.get(6).split(",")[3]));
	}

	@Test
	void countsStayWholeWithFourThreads() throws Exception {
		TreeMap<String, TMDocument> documents = new TreeMap<String, TMDocument>();
		TreeMap<String, Vector<TMDocument>> docSeqs = TinySequences.randomSequences(2000, 20, documents);
		TreeMap<String, String> docGroupMap = new TreeMap<String, String>();
		TreeMap<String, Integer> docActionMap = new TreeMap<String, Integer>();
		for (String docId : documents.keySet()) {
			docGroupMap.put(docId, "##OTHERS##");
			// Every document has action 0, and the same map is passed for both action arguments.
			docActionMap.put(docId, 0);
		}
		STTM3Core core = new STTM3Core("", 2, 3, null, null, null, null, Collections.nCopies(20, "w"), null, documents, docSeqs, null,
				docGroupMap, new TreeMap<String, Integer>(Map.of("##OTHERS##", -1)), new TreeMap<String, TreeSet<Integer>>(Map.of("##OTHERS##", new TreeSet<Integer>(Set.of(0, 1, 2)))),
				new TreeMap<String, Boolean>(Map.of("##OTHERS##", true)), new Vector<String>(List.of("none")), docActionMap, docActionMap, 0.1, 0.1, 0.1, 1.0);
		core.initialization();
		core.gibbsSampling(10, -1, 4, null);
		TinySequences.checkTopicCounts(documents.values(), core.Phi, core.Theta, 0.1, 0.1);
		// one action: its transitions are the class-to-class ones
		DoubleMatrix pi = new DoubleMatrix(3, 3);
		for (int c1 = 0; c1 < 3; c1++)
			for (int c2 = 0; c2 < 3; c2++)
				pi.setValue(c1, c2, core.Pi.get(c1).getValue(0, c2));
		TinySequences.checkClassCounts(docSeqs.values(), pi, core.lambda[0], 0.1, 1.0);
	}
}
