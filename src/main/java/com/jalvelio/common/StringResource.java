/*
 * Looks up text by key, and fills placeholders in that text with arguments.
 */
package com.jalvelio.common;

public interface StringResource {
    String getString(String key);

    String format(String key, Object... args);
}
