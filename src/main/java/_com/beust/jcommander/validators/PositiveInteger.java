package _com.beust.jcommander.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

public class PositiveInteger implements IParameterValidator {
  public PositiveInteger() {
    throw new Error("Unresolved compilation problem: \n\tThe declared package \"com.beust.jcommander.validators\" does not match the expected package \"_com.beust.jcommander.validators\"\n");
  }

  public void validate(String name, String value) throws ParameterException {
    throw new Error("Unresolved compilation problem: \n");
  }
}
