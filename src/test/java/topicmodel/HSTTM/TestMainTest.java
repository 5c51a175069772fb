/*
 * Runs topicmodel.HSTTM.Test.main with standard output captured and checks that it prints an
 * OptionalDouble of 11/3.
 */
package topicmodel.HSTTM;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;


class TestMainTest {
	@org.junit.jupiter.api.Test
	void printsAverageOfFirstThree() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			topicmodel.HSTTM.Test.main(new String[0]);
		} finally {
			// Restored in finally so that a throwing main does not leave output redirected.
			System.setOut(old);
		}
		assertEquals("OptionalDouble[3.6666666666666665]", out.toString().trim());
	}
}
