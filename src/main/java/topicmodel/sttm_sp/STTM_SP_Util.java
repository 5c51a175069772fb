/*
 * Assigns each document in a sequence its most likely class and a topic distribution, using topic,
 * class-topic and class-transition matrices loaded from CSV files. The static estimators turn
 * count matrices into smoothed probabilities. likelihood runs its steps in order: load Phi, Pi and
 * Theta, load the sequences and the documents' word indices, run a Viterbi pass per sequence,
 * trace back the classes, and only then build topic distributions, because those depend on the
 * assigned class. The calculate methods all use (count + prior) / (total + summed prior) and share
 * no state.
 */
package topicmodel.sttm_sp;

import java.io.File;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.util.TMDocument;
import topicmodel.util.TMWord;

import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

public class STTM_SP_Util
{
	/**
	 * Takes likelihood's five arguments in order; Boolean.parseBoolean makes any fifth value other
	 * than "true" (in any case) turn smoothing off.
	 */
	public static void main(String[] args) throws Exception
	{
		STTM_SP_Util.likelihood(args[0], args[1], args[2], args[3], Boolean.parseBoolean(args[4]));
	}

	/**
	 * mode selects which seqs, bag-of-sentences and document-list files are read and names both
	 * outputs; an estimation other than "ml" or "sampling" leaves every topic count at zero before
	 * normalisation.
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
		int numTopics, numClasses;

		// Skip if the doc-topic distribution output already exists
		if( new File(outDTThetaPath).exists() )
		{
			System.err.println("Warning: Already exists: " + outDTThetaPath);
			return;
		}

		// Get alpha from the prefix
		double alpha = Double.valueOf(prefix.replaceAll(".*-A(?=[\\d.Ee]+)", "").replaceAll("^([\\d.]+([Ee]-?\\d+)?).*", "$1"));
		System.out.println("Alpha: " + alpha);

		// Read Phi
		BufferedFileReader phiFile = new BufferedFileReader(phiPath);
		// The header's first column is a label, so the topic count is the column count minus one;
		// each later row keeps only its last numTopics tokens, so Phi is indexed [word][topic].
		numTopics = phiFile.readLine().split(",").length - 1;
		Vector<String> phiStrs = new Vector<String>();
		while(phiFile.nextLine()) phiStrs.add(phiFile.readLine());
		phiFile.close();
		DoubleMatrix Phi = new DoubleMatrix(phiStrs.size(), numTopics);
		for(int r=0 ; r<phiStrs.size() ; r++){
			String[] tokens = phiStrs.get(r).split(",");
			for(int t=tokens.length-numTopics, c=0 ; t<tokens.length ; t++, c++) Phi.setValue(r, c, Double.valueOf(tokens[t]));
		}

		// Read Pi
		BufferedFileReader piFile = new BufferedFileReader(piPath);
		// The header has a leading label and one trailing column, hence minus two; the second line
		// is skipped, and each row keeps tokens 1 to length-2.
		numClasses = piFile.readLine().split(",").length - 2;
		DoubleMatrix Pi = new DoubleMatrix(numClasses, numClasses);
		piFile.readLine();
		for(int r=0 ; piFile.nextLine() ; r++){
			String[] tokens = piFile.readLine().split(",");
			for(int t=1 ; t<tokens.length-1 ; t++) Pi.setValue(r, t-1, Double.valueOf(tokens[t]));
		}
		piFile.close();

		// Read Theta
		BufferedFileReader thetaFile = new BufferedFileReader(thetaPath);
		thetaFile.readLine();
		// Theta's row count comes from Pi, so both files must list the same classes.
		DoubleMatrix Theta = new DoubleMatrix(numClasses, numTopics);
		for(int r=0 ; thetaFile.nextLine() ; r++){
			String[] tokens = thetaFile.readLine().split(",");
			for(int t=1 ; t<tokens.length ; t++) Theta.setValue(r, t-1, Double.valueOf(tokens[t]));
		}
		thetaFile.close();

		// Read seqs
		TreeMap<String, Vector<String>> seqs_smap = new TreeMap<String, Vector<String>>();
		Vector<String> seqs = new Vector<String>();
		BufferedFileReader seqsFile = new BufferedFileReader(seqsPath);
		// Each line holds a sequence id, then tab-separated document ids; a repeated id replaces
		// the stored sequence but is added to seqs again, so it is processed twice.
		while(seqsFile.nextLine()){
			Vector<String> seq = new Vector<String>();
			String[] tokens = seqsFile.readLine().split("\t");
			for(int t=1 ; t<tokens.length ; t++) seq.add(tokens[t]);
			seqs_smap.put(tokens[0], seq);
			seqs.add(tokens[0]);
		}
		seqsFile.close();

		// Read document list
		TreeMap<String, Vector<Integer>> docs_smap = new TreeMap<String, Vector<Integer>>();
		Vector<String> docs = new Vector<String>();
		BufferedFileReader docListFile = new BufferedFileReader(docListPath);
		BufferedFileReader bosFile = new BufferedFileReader(bosPath);
		// Both files are read in lockstep: line i of the list names the document whose word
		// indices are on line i of the bag-of-sentences file. Splitting on single whitespace
		// yields empty tokens for runs of spaces, and these are dropped.
		while(docListFile.nextLine()){
			Vector<Integer> doc = new Vector<Integer>();
			docs.add(docListFile.readLine());
			String[] tokens = bosFile.readLine().split("[\\s]");
			for(int t=0 ; t<tokens.length ; t++) if(!tokens[t].isEmpty()) doc.add(Integer.valueOf(tokens[t]));
			docs_smap.put(docs.lastElement(), doc);
		}
		docListFile.close();
		bosFile.close();

		double[][] maxLogProb;
		int[][] backpointers;
		int maxClass, newClass, prevClass;
		double maxProb, tmpLogProb, logDocProb, wordProb;
		Vector<String> seq; 
		TreeMap<String, Integer> docClass = new TreeMap<String, Integer>();
		TreeMap<String, double[]> docTopicDist = new TreeMap<String, double[]>();
		for(String s : seqs)
		{
			seq = seqs_smap.get(s);
			maxLogProb = new double[seq.size()][numClasses];
			backpointers = new int[seq.size()][numClasses];

			// Calculating max log probability and backpointer
			for(int d=0 ; d<seq.size() ; d++)
			{
				Vector<Integer> doc = docs_smap.get(seq.get(d));
				if(doc==null) continue;
				for(newClass=0 ; newClass<numClasses ; newClass++)
				{
					logDocProb = 0.0;
					for(Iterator<Integer> iter = doc.iterator() ; iter.hasNext() ;)
					{
						int word = iter.next();
						wordProb = 0.0;
						// A word's probability under a class mixes all topics, sum over t of
						// Theta[c][t]·Phi[w][t]; the document score adds the logs of these, with
						// no length normalisation.
						for(int topic=0 ; topic<numTopics ; topic++) wordProb += Theta.getValue(newClass, topic) * Phi.getValue(word, topic);
						logDocProb += Math.log(wordProb);
					}
					// The first position adds no initial-class term; each later position takes the
					// best predecessor score plus the log transition probability and records the
					// predecessor that won.
					if(d==0) maxLogProb[d][newClass] = logDocProb;
					else
					{
						for(prevClass=0 ; prevClass<numClasses ; prevClass++)
						{
							tmpLogProb = maxLogProb[d-1][prevClass] + Math.log(Pi.getValue(prevClass, newClass)) + logDocProb;
							// prevClass==0 seeds the maximum, because the cell starts at 0.0 and
							// log scores are normally negative.
							if(prevClass==0||tmpLogProb>maxLogProb[d][newClass])
							{
								maxLogProb[d][newClass] = tmpLogProb;
								backpointers[d][newClass] = prevClass;
							}
						}
					}
				}
			}

			// Get the max class
			for(maxClass=-1, maxProb=Double.MIN_VALUE, newClass=0 ;  newClass<numClasses ; newClass++)
				if(newClass==0||maxLogProb[seq.size()-1][newClass]>maxProb)
				{
					maxProb = maxLogProb[seq.size()-1][newClass];
					maxClass = newClass;
				}
			docClass.put(seq.lastElement(), maxClass);

			// Trace back the class of every document
			for(int d=seq.size()-1 ; d>=1 ; d--)
			{
				maxClass = backpointers[d][maxClass];
				docClass.put(seq.get(d-1), maxClass);
			}

			// Compute doc-topic distribution
			for(String d : seq)
			{
				Vector<Integer> doc = docs_smap.get(d);
				if(doc==null) continue;
				int classNo = docClass.get(d);
				double[] topicDist = new double[numTopics];
				// Each word goes wholly to the topic with the largest
				// Theta[class][t]·Phi[word][t]; ties keep the lowest topic index.
				if(estimation.equals("ml"))
				{
					for(Iterator<Integer> iter = doc.iterator() ; iter.hasNext() ;)
					{
						int word = iter.next();
						int topic, maxTopic;
						double prob, maxTopicProb;
						for(maxTopic=-1, maxTopicProb=-1, topic=0 ; topic<numTopics ; topic++)
						{
							prob = Theta.getValue(classNo, topic) * Phi.getValue(word, topic);
							if(topic==0||prob>maxTopicProb)
							{
								maxTopicProb = prob;
								maxTopic = topic;
							}
						}
						topicDist[maxTopic]++;
					}
				}
				else if(estimation.equals("sampling"))
				{
					for(int w=0 ; w<doc.size() ; w++)
					{
						double[] p = new double[numTopics];
						double pSum = 0;
						for(int t=0 ; t<numTopics ; t++) pSum += (p[t] = Theta.getValue(classNo, t)*Phi.getValue(doc.get(w), t));
						// A uniform pointer in [0, pSum) is matched against the running sum, so
						// each topic is drawn in proportion to its product.
						double pointer = Math.random()*pSum;
						double tmpSum = 0;
						for(int t=0 ; t<numTopics ; t++)
						{
							tmpSum += p[t];
							if(pointer<=tmpSum)
							{
								topicDist[t]++;
								break;
							}
						}
					}
				}
				// Smoothing example: 3 of 4 words in topic 0, alpha 0.1 and two topics give
				// (3+0.1)/(4+0.2) ≈ 0.738; without smoothing an empty document keeps all zeros.
				for(int t=0 ; t<numTopics ; t++)
					if(smoothing) topicDist[t] = (topicDist[t] + alpha) / (doc.size() + alpha * numTopics);
					else if(doc.size() > 0) topicDist[t] /= doc.size();
						
				docTopicDist.put(d, topicDist);
			}
		}

		PrintFileWriter outDocClassFile = new PrintFileWriter(outDocClassPath);
		// Writes one line per listed document, in the order of the document list.
		for(String d : docs)
			outDocClassFile.println(d+"\t"+docClass.get(d));
		outDocClassFile.close();

		PrintFileWriter outDTThetaFile = new PrintFileWriter(outDTThetaPath);
		// The header starts with an empty cell, matching the id column of the rows below.
		for(int t=0 ; t<numTopics ; t++) outDTThetaFile.print(",T"+t);
		outDTThetaFile.println();
		for(String d : docs)
		{
			// A listed document in no sequence has no topic distribution and gets no row.
			if(!docTopicDist.containsKey(d)) continue;
			outDTThetaFile.print(d);
			double[] topicDist = docTopicDist.get(d);
			for(int t=0 ; t<numTopics ; t++) outDTThetaFile.print(","+topicDist[t]);
			outDTThetaFile.println();
		}
		outDTThetaFile.close();
	}

	/**
	 * Builds Phi as [topic][word]; each row sums to one when sumTW[t] is that row's total and
	 * sumBeta is beta times numWords.
	 */
	public static DoubleMatrix calculatePhi(IntegerMatrix N_TW, int[] sumTW, double beta, double sumBeta)
	{
		System.out.println( "Calculating Phi..." );
		int numTopics = N_TW.getNumRows();
		int numWords = N_TW.getNumColumns();

		DoubleMatrix Phi = new DoubleMatrix(numTopics, numWords);
		for (int w = 0; w < numWords; w++) {
			for (int t = 0; t < numTopics; t++) {
				double value = (N_TW.getValue(t, w) + beta) / (sumTW[t] + sumBeta);
				Phi.setValue(t, w, value);
			}
		}
		return Phi;
	}

