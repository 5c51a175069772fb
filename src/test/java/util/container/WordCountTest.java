/*
 * Runs the word counter on a tagged blog file and checks its vocabulary, frequency and
 * document-list outputs.
 */
package util.container;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class WordCountTest {
	@Test
	void countsStemmedWordsWithoutStopWords() throws Exception {
		// WordCount reads stopword.txt from the working directory, not from its arguments.
		Files.writeString(Path.of("stopword.txt"), "the\nwere\nrunning\n");
		Path in = Files.writeString(Files.createTempFile("blog", ".txt"),
				"<doc><permalink_>http://blog.example/1</permalink_><content>The cats\nwere running happily</content>\n</doc>\n"
				+ "<doc>\n<permalink_>http://blog.example/2</permalink_>\n<content>Cats sleeping</content>\n</doc>\n");
		Path out = Files.createTempDirectory("wc");
		WordCount.main(new String[] { in.toString(), out.toString() });
		List<String> words = Files.readAllLines(out.resolve("WordList.txt"));
		List<String> freq = Files.readAllLines(out.resolve("WORDxFREQ.csv"));
		// "The", "were" and "running" are stop words; the remaining tokens collapse into three
		// stems, with "cats" and "Cats" both counted as cat.
		assertEquals(3, words.size());
		assertEquals(words.indexOf("cat") >= 0, true);
		// Frequency rows follow WordList.txt order, so the line index of "cat" in both files is
		// the same.
		assertEquals("cat,2", freq.get(words.indexOf("cat")));
		// Each permalink_ element becomes one line of the document list, in file order.
		assertEquals(List.of("http://blog.example/1", "http://blog.example/2"), Files.readAllLines(out.resolve("DocumentList.txt")));
	}
}
