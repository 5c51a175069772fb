/*
 * Turns a file of documents, one per line, into nested integer word ids grouped by document and
 * sentence, with an author id per document read from a parallel author file. Settings live in
 * public fields and pattern lists that must be set before build(); initialize() loads the tagger
 * only if usePOSTagger is already true. build() splits each line into sentences and words,
 * rewrites words through the replace and collapse patterns, drops stop words and stop tags, and
 * assigns ids. filterWords() then prunes rare words, short sentences and short documents and
 * renumbers the ids. The getters and writeOutFiles() read the shared bag, wordIndex and author
 * tables.
 */
package topicmodel.util.bagofwords;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import language.StanfordPOSTagger;

import unnamed.Word;

public class CopyOfBagOfSentences {
	
	private Object keyToBag;

	/**
	 * Sample run. The settings apply in order, so later assignments such as minWordLength = 2
	 * override earlier ones before build() runs.
	 */
	public static void main(String[] args) throws Exception{
	
		// Both flags are passed here because initialize() reads them during construction, so the
		// tagger model is loaded now or never.
		CopyOfBagOfSentences bag = new CopyOfBagOfSentences(true, true);
		
		bag.sentenceDelimiter = "[~!@#$%^]";
		// Splits words on every character that is not a letter or apostrophe, so digits and spaces
		// both act as separators.
		bag.wordDelimiter = "[^'a-zA-Z]";
		
		bag.minWordOccur = 100;
		bag.minWordLength = 3;
		bag.minSentenceLength = 0;
		bag.minDocLength = 0;
		
		bag.useStemmer = true;
		bag.usePOSTagger = false;
		bag.stopPOS = null;
	
		// Sentence replace patterns run in the order they were added, so apostrophes are gone
		// before the contraction pairs below are tried.
		bag.addReplacePattern("\'", ""); // remove apostrophes
		
		String[] contractRegex = new String[] {" was s ", " did ", " does ", " is ", " has ", " are ", " have ", " again ", " all ", " away ",
		" too ", " favor ", " love ", " hand ", " eyes ", " had ", " got ", " in ", " new ", " my ",
		" after ", " down ", " without ", " right ", " person ", " women ", " open ", " my 1 ", " way ", " life ",
		" this ", " try ", " try s ", " truth ", " seem ", " school ", " most ", " more ", " play ", " by ",
		" as ", " just ", " home ", " college ", " on ", " friend ", " least ", " what ", " your ", " over ",
		" only ", " live ", " those ", " thank ", " 1 ", " way 1 "};
		String[] contractString = new String[] {" wa ", " do ", " do ", " is ", " ha ", " be ", " have ", " gain ", " al ", " away ",
		" 2 ", " favour ", " 1 ", " hand ", " eye ", " ha ", " get ", " 1n ", " new ", " me ",
		" af ", " down ", " 1thout ", " right ", " one ", " woman ", " open ", " me1 ", " way ", " lifa ",
		" these ", " tri ", " trie ", " truth ", " seem ", " 1chool ", " most ", " 2 ", " pla ", " buy ",
		" a ", " 1t ", " bone ", " 1chool ", " 1 ", " fri1nd ", " lea1t ", " 1hat ", " your ", " ov ",
		" on ", " liv ", " who ", " you ", " on ", " 1ay ", " m? on "};
		
		// Pairs the two arrays by index, with the loop length taken from contractRegex, and adds
		// an extra leading space to both sides of each pair.
		for (int n = 0; n < contractRegex.length; n++)
			bag.addReplacePattern(" " + contractRegex[n], " " + contractString[n]);
		
		
		// Word-level patterns run on each word after the stop-word check: this one strips a
		// leading 1 and the next strips a trailing one.
		bag.addWordReplacePattern("^1", "");
		bag.addWordReplacePattern("1$", "");

		// collapse repeating patterns 
	    bag.addCollapsePattern("([aeiouy])\\1", "$1");	
	    // consonants added n-1 for n pattern matches		
	    bag.addCollapsePattern("([aeiouy])([^aeiouy])(\\2[^aeiouy])*(\\2)([aeiouy])", "$1$2$3$4$5"); 
		
	    bag.setStopWords("C:/Users/sampleuser/Dropbox/PostMasterSQLite/Stopwords.txt");
    	// Turning the tagger on after construction works here only because the constructor already
    	// created it; with a false constructor flag, build() would call tag() on a null tagger.
    	bag.usePOSTagger = true;
	    bag.setStopPOS("FW|MD|TO|WP|WDT|CC|IN|DT");
	    
	    // Overrides the earlier minimum of 3 for this build.
	    bag.minWordLength = 2;
		
		// Line n of the author file names the authors of line n of the document file.
		bag.build("C:/Users/sampleuser/Desktop/manyDocuments.txt", "C:/Users/sampleuser/Desktop/manyAuthors.txt");
		
		bag.writeOutFiles("C:/Users/sampleuser/Desktop/");

	}

	
	/**
	 * Word ids nested as document, then sentence, then word in text order; repeats are kept, so a
	 * sentence's size is its word count after filtering.
	 */
	public Vector<Vector<Vector<Integer>>> bag; 
	/**
	 * Each entry is {regex, replacement} for String.replaceAll, applied in insertion order: the
	 * first list to whole sentences, the other two to single words.
	 */
	public Vector<String[]> replacePatternList, wordReplacePatternList, collapsePatternList; 
	
