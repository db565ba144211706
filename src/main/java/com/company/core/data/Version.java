package com.company.core.data;

import com.company.product.util.StringUtils;

import java.util.Arrays;

/**
 * A dotted product version such as "10.1.0.45708", compared part by part as numbers.
 * A point made before versions were recorded has none, and it sorts before every version.
 */
public final class Version {

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    /**
     * An empty value gives a version with no parts, which sorts before every real version. A
     * non-numeric part makes parseInt throw NumberFormatException.
     */
    public static Version parse(String value) {
        if (StringUtils.isEmpty(value)) {
            return new Version(new int[0]);
        }
        return new Version(Arrays.stream(value.trim().split("\\."))
                .mapToInt(Integer::parseInt)
                .toArray());
    }

    /**
     * Negative when this version is older than the other, zero when equal, positive when newer.
     */
    public int compare(String other) {
        int[] that = parse(other).parts;
        for (int i = 0; i < Math.max(parts.length, that.length); i++) {
            // A missing part counts as -1, below any real part, so "10.1" is older than "10.1.0".
            int a = i < parts.length ? parts[i] : -1;
            int b = i < that.length ? that[i] : -1;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }
}
