/*
 * Turns JSON morpheme records into N_Morp objects, one at a time or for a whole array at once.
 */
package ndoc;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class N_Morp {
	
	public int id;
	public String lemma;
	public String type;
	public int position;
	
	/**
	 * The keys id, lemma, type and position are required; a missing key or wrong type makes the
	 * org.json getter throw.
	 */
	public N_Morp(JSONObject jsonMorp) throws Exception {
		id = jsonMorp.getInt("id");
		lemma = jsonMorp.getString("lemma");
		type = jsonMorp.getString("type");
		position = jsonMorp.getInt("position");
	}
	
	/**
	 * Keeps array order and returns an empty list for an empty array.
	 */
	public static Vector<N_Morp> getMorpList(JSONArray jsonArrayMorp) throws Exception {
		Vector<N_Morp> morpList = new Vector<N_Morp>();
		for (int i = 0; i < jsonArrayMorp.length(); i++)
			morpList.add( new N_Morp( jsonArrayMorp.getJSONObject(i)) );
		return morpList;
	}
}
