package android.support.chromeos;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Common status code constants. */
public final class Constants {
  /** Return codes for the method calls. */
  @IntDef({
      // Lint checks these values only at compile time because retention is SOURCE. Every error is
      // negative, so methods that return a count or a bit field can still report failure below
      // zero.
      Constants.ERROR_FUNCTION_NOT_AVAILABLE,
      Constants.ERROR_FUNCTION_NOT_IMPLEMENTED,
      Constants.ERROR_INCORRECT_PLATFORM,
      Constants.ERROR_INVALID_OPTION,
      Constants.ERROR_REMOTE_EXCEPTION,
      Constants.ERROR_UNSUPPORTED_DISPLAY_ID,
      Constants.SUCCESS
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface StatusCode { }

  // Success.
  public static final int SUCCESS = 0;
  // Failure caused by the device's platform incompatibility.
  public static final int ERROR_INCORRECT_PLATFORM = -1;
  // Failure caused by the function unavailability.
  public static final int ERROR_FUNCTION_NOT_AVAILABLE = -2;
  // Failure caused by the remote side's internal error.
  public static final int ERROR_REMOTE_EXCEPTION = -3;
  // Failure caused by the unimplemented function on the host side.
  public static final int ERROR_FUNCTION_NOT_IMPLEMENTED = -4;
  // Failure caused by not recognizing the display ID.
  public static final int ERROR_UNSUPPORTED_DISPLAY_ID = -5;
  // Failure caused by an invalid option.
  public static final int ERROR_INVALID_OPTION = -6;

  /**
   * Holds only constants and is never instantiated.
   */
  private Constants() { }
}
