/*
 * Holds the shared SLF4J logger that the other classes write warnings and startup messages to.
 */
package top.valbenex.cyancodex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 模组通用日志。 */
public final class CyanLog {
    public static final String MOD_ID = "cyancodex";
    public static final Logger LOGGER = LoggerFactory.getLogger("CyanCodex");

    private CyanLog() {
    }
}
