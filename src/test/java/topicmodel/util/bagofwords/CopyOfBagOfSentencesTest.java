package topicmodel.util.bagofwords;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CopyOfBagOfSentencesTest {
	@Test
	void mainKeepsFrequentWordsWithTheirTagsAndNewIds() throws Exception {
		Path desktop = Files.createDirectories(Path.of("C:/Users/sampleuser/Desktop"));
		Path stopwords = Files.createDirectories(Path.of("C:/Users/sampleuser/Dropbox/PostMasterSQLite"));
		Files.writeString(stopwords.resolve("Stopwords.txt"), "the\n");
		// "Dogs" (101 times) and "bark" (100 times) reach minWordOccur = 100; the rest is dropped.
		Files.writeString(desktop.resolve("manyDocuments.txt"), "The cat sat. Dogs ran!\n" + "Dogs bark. ".repeat(100) + "\n");
		Files.writeString(desktop.resolve("manyAuthors.txt"), "alice\nbob\n");

		CopyOfBagOfSentences.main(new String[0]);

		assertEquals("Dogs\nbark\n", Files.readString(desktop.resolve("vocabchildren.txt")));
		assertEquals(" 0\n\n" + " 0 1".repeat(100) + "\n\n", Files.readString(desktop.resolve("bagchildren.txt")));
		assertEquals(" NNS\n\n" + " NNS VB".repeat(100) + "\n\n", Files.readString(desktop.resolve("poschildren.txt")));
		assertEquals("0\n1\n", Files.readString(desktop.resolve("authchildren.txt")));
	}
}
