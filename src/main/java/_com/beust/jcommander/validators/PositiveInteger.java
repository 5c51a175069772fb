/*
 * Rejects a parameter whose value parses to a negative int; zero passes, since only n < 0 throws
 * ParameterException.
 */
package _com.beust.jcommander.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

public class PositiveInteger implements IParameterValidator {
  public PositiveInteger() {
  }

  public void validate(String name, String value) throws ParameterException {
    int n = Integer.parseInt(value);
    if (n < 0) {
      throw new ParameterException("Parameter " + name + " should be positive (found " + value + ")");
    }
  }
}
