/*
 * Loads a trained model's topic-word (Phi), class transition (Pi) and class-topic (Theta) tables
 * from CSV files, then finds the most likely class for each document in each sequence with a
 * Viterbi pass. From the chosen classes it estimates each document's topic distribution and writes
 * a class map and a topic distribution CSV. likelihood reads the tables first, because their
 * column counts fix numTopics and numClasses for everything after. The calculate methods turn
 * count tables into smoothed probabilities by adding a prior to each count and dividing by the row
 * total plus the prior sum.
 */
package topicmodel.sttm_lp;

import java.io.File;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.util.TMDocument;
import topicmodel.util.TMWord;

import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

public class STTM_LP_Util
{	
	/**
	 * Arguments in order: input directory, model file prefix, mode, estimation ("ml" or
	 * "sampling") and the smoothing flag.
	 */
	public static void main(String[] args) throws Exception
	{
		STTM_LP_Util.likelihood(args[0], args[1], args[2], args[3], Boolean.parseBoolean(args[4]));
	}
		
	
	/**
	 * An estimation string other than "ml" or "sampling" leaves every topic count at zero, so only
	 * the smoothing prior shapes the output.
	 */
	public static void likelihood(String inDir, String prefix, String mode, String estimation, boolean smoothing) throws Exception
	{
		String inPrefix = inDir+"/"+prefix;
		String phiPath = inPrefix+"-Phi.csv";
		String piPath = inPrefix+"-Pi.csv";
		String thetaPath = inPrefix+"-Theta.csv";
		String seqsPath = inDir+"/seqs-"+mode+".txt";
		String bosPath = inDir+"/BagOfSentences-"+mode+".txt";
		String docListPath = inDir+"/DocumentList-"+mode+".txt";
		String outDTThetaPath = inPrefix+"-DocTopicDist-"+mode+".csv";
		String outDocClassPath = inPrefix+"-DocClassMap-"+mode+".txt";
		
		// Only the topic distribution file is checked, so an existing DocClassMap file alone does
		// not stop a run.
		if(new File(outDTThetaPath).exists())
		{
			System.err.println("Warning: Already exists: "+outDTThetaPath);
			return;
		}
		
		//alpha is taken from the "-A<value>" part of the prefix
		double alpha = Double.valueOf(prefix.replaceAll(".*-A(?=[\\d.Ee]+)", "").replaceAll("^([\\d.]+([Ee]-?\\d+)?).*", "$1"));
		// For a prefix such as x-A0.5-B0.01, the first replace drops everything up to the last -A
		// that is followed by a digit, leaving 0.5-B0.01; the second keeps the leading number,
		// giving 0.5.
		System.out.println("Alpha: "+alpha);
		
		//load Phi
		BufferedFileReader phiFile = new BufferedFileReader(phiPath);
		// Phi rows are words in file order after the header. Only the last numTopics tokens of a
		// row are read, so leading label columns are skipped: with 6 tokens and 4 topics, tokens 2
		// to 5 are read.
		int numTopics = phiFile.readLine().split(",").length-1;
		Vector<String> phiStrs = new Vector<String>();
		while(phiFile.nextLine())
		{
			phiStrs.add(phiFile.readLine());
		}
		phiFile.close();
		DoubleMatrix phi = new DoubleMatrix(phiStrs.size(), numTopics);
		for(int r=0; r<phiStrs.size(); r++)
		{
			String[] tokens = phiStrs.get(r).split(",");
			
			for(int t=tokens.length-numTopics, c=0; t<tokens.length; t++,c++)
			{
				phi.setValue(r, c, Double.valueOf(tokens[t]));
			}
		}
		
		//load Pi
		BufferedFileReader piFile = new BufferedFileReader(piPath);
		// The Pi header has two columns that are not classes, so a 5-field header gives 3 classes.
		// Each row then drops its first and last token.
		int numClasses = piFile.readLine().split(",").length-2;
		DoubleMatrix pi = new DoubleMatrix(numClasses, numClasses);
		// The second line of the Pi file is discarded as well as the header.
		piFile.readLine();
		for(int r=0; piFile.nextLine(); r++)
		{
			String[] tokens = piFile.readLine().split(",");
			for(int t=1; t<tokens.length-1; t++)
				pi.setValue(r, t-1, Double.valueOf(tokens[t]));
		}
		piFile.close();
		//load Theta
		BufferedFileReader thetaFile = new BufferedFileReader(thetaPath);
		// Theta rows are classes and the first column is a label. The width comes from Phi's topic
		// count, not from this file.
		thetaFile.readLine();
		DoubleMatrix theta = new DoubleMatrix(numClasses, numTopics);
		for(int r=0; thetaFile.nextLine(); r++)
		{
			String[] tokens = thetaFile.readLine().split(",");
			for(int t=1; t<tokens.length; t++)
				theta.setValue(r, t-1, Double.valueOf(tokens[t]));
		}
		thetaFile.close();
		//load seqs
		TreeMap<String,Vector<String>> seqs = new TreeMap<String,Vector<String>>();
		Vector<String> seqIds = new Vector<String>();
		BufferedFileReader seqsFile = new BufferedFileReader(seqsPath);
		while(seqsFile.nextLine())
		{
			Vector<String> seq = new Vector<String>();
			// Each line is a sequence id followed by tab-separated document ids, in order.
			String[] tokens = seqsFile.readLine().split("\t");
			for(int t=1; t<tokens.length; t++)
				seq.add(tokens[t]);
			seqs.put(tokens[0], seq);
			seqIds.add(tokens[0]);
		}
		seqsFile.close();
		//load docs
		TreeMap<String,Vector<Integer>> docs = new TreeMap<String,Vector<Integer>>();
		Vector<String> docIds = new Vector<String>();
		BufferedFileReader docListFile = new BufferedFileReader(docListPath);
		BufferedFileReader bosFile = new BufferedFileReader(bosPath);
		// BagOfSentences is read in lockstep with DocumentList, so line i of one belongs to line i
		// of the other. Tokens are word indices into Phi rows, and empty tokens from repeated
		// whitespace are dropped.
		while(docListFile.nextLine())
		{
			Vector<Integer> doc = new Vector<Integer>();
			String docId = docListFile.readLine();
			String[] tokens = bosFile.readLine().split("[\\s]");
			for(int t=0; t<tokens.length; t++)
				if(!tokens[t].isEmpty())
					doc.add(Integer.valueOf(tokens[t]));
			// A repeated document id replaces the earlier bag, but docIds keeps both entries.
			docs.put(docId, doc);
			docIds.add(docId);
		}
		docListFile.close();
		bosFile.close();
		//viterbi
		TreeMap<String,Integer> docClassMap = new TreeMap<String,Integer>();
		TreeMap<String,double[]> docTopicDist = new TreeMap<String,double[]>();
		// maxLogProb[d][c] is the best log score of any class path that ends in class c at
		// position d. backpointers[d][c] is the class at d-1 on that path.
		for(String seqId : seqIds)
		{
			Vector<String> seq = seqs.get(seqId);
			double[][] maxLogProb = new double[seq.size()][numClasses];
			int[][] backpointers = new int[seq.size()][numClasses];
			for(int d=0; d<seq.size(); d++)
			{
				// Ids with no bag are skipped and their cells stay zero, so the next position
				// reads zeros as its previous scores.
				Vector<Integer> doc = docs.get(seq.get(d));
				if(doc==null)
					continue;
				
				for(int newClass = 0; newClass < numClasses; newClass++)
				{
					// log P(doc | class) is the sum over words of log(sum over topics of
					// theta[class][topic] * phi[word][topic]).
					double logDocProb = 0;
					for(int word : doc)
					{
						double wordProb = 0;
						for(int topic=0; topic<numTopics; topic++)
							wordProb += theta.getValue(newClass, topic) * phi.getValue(word, topic);
						logDocProb += Math.log(wordProb);
					}
					
					// The first position has no transition term, and no start distribution over
					// classes is applied.
					if(d!=0)
						for(int prevClass = 0; prevClass < numClasses; prevClass++)
						{
							double tmpLogProb = maxLogProb[d-1][prevClass] 
									+ Math.log(pi.getValue(prevClass, newClass))
									+ logDocProb;
							// The prevClass==0 test lets the first candidate set the cell, since
							// the array starts at zero rather than minus infinity.
							if(prevClass==0 || tmpLogProb > maxLogProb[d][newClass])
							{
								maxLogProb[d][newClass] = tmpLogProb;
								backpointers[d][newClass] = prevClass;
							}
						}
					else
					{
						//d==0
						maxLogProb[d][newClass] = logDocProb;
					}
				
				}
			}
			
			//get the current max
			int maxClass = -1;
			// This initial value never matters, because c==0 always overwrites it.
			double maxProb = Double.MIN_VALUE;
			for(int c=0; c<numClasses; c++)
			{
				// On equal scores the lower class number is kept.
				if(c==0 || maxLogProb[seq.size()-1][c] > maxProb)
				{
					maxProb = maxLogProb[seq.size()-1][c];
					maxClass = c;
				}
			}
			docClassMap.put(seq.lastElement(), maxClass);
			// Walking back from the best last class gives a class to every id in the sequence. An
			// id that appears in several sequences keeps the class from the last of them.
			for(int d=seq.size()-1; d>=1; d--)
			{
				maxClass = backpointers[d][maxClass];
				docClassMap.put(seq.get(d-1), maxClass);
			}
			
			//get topic distributions
			for(String docId : seq)
			{
				Vector<Integer> doc = docs.get(docId);
				if(doc==null)
					continue;
				
				int classNo = docClassMap.get(docId);
				double[] topicDist = new double[numTopics];

				// ML assigns each word to its single most probable topic under theta[class][topic]
				// * phi[word][topic], and counts that topic.
				if(estimation.equals("ml"))
				{
					for(int word : doc)
					{
						int maxTopic = -1;
						double maxTopicProb = -1;
						for(int topic=0; topic<numTopics; topic++)
						{
							double prob = theta.getValue(classNo, topic) * phi.getValue(word, topic);
							if(topic==0 || prob > maxTopicProb)
							{
								maxTopicProb = prob;
								maxTopic = topic;
							}
						}
						topicDist[maxTopic]++;
					}
				}
				else
				if(estimation.equals("sampling"))
				{
					for(int w=0; w<doc.size(); w++)
					{
						double[] probTable = new double[numTopics]; 
						double sumProb = 0;
						for(int t=0; t<numTopics; t++)
						{
							probTable[t] = theta.getValue(classNo, t) * phi.getValue(doc.get(w), t);
							sumProb += probTable[t];
						}
						
						//resample
						{
							// Sampling picks the first topic whose running sum reaches the
							// pointer. For example, probabilities 0.2 and 0.3 with pointer 0.25
							// choose topic 1.
							double pointer = Math.random()*sumProb;
							double tmpSumProb = 0;
							for(int t=0; t<numTopics; t++)
							{
								tmpSumProb += probTable[t];
								if(pointer <= tmpSumProb)
								{
									topicDist[t]++;
									break;
								}
							}
						}
					}
				}
				
				//smoothing
				for(int t=0; t<numTopics; t++)
				{
					// Smoothing example: counts [2,1,0], alpha 0.5, 3 topics and 3 words give
					// 2.5/4.5, 1.5/4.5 and 0.5/4.5. Without smoothing, an empty document keeps all
					// zeros.
					if(smoothing)
					{
						//smoothing
						topicDist[t] = (topicDist[t]+alpha) / (doc.size()+alpha*numTopics);
					}
					else if(doc.size() > 0)
					{
						//not smoothing
						topicDist[t] /= doc.size();
					}
				}
				
				// A later sequence that contains the same document replaces this distribution.
				docTopicDist.put(docId, topicDist);
			}
		}
		
		//write
		PrintFileWriter outDocClassFile = new PrintFileWriter(outDocClassPath);
		// Rows follow DocumentList order. An id found in no sequence prints "null", because
		// TreeMap.get returns null and string concatenation prints it as "null".
		for(String docId : docIds)
			outDocClassFile.println(docId+"\t"+docClassMap.get(docId));
		outDocClassFile.close();
		PrintFileWriter outDTThetaFile = new PrintFileWriter(outDTThetaPath);
		// The header starts with an empty cell so that T0 lines up with the first value column
		// after the id.
		for(int t=0; t<numTopics; t++)
			outDTThetaFile.print(",T"+t);
		outDTThetaFile.println();
		for(String docId : docIds)
		{
			// A listed document in no sequence has no topic distribution and gets no row.
			if(!docTopicDist.containsKey(docId))
				continue;
			outDTThetaFile.print(docId);
			double[] topicDist = docTopicDist.get(docId);
			for(int t=0; t<numTopics; t++)
			{
				outDTThetaFile.print(","+topicDist[t]);
			}
			outDTThetaFile.println();
		}
		
		outDTThetaFile.close();
	}
	
