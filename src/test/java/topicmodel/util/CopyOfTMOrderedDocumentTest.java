/*
 * Checks how ordered documents load from a directory with one bag-of-sentences file per class.
 * Files are taken in sorted order, with an exclude list and a keep list, and each document keeps
 * both its flat word list and its sentences. It also checks how addWord behaves before and after a
 * sentence exists.
 */
package topicmodel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class CopyOfTMOrderedDocumentTest {
	private static List<Integer> wordNos(Vector<TMWord> words) {
		return words.stream().map(TMWord::getWordNo).toList();
	}

	@Test
	void loadsOneClassPerFileInSortedOrder() throws Exception {
		Path dir = Files.createTempDirectory("classes");
		Files.writeString(dir.resolve("pos.txt"), "4 4 1\n");
		// neg.txt sorts before pos.txt, so it becomes class 0. It holds two documents: "0 1 | 2"
		// and "3".
		Files.writeString(dir.resolve("neg.txt"), "0 1\t2\n3\n");
		Files.writeString(dir.resolve("notes.txt"), "not a bag of sentences\n");

		// The second argument skips notes.txt, so its text is never parsed.
		Vector<CopyOfTMOrderedDocument> docs = CopyOfTMOrderedDocument.instantiateOrderedDocuments(dir.toString(), List.of("notes.txt"), null);
		assertEquals(3, docs.size());
		CopyOfTMOrderedDocument first = docs.get(0);
		assertEquals(List.of(0, 0, 1), docs.stream().map(TMDocument::getClassNo).toList());
		assertEquals(List.of(0, 1, 2), wordNos(first.getWords()));
		assertEquals(2, first.getSentences().size());
		assertEquals(List.of(0, 1), wordNos(first.getSentences().get(0).getWords()));
		assertEquals(List.of(2), wordNos(first.getSentences().get(1).getWords()));
		// Loaded words are TMSentiWord_ instances, not plain TMWord objects.
		assertInstanceOf(TMSentiWord_.class, first.getWords().get(0));
		assertEquals(List.of(3), wordNos(docs.get(1).getWords()));

		// Only "pos" is kept here, matched without its .txt, and as the sole class it is numbered
		// 0.
		docs = CopyOfTMOrderedDocument.instantiateOrderedDocuments(dir.toString(), null, List.of("pos"));
		assertEquals(1, docs.size());
		assertEquals(0, docs.get(0).getClassNo());
		assertEquals(List.of(4, 4, 1), wordNos(docs.get(0).getWords()));
	}

	@Test
	void addsAWordBeforeAnySentenceToTheDocumentOnly() {
		CopyOfTMOrderedDocument doc = new CopyOfTMOrderedDocument();
		// Word 3 has no sentence to join yet, so it goes only into the document's word list, while
		// word 4 also joins the sentence added before it.
		doc.addWord(3);
		doc.addSentence(new TMSentence());
		doc.addWord(4);
		assertEquals(List.of(3, 4), wordNos(doc.getWords()));
		assertEquals(1, doc.getSentences().size());
		assertEquals(List.of(4), wordNos(doc.getSentences().get(0).getWords()));
	}

	@Test
	void sentiWordKeepsItsTopic() {
		assertEquals(3, new TMSentiWord_(5, 3).getTopic());
	}
}
