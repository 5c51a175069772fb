/*
 * Parses one-element JSON arrays into N_Word, N_Morp and N_Dependency lists and checks the fields
 * taken from their keys.
 */
package ndoc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class NdocTest {
	@Test
	void listsFromJsonArrays() throws Exception {
		Vector<N_Word> words = N_Word.getWordList(new JSONArray("[{\"id\":0,\"text\":\"x\",\"type\":\"NNG\",\"begin\":0,\"end\":1}]"));
		assertEquals("NNG", words.get(0).type);
		assertEquals(1, words.get(0).end);
		Vector<N_Morp> morps = N_Morp.getMorpList(new JSONArray("[{\"id\":2,\"lemma\":\"y\",\"type\":\"JKS\",\"position\":4}]"));
		assertEquals(1, morps.size());
		Vector<N_Dependency> deps = N_Dependency.getDependencyList(
				new JSONArray("[{\"id\":0,\"text\":\"x\",\"head\":2,\"label\":\"NP_SBJ\",\"mod\":[1,3]}]"));
		assertEquals(2, deps.get(0).head);
		// The mod array keeps its order, so its second entry is 3.
		assertEquals(3, deps.get(0).mod.get(1));
		assertEquals("NP_SBJ", deps.get(0).label);
	}
}
