/*
 * Turns a tag-delimited text corpus into bag-of-words files. main passes an input path and an
 * output directory to generateBagOfWords, which reads one document at a time with getNextDocument,
 * tokenizes and stems its content in refineDocuments, and records word ids, per-document counts
 * and each document's author in static maps. Only after the whole input is read does it give the
 * kept words dense numbers and write the author, frequency, word-by-document matrix and statistics
 * files. All state is held in static fields, so makeOutputFile and initializeList must run before
 * parsing, and each writer is closed once, by the step that finishes it.
 */
package util.container;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import util.text.PorterStemmer;
import util.text.Utility;

//WordCount class with tag-delimited document parsing and word stemming


public class WordCount {
	private static String removePostListFile = null; // post address list file to remove.
	private static String removeHostListFile = null; // hostname list file to remove.
	private static String makePostListFile = null; // target post address list file.
	private static String stopwordListFile = "stopword.txt"; // stopword list;
	private static String dictionaryFile = "Dictionary.txt"; // dictionary list.
	
	// document tokenizer tags
	private static String DOC_ADDRESS_IDENTIFIER = "<permalink_>";
	/**
	 * Each document must contain both address tags and both content tags; the text between the
	 * first pair is the address and the text between the second pair is the content.
	 */
	private static String DOC_ADDRESS_END_IDENTIFIER = "</permalink_>";
	private static String CONTENTS_IDENTIFIER = "<content>";
	private static String CONTENTS_END_IDENTIFIER = "</content>";
	/**
	 * Any input line containing this tag ends the current document in getNextDocument.
	 */
	private static String DOC_IDENTIFIER = "</doc>";
	
	// Minimum document length
	private static int minimumDocumentLength = 1;
	/**
	 * Words whose corpus-wide count is at least this value are kept; with zero, every word passes.
	 */
	private static int minimumFrequencyOfWord = 0;
	/**
	 * When true, tokens must also appear in the dictionary loaded from dictionaryFile.
	 */
	private static boolean usingLimitedWords = false;
	/**
	 * Controls both token stemming and how the stopword and dictionary lists are loaded, so tokens
	 * and lists are compared in the same form.
	 */
	private static boolean usingStemmer = true;
	
	// writer, reader
	private static BufferedReader fileReader;
	/**
	 * Opened by makeOutputFile; writer receives the word-by-document matrix.
	 */
	private static BufferedWriter writer;
	private static BufferedWriter wordFreqWriter;
	private static BufferedWriter DxAwriter;
	private static BufferedWriter docWriter;
	private static BufferedWriter wordWriter;
	private static BufferedWriter authorWriter;
	private static BufferedWriter statWriter;
	
	// stemmer and word lists
	private static PorterStemmer stemmer = new PorterStemmer();
	private static Vector<String> stopwords;
	private static Vector<String> removeDocumentList;
	private static Vector<String> removeDocumentListByAuthor;
	private static Vector<String> makeDocumentList;
	private static Vector<String> validWordsList;
	
	// Post dictionary
	private static HashMap<String, Integer> wordDic = new HashMap<String, Integer>();
	/**
	 * One author number per accepted document, in the same order as documents and the lines of
	 * DocumentList.txt.
	 */
	private static Vector<Integer> DOCxAUTHOR = new Vector<Integer>();
	private static HashMap<String, Integer> AuthorByNumber = new HashMap<String, Integer>();
	/**
	 * Corpus-wide occurrence count, keyed by the raw id from wordDic.
	 */
	private static HashMap<Integer, Integer> wordSum = new HashMap<Integer, Integer>();
	/**
	 * Words that pass the frequency threshold, in the order writeWordFrequency met them; this
	 * order fixes the order of entries on each matrix line.
	 */
	private static Vector<String> validWordList = new Vector<String>();
	
	// Post List for File Writing
	private static Vector<HashMap<Integer, Integer>> documents = new Vector<HashMap<Integer, Integer>>();
	
	// Select limited blogs [blog, number of post]
	private static HashMap<String, Integer> LimitedBlog = new HashMap<String, Integer>();
	
	// Counter
	private static int doc;
	/**
	 * aut is the next author number and seq the next raw word id; both start at zero.
	 */
	private static int aut;
	private static int seq;
	private static int remove;
	private static int totalWords;
	/**
	 * Next dense index for a kept word; after writeWordFrequency it equals the number of kept
	 * words.
	 */
	private static int word;
	// Timer
	private static long start = System.currentTimeMillis();
	
	public static void main(String args[])throws Exception
	{		
		// Exactly two arguments are required: the input file and an existing output directory.
		if(args.length != 2){
			System.out.println("Useage java -jar LDA-WordCount.jar inputFile outputDirectory");			
			return;
		}
	
		generateBagOfWords(args[0], args[1]);
	}
	
