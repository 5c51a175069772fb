/*
 * Holds a trained model's matrices along with the ID lists that name their rows. Rows of
 * matrixWordTopic are words and rows of matrixDocumentTopic are documents, while the columns of
 * every matrix are topics, so the getters return a row for one word or document and a column for
 * one topic. Lookups by ID first find the ID's position in the matching ordered list and then use
 * it as the row index. Setters store the references they are given.
 */
package topicmodel.hmm_lda;

import java.util.List;

import util.matrix.DoubleMatrix;

/**
 * The trained result from the HMM_LDA algorithm.
 *
 */
public class HMM_LDAResult {
    public DoubleMatrix matrixAuthorTopic;
    public DoubleMatrix matrixWordTopic;
    public DoubleMatrix matrixDocumentTopic;
    /**
     * Position i in each list must name row i of its matrix, since the lookups by ID rely on that
     * shared order.
     */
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

    public List<Double> getAuthorTopic(String author_ID) {
        // indexOf uses the first match for a duplicate ID and returns -1 for an unknown one; that
        // -1 is passed on unchanged as the row index.
        int authorNo = authorListInOrder.indexOf(author_ID);
        return this.matrixAuthorTopic.getRowList(authorNo);    // Return a row from AuthorTopic, which is a topic-distribution corresponding to the author
    }

    public List<Double> getAuthorTopic(int authorNo) {
        return this.matrixAuthorTopic.getRowList(authorNo);
    }

    public List<String> getDocumentListInOrder() {
        return documentListInOrder;
    }

    public List<Double> getDocumentTopic(String document_ID) {
        // Works the same way as the author lookup, through documentListInOrder.
        int documentNo = documentListInOrder.indexOf(document_ID);
        return this.matrixDocumentTopic.getRowList(documentNo);
    }

    public List<Double> getDocumentTopic(int documentNo) {
        return this.matrixDocumentTopic.getRowList(documentNo);
    }

    public double getPerplexity() {
        return perplexity;
    }

    public List<Double> getTopicAuthor(int idxTopic) {
        return matrixAuthorTopic.getColList(idxTopic);
    }

    public List<Double> getTopicDocument(int idxTopic) {
        return this.matrixDocumentTopic.getColList(idxTopic);
    }

    /**
     * topicProbability is filled only by setTopicProbability, and calling this before that throws
     * a NullPointerException.
     */
    public double getTopicProbability(int idxTopic) {
        return topicProbability.get(idxTopic);
    }

    public List<Double> getTopicWord(int idxTopic) {
        return this.matrixWordTopic.getColList(idxTopic);
    }

    public List<String> getWordListInOrder() {
        return wordListInOrder;
    }

    public List<Double> getWordTopic(String word_ID) {
        // An ID missing from wordListInOrder gives -1 here, as in the other lookups.
        int wordNo = wordListInOrder.indexOf(word_ID);
        return this.matrixWordTopic.getRowList(wordNo);
    }

    public List<Double> getWordTopic(int wordNo) {
        return this.matrixWordTopic.getRowList(wordNo);
    }

    public void setAuthorListInOrder(List<String> authorListInOrder) {
        // The caller's list is kept rather than copied, so later changes to it show up here.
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
