/*
 * Accepts every name and value: validate has an empty body, so it never throws.
 */
package _com.beust.jcommander.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

/**
  * Used as a default for validation.
  */
public class NoValidator implements IParameterValidator {
  public NoValidator() {
  }

  public void validate(String name, String value) throws ParameterException {
  }
}
