/*
 * Checks that PositiveInteger accepts zero and rejects -1 with a ParameterException whose message
 * names both the option and the value, and that NoValidator and NoValueValidator accept any input,
 * null included.
 */
package _com.beust.jcommander.validators;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.beust.jcommander.ParameterException;

class ValidatorsTest {
	@Test
	void positiveIntegerRejectsNegativesOnly() {
		new PositiveInteger().validate("-n", "0");
		ParameterException e = assertThrows(ParameterException.class, () -> new PositiveInteger().validate("-n", "-1"));
		assertTrue(e.getMessage().contains("-n") && e.getMessage().contains("-1"));
		new NoValidator().validate("-x", "anything");
		new NoValueValidator<Object>().validate("-x", null);
	}
}
