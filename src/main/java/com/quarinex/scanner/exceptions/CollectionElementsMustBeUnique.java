package com.quarinex.scanner.exceptions;

/** A collection whose elements must be unique holds one twice. */
public class CollectionElementsMustBeUnique extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public CollectionElementsMustBeUnique(String message) {
        super(message);
    }
}
