/*
 * Checks the bag-of-sentences builder end to end through main, which reads a stop-word list,
 * documents and authors from fixed paths. main writes vocabulary, bag, POS and author files that
 * share one name suffix. A separate test calls build, sort and empty directly to check that
 * documents shorter than minDocLength are dropped along with their authors.
 */
package topicmodel.util.bagofwords;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CopyOfBagOfSentencesTest {
	/** Writes main's three input files, runs main and returns its vocab, bag, POS and author files. */
	private static List<String> runMain(String stopWords, String documents, String authors) throws Exception {
		// main works only on these fixed locations, so the helper creates the directories and
		// input files there before calling it.
		Path desktop = Files.createDirectories(Path.of("C:/Users/sampleuser/Desktop"));
		Path stopwords = Files.createDirectories(Path.of("C:/Users/sampleuser/Dropbox/PostMasterSQLite"));
		Files.writeString(stopwords.resolve("Stopwords.txt"), stopWords);
		Files.writeString(desktop.resolve("manyDocuments.txt"), documents);
		Files.writeString(desktop.resolve("manyAuthors.txt"), authors);
		CopyOfBagOfSentences.main(new String[0]);
		List<String> outputs = new ArrayList<String>();
		for (String name : List.of("vocab", "bag", "pos", "auth"))
			outputs.add(Files.readString(desktop.resolve(name + "children.txt")));
		return outputs;
	}

	@Test
	void mainKeepsFrequentWordsWithTheirTagsAndNewIds() throws Exception {
		// "Dogs" (101 times) and "bark" (100 times) reach minWordOccur = 100; the rest is dropped.
		assertEquals(List.of("Dogs\nbark\n", " 0\n\n" + " 0 1".repeat(100) + "\n\n", " NNS\n\n" + " NNS VB".repeat(100) + "\n\n", "0\n1\n"),
				runMain("the\n", "The cat sat. Dogs ran!\n" + "Dogs bark. ".repeat(100) + "\n", "alice\nbob\n"));
	}

	@Test
	void mainSplitsAtEachSymbolSkipsStopWordsAndTagsEachWordWithItsOwnToken() throws Exception {
		// The tagger makes three tokens of "Well-fed"; "at" (IN) and "the" (DT) have stop tags.
		assertEquals(List.of("Well\nbark\ndogs\nfed\n", "\n\n" + " 0 3 2 1\n".repeat(100) + "\n", "\n\n" + " RB VBN NNS VBP\n".repeat(100) + "\n", "0\n1\n"),
				runMain("the\ncats\n", "The cat sat.\n" + ("Well-fed dogs bark at the cats~" + "Well-fed dogs bark at the cats#").repeat(50) + "\n", "alice\nbob carol\n"));
	}

	@Test
	void shortDocumentsLeaveWithTheirAuthorsAndSortRenumbersTheAuthorList() throws Exception {
		Path docs = Files.writeString(Files.createTempFile("docs", ".txt"), "red fox runs\ncat\nbig dog\n");
		Path authors = Files.writeString(Files.createTempFile("authors", ".txt"), "cy\nbo\nal\n");
		CopyOfBagOfSentences bag = new CopyOfBagOfSentences();
		// With minDocLength 2, the one-word document "cat" is dropped, and so is its author "bo".
		bag.minDocLength = 2;
		bag.build(docs.toString(), authors.toString());
		bag.sort();

		assertEquals(List.of("red fox runs", "big dog"), bag.docList);
		String[] authorList = bag.getAuthorList();
		// Indices are resolved through the sorted author list, so the check holds whatever order
		// sort gives the names, provided each document keeps its author.
		assertEquals(List.of("cy", "al"), bag.authorIndexForDoc.stream().map(a -> authorList[a]).toList());

		bag.empty();
		assertEquals(0, bag.getAuthorList().length);
	}
}
