/*
 * Gives script loading a static method to pass caught I/O exceptions to.
 */
package unnamed;

public class ErrorLogger {
    public static final void logException(Exception e) {
    }
}