	public TreeSet<Word> stopWords;
	
	/**
	 * Null means no tag is filtered.
	 */
	public TreeSet<String> stopPOS;
	
	public TreeMap<String, TreeMap<String, Integer>> stemmingMap; 
	
	/**
	 * Maps each kept word to a dense id 0..n-1; these ids index the arrays returned by
	 * getWordList(), getWordCount() and getWordsPOS().
	 */
	private TreeMap<Word,Integer> wordIndex;
	/**
	 * Raw document lines, kept aligned by index with bag and authorIndexForDoc.
	 */
	public Vector<String> docList; // list of all documents
	private TreeMap<String,Integer> authorIndex; // list of all authors
	public Vector<Integer> authorIndexForDoc;  // which document belongs to what author
	
	public String sentenceDelimiter, wordDelimiter;
	
	public int minWordLength, maxWordLength, maxSentenceLength, minSentenceLength, minDocLength, minWordOccur;
	
	/**
	 * When false, caseSensitive lowercases only author names; words are left as read.
	 */
	public boolean usePOSTagger, useStemmer, caseSensitive = true;
	
	StanfordPOSTagger tagger;
	
	
	public CopyOfBagOfSentences() throws Exception {
		
		initialize();
	}
	
	public CopyOfBagOfSentences(boolean usePOSTagger_, boolean useStemmer_) throws Exception {

		usePOSTagger = usePOSTagger_;
		useStemmer = useStemmer_;
		
		initialize();
	}
	
	
	/**
	 * Resets all tables and limits to defaults and creates the tagger only if usePOSTagger is
	 * already true, so the flags must be set before this runs.
	 */
	public void initialize() throws Exception{
		
		if (usePOSTagger == true)
			tagger = new StanfordPOSTagger("edu/stanford/nlp/models/pos-tagger/english-left3words-distsim.tagger");
		else
			tagger = null;

		if (useStemmer == true) {
			
			stemmingMap = new TreeMap<String, TreeMap<String, Integer>>();
		}
		else {	
			
			stemmingMap = null;
		}
		
		bag = new Vector<Vector<Vector<Integer>>>();
		
		wordIndex = new TreeMap<Word,Integer>();
		docList = new Vector<String>();
		authorIndex = new TreeMap<String,Integer>();
		authorIndexForDoc = new Vector<Integer>();
		replacePatternList = new Vector<String[]>();
		wordReplacePatternList = new Vector<String[]>();
		collapsePatternList = new Vector<String[]>();
		stopWords = new TreeSet<Word>();
		
		minWordLength = 0;
		maxWordLength = Integer.MAX_VALUE;
		minSentenceLength = 0;
		maxSentenceLength = Integer.MAX_VALUE;
		minDocLength = 0;
		minWordOccur = 0;
		
		sentenceDelimiter = "[\\.\\!\\?]";
		wordDelimiter = "[\\s\\;\\:\\.\\!\\?]+?";	
		
	}
	