	/**
	 * Rows are topics and columns are words, the reverse of the Phi CSV layout read above. For
	 * example, a count of 3, beta 0.01, a topic total of 100 and sumBeta 10 give 3.01/110.
	 */
	public static DoubleMatrix calculatePhi(IntegerMatrix N_TW, int[] sumTW, double beta, double sumBeta)
	{
		System.out.println("Calculating Phi...");
		int numTopics = N_TW.getNumRows();
		int numWords = N_TW.getNumColumns();
		DoubleMatrix Phi = new DoubleMatrix(numTopics, numWords);
		for(int w=0; w<numWords; w++)
			for(int t=0; t<numTopics; t++)
			{
				double value = (N_TW.getValue(t, w)+beta)/(sumTW[t]+sumBeta);
				Phi.setValue(t, w, value);
			}
		return Phi;
	}

	
	/**
	 * Each class row is normalised by its own total sumCT[c] plus sumAlpha.
	 */
	public static DoubleMatrix calculateTheta(IntegerMatrix N_CT, int[] sumCT, double alpha, double sumAlpha)
	{
		System.out.println("Calculating Theta...");
		int numClasses = N_CT.getNumRows();
		int numTopics = N_CT.getNumColumns();
		DoubleMatrix Theta = new DoubleMatrix(numClasses, numTopics);
		for(int c=0; c<numClasses; c++)
			for(int t=0; t<numTopics; t++)
			{
				double value = (N_CT.getValue(c, t)+alpha)/(sumCT[c]+sumAlpha);
				Theta.setValue(c, t, value);
			}
		return Theta;
	}
	
