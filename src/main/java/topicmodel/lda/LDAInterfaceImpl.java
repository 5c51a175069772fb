package topicmodel.lda;

import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.util.TMDocument;
import topicmodel.util.TMWord;

/**
 * Runs LDACore's sampler on a corpus in memory and writes no files. Document i of the corpus is
 * named Docnames.get(i) and gets docNo i, so it is row i of the document-topic matrix. Labels are
 * not used.
 */
public class LDAInterfaceImpl implements LDAInterface {
	/**
	 * Docnames must have at least Corpus.size() entries. A repeated name keeps only the later
	 * document in the map passed to LDACore.
	 */
	public LDAResult runLDACore(int numTopic, Vector<TMDocument> Corpus, List<String> wordList, List<String> Docnames, List<String> AuthorList, List<String> Labels, int IterLimit, int numThreads, double palpha,
			double[] ibeta, double dperplexThres) throws Exception {
		TreeMap<String, TMDocument> documents = new TreeMap<String, TMDocument>();
		// Setting docNo and docId changes the caller's documents in place.
		for (int i = 0; i < Corpus.size(); i++) {
			Corpus.get(i).setDocNo(i);
			Corpus.get(i).setDocId(Docnames.get(i));
			documents.put(Docnames.get(i), Corpus.get(i));
		}

		LDACore core = new LDACore(numTopic, wordList, new Vector<String>(Docnames), documents, AuthorList, palpha, ibeta[0], dperplexThres, -1, false, false);
		// The per-topic betas replace the single ibeta[0] given to the constructor, and they are
		// set before initialization and sampling run.
		core.betas = ibeta;
		core.initialization();
		core.gibbsSampling(IterLimit, numThreads);

		// each topic's share of the tokens
		double[] topicCount = new double[numTopic];
		// Counts the topics assigned after sampling. E.g. 30 of 100 tokens in topic 2 gives 0.3.
		// With no tokens every share is 0/0, which is NaN.
		int numTokens = 0;
		for (TMDocument doc : Corpus) {
			for (TMWord word : doc.getWords()) {
				topicCount[word.getTopic()]++;
				numTokens++;
			}
		}
		Vector<Double> topicProbability = new Vector<Double>();
		for (int t = 0; t < numTopic; t++) {
			topicProbability.add(topicCount[t] / numTokens);
		}

		LDAResult result = core.result;
		result.setWordListInOrder(wordList);
		result.setDocumentListInOrder(Docnames);
		result.setAuthorListInOrder(AuthorList);
		result.setTopicProbability(topicProbability);
		return result;
	}

	public LDAResult runLDACoreInServer(int numTopic, Vector<TMDocument> Corpus, List<String> wordList, List<String> Docnames, List<String> AuthorList, List<String> Labels, int IterLimit, int numThreads,
			double palpha, double[] ibeta, double dperplexThres) throws Exception {
		return runLDACore(numTopic, Corpus, wordList, Docnames, AuthorList, Labels, IterLimit, numThreads, palpha, ibeta, dperplexThres);
	}
}