	public void addReplacePattern(String pattern, String replacement) {
		String[] list = {pattern,replacement};
		replacePatternList.add(list);
	}
	
	public void addWordReplacePattern(String pattern, String replacement) {
		String[] list = {pattern,replacement};
		wordReplacePatternList.add(list);
	}

	public void addCollapsePattern(String pattern, String replacement) {
		String[] list = {pattern,replacement};
		collapsePatternList.add(list);
	}

	/**
	 * Replaces the stop-word set with one word per line of the file; build() checks it against the
	 * untagged word before any word pattern runs.
	 */
	public void setStopWords(String fileName) throws Exception {
		
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		String line;
		
		stopWords.clear();
		
		while ((line = in.readLine()) != null)
			stopWords.add(new Word(line));	
	
		in.close();
	}
	
	/**
	 * Splits a '|'-separated tag list, for example "DT|IN" gives {DT, IN}; build() skips words
	 * whose getPOS() is in this set.
	 */
	public void setStopPOS(String posList) throws Exception {
		
		stopPOS = new TreeSet<String>();
		
		String[] strs = posList.split("\\|");
		
		for (String str: strs)
			stopPOS.add(str);
	}
		
	
	public Vector<Vector<Vector<Integer>>> build(String docPath, String authorPath) throws Exception {
	
		return build(docPath, authorPath, "");
	}
	
