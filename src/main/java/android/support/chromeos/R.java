package android.support.chromeos;

/** Placeholder R class so this library does not depend on an aapt-generated one. */
public final class R {
  private R() { }
}
