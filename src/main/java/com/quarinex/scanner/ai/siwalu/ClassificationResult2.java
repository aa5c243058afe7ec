package com.quarinex.scanner.ai.siwalu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The result stored with a history entry. Its recognitions are kept sorted by confidence, highest
 * first.
 */
public class ClassificationResult2 extends ClassificationResult {
    private static final long serialVersionUID = 1L;

    public ClassificationResult2(List<ClassificationRecognition> recognitions) {
        super(sorted(recognitions));
    }

    /** Merges several results into one, see {@link ClassificationResult#ClassificationResult(List, boolean)}. */
    public ClassificationResult2(List<ClassificationResult> individualResults, boolean andSet) {
        super(individualResults, andSet);
    }

    private static List<ClassificationRecognition> sorted(List<ClassificationRecognition> recognitions) {
        List<ClassificationRecognition> copy = new ArrayList<>(recognitions);
        copy.sort(Comparator.comparingDouble(ClassificationRecognition::getConfidence).reversed());
        return copy;
    }

    /** The recognition with the highest confidence (the first one wins a tie). */
    @Override
    public ClassificationRecognition getBestGuess() {
        ClassificationRecognition best = null;
        for (ClassificationRecognition r : getRecognitions()) {
            if (best == null || r.getConfidence() > best.getConfidence()) best = r;
        }
        return best;
    }
}
