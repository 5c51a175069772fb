package topicmodel.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/** Tiny corpus of six documents in three sequences, for the sequence topic models and their Utils. */
public class TinySequences {
	/**
	 * Six documents in three sequences of two; kwA and kwB (ids 6 and 7) appear only in d4 and d5.
	 */
	public static Path write() throws Exception {
		Path dir = Files.createTempDirectory("tiny");
		Files.writeString(dir.resolve("WordList.txt"), "apple\nbanana\ncherry\ndog\ncat\nfish\nkwA\nkwB\n");
		Files.writeString(dir.resolve("DocumentList.txt"), "d1\nd2\nd3\nd4\nd5\nd6\n");
		Files.writeString(dir.resolve("BagOfSentences.txt"), "0 1 2\t0 1\n0 2\n3 4 5\t4\n3 5 6\n0 1 7\n4 5 3\n");
		// d1, d2 and d5 are near 0.1 and the rest are near 0.9, so a class of d1, d2 and d5 has mu
		// (0.1 + 0.2 + 0.15) / 3 = 0.15.
		Files.writeString(dir.resolve("DocLabels.txt"), "0.1\n0.2\n0.9\n1.0\n0.15\n0.95\n");
		Files.writeString(dir.resolve("Seqs.txt"), "s1\td1\td2\ns2\td3\td4\ns3\td5\td6\n");
		// Each sequence alternates action numbers with its documents, starting and ending with an
		// action; Actions.txt names actions 0 and 1.
		Files.writeString(dir.resolve("ActionSeqs.txt"), "s1\t0\td1\t1\td2\t0\ns2\t1\td3\t0\td4\t1\ns3\t0\td5\t1\td6\t0\n");
		Files.writeString(dir.resolve("Actions.txt"), "none\nclick\n");
		// test sequence for the Utils: two one-word documents
		Files.writeString(dir.resolve("seqs-test.txt"), "t1\te1\te2\n");
		Files.writeString(dir.resolve("DocumentList-test.txt"), "e1\ne2\n");
		// e1 holds only word 0 and e2 only word 3, so each has a single token.
		Files.writeString(dir.resolve("BagOfSentences-test.txt"), "0\n3\n");
		return dir;
	}

	/**
	 * Parses "docId<TAB>class" lines. The TreeMap orders keys by string, so d1 to d6 come out in
	 * number order.
	 */
	public static TreeMap<String, Integer> classes(Path docClassMap) throws Exception {
		TreeMap<String, Integer> classes = new TreeMap<String, Integer>();
		for (String line : Files.readAllLines(docClassMap))
			classes.put(line.split("\t")[0], Integer.valueOf(line.split("\t")[1]));
		return classes;
	}

	/** Each one-word test document gets all its ml weight on one topic, smoothed by the alpha of the prefix. */
	public static void checkUtilOutput(Path dir, String prefix, int numTopics, double alpha) throws Exception {
		assertEquals(List.of("e1", "e2"), List.copyOf(classes(dir.resolve(prefix + "-DocClassMap-test.txt")).keySet()));
		List<String> dist = Files.readAllLines(dir.resolve(prefix + "-DocTopicDist-test.csv"));
		// A header row plus one row for each of e1 and e2.
		assertEquals(3, dist.size());
		double[] expected = new double[numTopics];
		// With 4 topics and alpha 1e-4, the other topics get 1e-4 / 1.0004 and the word's own
		// topic gets 1.0001 / 1.0004.
		Arrays.fill(expected, alpha / (1 + numTopics * alpha));
		expected[numTopics - 1] = (1 + alpha) / (1 + numTopics * alpha);
		for (String row : dist.subList(1, 3)) {
			// Sorting the row puts the largest share last, so the check holds whichever topic the
			// word landed on.
			double[] values = Arrays.stream(row.split(",")).skip(1).mapToDouble(Double::parseDouble).sorted().toArray();
			assertArrayEquals(expected, values, 1e-12);
		}
	}

