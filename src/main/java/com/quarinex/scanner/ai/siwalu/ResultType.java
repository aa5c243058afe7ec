package com.quarinex.scanner.ai.siwalu;

/**
 * The kind of a classification result. CW = the best guess is a closed-world class (a real breed),
 * OW = it is an open-world class (nothing, a human, another animal).
 */
public enum ResultType {
    /** One breed with a very high confidence. */
    CW_PURE_BREED,
    /** One breed clearly ahead, but not certain. */
    CW_PURE_BREED_ALMOST,
    /** Several breeds, one of them with a larger share. */
    CW_MIXED_BREED_WITH_MAJOR,
    /** Several breeds, none of them with a large share. */
    CW_MIXED_BREED_WITHOUT_MAJOR,
    /** A human, with a breed as the second recognition. */
    OW_HUMAN_WITH_SIMILAR_CW,
    /** A human without a breed next to it. */
    OW_HUMAN,
    /** Nothing recognizable. */
    OW_NOTHING,
    /** Another open-world class, e.g. a dog or a cat. */
    OW_OTHER
}
