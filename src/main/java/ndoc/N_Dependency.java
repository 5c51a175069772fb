/*
 * Turns one JSON dependency record into an N_Dependency object, and turns a JSON array of such
 * records into a list of them.
 */
package ndoc;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class N_Dependency {
	
	public int id;
	public String text;
	public int head;
	public String label;
	public Vector<Integer> mod;
	
	/**
	 * Each key must be present with the right type, or the org.json getters throw; "mod" must be
	 * an array of integers, copied in order.
	 */
	public N_Dependency(JSONObject jsonDependency) throws Exception {
		id = jsonDependency.getInt("id");
		text = jsonDependency.getString("text");
		head = jsonDependency.getInt("head");
		label = jsonDependency.getString("label");
		mod = new Vector<Integer>();
		JSONArray mods = jsonDependency.getJSONArray("mod");
		for (int i = 0; i < mods.length(); i++) 
			mod.add( mods.getInt(i) );
	}
	
	/**
	 * Builds one N_Dependency per array element, keeping array order; an empty array gives an
	 * empty list.
	 */
	public static Vector<N_Dependency> getDependencyList(JSONArray jsonArrayDependency) throws Exception {
		Vector<N_Dependency> depList = new Vector<N_Dependency>();
		for (int i = 0; i < jsonArrayDependency.length(); i++)
			depList.add( new N_Dependency( jsonArrayDependency.getJSONObject(i)) );
		return depList;
	}
}
