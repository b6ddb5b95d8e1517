/*
 * Abbreviates a count: below 1000 it is returned as plain digits; otherwise it is scaled by a
 * power of 1000 and given a letter, so 1500 gives "1.5 k".
 */
package com.ralrelin.digitokiql.model;

public class NumberWithSuffix {
    public static String withSuffix(long count) {
        if (count < 1000) return "" + count;
        int exp = (int) (Math.log(count) / Math.log(1000));
        // Keeps 999999 from printing "1000.0 k"; it becomes "1.0 M".
        if (count / Math.pow(1000, exp) >= 999.95) exp++;
        return String.format("%.1f %c",
                count / Math.pow(1000, exp),
                "kMGTPE".charAt(exp-1));
    }
}
