package _com.beust.jcommander.validators;

import com.beust.jcommander.IValueValidator;
import com.beust.jcommander.ParameterException;

/**
  * Used as a default for value validation.
  */
public class NoValueValidator<T> implements IValueValidator<T> {
  public NoValueValidator() {
    throw new Error("Unresolved compilation problem: \n\tThe declared package \"com.beust.jcommander.validators\" does not match the expected package \"_com.beust.jcommander.validators\"\n");
  }

  public void validate(String name, T value) throws ParameterException {
    throw new Error("Unresolved compilation problem: \n");
  }
}
