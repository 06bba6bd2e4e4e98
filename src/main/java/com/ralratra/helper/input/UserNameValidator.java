/*
 * Accepts user names made of letter words separated by single whitespace characters.
 */
package com.ralratra.helper.input;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserNameValidator implements InputValidator {
    private Pattern userNamePattern;

    public UserNameValidator() {
        // The whole string must match: "Ab Cd" passes, while a double space, a leading or trailing
        // space, a digit or an empty string fails.
        String patternString = "(\\p{L})+(\\s(\\p{L})+)*";
        userNamePattern = Pattern.compile(patternString);
    }

    public boolean isValid(String userName) {
        Matcher matcher = userNamePattern.matcher(userName);
        return matcher.matches();
    }
}
