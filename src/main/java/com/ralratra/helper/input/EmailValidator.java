package com.ralratra.helper.input;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailValidator implements InputValidator {
    private Pattern emailPattern;

    public EmailValidator() {
        // A local part, "@", then dot-separated domain labels ending in a top-level domain of two
        // or more letters. "a.b@c.de" matches. "a@b", "a b@c.de" and the social-network logins
        // such as "vk_user_1" do not, which is how those accounts are told apart.
        String patternString = "[A-Za-z0-9._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}";
        emailPattern = Pattern.compile(patternString);
    }

    public boolean isValid(String email) {
        Matcher matcher = emailPattern.matcher(email);
        return matcher.matches();
    }
}
