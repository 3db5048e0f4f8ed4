/*
 * When installed as a thread's uncaught-exception handler, logs any exception escaping that thread
 * as an error, with its stack trace.
 */
package eu.prinotra.ab_print;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("unhandled exception", e);
	}

}
