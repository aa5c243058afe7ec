package data;

import breeds.Breed;

/** One recognized breed with its confidence in [0, 1], as shown on the result screens. */
public interface Recognition {
    Breed breed();

    double getConfidence();

    String getConfidenceStringExtended();

    default boolean isOpenWorldClass() {
        return breed().isOpenWorldClass();
    }
}
