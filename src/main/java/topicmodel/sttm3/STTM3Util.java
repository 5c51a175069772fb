/*
 * Assigns each document a latent class with a trained STTM3 model, estimates per-document topic
 * distributions, and supplies the smoothed estimators that turn count tables into model
 * parameters. likelihood reads the Phi, Pi and Theta CSV files and the sequence, document-list and
 * bag-of-sentences files from one results directory. It Viterbi-decodes a class for every document
 * in each sequence, then counts topics per word by ML or sampling and writes a class map and a
 * topic-distribution CSV. The calculate methods share no state; each adds a prior to counts and
 * divides by the prior-smoothed total.
 */
package topicmodel.sttm3;

import java.io.File;
import java.util.TreeMap;
import java.util.Vector;

import topicmodel.util.TMDocument;
import topicmodel.util.TMWord;

import util.io.BufferedFileReader;
import util.io.PrintFileWriter;
import util.matrix.DoubleMatrix;
import util.matrix.IntegerMatrix;

/**
 * Utilities for STTM3 models
 * 
 */

public class STTM3Util {
  
  /**
   * Arguments in order: results directory, model file prefix, mode suffix used in input and output
   * file names, inference approach ("ml" or "sampling"), and whether to add alpha smoothing.
   */
  public static void main(String[] args) throws Exception {
    STTM3Util.likelihood(args[0], args[1], args[2], args[3], Boolean.parseBoolean(args[4]));
  }

