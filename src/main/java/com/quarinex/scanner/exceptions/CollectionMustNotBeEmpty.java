package com.quarinex.scanner.exceptions;

/** A collection that must hold at least one element is empty. */
public class CollectionMustNotBeEmpty extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public CollectionMustNotBeEmpty(String message) {
        super(message);
    }
}
