/*
 * Sends info messages through static calls to one SLF4J logger named shincolle, shared by every
 * caller.
 */
package com.brirera.shincolle.utility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's log.
 */
public final class LogHelper {
    private static final Logger LOG = LoggerFactory.getLogger("shincolle");

    private LogHelper() {}

    public static void info(String message) {
        LOG.info(message);
    }
}