	/**
	 * Reads the author and document files in step, one line of each per document, until the author
	 * file ends, so the document file needs at least as many lines. Each call appends to the
	 * existing tables before filterWords() runs.
	 */
	public Vector<Vector<Vector<Integer>>> build(String docPath, String authorPath, String delimiter) throws Exception {

		BufferedReader indocs = new BufferedReader(new FileReader(docPath));
		BufferedReader inauthors = new BufferedReader(new FileReader(authorPath));
		
		int numDocsToSkip = 0;
		int numDocsToRead = Integer.MAX_VALUE;
		int numDocsRead = 0;

		System.out.println("Building...");
		
		// Advances both files by the same number of lines so they stay in step; with numDocsToSkip
		// at 0 nothing is skipped.
		for (int d = 0; d < numDocsToSkip; d++, inauthors.readLine())
			(indocs.readLine()).split(sentenceDelimiter);
		
		while ((numDocsRead < numDocsToRead)) {
			
			// read author
			String authors = (inauthors.readLine());
			if (authors == null)
				break;
			
			// split author string into individual authors
			String[] authorArray = (delimiter.equals("")) 
					       ? authors.split("\\s+")
					       : authors.split(delimiter);
			
			String docAuthor = ""; // the document's author: the first name on its line
	        for (String a : authorArray) {
	        	
	        	if (caseSensitive == false)
	        		a = a.toLowerCase();
	        	
	        	a = a.trim();
	        	// docAuthor takes the first non-empty name after trimming; for example " bob al"
	        	// splits into "", "bob", "al" and gives bob.
	        	if (docAuthor.isEmpty())
	        		docAuthor = a;
	        	
	        	// make sure authors are not repeated
	        	if (authorIndex.containsKey(a) == false) {
	        		// Authors get ids in first-seen order across all lines; for example, lines
	        		// "bob al" and "al cy" give bob 0, al 1, cy 2.
	        		authorIndex.put(a, authorIndex.size());
	        	}
	        	
	        } 

	        
			String docLine = indocs.readLine();
			String[] docArray = docLine.split(sentenceDelimiter);

	        docList.add(docLine);
	        
	        Vector<Vector<Integer>> docBag = new Vector<Vector<Integer>>();
	        
	        for (String sen: docArray) {
	        	
				// apply replacement patterns
				for (String[] s : replacePatternList)
					sen = sen.replaceAll(s[0], s[1]);
				
				sen = sen.trim();
				
				String[] wordArray = (sen.equals("")) 
						             ? (new String[]{})
						             : sen.split(wordDelimiter);
				
				String[] wordArray2 = null;
				// The tagger sees the sentence after the replace patterns and trimming.
				String[] wordPOSArray = (usePOSTagger == false) ? null 
				                        : tagger.tag(sen).toArray(new String[0]);
				
				// if POS tagger used, initialize wordArray2			
				if (usePOSTagger == true) {
					
					// Words and tags come from the same tagged tokens "token_TAG": each token is
					// split like the sentence and its words take its tag, as "word.TAG".
					Vector<String> words = new Vector<String>(), taggedWords = new Vector<String>();
					for (String token : wordPOSArray) {
						int cut = token.lastIndexOf('_');
						for (String w : token.substring(0, cut).split(wordDelimiter)) {
							words.add(w);
							taggedWords.add(w + "." + token.substring(cut + 1));
						}
					}
					// Both arrays are rebuilt from the tagged tokens, so index i names the same
					// word in each.
					wordArray = words.toArray(new String[0]);
					wordArray2 = taggedWords.toArray(new String[0]);
				}
				
				Vector<Integer> sentenceBag = new Vector<Integer>();
	
				for (int i = 0; i < wordArray.length; i++) {
					
					// With the tagger on, the Word is built from the "word.TAG" form, and the
					// stop-tag check below compares its getPOS() with stopPOS.
					String t = (usePOSTagger) ? wordArray2[i] : wordArray[i];
					
					Word word = new Word(t);

					// ---------------- Skip punctuation or empty word -------------
						
					if (wordArray[i].matches("\\s*") || wordArray[i].matches("[\\s\\?\\!\\.\\:\\;\\,]"))
						continue; // skip

					// ---------------- Skip stop words and stop tags -------------
					if (stopWords.contains(new Word(wordArray[i])) || (stopPOS != null && stopPOS.contains(word.getPOS())))
						continue; // skip

					// ---------------- Apply word replace patterns -------------
					for (String[] regexPair : wordReplacePatternList) {
						// Each pattern runs on the output of the previous one.
						String newString = word.word.replaceAll(regexPair[0], regexPair[1]);
						word.update(newString);
					}
					
					// ---------------- Apply collapse patterns to word -------------						
					String oldWord = word.word;
					
					// Collapse patterns also chain, so later ones see earlier collapses; for
					// example, the doubled-vowel pattern in main turns "book" into "bok".
					for (String[] regexPair : collapsePatternList) {
						String newWord = oldWord.replaceAll(regexPair[0], regexPair[1]);
						if (oldWord.equals(newWord) == false) {
							oldWord = newWord;
						}			
					}
					
					word.update(oldWord);
					
					// ---------------- Skip short words  -------------
					if (word.length() < minWordLength)
						continue; // skip

					// ---------------- Insert word into word index table ----------------
					if (wordIndex.containsKey(word) == false) {
						// New words take the next id, so ids stay dense in first-seen order until
						// filterWords() renumbers them.
						wordIndex.put(word, wordIndex.size());
					}
					
					// ---------------- Insert word into bag-of-words  -------------
					sentenceBag.add(wordIndex.get(word));

				}
				// A sentence with no kept words still adds an empty entry, so sentence positions
				// match the split until the sentence filter runs.
				docBag.add(sentenceBag);		        	

	        }	
			
			
	        bag.add(docBag);
			
			// ---------------- Add doc to text<->doc index ----------------
			authorIndexForDoc.add(authorIndex.get(docAuthor)); // directly add doc to authorIndexForDoc 
			
			numDocsRead++;
			
		}	
		
		indocs.close();
		inauthors.close();

		// Filtering covers the whole bag, including documents from earlier build() calls.
		filterWords();
		
		return bag;
	}
	
