package topicmodel.lda;

import java.util.List;

import util.matrix.DoubleMatrix;

/**
 * Result container. LDACore.generateOutput fills only the Phi and Theta matrices, perplexity,
 * counts, alpha and beta. The name lists, the author matrix and topicProbability stay null until
 * their setters are called, so lookups by name or by topic probability need those first.
 */
public class LDAResult {
	private double perplexity;
	public DoubleMatrix matrixDocumentTopic;
	public DoubleMatrix matrixWordTopic;
	public DoubleMatrix matrixAuthorTopic;
	private List<String> documentListInOrder;
	private List<String> wordListInOrder;
	private List<String> authorListInOrder;
	private List<Double> topicProbability;
	public int numTopics;
	public int numIterations;
	public int numThreads;
	public double alpha;
	public double beta;

	/**
	 * Get the order of authorsList of Matrix[author][topic].
	 */
	public List<String> getAuthorListInOrder() {
		return authorListInOrder;
	}

	/**
	 * get the vector of the probabilities of a certain author by topic in Matrix[author][topic].
	 * 
	 * @param author_ID
	 * @return vector of probabilities indexed by topic
	 */
	public List<Double> getAuthorTopic(String author_ID) {
		// An unknown author ID gives index -1, which is passed on unchecked.
		int idxDoc = authorListInOrder.indexOf(author_ID);
		return this.matrixAuthorTopic.getRowList(idxDoc);
	}

	/**
	 * get the vector of the probabilities of a certain author by topic in Matrix[author][topic].
	 * 
	 * @param authorIndex
	 * @return vector of probabilities indexed by topic
	 */
	public List<Double> getAuthorTopic(int authorIndex) {
		return this.matrixAuthorTopic.getRowList(authorIndex);
	}

	/**
	 * Get the order of documentsList [document][topic].
	 */
	public List<String> getDocumentListInOrder() {
		return documentListInOrder;
	}

	/**
	 * get the vector of the probabilities of a certain document by topic in Matrix[Document][topic].
	 * 
	 * @param Doc_ID
	 * @return vector of probabilities indexed by topic
	 */
	public List<Double> getDocumentTopic(String Doc_ID) {

		// Doc_ID must appear in documentListInOrder, otherwise -1 is passed to getRowList.
		int idxDoc = documentListInOrder.indexOf(Doc_ID);
		return this.matrixDocumentTopic.getRowList(idxDoc);

	}

	/**
	 * get the vector of the probabilities of a certain document by topic in matrixDocumentTopic.
	 * 
	 * @param docIndex
	 * @return vector of probabilities indexed by topic
	 */
	public List<Double> getDocumentTopic(int docIndex) {
		return this.matrixDocumentTopic.getRowList(docIndex);
	}

	/**
	 * get the perplexity
	 */
	public double getPerplexity() {
		return this.perplexity;
	}

	public List<Double> getTopicAuthor(int idxTopic) {
		return this.matrixAuthorTopic.getColList(idxTopic);
	}

	public List<Double> getTopicDocument(int idxTopic) {
		return this.matrixDocumentTopic.getColList(idxTopic);
	}

	public double getTopicProbability(int idxTopic) {
		// Valid only after setTopicProbability.
		return this.topicProbability.get(idxTopic).doubleValue();
	}

	/**
	 * 
	 * @param idxTopic
	 *            refers to one certain topic to get all the probabilities of words sorted by word index.
	 * @return vector of probabilities of all words by a given topic
	 */
	public List<Double> getTopicWord(int idxTopic) {

		// matrixWordTopic has words as rows and topics as columns, so a topic's word distribution
		// is a column.
		return matrixWordTopic.getColList(idxTopic);
	}

	/**
	 * Get the order of wordsList as [word][topic].
	 */
	public List<String> getWordListInOrder() {
		return wordListInOrder;
	}

	/**
	 * get the vector of the probabilities of a certain word by topic
	 * 
	 * @param word_str
	 * @return vector of probabilities indexed by topic
	 */
	public List<Double> getWordTopic(String word_str) {

		// An unknown word gives -1. The list order must match the row order of matrixWordTopic.
		int idxWord = wordListInOrder.indexOf(word_str);
		return this.matrixWordTopic.getRowList(idxWord);
	}

	/**
	 * get the vector of the probabilities of a certain word by topic
	 * 
	 * @param idxWord
	 * @return vector of probabilities indexed by topic
	 */
	public List<Double> getWordTopic(int idxWord) {
		return this.matrixWordTopic.getRowList(idxWord);
	}

	public void setAuthorListInOrder(List<String> authorListInOrder) {
		this.authorListInOrder = authorListInOrder;
	}

	public void setDocumentListInOrder(List<String> documentListInOrder) {
		this.documentListInOrder = documentListInOrder;
	}

	public void setMatrixAuthorTopic(DoubleMatrix matrixAuthorTopic) {
		this.matrixAuthorTopic = matrixAuthorTopic;
	}

	public void setMatrixDocumentTopic(DoubleMatrix matrixDocumentTopic) {
		this.matrixDocumentTopic = matrixDocumentTopic;
	}

	public void setMatrixWordTopic(DoubleMatrix matrixWordTopic) {
		this.matrixWordTopic = matrixWordTopic;
	}

	public void setPerplexity(double perplexity) {
		this.perplexity = perplexity;
	}

	public void setTopicProbability(List<Double> probabilityList) {
		this.topicProbability = probabilityList;
	}

	public void setWordListInOrder(List<String> wordListInOrder) {
		this.wordListInOrder = wordListInOrder;
	}
}
