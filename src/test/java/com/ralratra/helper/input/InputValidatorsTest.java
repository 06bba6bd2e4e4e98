/*
 * Checks the input validators against sample strings, and checks that the messages holder returns
 * the string resource for each kind of validator. An email needs a dotted domain and no spaces,
 * and social-network style logins are refused. A password needs six characters and no whitespace.
 */
package com.ralratra.helper.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralratra.R;

import org.junit.Test;

public class InputValidatorsTest {

    @Test
    public void emailNeedsAddressShapeAndRejectsSocialNetworkLogins() {
        EmailValidator emailValidator = new EmailValidator();

        assertTrue(emailValidator.isValid("anna.k+1@mail.example.ru"));
        assertFalse(emailValidator.isValid("anna@mail"));
        assertFalse(emailValidator.isValid("an na@mail.ru"));
        // Leading whitespace fails too, so input is not expected to be trimmed before it is
        // checked.
        assertFalse(emailValidator.isValid(" anna@mail.ru"));
        assertFalse(emailValidator.isValid("vk_user_12"));
        assertFalse(emailValidator.isValid("gp_user_abc"));
    }

    @Test
    public void passwordNeedsSixCharactersWithoutWhitespace() {
        PasswordValidator passwordValidator = new PasswordValidator();

        assertTrue(passwordValidator.isValid("abc123"));
        assertFalse(passwordValidator.isValid("abc12"));
        assertFalse(passwordValidator.isValid("abc 123"));
    }

    @Test
    public void eachValidatorHasItsMessage() {
        InvalidInputMessagesHolder holder = new InvalidInputMessagesHolder();

        // Fresh validator instances still find their messages, so the lookup does not rest on one
        // stored instance.
        assertEquals(R.string.invalid_email, holder.get(new EmailValidator()));
        assertEquals(R.string.invalid_password, holder.get(new PasswordValidator()));
    }
}
