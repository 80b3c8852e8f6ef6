package unnamed;

/**
 * Used as the store target that receives a finished expression's value.
 */
public interface IntCallback {
   // Receives a single integer value.
   void apply(int value);
}
