package com.ralratra.helper.input;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordValidator implements InputValidator {
    private Pattern passwordPattern;

    public PasswordValidator() {
        // Six or more characters, none of them whitespace. Some screens trim the password and
        // others do not, so a password without whitespace is sent the same way by all of them.
        String patternString = "\\S{6,}";
        passwordPattern = Pattern.compile(patternString);
    }

    public boolean isValid(String password) {
        Matcher matcher = passwordPattern.matcher(password);
        return matcher.matches();
    }
}
