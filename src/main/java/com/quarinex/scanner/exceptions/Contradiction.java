package com.quarinex.scanner.exceptions;

/** The user's input contradicts itself or what the app already knows. */
public class Contradiction extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public Contradiction(String message) {
        super(message);
    }
}
