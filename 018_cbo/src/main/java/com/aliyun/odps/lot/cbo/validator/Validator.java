package com.aliyun.odps.lot.cbo.validator;

/**
 * Checks one part of a finished plan; a violation is thrown as a {@link ValidationException}.
 */
public interface Validator<T> {

  void validate(T target) throws ValidationException;

  /** A plan the engine must not run; the message tells the user why. */
  class ValidationException extends RuntimeException {
    public ValidationException(String message) {
      super(message);
    }
  }
}