	/**
	 * The column count comes from N_CD[0], so at least one class row is needed.
	 */
	public static DoubleMatrix calculatePsi(int[][] N_CD, int[] sumCD, double alpha, double sumAlpha)
	{
		System.out.println("Calculating Theta...");
		int numClasses = N_CD.length;
		int numTypes = N_CD[0].length;
		DoubleMatrix Psi = new DoubleMatrix(numClasses, numTypes);
		for(int c=0; c<numClasses; c++)
			for(int t=0; t<numTypes; t++)
			{
				double value = (N_CD[c][t]+alpha)/(sumCD[c]+sumAlpha);
				Psi.setValue(c, t, value);
			}
		return Psi;
	}
	
	/**
	 * Returns one matrix per source class c1, with actions as rows and target classes as columns.
	 * Each row is normalised by sumCAC[c1][a], and the number of actions is taken from the first
	 * matrix.
	 */
	public static Vector<DoubleMatrix> calculatePi(Vector<IntegerMatrix> N_CAC, int[][] sumCAC, double gamma, double sumGamma)
	{
		System.out.println("Calculating Pi...");
		int numClasses = N_CAC.size();
		int numActions = N_CAC.firstElement().getNumRows();
		Vector<DoubleMatrix> Pi = new Vector<DoubleMatrix>(); 
		for(int c1=0; c1<numClasses; c1++)
		{
			Pi.add(new DoubleMatrix(numActions, numClasses));
			for(int a=0; a<numActions; a++)
				for(int c2=0; c2<numClasses; c2++)
				{
					double value = (N_CAC.get(c1).getValue(a, c2)+gamma)/(sumCAC[c1][a]+sumGamma);
					Pi.get(c1).setValue(a, c2, value);
				}	
		}
		return Pi;
	}
	
