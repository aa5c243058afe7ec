package com.quarinex.scanner.ai.siwalu;

/** How much of the animal a detection holds. */
public enum CropType {
    /** The whole animal, with background around it. */
    FULL_BODY,
    /** The animal reaches the image border, so only a part of it is in the box. */
    PARTIAL
}