	private static void generateBagOfWords(String inputFile, String outputDirectory)throws Exception {
		HashMap<Integer, Integer> documentWordHashTable;
		// Filled by writeWordFrequency, mapping a raw word id to the word's dense index, which is
		// its line number in WordList.txt counting from zero.
		HashMap<Integer, Integer> matchWordDic = new  HashMap<Integer, Integer>();
		
		// 입력 파일, 출력 파일 만들기
		String document;
		String documentAddress;
		String content;
		fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
		
		makeOutputFile(outputDirectory);
		
		// 테스트 대상 블로그 포스트 읽고, 특정 포스트 추출 셋팅.
		initializeList();
		
		document = getNextDocument(fileReader); // 단위 document를 불러오는 함수 from BufferedReader
		while (document != null) {
			documentWordHashTable = new HashMap<Integer, Integer>();
			
			// If the address tag is absent, split yields one element and index 1 throws, stopping
			// the run. The address also serves as the author key, so each distinct address becomes
			// its own author.
			documentAddress = new String((document.split(DOC_ADDRESS_IDENTIFIER))[1].split(DOC_ADDRESS_END_IDENTIFIER)[0]);
			String author = documentAddress;
			
			content = document.split(CONTENTS_IDENTIFIER)[1].split(CONTENTS_END_IDENTIFIER)[0].trim();
			// Lowercasing matters because refineDocuments accepts only the characters a to z and
			// apostrophes.
			content = content.toLowerCase();
			document = ""; // points for releasing memory
			
			// refining content
			Vector<String> token = refineDocuments(content);
			
			// checking
			if(token.size() < minimumDocumentLength || !(checkValidPost(content, documentAddress, author))){
				// Documents with fewer tokens than minimumDocumentLength are skipped before any
				// author or word is recorded, so they leave no trace in any output.
				document = getNextDocument(fileReader); // get next document
				continue;
			}
			
			addAuthorInAuthorList(author);
			
			Enumeration<String> enumToken = token.elements();
			while(enumToken.hasMoreElements()){
				String tmpWord = enumToken.nextElement();
				// addWordToWordDic must run first, because addWordToDocument looks up the word's
				// id in wordDic.
				addWordToWordDic(tmpWord);
				addWordToDocument(documentWordHashTable, tmpWord);
			}
			
			doc++;
			
			// Processing print
			if(doc%1000 == 0) {
				float elapsedTimeSec = (System.currentTimeMillis() - start)/1000F;
				System.out.println("Parsing Complete - "+doc+" Documents : "+elapsedTimeSec+" Sec (Elapsed Time)");				
			}
			
			// document(word frequency) Table
			documents.add(documentWordHashTable);
			
			// Save document Address in file(The validate document)
			docWriter.write(documentAddress.toString()+"\n");
			
			document = getNextDocument(fileReader); // get next document
		}
		
		// These writers are complete once the input is exhausted; the remaining ones are closed by
		// the steps below.
		docWriter.close();
		authorWriter.close();
		fileReader.close();
		
		// writeWordFrequency must run before writeMatrixFile, since it fills validWordList and
		// matchWordDic; the matrix step in turn fills totalWords for the statistics.
		System.out.println("==Parsing Complete==\n");
		
		// writing [document x author]file
		writeDocumentByAuthor();
		
		// writing [word x frequency]file
		writeWordFrequency(matchWordDic);
		
		// writing [doc x word]file
		writeMatrixFile(matchWordDic);
		
		// Bag-of-word result
		printResult();
		
		// Write text-mining result
		writeResultStat();
	}
	
	/**
	 * Writes two lines per document, the distinct-word count with the total count, then pairs of
	 * dense index and count. Example: a document holding cat twice and dog once, with cat mapped
	 * to 0 and dog to 1, gives "2 3" then "0 2 1 1". Each document scans the whole kept
	 * vocabulary.
	 */
	private static void writeMatrixFile (HashMap<Integer, Integer> matchWordDic) throws Exception{
		int cnt = 0;
		Enumeration<HashMap<Integer, Integer>> enumDoc = documents.elements();
		while(enumDoc.hasMoreElements()){
			int docLength = 0;
			int docWords = 0;
			String temStr = "";
			HashMap<Integer, Integer> tmpDoc = enumDoc.nextElement();
			
			Enumeration<String> enumValidWord = validWordList.elements();
			while(enumValidWord.hasMoreElements()){
				String tmpWord = enumValidWord.nextElement();
				// Every word in validWordList was taken from wordDic, so the lookup always finds
				// an id.
				int wordNo = wordDic.get(tmpWord);
				if(tmpDoc.containsKey(wordNo)){
					int wordCount = tmpDoc.get(wordNo);
					docLength += wordCount;
					docWords++;
					totalWords += wordCount;
					
					temStr += matchWordDic.get(wordNo)+" "+wordCount+" ";
				}
			}
			// word length
			writer.write(docWords+" "+docLength+"\n");
			// word write
			writer.write(temStr.trim()+"\n");
			
			cnt++;
			if(cnt%1000 == 0){
				float elapsedTimeSec = (System.currentTimeMillis() - start)/1000F;
				System.out.println("Document Writing -- "+cnt+" Documents Completed : "+elapsedTimeSec+" sec(Elapsed Time)");				
			}
		}
		
		// word Complete
		wordWriter.close();
		// DOCxWORD	Complete
		writer.close();
	}
	
