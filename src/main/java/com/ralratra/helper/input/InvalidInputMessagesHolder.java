/*
 * Maps validator classes, keyed by fully qualified name, to the string resource ids of their
 * invalid-input messages.
 */
package com.ralratra.helper.input;

import com.ralratra.R;

import java.util.HashMap;
import java.util.Map;

public class InvalidInputMessagesHolder {
    private Map<String, Integer> invalidInputMessages = new HashMap<>();

    public InvalidInputMessagesHolder() {
        invalidInputMessages.put(getClassName(EmailValidator.class), R.string.invalid_email);
        invalidInputMessages.put(getClassName(PasswordValidator.class), R.string.invalid_password);
        invalidInputMessages.put(getClassName(UserNameValidator.class), R.string.invalid_user_name);
    }

    public int get(InputValidator inputValidator) {
        // Matches the exact runtime class, so a subclass or any other InputValidator finds no
        // entry, and the null unboxes into a NullPointerException.
        return invalidInputMessages.get(getClassName(inputValidator.getClass()));
    }

    private String getClassName(Class inputValidatorClass) {
        return inputValidatorClass.getName();
    }
}
