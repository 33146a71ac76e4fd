/*
 * Holds the shared SLF4J logger, named Fastlate, for the common code.
 */
package dev.jalravan.fastlate.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Fastlate {
    public static final Logger LOGGER = LoggerFactory.getLogger("Fastlate");

    private Fastlate() {
    }
}
