package util.text;

public class CSV {
	/**
	 * One CSV field: the text in double quotes, with each inner quote doubled.
	 */
	public static String quote(String s) {
		// E.g. a"b becomes "a""b".
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}
}
