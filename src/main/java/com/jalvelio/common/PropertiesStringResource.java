package com.jalvelio.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class PropertiesStringResource implements StringResource {
    // messages.properties in the class path, per locale where one is given
    private final ResourceBundle bundle = ResourceBundle.getBundle("messages");

    @Override
    public String getString(String key) {
        return bundle.getString(key);
    }

    @Override
    public String format(String key, Object... args) {
        // MessageFormat treats a single quote as quoting, so a literal apostrophe in a message
        // must be written twice.
        return MessageFormat.format(getString(key), args);
    }
}