	/**
	 * Keeps each word meeting minimumFrequencyOfWord, assigns dense indices from zero, and writes
	 * the word to WordList.txt and the word with its count to WORDxFREQ.csv.
	 */
	private static void writeWordFrequency(HashMap<Integer, Integer> matchWordDic) throws Exception{
		Set<String> keys = wordDic.keySet();
		Iterator<String> iter = keys.iterator();
				
		while(iter.hasNext()) {
			String tmpWord = iter.next();
			int wordNo = wordDic.get(tmpWord);
			
			if(wordSum.get(wordNo)>= minimumFrequencyOfWord){
				validWordList.add(tmpWord);
				// Dense indices follow HashMap iteration order, not the order words were first
				// seen, so they generally differ from the raw ids.
				matchWordDic.put(wordNo, word++);
				
				wordWriter.write(tmpWord+"\n");
				wordFreqWriter.write(tmpWord+","+wordSum.get(wordNo)+"\n");
			}
		}
		
		// The counts are not needed after they are written.
		wordSum.clear();
		wordFreqWriter.close();
	}
	
	private static void writeDocumentByAuthor() throws Exception
	{
		// Line k holds the author number of the k-th accepted document; that number is a
		// zero-based line index into AuthorList.txt.
		Enumeration<Integer> enumAuthor = DOCxAUTHOR.elements();
		while(enumAuthor.hasMoreElements()){
			DxAwriter.write(enumAuthor.nextElement()+"\n");
		}
		
		DxAwriter.close();
	}
	
	/**
	 * Precondition: tmpWord is already in wordDic. Repeats of a word in one document increment its
	 * count under the same raw id.
	 */
	private static void addWordToDocument(HashMap<Integer, Integer> DOCxWORDTable, String tmpWord) {
		if(DOCxWORDTable.containsKey(wordDic.get(tmpWord))){
			DOCxWORDTable.put(wordDic.get(tmpWord), DOCxWORDTable.get(wordDic.get(tmpWord))+1);
		}
		else{
			DOCxWORDTable.put(wordDic.get(tmpWord), 1);
		}
	}
	
	private static void addWordToWordDic(String tmpWord) {
		if(!wordDic.containsKey(tmpWord)){ // new Word
			// Raw ids are given in first-seen order starting at zero, and a new word's corpus
			// count starts at 1.
			wordDic.put(tmpWord, seq++);
			wordSum.put(wordDic.get(tmpWord), 1);
		}
		else{
			wordSum.put(wordDic.get(tmpWord), wordSum.get(wordDic.get(tmpWord))+1);
		}
	}
	
	private static void addAuthorInAuthorList(String author) throws Exception{
		if(!AuthorByNumber.containsKey(author)){
			AuthorByNumber.put(author, aut++);
			// An author is written only on first appearance, so line n of AuthorList.txt is the
			// author numbered n.
			authorWriter.write(author+"\n");
		}

		// Runs for every accepted document, including repeat authors.
		DOCxAUTHOR.add(AuthorByNumber.get(author));
	}
	
	private static Vector<String> refineDocuments(String content) {
		// The word iterator splits the text into segments that also include runs of spaces and
		// punctuation; each segment between two successive boundaries is checked in turn.
		BreakIterator boundary = BreakIterator.getWordInstance();
		boundary.setText(content);
		int startBound = boundary.first();
		Vector<String> tmpTokenList = new Vector<String>();
		
		int endBound = boundary.next();
		while (endBound != BreakIterator.DONE) {
			boolean validWord = true;
			String tmpWord = new String(content.substring(startBound, endBound));
			char tempWord [] = tmpWord.toCharArray();
			
			// only lowercase letters and apostrophes, longer than one character
			if(tempWord.length != 1){
				// Segments of one character are rejected, including single-letter words; longer
				// segments must consist only of a to z and apostrophes, so digits, hyphens or
				// accented letters reject the whole segment.
				for (int j = 0; j < tempWord.length; j++)
					if ((tempWord[j] >= 'a' && tempWord[j] <= 'z') 
							|| tempWord[j] == '\'')
					{}
					else {
						validWord = false;
						break;
					}
				}
			else{
				validWord = false;
			}
			
			// valid check
			if(validWord){
				if(tmpWord.contains("'s"))	// removing 's ex. lisa's -> lisa
					tmpWord = tmpWord.replace("'s", "");
				
				// The stopword check uses the stemmed form, matching a list that was loaded under
				// the same stemming flag.
				String stemmedWord = tmpWord;
				
				// Word Stemming
				if(usingStemmer)
					stemmedWord = stemmer.stemming(tmpWord);
				// stopword check
				if(stopwords.contains(stemmedWord))
					validWord = false;
				// valid word ckeck(usingLimitedWords==true)
				if(validWord){
					if(usingLimitedWords){
						if(validWordsList.contains(stemmedWord))
							tmpTokenList.add(stemmedWord);
					}
					else{
						tmpTokenList.add(stemmedWord);							
					}
				}
			}
			// The end of this segment is the start of the next, so every character of the content
			// is visited once.
			startBound = endBound;
			endBound = boundary.next();
		}

		return tmpTokenList;
	}
	
