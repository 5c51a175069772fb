/*
 * Assigns a class to each document of a corpus using a trained model whose per-class word
 * probabilities and class transition probabilities are read from CSV files. It also turns count
 * matrices into smoothed probability tables. The two assignment methods load data the same way.
 * Phi and Pi rows become natural logs, and the input word list is mapped onto the model's
 * vocabulary. Each document's word indices are translated through that map, and sequences keep
 * only documents that were loaded. sampling then draws classes by Gibbs sweeps over each sequence,
 * while likelihood picks the best class per document; both write one id-tab-class line per listed
 * document and stop early if their output file already exists.
 */
package topicmodel.mmm;

import java.io.File;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import util.container.Counter;
import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

public class MMMUtil
{
	public static void main(String args[]) throws Exception
	{
		// Runs only the per-document best-class assignment, taking input directory, resource
		// directory, model prefix and mode suffix in that order; fewer than four arguments throw
		// ArrayIndexOutOfBoundsException.
		likelihood(args[0], args[1], args[2], args[3]);
	}
	
	
	/**
	 * The model is found under rscDir by prefix and the corpus under inDir with mode appended to
	 * each file name; numIters sweeps run per sequence, and with zero sweeps each document keeps
	 * its uniform random starting class.
	 */
	public static void sampling(String inDir, String rscDir, String prefix, String mode, int numIters) throws Exception
	{			
		String rscPrefix = rscDir+"/"+prefix;
		String phiPath = rscPrefix+"-Phi.csv";
		String piPath = rscPrefix+"-Pi.csv";
		String rscWordListPath = rscDir+"/WordList.txt";
		
		String inSeqsPath = inDir+"/Seqs"+mode+".txt";
		String inBosPath = inDir+"/BagOfSentences"+mode+".txt";
		String inDocListPath = inDir+"/DocumentList"+mode+".txt";
		String inWordListPath = inDir+"/WordList.txt";
		String outDocClassPath = inDir+"/Est-sp-"+prefix+"-DocClassMap"+mode+".txt";

		// Returning before any file is read keeps an earlier result from being overwritten.
		if(new File(outDocClassPath).exists())
		{
			System.err.println("Warning: Already exists: "+outDocClassPath);
			return;
		}
		
		BufferedFileReader phiFile = new BufferedFileReader(phiPath);
		// The header's first field is not a class column, so its field count minus one gives the
		// width; each data row keeps only its last that many fields, so leading label fields are
		// skipped whatever their number.
		int numTopics = phiFile.readLine().split(",").length - 1;
		Vector<String> phiStrs = new Vector<String>();
		while(phiFile.nextLine())
		{
			phiStrs.add(phiFile.readLine());
		}
		phiFile.close();
		
		// Row r is addressed by the resource word index, so Phi rows must follow the line order of
		// WordList.txt; a zero probability becomes negative infinity.
		double logPhi[][] = new double[phiStrs.size()][numTopics];
		for(int r=0; r<phiStrs.size(); r++)
		{
			String items[] = phiStrs.get(r).split(",");
			int i = items.length - numTopics;
			for(int c=0; i<items.length; c++,i++)
				logPhi[r][c] = Math.log(Double.valueOf(items[i]));
		}
		
		BufferedFileReader piFile = new BufferedFileReader(piPath);
		// The header has one leading and one trailing non-probability column; the trailing one is
		// skipped in the transition rows, which the Init row lacks.
		int numClasses = piFile.readLine().split(",").length - 2;
		double logPiInit[] = new double[numClasses];
		DoubleMatrix logPi = new DoubleMatrix(numClasses, numClasses);
		// first data row holds the initial class distribution, the rest the transitions
		for(int r=0; piFile.nextLine(); r++)
		{
			String columns[] = piFile.readLine().split(",");
			for(int c=1; c<columns.length-(r == 0 ? 0 : 1); c++)
			{
				if(r == 0)
					logPiInit[c-1] = Math.log(Double.valueOf(columns[c]));
				else
					logPi.setValue(r-1, c-1, Math.log(Double.valueOf(columns[c])));
			}
		}
		piFile.close();
		
		BufferedFileReader wordListFile = new BufferedFileReader(rscWordListPath);
		TreeMap<String, Integer> rscVocaIndex = new TreeMap<String, Integer>();
		while(wordListFile.nextLine())
			rscVocaIndex.put(wordListFile.readLine(), rscVocaIndex.size());
		wordListFile.close();
		
		// Maps a line number of the input word list to the model's index; words unknown to the
		// model get no entry, so their tokens are dropped below.
		TreeMap<Integer, Integer> inRscVocaMap = new TreeMap<Integer, Integer>();
		BufferedFileReader inWordListFile = new BufferedFileReader(inWordListPath);
		for(int inWordIndex=0; inWordListFile.nextLine(); inWordIndex++)
		{
			Integer rscWordIndex = rscVocaIndex.get(inWordListFile.readLine());
			if(rscWordIndex != null)
				inRscVocaMap.put(inWordIndex, rscWordIndex);
		}
		inWordListFile.close();
		
		TreeMap<String, Vector<Integer>> docs = new TreeMap<String, Vector<Integer>>();
		Vector<String> docIds = new Vector<String>();
		BufferedFileReader docListFile = new BufferedFileReader(inDocListPath);
		// DocumentList and BagOfSentences are read in lockstep, line i of one giving the id and
		// line i of the other its word indices, so the bag file must hold a line for each listed
		// document.
		BufferedFileReader bosFile = new BufferedFileReader(inBosPath);
		while(docListFile.nextLine())
		{
			Vector<Integer> doc = new Vector<Integer>();
			String docId = docListFile.readLine();
			String tokens[] = bosFile.readLine().split("[\\s]");
			for(int t=0; t<tokens.length; t++)
			{
				// An empty line or a doubled separator gives empty tokens, which hold no word.
				if(tokens[t].isEmpty())
					continue;
				// Integer.valueOf throws NumberFormatException on a non-numeric token; a document
				// whose words are all unknown stays in docs as an empty vector.
				Integer rscWordIndex = inRscVocaMap.get(Integer.valueOf(tokens[t]));
				if(rscWordIndex != null)
					doc.add(rscWordIndex);
			}
			// A repeated id replaces the earlier document in docs but is listed again in docIds,
			// so it is written out twice.
			docs.put(docId, doc);
			docIds.add(docId);
		}
		docListFile.close();
		bosFile.close();
		
		
		TreeMap<String, Vector<String>> seqs = new TreeMap<String, Vector<String>>();
		Vector<String> seqIds = new Vector<String>();
		BufferedFileReader seqsFile = new BufferedFileReader(inSeqsPath);
		while(seqsFile.nextLine())
		{
			Vector<String> seq = new Vector<String>();
			// Field 0 is the sequence id and the rest are document ids in order; ids not loaded
			// above are dropped, making their neighbours adjacent, and a sequence left empty is
			// skipped.
			String tokens[] = seqsFile.readLine().split("\t");
			for(int t=1; t<tokens.length; t++)
			{
				if(docs.containsKey(tokens[t]))
					seq.add(tokens[t]);
			}
			if(seq.size() > 0)
			{
				seqs.put(tokens[0], seq);
				seqIds.add(tokens[0]);
			}
		}
		seqsFile.close();
		
		System.out.println("Sampling...");
		// Unseeded, so the assigned classes differ between runs.
		Random random = new Random();
		TreeMap<String, Integer> docClassMap = new TreeMap<String, Integer>();
		int cnt=0;
		for(String seqId : seqIds)
		{
			Vector<String> seq = seqs.get(seqId);
			int docClass[] = new int[seq.size()];
			double logDocProb[][] = new double[seq.size()][numClasses];
			
			for(int d=0; d<docClass.length; d++)
				docClass[d] = random.nextInt(numClasses);
			
			for(int iter=0; iter<numIters; iter++)
			{
				for(int d=0; d<seq.size(); d++)
				{
					Vector<Integer> doc = docs.get(seq.get(d));
					if(doc != null)
					{
						double logProb[] = new double[numClasses];
						for(int c=0; c<numClasses; c++)
						{						
							// A document's word log likelihood per class does not change between
							// sweeps, so it is summed once into the zero-filled array on the first
							// sweep and reused; running it again would double it.
							if(iter == 0)
								for(int word : doc)
									logDocProb[d][c] += logPhi[word][c];
							
							// The conditional log weight combines the words, the transition in
							// from the previous document's class (or the initial distribution for
							// the first document), and the transition out to the next document's
							// class.
							if(d == 0)
								logProb[c] = logDocProb[d][c] + logPiInit[c]; 
							else
								logProb[c] = logDocProb[d][c] + logPi.getValue(docClass[d-1], c);
							
							// Documents are resampled left to right, so the next one still holds
							// its class from the previous sweep or the random start.
							if(d<seq.size()-1)
								logProb[c] += logPi.getValue(c, docClass[d+1]);
						}
						
						// Starting from null lets the first class always become the initial
						// maximum, whatever its log value.
						Double maxProb = null;
						for(int c=0; c<numClasses; c++)
							if(maxProb == null || logProb[c] > maxProb)
								maxProb = logProb[c];	
						
						double sumProb = 0;
						for(int c=0; c<numClasses; c++)
						{
							// Weights are exponentiated relative to the max, so the largest class
							// gets weight 1 and smaller ones never underflow to all zeros; base e
							// matches the natural-log values, so the odds are exact.
							logProb[c] = Math.exp(logProb[c] - maxProb);
							sumProb += logProb[c];
						}
						
						// Draws a point in [0, sumProb) and takes the first class whose running
						// total reaches it; with weights 1, 0.5 and 0.25 (sum 1.75), a draw of 1.2
						// passes class 0 at 1.0 and stops at class 1 with 1.5.
						double randNo = random.nextDouble() * sumProb;
						double pointer = 0;
						for(int c=0; c<numClasses; c++)
						{
							pointer += logProb[c];
							if(pointer >= randNo)
							{
								docClass[d] = c;
								break;
							}
						}
					}
				}
			}

			// Only the state after the last sweep is kept; classes are not averaged over sweeps.
			for(int d=0; d<seq.size(); d++)
				docClassMap.put(seq.get(d), docClass[d]);
			
			cnt++;
			if(cnt % 1000 == 0)
				System.out.print(cnt+" ");
		}
		
		PrintFileWriter outDocClassFile = new PrintFileWriter(outDocClassPath);
		// Output follows DocumentList order; a document in no kept sequence has no entry and is
		// written with the class text null.
		for(String docId : docIds)
			outDocClassFile.println(docId+"\t"+docClassMap.get(docId));
		outDocClassFile.close();
	}
	
	
	/**
	 * Inputs are named as in sampling, but the output uses Est- instead of Est-sp-, so the two
	 * results can sit side by side.
	 */
	public static void likelihood(String inDir, String rscDir, String prefix, String mode) throws Exception
	{			
		String rscPrefix = rscDir+"/"+prefix;
		String phiPath = rscPrefix+"-Phi.csv";
		String piPath = rscPrefix+"-Pi.csv";
		String rscWordListPath = rscDir+"/WordList.txt";
		
		String inSeqsPath = inDir+"/Seqs"+mode+".txt";
		String inBosPath = inDir+"/BagOfSentences"+mode+".txt";
		String inDocListPath = inDir+"/DocumentList"+mode+".txt";
		String inWordListPath = inDir+"/WordList.txt";
		
		String outPrefix = inDir+"/Est-"+prefix;
		String outDocClassPath = outPrefix+"-DocClassMap"+mode+".txt";

		if(new File(outDocClassPath).exists())
		{
			System.err.println("Warning: Already exists: "+outDocClassPath);
			return;
		}
		
		BufferedFileReader phiFile = new BufferedFileReader(phiPath);
		int numTopics = phiFile.readLine().split(",").length - 1;
		Vector<String> phiStrs = new Vector<String>();
		while(phiFile.nextLine())
		{
			phiStrs.add(phiFile.readLine());
		}
		phiFile.close();
		
		double logPhi[][] = new double[phiStrs.size()][numTopics];
		for(int r=0; r<phiStrs.size(); r++)
		{
			String items[] = phiStrs.get(r).split(",");
			int i = items.length - numTopics;
			for(int c=0; i<items.length; c++,i++)
				logPhi[r][c] = Math.log(Double.valueOf(items[i]));
		}
		
		BufferedFileReader piFile = new BufferedFileReader(piPath);
		int numClasses = piFile.readLine().split(",").length - 2;
		double logPiInit[] = new double[numClasses];
		// only the initial class distribution (first data row) is used here
		for(int r=0; piFile.nextLine(); r++)
		{
			String columns[] = piFile.readLine().split(",");
			for(int c=1; c<columns.length-(r == 0 ? 0 : 1); c++)
			{
				if(r == 0)
					logPiInit[c-1] = Math.log(Double.valueOf(columns[c]));
			}
		}
		piFile.close();
		
		BufferedFileReader wordListFile = new BufferedFileReader(rscWordListPath);
		TreeMap<String, Integer> rscVocaIndex = new TreeMap<String, Integer>();
		while(wordListFile.nextLine())
			rscVocaIndex.put(wordListFile.readLine(), rscVocaIndex.size());
		wordListFile.close();
		
		TreeMap<Integer, Integer> inRscVocaMap = new TreeMap<Integer, Integer>();
		BufferedFileReader inWordListFile = new BufferedFileReader(inWordListPath);
		for(int inWordIndex=0; inWordListFile.nextLine(); inWordIndex++)
		{
			Integer rscWordIndex = rscVocaIndex.get(inWordListFile.readLine());
			if(rscWordIndex != null)
				inRscVocaMap.put(inWordIndex, rscWordIndex);
		}
		inWordListFile.close();
		
		TreeMap<String, Vector<Integer>> docs = new TreeMap<String, Vector<Integer>>();
		Vector<String> docIds = new Vector<String>();
		BufferedFileReader docListFile = new BufferedFileReader(inDocListPath);
		BufferedFileReader bosFile = new BufferedFileReader(inBosPath);
		while(docListFile.nextLine())
		{
			Vector<Integer> doc = new Vector<Integer>();
			String docId = docListFile.readLine();
			String tokens[] = bosFile.readLine().split("[\\s]");
			for(int t=0; t<tokens.length; t++)
			{
				if(tokens[t].isEmpty())
					continue;
				Integer rscWordIndex = inRscVocaMap.get(Integer.valueOf(tokens[t]));
				if(rscWordIndex != null)
					doc.add(rscWordIndex);
			}
			docs.put(docId, doc);
			docIds.add(docId);
		}
		docListFile.close();
		bosFile.close();
		
		
		TreeMap<String, Vector<String>> seqs = new TreeMap<String, Vector<String>>();
		Vector<String> seqIds = new Vector<String>();
		BufferedFileReader seqsFile = new BufferedFileReader(inSeqsPath);
		while(seqsFile.nextLine())
		{
			Vector<String> seq = new Vector<String>();
			String tokens[] = seqsFile.readLine().split("\t");
			for(int t=1; t<tokens.length; t++)
			{
				if(docs.containsKey(tokens[t]))
					seq.add(tokens[t]);
			}
			if(seq.size() > 0)
			{
				seqs.put(tokens[0], seq);
				seqIds.add(tokens[0]);
			}
		}
		seqsFile.close();
		
		System.out.println("Viterbi...");
		TreeMap<String, Integer> docClassMap = new TreeMap<String, Integer>();
		int cnt=0;
		for(String seqId : seqIds)
		{
			Vector<String> seq = seqs.get(seqId);
			// Shared by the documents of a sequence; every entry is rewritten for each document
			// before it is read.
			double maxLogProb[] = new double[numClasses];
			
			// Each document is scored on its own, adding only the initial distribution and never a
			// transition, so its class does not depend on its neighbours.
			for(int d=0; d<seq.size(); d++)
			{
				Vector<Integer> doc = docs.get(seq.get(d));
				if(doc != null)
				{
					// Counting first lets a repeated word add count times its log probability in
					// one term, which equals summing over every token.
					Counter<Integer> wordCnt = new Counter<Integer>();
					for(int word : doc)
						wordCnt.increase(word);
					
					for(int newClass=0; newClass<numClasses; newClass++)
					{
						double logDocProb = 0;
						for(Map.Entry<Integer, Double> entry : wordCnt.entrySet())
							logDocProb += entry.getValue() * logPhi[entry.getKey()][newClass];
						
						maxLogProb[newClass] = logDocProb + logPiInit[newClass];
					}
					
					int maxClass = -1;
					// Class 0 is always taken first, so the Double.MIN_VALUE start is never
					// compared; later classes win only if strictly greater, so ties keep the
					// lowest index, and scores of -12.0, -9.5, -9.5 give class 1.
					double maxProb = Double.MIN_VALUE;
					for(int c=0; c<numClasses; c++)
					{
						if(c==0 || maxLogProb[c] > maxProb)
						{
							maxProb = maxLogProb[c];
							maxClass = c;
						}
					}
					
					docClassMap.put(seq.get(d), maxClass);
				}
			}
			
			cnt++;
			if(cnt % 1000 == 0)
				System.out.print(cnt+" ");
		}
		
		PrintFileWriter outDocClassFile = new PrintFileWriter(outDocClassPath);
		for(String docId : docIds)
			outDocClassFile.println(docId+"\t"+docClassMap.get(docId));
		outDocClassFile.close();
	}
	
	
	
