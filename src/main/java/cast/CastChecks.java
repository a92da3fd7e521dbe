package cast;

public abstract class CastChecks {
  public static void assertNull(Object object) {
      // Fails unless the object is null
      if (object != null) {
          // Thrown without a message, and the object's actual type plays no part.
          throw new ClassCastException();
      }
  }
}
