package util.text;

/**
 * Porter stemming, handed to the stemmer of Apache OpenNLP.
 */
public class PorterStemmer {
	private opennlp.tools.stemmer.PorterStemmer stemmer = new opennlp.tools.stemmer.PorterStemmer();

	/**
	 * Utility lower-cases words before passing them here.
	 */
	public String stemming(String word) {
		return stemmer.stem(word);
	}
}
