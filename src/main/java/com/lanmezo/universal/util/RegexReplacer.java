/*
 * Replaces every match of a pattern with text that a callback computes for each match, rather than
 * one fixed replacement.
 */
package com.lanmezo.universal.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexReplacer {

    public interface MatchReplacement {
        @Nullable
        String replacement(@NonNull Matcher matcher);
    }

    @NonNull
    public static String replaceAll(@NonNull String input, @NonNull Pattern pattern, @NonNull MatchReplacement replacer) {
        Matcher matcher = pattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String replacement = replacer.replacement(matcher);
            if (replacement == null) {
                // A null replacement deletes the match.
                replacement = "";
            }
            // quoteReplacement keeps "$" and "\" in the returned text literal instead of reading
            // them as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
