/*
 * Checks that JSONStringer yields text only once its outermost value is closed.
 */
package util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class JSONStringerTest {
	@Test
	void buildsTextOnlyOnceClosed() {
		assertEquals("{\"JSON\":\"Hello, World!\"}", new JSONStringer().object().key("JSON").value("Hello, World!").endObject().toString());
		JSONStringer open = new JSONStringer();
		open.array().value(1);
		// The array is still open, so toString returns null rather than partial text.
		assertNull(open.toString());
	}
}
