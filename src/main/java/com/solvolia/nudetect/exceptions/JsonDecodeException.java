package com.solvolia.nudetect.exceptions;

/** Thrown when JSON cannot be decoded. */
public class JsonDecodeException extends Exception {

  /** @param cause The cause. */
  public JsonDecodeException(Throwable cause) {
    super(cause);
  }

  /** @param message The message. */
  public JsonDecodeException(String message) {
    super(message);
  }
}
