/*
 * Copies a throwable's localized message, class name and filtered stack trace into final fields,
 * then recurses on its cause so that the whole cause chain becomes linked ThrowableInfo objects.
 */
package app.purchase;

public class ThrowableInfo
{
	public final String message;
	public final String className;
	public final ThrowableInfo cause;
	public final StackTraceElement [] stackTrace;
	
	
	public ThrowableInfo(final Throwable tr, final StackTraceFilter filter)
	{
		message = tr.getLocalizedMessage();
		className = tr.getClass().getName();
		stackTrace = filter.filterStackTrace(tr.getStackTrace());
		
		final Throwable cause = tr.getCause();
		this.cause = (cause != null) ? new ThrowableInfo(cause, filter) : null;
	}

}
