/*
 * Prints the mean of the first three values: OptionalDouble[3.6666666666666665].
 */
package topicmodel.HSTTM;

import java.util.Arrays;

public class Test {

	public static void main(String[] args) {
		double[] c = { 3, 2, 6, 7 };
		double[] a = c.clone();

		System.out.println(Arrays.stream(a).limit(3).average());

	}
}