  public static void likelihood(String resultsDirectoryStr_STTM3, 
      String filePrefix, String likelihoodCalculatingMode, 
      String inferenceApproachStr, boolean addAlphaSmooth) throws Exception {
    
    // Input model file prefix
    String inputFilePrefix_STTM3 = resultsDirectoryStr_STTM3 + "/" + filePrefix;
    String inputPhiFilePath_STTM3 = inputFilePrefix_STTM3 + "-Phi.csv";
    String inputPiFilePath_STTM3 = inputFilePrefix_STTM3 + "-Pi.csv";
    String inputThetaFilePath_STTM3 = inputFilePrefix_STTM3 + "-Theta.csv";

    // Input list file of sequences
    String inputSeqsFilePath = resultsDirectoryStr_STTM3 + "/seqs-" + 
        likelihoodCalculatingMode + ".txt";

    // Input file of sentences
    String inputBagOfSentencesFilePath = resultsDirectoryStr_STTM3 + 
        "/BagOfSentences" + "-" + likelihoodCalculatingMode + ".txt";

    // Input file listing document names
    String inputDocumentListFilePath = resultsDirectoryStr_STTM3 + 
        "/DocumentList" + "-" + likelihoodCalculatingMode + ".txt";

    // Output file of topic distributions
    String outputDTThetaFilePath = inputFilePrefix_STTM3 + 
        "-DocTopicDist" + "-" + likelihoodCalculatingMode + ".csv";

    // Output file of class numbers of documents
    String outputClassifedDocumentsFilePath = inputFilePrefix_STTM3 + 
        "-DocClassMap" + "-" + likelihoodCalculatingMode + ".txt";

    // Only the topic-distribution output is checked, and an existing one stops the run before any
    // file is read or written.
    if (new File(outputDTThetaFilePath).exists()) {
      System.err.println("Warning: Already exists: " + outputDTThetaFilePath);
      return;
    }

    // Get alpha value (hyperparameter)
    double alpha = Double.valueOf(filePrefix.replaceAll(".*-A(?=[\\d.Ee]+)", "")
        .replaceAll("^([\\d.]+([Ee]-?\\d+)?).*", "$1"));
    // alpha is the number after the last "-A" in the prefix, with an optional exponent, so a
    // prefix ending in "-A0.1-B0.01" gives 0.1.
    System.out.println("Alpha: " + alpha);

    // Get STTM3 model’s Phi
    BufferedFileReader br_Phi = new BufferedFileReader(inputPhiFilePath_STTM3);
    // The Phi header has one leading column plus one per topic; each later row is a word, and its
    // last numTopics fields are read, so the row index is the word index used in the bag file.
    int numTopics = br_Phi.readLine().split(",").length - 1;
    
    // Load the file content in the Vector<String>
    Vector<String> strings_Phi = new Vector<String>();
    while (br_Phi.nextLine())
      strings_Phi.add(br_Phi.readLine());
    br_Phi.close();
    
    // Initialize Phi
    DoubleMatrix Phi = new DoubleMatrix(strings_Phi.size(), numTopics);
    
    // Set the Phi matrix
    for (int w = 0; w < strings_Phi.size(); w++) {
      String[] tokens = strings_Phi.get(w).split(",");
      for (int t = tokens.length - numTopics, k = 0; t < tokens.length; 
          t++, k++) 
        Phi.setValue(w, k, Double.valueOf(tokens[t]));
    }
    
    // Get STTM3 model’s Pi
    BufferedFileReader br_Pi = new BufferedFileReader(inputPiFilePath_STTM3);
    // The Pi header has a leading and a trailing column around one column per class; a second line
    // is skipped, then row w holds transitions from class w and fields 1 through length-2 are the
    // target classes.
    int numClasses = br_Pi.readLine().split(",").length - 2;
    
    // Initialize Pi
    DoubleMatrix Pi = new DoubleMatrix(numClasses, numClasses);

    // Set the Pi matrix
    br_Pi.readLine();
    for (int w = 0; br_Pi.nextLine(); w++) {
      String[] tokens = br_Pi.readLine().split(",");
      for (int c = 1; c < tokens.length - 1; c++) 
        Pi.setValue(w, c - 1, Double.valueOf(tokens[c]));
    }
    br_Pi.close();
    
    // Get STTM3 model’s Theta
    BufferedFileReader br_Theta = new BufferedFileReader(inputThetaFilePath_STTM3);
    // The Theta header is skipped; row c gives class c and its first field is dropped, leaving one
    // value per topic.
    br_Theta.readLine();

    // Initialize Theta
    DoubleMatrix Theta = new DoubleMatrix(numClasses, numTopics);

    // Set the Theta matrix
    for (int c = 0; br_Theta.nextLine(); c++) {
      String[] tokens = br_Theta.readLine().split(",");
      for (int t = 1; t < tokens.length ; t++) 
        Theta.setValue(c, t - 1, Double.valueOf(tokens[t]));
    }
    br_Theta.close();

    // Get list of sequences
    TreeMap<String, Vector<String>> seqMap = 
        new TreeMap<String, Vector<String>>();
    Vector<String> seqNames = new Vector<String>();
    BufferedFileReader br_seqs = new BufferedFileReader(inputSeqsFilePath);
    // Each line is tab-separated: the sequence name, then the document names in sequence order.
    while (br_seqs.nextLine()) {
      Vector<String> seq = new Vector<String>();
      String[] tokens = br_seqs.readLine().split("\t");
      for (int i = 1; i < tokens.length; i++) 
        seq.add(tokens[i]);
      seqMap.put(tokens[0], seq);
      seqNames.add(tokens[0]);
    }
    br_seqs.close();
    
    // Get list of docs
    TreeMap<String, Vector<Integer>> docMap = 
        new TreeMap<String, Vector<Integer>>();
    Vector<String> docNames = new Vector<String>();
    BufferedFileReader br_d = 
        new BufferedFileReader(inputDocumentListFilePath);
    BufferedFileReader br_bag = 
        new BufferedFileReader(inputBagOfSentencesFilePath);
    // DocumentList and BagOfSentences are read in lockstep, so line i of the bag belongs to
    // document i; its whitespace-split tokens are word indices into Phi, and empty tokens from
    // repeated spaces are skipped.
    while (br_d.nextLine()) {
      Vector<Integer> doc = new Vector<Integer>();
      String docName = br_d.readLine();
      String[] tokens = br_bag.readLine().split("[\\s]");
      for (int i = 0; i < tokens.length; i++)
        if (!tokens[i].isEmpty())
          doc.add(Integer.valueOf(tokens[i]));
      docMap.put(docName, doc);      
      docNames.add(docName);
    }
    br_d.close();
    br_bag.close();
    
    TreeMap<String, Integer> classifiedDocs = 
        new TreeMap<String, Integer>();
    
    TreeMap<String, double[]> docTopicDists = 
        new TreeMap<String, double[]>();
    
    for (String seqName: seqNames) {
      Vector<String> seq = seqMap.get(seqName);
      
      // Viterbi decoding of the class sequence
      double[][] maxLogProbs = new double[seq.size()][numClasses];
      int[][] backpointers = new int[seq.size()][numClasses];      
      // Emission score for a document under a class is the sum over its words of log(sum over
      // topics of Theta[class][topic] * Phi[word][topic]); a document absent from docMap is
      // skipped.
      for (int s = 0; s < seq.size(); s++) {
        Vector<Integer> doc = docMap.get(seq.get(s));
        if (doc == null)
          continue;
        for (int latterClassNo = 0; latterClassNo < numClasses; 
            latterClassNo++) {
          double logProbs = 0;
          for (int n: doc) {
            double prob = 0;
            for (int topicNum = 0; topicNum < numTopics; topicNum++) 
              prob += Theta.getValue(latterClassNo, topicNum) * 
                  Phi.getValue(n, topicNum);
            logProbs += Math.log(prob);
          }
          
          // For later positions the score of class c is the best previous score plus log
          // Pi[former][c] plus the emission; formerClassNo 0 always seeds the maximum, so the zero
          // in the fresh array is never compared.
          if (s != 0) {
            for (int formerClassNo = 0; formerClassNo < numClasses; 
                formerClassNo++) {
              double tmpLogProb = maxLogProbs[s - 1][formerClassNo] + 
                  Math.log(Pi.getValue(formerClassNo, latterClassNo)) +
                  logProbs;
              if (formerClassNo == 0 || tmpLogProb > 
                  maxLogProbs[s][latterClassNo]) {
                maxLogProbs[s][latterClassNo] = tmpLogProb;
                backpointers[s][latterClassNo] = formerClassNo;
              }
            }
          } else {
            maxLogProbs[s][latterClassNo] = logProbs;
          }
        }
      }
      
      // The classNo == 0 test forces the first class to be taken, so the Double.MIN_VALUE start
      // value never decides the result.
      int bestClassNo = -1;
      {
        double maxProb = Double.MIN_VALUE;
        for (int classNo = 0; classNo < numClasses; classNo++) {
          if (classNo == 0 || maxLogProbs[seq.size() - 1][classNo] > maxProb) {
            maxProb = maxLogProbs[seq.size() - 1][classNo];
            bestClassNo = classNo;
          }
        }
      }

      {
        // Backtrace: the last document gets the best final class, then each earlier document gets
        // the backpointer of the class chosen after it; with three documents and final class 2,
        // backpointers[2][2] gives document 1's class and backpointers[1][that] gives document
        // 0's. A document in several sequences keeps the class from the last one decoded.
        classifiedDocs.put(seq.lastElement(), bestClassNo);
        for (int d = seq.size() - 1; d >= 1; d--) {
          bestClassNo = backpointers[d][bestClassNo];
          classifiedDocs.put(seq.get(d - 1), bestClassNo);
        }
      }
            

      for (String docName: seq) {
        Vector<Integer> doc = docMap.get(docName);      
        if (doc == null)
          continue;        
        int classNo = classifiedDocs.get(docName);
        double[] docTopicDist = new double[numTopics];

        // Maximum-Likelihood (ML) estimation
        if (inferenceApproachStr.equals("ml")) {
          // Each word adds one count to the topic that maximizes Theta[class][topic] *
          // Phi[word][topic]; ties keep the lower topic.
          for (int n: doc) {
            int bestTopicNum = -1;
            {
              double maxProb = -1;
              for (int topicNum = 0; topicNum < numTopics; topicNum++) {
                double prob = Theta.getValue(classNo, topicNum) * 
                    Phi.getValue(n, topicNum);
                if (topicNum == 0 || prob > maxProb) {
                  maxProb = prob;
                  bestTopicNum = topicNum;
                }
              }
            }
            docTopicDist[bestTopicNum]++;
          }
        }
        
        // Sampling (simple implementation)
        else if (inferenceApproachStr.equals("sampling")) {
          for (int wordIndex = 0; wordIndex < doc.size(); wordIndex++) {
            double[] probTable = new double[numTopics];
            double sumOfProbs = 0;
            for (int t = 0; t < numTopics; t++) {
              probTable[t] = Theta.getValue(classNo, t) * 
                  Phi.getValue(doc.get(wordIndex), t);
              sumOfProbs += probTable[t];
            }
            // Inverse-CDF draw: with weights 0.2, 0.6 and 0.2 and a threshold of 0.5, the running
            // sum first reaches 0.5 at topic 1, which gets the count.
            double thresholdProb = Math.random() * sumOfProbs;            
            double runningSumOfProbs = 0;
            for (int t = 0; t < numTopics; t++) {
              runningSumOfProbs += probTable[t];
              if (thresholdProb <= runningSumOfProbs) {
                docTopicDist[t] += 1;
                break;
              }
            }
          }
        }
                
        // With smoothing, 3 of 10 words in a topic, alpha 0.1 and 5 topics give (3 + 0.1) / (10 +
        // 0.5), about 0.295; without it an empty document keeps zeros.
        for (int t = 0; t < numTopics; t++) {
          if (addAlphaSmooth) 
            docTopicDist[t] = (docTopicDist[t] + alpha) / 
              (doc.size() + alpha * numTopics);
          else if (doc.size() > 0)
            docTopicDist[t] = docTopicDist[t] / doc.size();
        }
        
        docTopicDists.put(docName, docTopicDist);
      }
    }

    PrintFileWriter pw_classifiedDocs = 
        new PrintFileWriter(outputClassifedDocumentsFilePath);    
    // Rows follow DocumentList order; a document never decoded in any sequence prints "null" as
    // its class, since the map lookup returns null.
    for (String docName: docNames)
      pw_classifiedDocs.println(docName + "\t" + classifiedDocs.get(docName));
    pw_classifiedDocs.close();
    
    PrintFileWriter pw_docTopic = 
        new PrintFileWriter(outputDTThetaFilePath);
    // The header starts with an empty cell for the document-name column, then T0 to
    // T(numTopics-1).
    for (int t = 0; t < numTopics; t++)
      pw_docTopic.print(",T" + t);
    pw_docTopic.println();
    for (String docName: docNames) {
      // Documents never placed in a sequence have no distribution here and get no row
      if (!docTopicDists.containsKey(docName))
        continue;
      pw_docTopic.print(docName);
      double[] probs = docTopicDists.get(docName);
      for (int t = 0; t < numTopics; t++)
        pw_docTopic.print("," + probs[t]);
      pw_docTopic.println();
    }
    pw_docTopic.close();    
  }
    
