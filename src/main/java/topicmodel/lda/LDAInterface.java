package topicmodel.lda;

import java.util.List;
import java.util.Vector;

import topicmodel.util.TMDocument;

/**
 * Two entry points with identical arguments; the second is documented for server operation. Beta
 * is given per topic as an array here, whereas LDACore takes a single beta.
 */
public interface LDAInterface {
	/**
	 * @param numTopic
	 *            number of topics
	 * @param Corpus
	 *            Vector of documents
	 * @param wordList
	 *            UNsorted list of words
	 * @param Docnames
	 *            List of document names
	 * @param AuthorList
	 *            List of authors, could be an empty list
	 * @param Labels
	 *            List of categories, could be an empty list
	 * @param palpha
	 *            Value for Alpha
	 * @param ibeta
	 *            Beta, dfiferent per topic
	 * @param dperplexThres
	 *            Threshold for iteration. if <0 then it is ignored
	 * @return Result of iteration
	 * @throws Exception
	 */
	LDAResult runLDACore(int numTopic, Vector<TMDocument> Corpus, List<String> wordList, List<String> Docnames, List<String> AuthorList, List<String> Labels, int IterLimit, int numThreads, double palpha,
			double[] ibeta, double dperplexThres) throws Exception;

	/**
	 * for server operation
	 * 
	 * @param numTopic
	 *            number of topics
	 * @param Corpus
	 *            Vector of documents
	 * @param wordList
	 *            UNsorted list of words
	 * @param Docnames
	 *            List of document names
	 * @param AuthorList
	 *            List of authors, could be an empty list
	 * @param Labels
	 *            List of categories, could be an empty list
	 * @param palpha
	 *            Value for Alpha
	 * @param ibeta
	 *            Beta, dfiferent per topic
	 * @param dperplexThres
	 *            Threshold for iteration. if <0 then it is ignored
	 * @return Result of iteration
	 * @throws Exception
	 */
	LDAResult runLDACoreInServer(int numTopic, Vector<TMDocument> Corpus, List<String> wordList, List<String> Docnames, List<String> AuthorList, List<String> Labels, int IterLimit, int numThreads, double palpha,
			double[] ibeta, double dperplexThres) throws Exception;
}
