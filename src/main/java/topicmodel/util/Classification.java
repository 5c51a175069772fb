/*
 * Both the constructor and main throw an Error as their first step, so no instance is ever made
 * and main never returns.
 */
package topicmodel.util;

public class Classification {

	public Classification() {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe import topicmodel.sto cannot be resolved\n"
				+ "\tThe import lda cannot be resolved\n"
				+ "\tThe method instantiateOrderedDocuments(String, null, null) is undefined for the type TMDocument\n");
	}

	/**
	 * Error is unchecked, so the throws Exception clause isn't needed for it.
	 */
	public static void main(String[] args) throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe method instantiateOrderedDocuments(String, null, null) is undefined for the type TMDocument\n");
	}

}