	/**
	 * Applies three filters in order (words, then sentences, then documents), so each later length
	 * check counts only what the earlier ones kept.
	 */
	public void filterWords() {
		
		// count occurrences of each word - if too rare, remove word
		int[] wordUsedInDoc = new int[wordIndex.size()];

		// count number of docs (individual texts by author)
		int numDocs = 0;
		// wordUsedInDoc counts every occurrence, not documents; a word used three times in one
		// document counts 3.
		for (Vector<Vector<Integer>> doc : bag) {
			numDocs++;
			// loop through all words in doc
			for (Vector<Integer> sentence: doc)
				for (int wordID : sentence)
					wordUsedInDoc[wordID]++;
		}
		    

		// remove words occurring fewer than minWordOccur times:
		if (minWordOccur > 1) {

			System.out.println("\n# Docs smaller than minDocLength ("+minWordOccur+"): "+ numDocs);
			
			Vector<Word> badWords = new Vector<Word>();
					
			for (Word word: wordIndex.keySet()) {
				
				int index = wordIndex.get(word);
				// With minWordOccur at 100, a word seen 99 times is removed.
				if (wordUsedInDoc[index] < minWordOccur)
					badWords.add(word);	
			}
			
			for (Word word: badWords)
			    wordIndex.remove(word);
			
			System.out.println("# Removed: " + badWords.size() + ", # Left: " + wordIndex.size() 
					+ "\n");
	
			// update wordIndex: remaining words are renumbered 0..n-1 in the map's key order, and
			// bag drops the removed words and takes the new ids
			int[] newWordID = new int[wordUsedInDoc.length];
			// For example, if the kept words in key order had old ids 4 and 1, they become 0 and
			// 1, so newWordID[4] = 0 and newWordID[1] = 1.
			int wordID = 0;
			for (Word word: wordIndex.keySet()) {
				newWordID[wordIndex.get(word)] = wordID;
				wordIndex.put(word, wordID++);
			}
			for (Vector<Vector<Integer>> doc : bag)
				for (Vector<Integer> sentence: doc) {
					// Removal must test the old ids before replaceAll maps them, because removed
					// words keep a default 0 in newWordID and would otherwise turn into id 0.
					sentence.removeIf(id -> wordUsedInDoc[id] < minWordOccur);
					sentence.replaceAll(id -> newWordID[id]);
				}
			
		}


		// remove sentences that now have less than minSentenceLength words
		if (minSentenceLength > 0) {

			System.out.println("\n# Sentences smaller than minSentenceLength ("+minSentenceLength+"):");
			
			int removedSentences = 0;
			
			// loop through documents:
			for (Vector<Vector<Integer>> vec: bag) {
				
				Vector<Vector<Integer>> badSentences = new Vector<Vector<Integer>>();
				
				// collect sentences that are too short
				for (Vector<Integer> sentence: vec)
					if (sentence.size() < minSentenceLength)
						badSentences.add(sentence);
				
				// now delete sentences
				for (Vector<Integer> sentence: badSentences) {
					// Vector.remove(Object) drops the first equal sentence; equal sentences have
					// the same length, so every short one is still removed.
					vec.remove(sentence);
					removedSentences++;
				}
				
			}
			
			System.out.println("# Removed: " + removedSentences);
		
		}
		
		// remove documents that now have less than minDocLength words
		if (minDocLength > 0) {
	
			System.out.println("\n# Docs smaller than minDocLength ("+minDocLength+"): ");
			
			if (minDocLength > 0) {
				
				Vector<Vector<Vector<Integer>>> badDocs = new Vector<Vector<Vector<Integer>>>();
				
				for (Vector<Vector<Integer>> doc : bag) {
					// Length is summed over the sentences left after the word and sentence
					// filters.
					int docLength = 0;
					for (Vector<Integer> sentence: doc)
						docLength += sentence.size();
					if (docLength < minDocLength)
						badDocs.add(doc);
				}
				
				int removedDocs = 0;
				for (Vector<Vector<Integer>>  doc : badDocs) {
					// the document's text and author go with it, so the three lists stay aligned
					int d = bag.indexOf(doc);
					bag.remove(d);
					docList.remove(d);
					authorIndexForDoc.remove(d);
					removedDocs++;
				}
				
				System.out.println("# Removed: " + removedDocs);
			}
		
		}
	}
	
