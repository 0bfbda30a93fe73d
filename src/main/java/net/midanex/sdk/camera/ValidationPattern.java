/*
 * Precompiled regular expressions for identifiers, tokens, PINs and names. The matches method
 * requires the whole string to fit the pattern. Null input passes only for the entries built as
 * nullable, DISPLAY_NAME and HASH.
 */
package net.midanex.sdk.camera;

import java.util.regex.Pattern;

public enum ValidationPattern {

    APP_ID("[a-zA-Z0-9]{0,128}"),
    UID("[^&\"#%?, ]{3,128}"),
    DISPLAY_NAME("[^\"'<>:]{0,128}", true),
    TOKEN("[a-fA-F0-9]{0,128}"),
    PIN("[0-9]{6}"),
    SUFFIX("[a-zA-Z0-9]{1,128}"),
    MPID("[a-zA-Z0-9]{30}"),
    HASH("[a-fA-F0-9]{40}", true);

    public final Pattern pattern;

    private final boolean nullable;


      /**
       * The one-argument form always makes the entry reject null.
       */
      ValidationPattern(String regex) {
          this.pattern = Pattern.compile(regex);
          this.nullable = false;
      }

      public boolean matches(String s) {
          if (s == null) {
            // null is accepted only for nullable patterns
              return nullable;
          }
          // Pattern.matcher(...).matches() anchors to the full string, so "abc!" fails APP_ID even
          // though "abc" fits.
          return pattern.matcher(s).matches();
      }

      @Override
      public String toString() {
          return pattern.toString();
      }

      ValidationPattern(String regex, boolean nullable) {
          this.pattern = Pattern.compile(regex);
          this.nullable = nullable;
      }

}
