package topicmodel.lda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import topicmodel.util.TMDocument;

class LDAInterfaceImplTest {
	@Test
	void runsLdaInMemoryAndLooksResultsUpByNameAndIndex() throws Exception {
		Path dir = LDACoreTest.writeCorpus();
		Vector<TMDocument> corpus = new Vector<TMDocument>(TMDocument.loadDocs(dir.toString()).values());
		List<String> words = List.of("apple", "banana", "cherry", "dog", "cat");
		List<String> docNames = List.of("x", "y", "z");
		double[] betas = { 0.1, 0.3 };
		LDAResult result = new LDAInterfaceImpl().runLDACore(2, corpus, words, docNames, List.of("ann"), List.of(), 5, 1, 0.5, betas, -1);

		// Word 3 is dog and document 1 is y, so lookups by index and by name agree.
		assertEquals(result.getWordTopic(3), result.getWordTopic("dog"));
		assertEquals(result.getDocumentTopic(1), result.getDocumentTopic("y"));
		assertEquals(List.of("ann"), result.getAuthorListInOrder());
		// with no threshold the result still carries the perplexity of its own Phi and Theta
		assertEquals(new LDAPerplexity(result.matrixWordTopic, result.matrixDocumentTopic, corpus).perplexity().doubleValue(), result.getPerplexity(), 1e-12);
		assertEquals(1.0, result.getTopicProbability(0) + result.getTopicProbability(1), 1e-12);
		// "y" holds tokens 0 3 2; Theta(y,t) = (n_yt + 0.5) / (3 + 1)
		int inTopic1 = 0;
		for (int i = 0; i < 3; i++)
			inTopic1 += corpus.get(1).getWords().get(i).getTopic();
		assertEquals((inTopic1 + 0.5) / 4, result.getDocumentTopic("y").get(1), 1e-12);
		// "cat" never occurs, so P(cat|t) = beta_t / (n_t + 5 beta_t) with n_t = P(t) * 10 tokens
		for (int t = 0; t < 2; t++)
			assertEquals(betas[t] / (result.getTopicProbability(t) * 10 + 5 * betas[t]), result.getWordTopic("cat").get(t), 1e-12);

		// the threshold ends the run after the first iteration, as -pp does
		result = new LDAInterfaceImpl().runLDACoreInServer(2, corpus, words, docNames, List.of(), List.of(), 50, 1, 0.5, betas, 1000);
		// A threshold far above any perplexity reached stops the run after one of the 50
		// iterations.
		assertEquals(1, result.numIterations);
		// getTopicWord(t) and getWordTopic(w) read the same Phi cell.
		assertEquals(result.getTopicWord(0).get(4), result.getWordTopic("cat").get(0));
	}
}