	public int getNumUniqueWords() {

		return wordIndex.size();
		
	}


	public String[] getWordList() {

		// Inverts wordIndex by id, which relies on ids being dense 0..n-1 as build() and
		// filterWords() leave them.
		String[] words = new String[wordIndex.size()];
		
		for (Word word : wordIndex.keySet()) {
			words[wordIndex.get(word)] = word.word;
		}
		
		return words;
	}

	public Map<String, TreeMap<String, Integer>> getStemmingMap() {
		
		// Throws when the stemmer is off, since stemmingMap is then null.
		if (useStemmer == false)
			throw new Error("Call BagOfSentences.build(...) before invoking getStemmingMap(...)");
		
		return stemmingMap;
	}
	
	public String[] getAuthorList() {
		
		String[] authors = new String[authorIndex.size()];
		
		for (String author : authorIndex.keySet()) {
			authors[authorIndex.get(author)] = author;
		}
		
		return authors;
	}
		
	
	/**
	 * Counts occurrences per word id over the current bag and prints their total.
	 */
	public int[] getWordCount() {

		int[] wordCount = new int[wordIndex.size()];
		
		for (Vector<Vector<Integer>> vec: bag)
			for (Vector<Integer> sentence: vec)
				for (int wordID : sentence)
					wordCount[wordID]++;
		
		// count # of words in text
		int totalWords = 0;
		for (int n = 0; n < wordCount.length; n++)
			totalWords += wordCount[n];
		
		System.out.println("# Words Read: " +totalWords);
		
		return wordCount;
	}
	
	public String[] getWordsPOS() {
		
		// build string array of words as a Word object containing POS
		Word[] wordArray = new Word[wordIndex.size()];
		
		for (Word key : wordIndex.keySet()) {
			wordArray[wordIndex.get(key)] = key;
		}
		
		String[] wordStringArray = new String[wordArray.length];
		
		for (int i = 0; i < wordStringArray.length; i++) {
			wordStringArray[i] = wordArray[i].getPOS();
		}
		
		return wordStringArray;
	}
	
	public int getNumTotalWords() {
		
		int total = 0;
		
		for (Vector<Vector<Integer>> vec: bag)
			for (Vector<Integer> sentence: vec)
				total += sentence.size();
		
		return total;
	}
	
	public Vector<Vector<Vector<Integer>>> getBagOfSentences() {

		return bag;
	}
	
	/**
	 * Renumbers authors alphabetically and remaps each document's author id, for example ids
	 * {bob:0, al:1} become {al:0, bob:1}. authorIndex takes the new ids too.
	 */
	public void sort() {
		
		// reorder authors alphabetically
		String[] authorList = getAuthorList();
		
		TreeSet<String> authorTree = new TreeSet<String>();
		
		for (String author : authorList)
			authorTree.add(author);
		
		// Maps each old author id to its new one; the loop below applies it to every document.
		Hashtable<Integer, Integer> newAuthorIndex = new Hashtable<Integer, Integer>();
		
		int newIndex = 0;
		for (String author : authorTree) {
			
			int oldIndex = authorIndex.get(author);
			newAuthorIndex.put(oldIndex, newIndex);
			authorIndex.put(author, newIndex++);
		}
		
		for (int i = 0; i < authorIndexForDoc.size(); i++)
			authorIndexForDoc.set(i, newAuthorIndex.get(authorIndexForDoc.get(i)));
		
	}

