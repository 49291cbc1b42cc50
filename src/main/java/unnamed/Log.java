/*
 * Logging entry points whose bodies are all empty, so every call discards its arguments.
 */
package unnamed;

public class Log {
   public static void logException(Exception exception) {
   }

   public static void log(String message) {
   }

   public static void logLong(String message, long value) {
   }

   public static void logPair(String message, String detail) {
   }
}
