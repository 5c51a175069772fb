/*
 * Runs two data tools' main methods on fixed local directories. The duplicate-line remover must
 * keep the first occurrence of each line in its original order, and the file merger must write the
 * review lines so that they decode as EUC-KR.
 */
package data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DataToolsTest {
	@Test
	void duplicateLineRemovalKeepsFirstOccurrences() throws Exception {
		Path dir = Files.createDirectories(Path.of("d:/research/lmi/test/aspect"));
		Files.writeString(dir.resolve("asp_eval_set-cosmetic.txt"), "b\na\nb\nc\na\n");
		DuplicateLineRemoval.main(new String[0]);
		// From the input b, a, b, c, a only the first b, a and c remain, in that order.
		assertEquals("b\na\nc\n", Files.readString(dir.resolve("asp_eval_set-cosmetic-ref.txt")));
	}

	@Test
	void fileMergeWritesEucKr() throws Exception {
		Path dir = Files.createDirectories(Path.of("d:/data/navermovie_test/review"));
		Files.writeString(dir.resolve("a.txt"), "좋다\n재미\n");
		FileMerge.main(new String[0]);
		// Decoding as EUC-KR gives back the Korean lines only if the merger wrote them in that
		// encoding.
		String merged = Files.readString(Path.of("d:/data/navermovie_test/reviews.txt"), Charset.forName("EUC-KR"));
		assertEquals("좋다\n재미\n", merged);
	}
}