	/**
	 * Gives each class a smoothed topic distribution, (class-topic count + alpha) / (class total +
	 * sumAlpha).
	 */
	public static DoubleMatrix calculateTheta(IntegerMatrix N_CT, int[] sumCT, double alpha, double sumAlpha)
	{
		System.out.println( "Calculating Theta..." );
		int numClasses = N_CT.getNumRows();
		int numTopics = N_CT.getNumColumns();

		DoubleMatrix Theta = new DoubleMatrix(numClasses, numTopics);
		for (int c = 0; c < numClasses; c++) {
			for (int t = 0; t < numTopics; t++) {
				double value = (N_CT.getValue(c, t) + alpha) / (sumCT[c] + sumAlpha);
				Theta.setValue(c, t, value);
			}
		}
		return Theta;
	}

	/**
	 * Row c1 is the smoothed probability of moving from class c1 to each class c2.
	 */
	public static DoubleMatrix calculatePi(IntegerMatrix N_CC, int[] sumCC, double gamma, double sumGamma)
	{
		System.out.println( "Calculating Pi..." );
		int numClasses = N_CC.getNumRows();

		DoubleMatrix Pi = new DoubleMatrix(numClasses, numClasses);
		for(int c1=0 ; c1<numClasses ; c1++){
			for(int c2=0 ; c2<numClasses ; c2++){
				double value = (N_CC.getValue(c1, c2) + gamma) / (sumCC[c1] + sumGamma);
				Pi.setValue(c1, c2, value);
			}
		}
		return Pi;
	}

