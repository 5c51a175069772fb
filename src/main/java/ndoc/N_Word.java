/*
 * Turns JSON word records into N_Word objects, singly or for a whole array.
 */
package ndoc;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class N_Word {
	
	public int id;
	public String text;
	public String type;
	public int begin;
	public int end;
	
	/**
	 * The keys id, text, type, begin and end are required; the org.json getters throw on a missing
	 * key or wrong type.
	 */
	public N_Word(JSONObject json) throws Exception {
		id = json.getInt("id");
		text = json.getString("text");
		type = json.getString("type");
		begin = json.getInt("begin");
		end = json.getInt("end");
	}
	
	/**
	 * Keeps array order, and an empty array yields an empty list.
	 */
	public static Vector<N_Word> getWordList(JSONArray jsonArrayWord) throws Exception {
		Vector<N_Word> wordList = new Vector<N_Word>();
		for (int i = 0; i < jsonArrayWord.length(); i++)
			wordList.add( new N_Word( jsonArrayWord.getJSONObject(i)) );
		return wordList;
	}
}
