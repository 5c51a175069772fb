package _com.beust.jcommander.validators;

import com.beust.jcommander.IValueValidator;
import com.beust.jcommander.ParameterException;

/**
  * Used as a default for value validation.
  */
public class NoValueValidator<T> implements IValueValidator<T> {
  public NoValueValidator() {
  }

  public void validate(String name, T value) throws ParameterException {
  }
}