	/**
	 * Loads each list only when its file name is set. With the current settings only the stopword
	 * list is loaded, and the dictionary is loaded only when usingLimitedWords is true.
	 */
	private static void initializeList() throws Exception{
		// init stopword list
		if(stopwordListFile != null){
			stopwords = Utility.makeStemmedVectorFromFile(stopwordListFile, usingStemmer);
		}
		
		// init dictionary list
		if(dictionaryFile != null && usingLimitedWords){
			validWordsList = Utility.makeStemmedValidWordFromFile(dictionaryFile, usingStemmer);
		}
		
		// Init removed post list
		if(removePostListFile != null){
			removeDocumentList = Utility.makeVectorFromFile(removePostListFile);
		}
		
		// Init the hostname that would like to remove
		if(removeHostListFile != null){
			removeDocumentListByAuthor = Utility.makeVectorFromFile(removeHostListFile);
		}
		
		// Init the important document that would like to process
		if(makePostListFile != null){
		makeDocumentList = Utility.makeVectorFromFile(makePostListFile);
		}
	}
	
	private static void printResult(){
		System.out.println("Author: "+aut);
		System.out.println("Word  : "+word);
		System.out.println("Document: "+doc);
		System.out.println("TotalWords : "+totalWords);
		// With zero accepted documents the floating-point division gives NaN, which is printed as
		// is.
		System.out.println("AverageWords : "+String.format("%.2f",((double)totalWords/(double)doc)));
		System.out.println("Removed Posts: "+(remove));
	}
	
	/**
	 * Writes the same figures as printResult except the removed-post count, then closes
	 * statWriter; totalWords is final only after writeMatrixFile.
	 */
	private static void writeResultStat() throws Exception{
		statWriter.write("Author = "+aut+"\n");
		statWriter.write("Word  = "+word+"\n");
		statWriter.write("Document = "+doc+"\n");
		statWriter.write("TotalWords = "+totalWords+"\n");
		statWriter.write("AverageWords = "+String.format("%.2f",((double)totalWords/(double)doc))+"\n");
		
		statWriter.close();
	}
	
	/**
	 * Lines are joined with a space between them. The line holding the document end tag ends
	 * the document and is not included in it. If the input ends before that tag, the partial
	 * document is discarded, null is returned and the reader is closed.
	 */
	public static String getNextDocument(BufferedReader fileReader) throws Exception{
		// Each call consumes lines up to and including the next end-tag line, so successive calls
		// must share one reader.
		String line = fileReader.readLine();
		String document = "";
		
		if(line == null){
			fileReader.close();
			return null;
		}
		
		do{
			if(line.contains(DOC_IDENTIFIER)){
				// If the first line read holds the tag, an empty string is returned, and the tag
				// lookups in generateBagOfWords then fail.
				return document;
			}
			else{
				document += line + " ";
			}
		}while((line = fileReader.readLine()) != null);
		
		fileReader.close();
		
		return null;
	}
	
	/**
	 * Accepts every post, so only the token count decides whether a document is kept.
	 */
	private static boolean checkValidPost(String content, String documentAddr, String author) {
		return true;
	}
	
	/**
	 * Creates seven output files under the given directory, replacing any existing ones; the
	 * directory must already exist, and text is written in the platform default charset.
	 */
	private static void makeOutputFile(String outputDirectory) throws Exception{
		docWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputDirectory+"/DocumentList.txt")));
		statWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputDirectory+"/Statistic.txt")));
		authorWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputDirectory+"/AuthorList.txt")));
		wordWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputDirectory+"/WordList.txt")));
		DxAwriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputDirectory+"/DOCxAUTHOR.txt")));
		wordFreqWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputDirectory+"/WORDxFREQ.csv")));
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputDirectory+"/WORDxDOC.txt")));
	}
	
}
