/*
 * Wraps a Stanford MaxentTagger: a constructor loads a model file, tag splits text into sentences
 * and tokens and tags each sentence, and tagInLine joins that result into one string. main runs a
 * short sample sentence through the default model.
 */
package language;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class StanfordPOSTagger {

	private String model = "D:/Research/YUtils/Resources/stanford-postagger-full-2010-05-26/models/left3words-wsj-0-18.tagger";
	private MaxentTagger tagger;

	public StanfordPOSTagger() throws Exception {
		tagger = new MaxentTagger(model);
	}

	/**
	 * Loads the given model file; the model field keeps its default value.
	 */
	public StanfordPOSTagger(String model) throws Exception {
		tagger = new MaxentTagger(model);
	}

	public static void main(String[] args) throws Exception {
		StanfordPOSTagger tagger = new StanfordPOSTagger();
		List<String> result = tagger.tag("the screen was large");
		for (String str : result) {
			System.out.print(str + " ");
		}
		System.out.println();
	}

	/**
	 * One "word_TAG" string per token, sentence after sentence.
	 */
	public List<String> tag(String s) {
		List<String> result = new ArrayList<String>();
		for (List<HasWord> sentence : MaxentTagger.tokenizeText(new StringReader(s)))
			for (TaggedWord taggedWord : tagger.tagSentence(sentence))
				result.add(taggedWord.toString("_"));
		return result;
	}

	public String tagInLine(String document) {
		List<String> tags = tag(document);

		String result = "";
		// Each token is followed by one space, so the result ends with a space and is empty for
		// text with no tokens.
		for (String tag : tags) {
			result += tag + " ";
		}
		return result;
	}

}
