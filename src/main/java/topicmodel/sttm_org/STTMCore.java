package topicmodel.sttm_org;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.util.TMDocument;

import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

public class STTMCore {
	
	private int numUniqueWords;				// number of unique words
	private int numTopics;					// number of topics
	private int numClasses;					// number of classes
	private int numThreads;
	private int numRealIterations;
	
	private List<String> wordList;			// word list
	private List<String> docList;			// document list

	private int numProbWords;

	private double alpha;
	private double sumAlpha;
	private double beta;
	private double sumBeta;
	private double gamma;
	private double sumGamma;
	
	private double symmEta;
	private double[] eta;
	private double sumEta;
	
	public DoubleMatrix Phi;
	public DoubleMatrix Theta;
	public DoubleMatrix Pi;
	public double[] lambda;
	public double[] rho;

	public double[] rho0;
	public double[] rho1;
	
	public Vector<Integer> initClasses;
	public Vector<Integer> finalClasses;
	public Vector<Integer> posClasses;
	public Vector<Integer> negClasses;
	
	private IntegerMatrix N_CT;	// C x T matrix	// # of ST[c][t]
	private IntegerMatrix N_TW;	// T x W matrix	// # of TW[t][w]
	private IntegerMatrix N_CC;	// C x C matrix	// # of S[c][c']	
	private int[] N_0C;							// # of S[0][c]
	private int[] sumCT;						// \sum_i ST[][i]
	private int[] sumTW;						// \sum_i TW[][i]
	private int[] sumCC;						// \sum_i S[][i]
	private int sum0C;						// \sum_i S[0][i]
	private int sumCF;				// \sum_i R
	
	private Map<String, TMDocument> documents;
	private TreeMap<String, Vector<TMDocument>> docSeqs;
	private TreeMap<String, Integer> seqLabels;
	
	public static void main(String[] args) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public STTMCore(int numTopics, int numThreads,
		Vector<Integer> initClasses, Vector<Integer> finalClasses,
		Vector<Integer> posClasses, Vector<Integer> negClasses,
		List<String> wordList, List<String> docList, 
		Map<String, TMDocument> documents, 
		TreeMap<String, Vector<TMDocument>> docSeqs, TreeMap<String, Integer> seqLabels,
		double alpha, double beta, double gamma, double symmEta) {
		throw new Error("Unresolved compilation problems: \n\tThe import topicmodel.sttm cannot be resolved\n\tThe import topicmodel.sttm cannot be resolved\n");
	}
	
	public void initialization() { throw new Error("Unresolved compilation problem: \n"); }
	
	public void gibbsSampling(int numIterations, int numBurnin, int sampleLag, String modelFile) throws Exception { throw new Error("Unresolved compilation problem: \n"); }
	
	private void sampleTopic(TMDocument doc) { throw new Error("Unresolved compilation problem: \n"); }
	
	private void sampleClass(List<TMDocument> sequence, Integer oldClass) { throw new Error("Unresolved compilation problem: \n"); }
	
	public void generateOutputFiles(String inputPrefix) throws Exception { throw new Error("Unresolved compilation problem: \n"); }

	private class STTMCoreThread extends Thread {
		private int threadId;
		
		public STTMCoreThread(int threadId) { throw new Error("Unresolved compilation problems: \n\tThe import topicmodel.sttm cannot be resolved\n\tThe import topicmodel.sttm cannot be resolved\n"); }
		
		@Override
		public void run() { throw new Error("Unresolved compilation problem: \n"); }

	}

}
