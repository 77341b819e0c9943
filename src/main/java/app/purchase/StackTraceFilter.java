package app.purchase;

/**
 * Picks the stack frames a crash report keeps.
 */
public interface StackTraceFilter {
   StackTraceElement[] filterStackTrace(StackTraceElement[] trace);
}