  /**
   * Returns a topic-by-word matrix: (count + beta) / (topic total + sumBeta); a count of 3 with
   * beta 0.01, topic total 100 and sumBeta 10 gives 3.01 / 110, about 0.0274.
   */
  public static DoubleMatrix calculatePhi(IntegerMatrix N_TW, int[] sumTW, 
      double beta, double sumBeta) {
    System.out.println("Calculating Phi...");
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
   * Returns a class-by-topic matrix, each entry (count + alpha) / (class total + sumAlpha), so a
   * class with no counts gets alpha / sumAlpha for every topic.
   */
  public static DoubleMatrix calculateTheta(IntegerMatrix N_CT, int[] sumCT, 
      double alpha, double sumAlpha) {
    System.out.println("Calculating Theta...");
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
   * Returns one action-by-class matrix per source class c1, normalizing each row by sumCAC[c1][a];
   * the number of actions is taken from the first matrix, and firstElement throws on an empty
   * vector.
   */
  public static  Vector<DoubleMatrix> calculatePi(Vector<IntegerMatrix> 
      N_CAC, int[][] sumCAC, double gamma, double sumGamma) {
    System.out.println("Calculating Pi...");
    int numClasses = N_CAC.size();
    int numActions = N_CAC.firstElement().getNumRows();
    Vector<DoubleMatrix> Pi = new Vector<DoubleMatrix>();
    for (int c1 = 0; c1 < numClasses; c1++) {
      Pi.add(new DoubleMatrix(numActions, numClasses));
      for (int a = 0; a < numActions; a++) {
        for (int c2 = 0; c2 < numClasses; c2++) {
          double value = (N_CAC.get(c1).getValue(a, c2) + gamma) / 
              (sumCAC[c1][a] + sumGamma);
          Pi.get(c1).setValue(a, c2, value);
        }
      }
    }
    return Pi;
  }

  /**
   * Each action row gets its own per-class prior eta[c]: with counts 2 and 0, eta 1 and 1, row
   * total 2 and sumEta 2, the row becomes 0.75 and 0.25.
   */
  public static double[][] calculateLambda(int[][] N_0AC, int[] sum0AC, 
      double[] eta, double sumEta) {
    System.out.println("Calculating Lambda...");
    int numActions = N_0AC.length;
    int numClasses = N_0AC[0].length;    
    double[][] Lambda = new double[numActions][numClasses];
    for (int a = 0; a < numActions; a++) {
      for (int c = 0; c < numClasses; c++) {
        double value = (N_0AC[a][c] + eta[c]) / 
            (sum0AC[a] + sumEta);
        Lambda[a][c] = value;
      }
    }
    return Lambda;
  }
  
  /**
   * Each class gets (count + mu) / (total + sumMu); counts 5 and 3 with mu 1 and sumMu 2 give 0.6
   * and 0.4.
   */
  public static double[] calculateRho(int[] N_CF, int sumCF, 
      double mu, double sumMu) {
    System.out.println("Calculating Rho...");
    int numClasses = N_CF.length;
    double[] Rho = new double[numClasses];
    for (int c = 0; c < numClasses; c++) {
      double value = (N_CF[c] + mu) / (sumCF + sumMu);
      Rho[c] = value;
    }
    return Rho;
  }
  
  /**
   * A null document yields all zeros without smoothing; otherwise each word's assigned topic is
   * counted and smoothed, so four words split two and two over two topics with alpha 0.5 and
   * sumAlpha 1 give 0.5 each.
   */
  public static double[] calculateTopicDist(TMDocument doc, int numTopics, 
      double alpha, double sumAlpha) {
    double[] topicDist = new double[numTopics];
    if (doc == null)
      return topicDist;
    int sum = 0;
    for (TMWord tmWord: doc.getWords()) {
      topicDist[tmWord.getTopic()]++;
      sum++;
    }
    for (int t = 0; t < numTopics; t++)
      topicDist[t] = (topicDist[t] + alpha) / (sum + sumAlpha);
    return topicDist;
  }
}
