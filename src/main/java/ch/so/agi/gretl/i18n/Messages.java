package ch.so.agi.gretl.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Formats the user-facing messages of the tasks from the messages bundle. */
public final class Messages {
    private static final String BUNDLE = "ch.so.agi.gretl.i18n.messages";

    private Messages() {
    }

    /** Looks up key for the locale and fills in the {0}, {1}, ... placeholders with args. */
    public static String format(Locale locale, String key, Object... args) {
        // An unknown key throws MissingResourceException; there is no fallback text.
        String pattern = ResourceBundle.getBundle(BUNDLE, locale).getString(key);
        // MessageFormat formats numbers for the locale, and a single quote in a pattern only
        // prints when it is doubled.
        return new MessageFormat(pattern, locale).format(args);
    }
}
