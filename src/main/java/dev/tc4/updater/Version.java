/*
 * Release version of three or four dot-separated integers, ordered part by part. Exactly three
 * parts count as stable, so a fourth part marks a non-stable release.
 */
package dev.tc4.updater;

import java.util.Arrays;
import java.util.List;

public record Version(List<Integer> parts) implements Comparable<Version> {
    public static Version parse(String text) {
        // Two parts, five parts or letters are rejected. A part too large for an int makes
        // Integer.valueOf throw NumberFormatException, which is also an IllegalArgumentException.
        if (!text.matches("\\d+(\\.\\d+){2,3}")) throw new IllegalArgumentException("Invalid version: " + text);
        return new Version(Arrays.stream(text.split("\\.")).map(Integer::valueOf).toList());
    }

    public boolean stable() { return parts.size() == 3; }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.min(parts.size(), other.parts.size()); i++) {
            int order = parts.get(i).compareTo(other.parts.get(i));
            if (order != 0) return order;
        }
        // When one version is a prefix of the other, the shorter one sorts first, so 4.2.4 <
        // 4.2.4.1.
        return Integer.compare(parts.size(), other.parts.size());
    }

    @Override
    public String toString() { return String.join(".", parts.stream().map(String::valueOf).toList()); }
}
