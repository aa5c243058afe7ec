package com.quarinex.scanner.ai.siwalu;

/** Something recognized in an image, with a confidence in [0, 1]. */
public interface Recognition {
    double getConfidence();
}
