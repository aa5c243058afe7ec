package com.quarinex.scanner.ai.siwalu;

import java.util.List;

/**
 * Derives the {@link ResultType} of a result from its recognitions.
 */
public final class SiwaluResultUtils {
    /** Best-guess confidences from which a closed-world result counts as pure, almost pure or with a major breed. */
    static final double PURE = 0.9, ALMOST_PURE = 0.6, MAJOR = 0.35;

    private SiwaluResultUtils() {}

    public static ResultType determineType(ClassificationResult result) {
        List<ClassificationRecognition> recognitions = result.getRecognitions();
        ClassificationRecognition best = result.getBestGuess();
        if (best.isNothing()) {
            return ResultType.OW_NOTHING;
        }
        if (best.isHuman()) {
            // getMostSimilarClosedWorldForHuman reads index 1, so the breed must sit right behind the human.
            boolean similar = recognitions.size() > 1 && recognitions.get(0) == best
                    && recognitions.get(1).isClosedWorldClass();
            return similar ? ResultType.OW_HUMAN_WITH_SIMILAR_CW : ResultType.OW_HUMAN;
        }
        if (best.isOpenWorldClass()) {
            return ResultType.OW_OTHER;
        }
        double confidence = best.getConfidence();
        if (confidence >= PURE) return ResultType.CW_PURE_BREED;
        if (confidence >= ALMOST_PURE) return ResultType.CW_PURE_BREED_ALMOST;
        if (confidence >= MAJOR) return ResultType.CW_MIXED_BREED_WITH_MAJOR;
        return ResultType.CW_MIXED_BREED_WITHOUT_MAJOR;
    }

    public static ResultType resultTypeOf(ClassificationResult2 result) {
        return result.getType();
    }
}