	/**
	 * Unlike the other estimators, this uses a separate prior eta[c] for each class and one shared
	 * total sum0C.
	 */
	public static double[] calculateLambda(int[] N_0C, int sum0C, double[] eta, double sumEta)
	{
		System.out.println( "Calculating Lambda..." );
		int numClasses = N_0C.length;

		double[] Lambda = new double[numClasses];
		for(int c=0 ; c<numClasses ; c++){
			double value = (N_0C[c] + eta[c]) / (sum0C + sumEta);
			Lambda[c] = value;
		}
		return Lambda;
	}

	/**
	 * Uses one prior mu for every class over the single total sumCF.
	 */
	public static double[] calculateRho(int[] N_CF, int sumCF, double mu, double sumMu)
	{
		System.out.println( "Calculating Rho..." );
		int numClasses = N_CF.length;

		double[] Rho = new double[numClasses];
		for(int c=0 ; c<numClasses ; c++)
		{
			double value = (N_CF[c] + mu) / (sumCF + sumMu);
			Rho[c] = value;
		}
		return Rho;
	}

	/**
	 * Counts the topic assigned to each word, then smooths the counts; for example, topics 0, 0, 1
	 * with alpha 0.5 and sumAlpha 1 give 2.5/4 = 0.625 and 1.5/4 = 0.375. A null document returns
	 * all zeros, and every topic must be below numTopics.
	 */
	public static double[] calculateTopicDist(TMDocument doc, int numTopics, double alpha, double sumAlpha)
	{
		double topicDist[] = new double[numTopics];
		if(doc==null) return topicDist;
		int sum = 0;
		for(Iterator<TMWord> iter = doc.getWords().iterator() ; iter.hasNext() ; sum++)
			topicDist[iter.next().getTopic()]++;
		for(int t=0 ; t<numTopics ; t++)
			topicDist[t] = (topicDist[t] + alpha) / (sum + sumAlpha);
		return topicDist;
	}
}