	/** mu of each class in the SP models is the mean DocLabels.txt value of its documents, 0 when it has none. */
	public static void checkMu(Path dir, String prefix, int numClasses) throws Exception {
		TreeMap<String, Integer> classes = classes(dir.resolve(prefix + "-DocClassMap.txt"));
		List<String> labels = Files.readAllLines(dir.resolve("DocLabels.txt"));
		// Row 1 of mu_sigma2.csv is the mu row; cell c + 1 belongs to class c.
		String[] mu = Files.readAllLines(dir.resolve(prefix + "-mu_sigma2.csv")).get(1).split(",");
		assertEquals("mu", mu[0]);
		for (int c = 0; c < numClasses; c++) {
			double sum = 0;
			int n = 0;
			for (int d = 0; d < labels.size(); d++)
				if (classes.get("d" + (d + 1)) == c) {
					sum += Double.parseDouble(labels.get(d));
					n++;
				}
			assertEquals(n == 0 ? 0 : sum / n, Double.parseDouble(mu[c + 1]), 1e-12);
		}
	}

	/** Labels near 0.1 (d1, d2, d5) and near 0.9 (d3, d4, d6) put their documents in two classes. */
	public static void checkLabelGroups(Path dir, String prefix) throws Exception {
		TreeMap<String, Integer> classes = classes(dir.resolve(prefix + "-DocClassMap.txt"));
		int low = classes.get("d1"), high = classes.get("d3");
		// values() follows key order d1 to d6, so this pins every document to its group.
		assertEquals(List.of(low, low, high, high, low, high), List.copyOf(classes.values()));
		assertNotEquals(low, high);
	}

	/** numSeqs sequences of three documents of ten random words out of numWords, put into documents too. */
	public static TreeMap<String, java.util.Vector<TMDocument>> randomSequences(int numSeqs, int numWords, TreeMap<String, TMDocument> documents) {
		// The fixed seed makes the same sequences on every call.
		java.util.Random random = new java.util.Random(1);
		TreeMap<String, java.util.Vector<TMDocument>> docSeqs = new TreeMap<String, java.util.Vector<TMDocument>>();
		for (int s = 0; s < numSeqs; s++) {
			java.util.Vector<TMDocument> seq = new java.util.Vector<TMDocument>();
			for (int d = 0; d < 3; d++) {
				TMDocument doc = new TMDocument();
				doc.setDocId("s" + s + "d" + d);
				for (int i = 0; i < 10; i++)
					doc.addWord(random.nextInt(numWords));
				documents.put(doc.getDocId(), doc);
				seq.add(doc);
			}
			docSeqs.put("s" + s, seq);
		}
		return docSeqs;
	}

	/** Phi and Theta are the smoothed counts of the documents' own word topics and classes. */
	public static void checkTopicCounts(Iterable<TMDocument> documents, util.matrix.DoubleMatrix phi, util.matrix.DoubleMatrix theta, double alpha, double beta) {
		int numTopics = theta.getNumColumns(), numClasses = theta.getNumRows(), numWords = phi.getNumColumns();
		double[][] countTW = new double[numTopics][numWords], countCT = new double[numClasses][numTopics];
		double[] sumTW = new double[numTopics], sumCT = new double[numClasses];
		for (TMDocument doc : documents)
			for (TMWord word : doc.getWords()) {
				countTW[word.getTopic()][word.wordNo]++;
				sumTW[word.getTopic()]++;
				countCT[doc.getClassNo()][word.getTopic()]++;
				sumCT[doc.getClassNo()]++;
			}
		for (int t = 0; t < numTopics; t++) {
			for (int w = 0; w < numWords; w++)
				assertEquals((countTW[t][w] + beta) / (sumTW[t] + beta * numWords), phi.getValue(t, w), 1e-12);
			for (int c = 0; c < numClasses; c++)
				assertEquals((countCT[c][t] + alpha) / (sumCT[c] + alpha * numTopics), theta.getValue(c, t), 1e-12);
		}
	}

	/** Pi and lambda are the smoothed counts of the classes that follow each other and start the sequences. */
	public static void checkClassCounts(Iterable<java.util.Vector<TMDocument>> docSeqs, util.matrix.DoubleMatrix pi, double[] lambda, double gamma, double eta) {
		int numClasses = lambda.length;
		double[][] countCC = new double[numClasses][numClasses];
		double[] sumCC = new double[numClasses], count0C = new double[numClasses];
		double sum0C = 0;
		for (java.util.Vector<TMDocument> seq : docSeqs) {
			// Only the first document of a sequence counts toward lambda; each following pair of
			// documents counts toward pi.
			count0C[seq.get(0).getClassNo()]++;
			sum0C++;
			for (int d = 1; d < seq.size(); d++) {
				countCC[seq.get(d - 1).getClassNo()][seq.get(d).getClassNo()]++;
				sumCC[seq.get(d - 1).getClassNo()]++;
			}
		}
		for (int c1 = 0; c1 < numClasses; c1++) {
			assertEquals((count0C[c1] + eta) / (sum0C + eta * numClasses), lambda[c1], 1e-12);
			for (int c2 = 0; c2 < numClasses; c2++)
				assertEquals((countCC[c1][c2] + gamma) / (sumCC[c1] + gamma * numClasses), pi.getValue(c1, c2), 1e-12);
		}
	}

