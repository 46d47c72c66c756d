/*
 * Three-way update setting with a config-file label per constant. parse accepts the label or the
 * lower-case constant name, and combine merges a channel setting with a major-version setting.
 */
package dev.tc4.updater;

import java.util.Locale;

public enum UpdateMode {
    YES("是"), NO("否"), ASK("询问");

    private final String label;

    UpdateMode(String label) { this.label = label; }

    public String label() { return label; }

    /**
     * A value that is not an equal String matches nothing. For example, a Boolean true throws.
     */
    public static UpdateMode parse(Object value) {
        for (var mode : values())
            if (mode.label.equals(value) || mode.name().toLowerCase(Locale.ROOT).equals(value)) return mode;
        throw new IllegalArgumentException("Invalid update mode: " + value);
    }

    public static UpdateMode combine(UpdateMode channel, UpdateMode major) {
        // NO beats everything, then ASK beats YES. For example, (YES, ASK) gives ASK.
        if (channel == NO || major == NO) return NO;
        return channel == ASK || major == ASK ? ASK : YES;
    }
}