	/**
	 * The prior is per target class, eta[c], rather than a single scalar, and each action row uses
	 * its total sum0AC[a].
	 */
	public static double[][] calculateLambda(int[][] N_0AC, int[] sum0AC, double[] eta, double sumEta)
	{
		System.out.println("Calculating Lambda...");
		int numActions = N_0AC.length;
		int numClasses = N_0AC[0].length;
		double[][] Lambda = new double[numActions][numClasses]; 
		for(int a=0; a<numActions; a++)
			for(int c=0; c<numClasses; c++)
			{
				double value = (N_0AC[a][c]+eta[c])/(sum0AC[a]+sumEta);
				Lambda[a][c] = value;
			}
		return Lambda;
	}

	//1D
	public static double[] calculateRho(int[] N_CF, int sumCF, double mu, double sumMu)
	{
		// All classes share one total, so the values sum to 1 when sumCF is the sum of N_CF and
		// sumMu equals mu times the class count.
		System.out.println("Calculating Rho...");
		int numClasses = N_CF.length;
		double[] Rho = new double[numClasses]; 
		for(int c=0; c<numClasses; c++)
		{
			double value = (N_CF[c]+mu)/(sumCF+sumMu);
			Rho[c] = value;
		}
		return Rho;
	}
	
	
	/**
	 * A null document gives all zeros. Otherwise each word adds one to its assigned topic, which
	 * must lie in 0..numTopics-1, and an empty document gives alpha/sumAlpha for every topic.
	 */
	public static double[] calculateTopicDist(TMDocument doc, int numTopics, double alpha, double sumAlpha)
	{
		double[] topicDist = new double[numTopics];
		
		if(doc==null)
			return topicDist;
	
		
		int sum=0;
		for(TMWord word : doc.getWords())
		{
			topicDist[word.getTopic()] ++;
			sum++;
		}
		for(int t=0; t<numTopics; t++)
		{
			double value = (topicDist[t]+alpha)/(sum+sumAlpha);
			topicDist[t] = value;
		}
		
		return topicDist;
	}
	
}