	/** The tiny corpus with its training files replaced by numSeqs random sequences of three 30-word documents. */
	public static Path writeMany(int numSeqs) throws Exception {
		Path dir = write();
		// A fixed seed makes the corpus repeat; its 40 words are named w0 to w39.
		java.util.Random random = new java.util.Random(1);
		StringBuilder words = new StringBuilder(), docs = new StringBuilder(), bos = new StringBuilder(), labels = new StringBuilder();
		StringBuilder seqs = new StringBuilder(), actionSeqs = new StringBuilder();
		for (int w = 0; w < 40; w++)
			words.append("w" + w + "\n");
		for (int s = 0; s < numSeqs; s++) {
			seqs.append("s" + s);
			actionSeqs.append("s" + s + "\t0");
			for (int d = 0; d < 3; d++) {
				String docId = "d" + s + "_" + d;
				docs.append(docId + "\n");
				labels.append(random.nextDouble() + "\n");
				for (int i = 0; i < 30; i++)
					bos.append(random.nextInt(40) + (i < 29 ? " " : "\n"));
				seqs.append("\t" + docId);
				actionSeqs.append("\t" + docId + "\t" + random.nextInt(2));
			}
			seqs.append("\n");
			actionSeqs.append("\n");
		}
		// Only the training files are replaced. The test files from write() stay, and their word
		// ids 0 and 3 are still within the 40 words.
		Files.writeString(dir.resolve("WordList.txt"), words);
		Files.writeString(dir.resolve("DocumentList.txt"), docs);
		Files.writeString(dir.resolve("BagOfSentences.txt"), bos);
		Files.writeString(dir.resolve("DocLabels.txt"), labels);
		Files.writeString(dir.resolve("Seqs.txt"), seqs);
		Files.writeString(dir.resolve("ActionSeqs.txt"), actionSeqs);
		return dir;
	}

	/** Theta rows and Phi topic columns sum to 1 only while the sum arrays agree with the counts. */
	public static void checkSums(Path dir, String prefix) throws Exception {
		List<String> theta = Files.readAllLines(dir.resolve(prefix + "-Theta.csv"));
		for (String row : theta.subList(1, theta.size()))
			assertEquals(1, Arrays.stream(row.split(",")).skip(1).mapToDouble(Double::parseDouble).sum(), 1e-9, row);
		List<String> phi = Files.readAllLines(dir.resolve(prefix + "-Phi.csv"));
		// The topic count is the number of header cells minus the row-name cell.
		double[] sums = new double[phi.get(0).split(",").length - 1];
		for (String row : phi.subList(1, phi.size())) {
			String[] cells = row.split(",");
			for (int t = 0; t < sums.length; t++)
				sums[t] += Double.parseDouble(cells[t + 1]);
		}
		for (double sum : sums)
			assertEquals(1, sum, 1e-9);
	}

	/** A Util run on a test set "extra" listing e3, which is in no sequence, between e1 and e2 (e1 with a doubled space, e2 empty), writes the topic distributions of e1 and e2 whole. */
	public static void checkDocInNoSequence(Path dir, String prefix, Class<?> util) throws Exception {
		Files.writeString(dir.resolve("seqs-extra.txt"), "t1\te1\te2\n");
		Files.writeString(dir.resolve("DocumentList-extra.txt"), "e1\ne3\ne2\n");
		// Lines follow DocumentList-extra order: e1 gets "0  1", e3 gets "3", and e2 gets an empty
		// line.
		Files.writeString(dir.resolve("BagOfSentences-extra.txt"), "0  1\n3\n\n");
		// Reflection lets one check serve any Util class with a static main. The Object cast
		// passes the array as one argument instead of spreading it as varargs.
		util.getMethod("main", String[].class).invoke(null, (Object) new String[] { dir.toString(), prefix, "extra", "ml", "true" });
		List<String> dist = Files.readAllLines(dir.resolve(prefix + "-DocTopicDist-extra.csv"));
		// The header row has an empty first cell, and e3 gets no row.
		assertEquals(List.of("", "e1", "e2"), dist.stream().map(row -> row.split(",")[0]).toList());
	}
}
