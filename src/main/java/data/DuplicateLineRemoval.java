/*
 * Copies a text file to another, writing each distinct line once at its first occurrence, in input
 * order.
 */
package data;

import java.util.TreeSet;

import util.io.BufferedFileReader;
import util.io.PrintFileWriter;

/**
 * 파일 내에서 중복된 라인을 삭제한다.
 */
public class DuplicateLineRemoval {

	public static void main(String[] args) throws Exception {
		BufferedFileReader inFile = new BufferedFileReader("d:/research/lmi/test/aspect/asp_eval_set-cosmetic.txt");
		PrintFileWriter outFile = new PrintFileWriter("d:/research/lmi/test/aspect/asp_eval_set-cosmetic-ref.txt");
		
		TreeSet<String> dupSet = new TreeSet<String>();

		while(inFile.nextLine()) {
			String line = inFile.readLine();
			// add returns false for a line already seen, so repeats are dropped; the set only
			// tracks membership, while output order follows the input.
			if (dupSet.add(line)) outFile.println(line);			
		}
		
		inFile.close();
		outFile.close();
	
	}
}