	/**
	 * Rows are topics and columns words; each entry is the count plus beta over the topic total
	 * plus sumBeta, so rows sum to one when sumCW holds row totals and sumBeta is beta times the
	 * word count, and a count of 3 with beta 0.1, total 10 and 10 words gives 3.1 / 11, about
	 * 0.282.
	 */
	public static DoubleMatrix calculatePhi(IntegerMatrix N_CW, int sumCW[], double beta, double sumBeta)
	{
		System.out.println("Calculating Phi...");

		int numTopics = N_CW.getNumRows();
		int numWords = N_CW.getNumColumns();

		DoubleMatrix Phi = new DoubleMatrix(numTopics, numWords);
		for(int w=0; w<numWords; w++)
			for(int t=0; t<numTopics; t++)
			{
				double value = (N_CW.getValue(t, w)+beta)/(sumCW[t]+sumBeta);
				Phi.setValue(t, w, value);
			}
		
		return Phi;
	}
	
	
	/**
	 * Row c1 is the distribution over the class that follows c1, smoothed the same way; a class
	 * never seen as a source gets gamma / sumGamma in every column when sumCC[c1] is zero.
	 */
	public static DoubleMatrix calculatePi(IntegerMatrix N_CC, int sumCC[], double gamma, double sumGamma)
	{
		System.out.println("Calculating Pi...");

		int numClasses = N_CC.getNumRows();

		DoubleMatrix Pi = new DoubleMatrix(numClasses, numClasses);
		for(int c1=0; c1<numClasses; c1++)
			for(int c2=0; c2<numClasses; c2++)
			{
				double value = (N_CC.getValue(c1, c2)+gamma)/(sumCC[c1]+sumGamma);
				Pi.setValue(c1, c2, value);
			}
		
		return Pi;
	}
	

	/**
	 * Unlike the others, the prior has a separate value per class, and sumEta is used as given
	 * rather than computed from eta.
	 */
	public static double[] calculateLambda(int N_0C[], int sum0C, double eta[], double sumEta)
	{
		System.out.println("Calculating Lambda...");

		int numClasses = N_0C.length;

		double Lambda[] = new double[numClasses];
		for(int c=0; c<numClasses; c++)
			{
				double value = (N_0C[c]+eta[c])/(sum0C+sumEta);
				Lambda[c] = value;
			}
		
		return Lambda;
	}
	
	/**
	 * One scalar mu smooths every class; with all counts zero each class gets mu / sumMu.
	 */
	public static double[] calculateRho(int N_CF[], int sumCF, double mu, double sumMu)
	{
		System.out.println("Calculating Rho...");

		int numClasses = N_CF.length;

		double Rho[] = new double[numClasses];
		for(int c=0; c<numClasses; c++)
			{
				double value = (N_CF[c]+mu)/(sumCF+sumMu);
				Rho[c] = value;
			}
		
		return Rho;
	}
}