	/**
	 * The stemming map is null when the stemmer is off, so it is cleared only when it exists.
	 */
	public void empty() throws Exception	{
		// Afterwards bag is null, so initialize() must run before build() or any method that reads
		// bag.
		bag = null;
		if (stemmingMap != null)
			stemmingMap.clear();
		stopWords.clear();
		wordIndex.clear();
		authorIndex.clear();
		authorIndexForDoc.clear();
		replacePatternList.clear();
		wordReplacePatternList.clear();
		collapsePatternList.clear();
		tagger = null;
	}

	@Override
	public String toString() {
		
		StringBuilder sentence = new StringBuilder();
		
		// Prints each sentence as "[ word word ]" and puts each document on its own line.
		for (Vector<Vector<Integer>> vec: bag) {
			for (Vector<Integer> sen: vec) {
				sentence.append("[ ");
				for (int wordID: sen) {
					sentence.append(getWordList()[wordID] + " ");
				}
				sentence.append("] ");
			}
			sentence.append("\n");
		}
		
		return sentence.toString();
	}
	
	/**
	 * Writes four files into directory, joined by plain concatenation, so it needs a trailing
	 * separator: the vocabulary with line n for id n, the ids as one line per sentence and a blank
	 * line after each document, the tags in the same layout, and one author id per document.
	 */
	public void writeOutFiles(String directory) throws Exception {

		// output files
		PrintWriter wordOutBag = new PrintWriter(new BufferedWriter(new FileWriter(directory+"bagchildren.txt")));
		// The tag file is created even when the tagger is off and then stays empty.
		PrintWriter wordOutPOS = new PrintWriter(new BufferedWriter(new FileWriter(directory+"poschildren.txt")));
		PrintWriter wordOutAuth = new PrintWriter(new BufferedWriter(new FileWriter(directory+"authchildren.txt")));
		PrintWriter wordOutVocab = new PrintWriter(new BufferedWriter(new FileWriter(directory+"vocabchildren.txt")));
		
		// output vocab
		String[] words = getWordList();
		for (String w: words)
			wordOutVocab.println(w);
		wordOutVocab.close();

		int[] wordCount = getWordCount();
		int numWordsRead = getNumTotalWords();
		int numUniqueWords = getNumUniqueWords();
		
		System.out.println("# Unique Words: "+numUniqueWords);

		String[] wordPos = getWordsPOS();
		
		
		Vector<Vector<Vector<Integer>>> bagOfSentences = getBagOfSentences();
		
		// output bag-of-words:
		for (Vector<Vector<Integer>> vec: bagOfSentences) {
			for (Vector<Integer> sentence: vec) {
				StringBuilder sb = new StringBuilder();
				// Each id is preceded by a space, so a line reads " 3 17 3" and an empty sentence
				// prints an empty line.
				for (int wordID : sentence)
					sb.append(" " + wordID);
				wordOutBag.println(sb.toString());
			}
			wordOutBag.println();
		}
		wordOutBag.close();
		
		// output POS of doc
		if (usePOSTagger == true) {
			for (Vector<Vector<Integer>> vec: bagOfSentences) {
				for (Vector<Integer> sentence: vec) {
					StringBuilder sb = new StringBuilder();
					for (int wordID : sentence)
						sb.append(" " + wordPos[wordID]);
					wordOutPOS.println(sb.toString());
				}
				wordOutPOS.println();
			}
		}
		wordOutPOS.close();
		
		// output authorship of doc
		
		for (int n: authorIndexForDoc)
			wordOutAuth.println(n);
		wordOutAuth.close();

	}
	
}
