package com.ralratra.helper.input;

// Just a tag interface
public interface InputValidator {
}
