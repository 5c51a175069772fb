/*
 * Holds one run's estimates: the word-topic and document-topic matrices, an author-topic matrix,
 * the perplexity, the run settings and the ordered ID lists that map IDs to matrix rows. LLDACore
 * fills only the word-topic and document-topic matrices, the perplexity and the public counters.
 * The ordered lists, the author matrix and the topic probabilities stay null unless their setters
 * are called.
 */
package topicmodel.llda;

import java.util.List;

import util.matrix.DoubleMatrix;

public class LLDAResult {
	public DoubleMatrix matrixAuthorTopic;
	public DoubleMatrix matrixWordTopic;
	public DoubleMatrix matrixDocumentTopic;
	private List<String> authorListInOrder;
	private List<String> documentListInOrder;
	private List<String> wordListInOrder;
	private List<Double> topicProbability;
	private double perplexity;
	public int numTopics;
	public int numIterations;
	public double alpha;
	public double beta;
	public int numThreads;

	public List<String> getAuthorListInOrder() {
		return authorListInOrder;
	}

	/**
	 * Finds the author's row with indexOf, so the lookup scans the list, and an ID that is not in
	 * the list gives row -1.
	 */
	public List<Double> getAuthorTopic(String author_ID) {
		int authorNo = authorListInOrder.indexOf(author_ID);

		return matrixAuthorTopic.getRowList(authorNo);
	}

	public List<Double> getAuthorTopic(int authorNo) {
		return matrixAuthorTopic.getRowList(authorNo);
	}

	public List<String> getDocumentListInOrder() {
		return documentListInOrder;
	}

	/**
	 * The row is the document's position in documentListInOrder, so that list must be set in the
	 * same order as the matrix rows before this is called.
	 */
	public List<Double> getDocumentTopic(String document_ID) {
		int documentNo = documentListInOrder.indexOf(document_ID);

		return matrixDocumentTopic.getRowList(documentNo);
	}

	public List<Double> getDocumentTopic(int documentNo) {
		return matrixDocumentTopic.getRowList(documentNo);
	}

	public double getPerplexity() {
		return perplexity;
	}

	/**
	 * The topic accessors read one column across all rows, while the ID accessors read one row
	 * across all topics.
	 */
	public List<Double> getTopicAuthor(int idxTopic) {
		return matrixAuthorTopic.getColList(idxTopic);
	}

	public List<Double> getTopicDocument(int idxTopic) {
		return matrixDocumentTopic.getColList(idxTopic);
	}

	/**
	 * Reads from the list given to setTopicProbability, so idxTopic must fall within that list.
	 */
	public double getTopicProbability(int idxTopic) {
		return topicProbability.get(idxTopic).doubleValue();
	}

	public List<Double> getTopicWord(int idxTopic) {
		return matrixWordTopic.getColList(idxTopic);
	}

	public List<String> getWordListInOrder() {
		return wordListInOrder;
	}

	public List<Double> getWordTopic(String word_ID) {
		int wordNo = wordListInOrder.indexOf(word_ID);

		return matrixWordTopic.getRowList(wordNo);
	}

	public List<Double> getWordTopic(int wordNo) {
		return matrixWordTopic.getRowList(wordNo);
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
