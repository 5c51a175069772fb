/*
 * Concatenates text files into one output file. mergeDir appends every file in a directory,
 * reading each as UTF-8 and writing EUC-KR, while mergeFiles does the same for an explicit path
 * list with default encodings.
 */
package data;

import java.io.File;

import util.io.BufferedFileReader;
import util.io.PrintFileWriter;

/**
 * Merges text files into a single file.
 */
public class FileMerge {
	public static void main(String[] args) throws Exception {
		mergeDir();
	}
	
	public static void mergeDir() throws Exception {
		String inDir = "d:/data/navermovie_test/review";
		String outPath = "d:/data/navermovie_test/reviews.txt";
		PrintFileWriter outFile = new PrintFileWriter(outPath, "euc-kr");
		BufferedFileReader inFile;
		// File.list gives names in no guaranteed order, so the order of files within the merged
		// output can vary; each input is closed before the next is opened.
		for (String fileName : new File(inDir).list()) {
			System.err.println(inDir + "/" + fileName);
			inFile = new BufferedFileReader(inDir + "/" + fileName, "utf8");
			while(inFile.nextLine()) outFile.println(inFile.readLine());
			inFile.close();
		}
		outFile.close();
	}
	
	public static void mergeFiles() throws Exception {
		String[] inPaths = {};
		String outPath = "";
		PrintFileWriter outFile = new PrintFileWriter(outPath);
		BufferedFileReader inFile;
		for (String inPath : inPaths) {
			System.err.println(inPath);
			inFile = new BufferedFileReader(inPath);
			while(inFile.nextLine()) outFile.println(inFile.readLine());
			inFile.close();
		}
		outFile.close();
	}
}
