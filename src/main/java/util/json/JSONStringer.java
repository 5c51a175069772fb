package util.json;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * A JSONStringer instance provides a <code>toString</code> method. For
 * example,
 * 
 * <pre>
 * JSONStringer j = new JSONStringer();
 * j.object().key(&quot;JSON&quot;).value(&quot;Hello, World!&quot;).endObject().toString();
 * </pre>
 * 
 * produces the string <code>{"JSON":"Hello, World!"}</code>
 * <p>
 * The first method called must be <code>array</code> or <code>object</code>.
 * There are no methods for adding commas or colons. JSONStringer adds them for
 * you.
 * <p>
 * This can sometimes be easier than using a JSONObject to build a string.
 * 
 */
public class JSONStringer extends JSONWriter {
    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer() {
        // Text builds up in memory, so toString can return all of it once the top-level value is
        // closed.
        super(new StringWriter());
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the
     * JSONStringer instance. It will return <code>null</code> if there was a
     * problem in the construction of the string.
     * 
     * @return The JSON text.
     */
    public String toString() {
        // Mode 'd' means the outermost array or object has ended. A text still open or broken
        // yields null rather than partial JSON.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
