package com.quarinex.scanner.ai.siwalu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.Logger;
import util.Preconditions;
import breeds.Breed;

/**
 * Holds a non-empty list of recognitions. Subclasses decide which one is the best guess.
 */
public abstract class ClassificationResult extends BaseResult implements Serializable {
    /**
     * Must equal the value in previously serialized instances, or reading them fails.
     */
    private static final long serialVersionUID = 4L;

    private static String TAG = ClassificationResult.class.getSimpleName();

    @Expose
    @SerializedName("recognitions")
    private List<ClassificationRecognition> recognitions;

    /**
     * Derived from the recognitions on the first getType() call. Transient, so it is recomputed
     * after deserialization.
     */
    private transient ResultType type = null;

    public ClassificationResult(List<ClassificationRecognition> recognitions) {
        setRecognitions(recognitions);
    }

    /**
     * @param lookForBreed the breed to look for.
     * @return true if this classification containes the given breed.
     */
    public boolean contains(Breed lookForBreed) {
        // Matches by breed key, not by Breed object identity.
        Preconditions.checkNotNull(lookForBreed, "The given breed must not be null");

        for (ClassificationRecognition cr : recognitions) {
            if (cr.getBreedKey().equals(lookForBreed.getKey())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the closed-world recognition for the result, for the case that the result
     * contains an open-world and a closed-world recognition. In this case, at least two recognitions
     * <strong>must always</strong> be contained in the result list.
     *
     * @return the most likely closed-world recognition. (equal to the second-most likely recognition)
     * @throws IllegalStateException if this method is called for a result type that is unequal to
     * {@link ResultType#OW_HUMAN_WITH_SIMILAR_CW OW_HUMAN_WITH_SIMILAR_CW}
     */
    public ClassificationRecognition getMostSimilarClosedWorldForHuman() {
        if (getType() != ResultType.OW_HUMAN_WITH_SIMILAR_CW) {
            throw new IllegalStateException("You may not call " +
                            "getMostSimilarClosedWorldForHuman() for any result type except the " +
                            "OW_HUMAN_WITH_SIMILAR_CW one " +
                            "(found " + getType() + " instead).");
        }
        // Index 1 needs at least two recognitions for this type, as the Javadoc requires.
        // Otherwise this throws IndexOutOfBoundsException.
        return getRecognitions().get(1);
    }

    /**
     * Returns the most similar closed-world recognition in case of result type
     * {@link ResultType#OW_HUMAN_WITH_SIMILAR_CW}, otherwise the best guess.
     *
     * @return the recognition this method decided to be the best-guess.
     */
    public ClassificationRecognition getMostSimilarClosedWorldForHumanOrBestGuess() {
        if (getType() == ResultType.OW_HUMAN_WITH_SIMILAR_CW) {
            return getMostSimilarClosedWorldForHuman();
        } else {
            return getBestGuess();
        }
    }

    /**
     * @return the sum of the confidence score of all recognitions.
     * @see ClassificationRecognition#getConfidence()
     */
    public double getTotalConfidenceSum() {
        double sumConf = 0;
        for (ClassificationRecognition cr : getRecognitions()) {
            sumConf += cr.getConfidence();
        }
        return sumConf;
    }

    /**
     * @return the type of the classification.
     * @see ResultType
     */
    public ResultType getType() {
        if (type == null) {
            type = SiwaluResultUtils.determineType(this);
        }
        return type;
    }

    /**
     * @return the most likely result as {@link ClassificationRecognition ClassificationRecognition}.
     */
    public abstract ClassificationRecognition getBestGuess();

    public int getNumberOfRecognitions() {
        return recognitions.size();
    }

    public List<ClassificationRecognition> getRecognitions() {
        return recognitions;
    }

    public boolean isMixedBreed() {
        // More than one recognition counts as mixed, whatever the confidences are.
        return recognitions.size() > 1;
    }

    /**
     * @return true if the first recognition is the "nothing" breed, false otherwise.
     */
    public boolean isNothing() {
        // Index 0 always exists because setRecognitions rejects an empty list.
        return recognitions.get(0).getBreed().isNothing();
    }

    protected void setRecognitions(List<ClassificationRecognition> newRecognitions) {
        // A null list fails here with NullPointerException. The list is stored as given, not
        // copied.
        if (newRecognitions.isEmpty()) {
            throw new IllegalArgumentException("The given recognitions list must not be empty. " +
                    "Add the nothing breed if there is no result.");
        }
        this.recognitions = newRecognitions;
    }

    /**
     * Merges the given individual results into one final ClassificationResult that has to get treated
     * like one ClassificationResult returned by the recognition engine.
     *
     * @param individualResults a non-empty list of the individual results.
     * @throws IllegalArgumentException if individualResults is empty.
     */
    public ClassificationResult(List<ClassificationResult> individualResults, boolean andSet) {
        // Each breed's merged confidence is its summed confidence divided by the number of
        // results. A breed absent from a result counts as zero there. Example: A has 0.8 and 0.6,
        // and B has 0.2 only in the first result; this gives A = 0.7 and B = 0.1.
        Preconditions.checkNotNull(individualResults, "The given individualResults must not be null.");
        if (individualResults.isEmpty()) {
            throw new IllegalArgumentException("The given individualResults must not be empty.");
        }
        Logger.info(TAG, "Merging individual results.");

        Map<String, Double> confidenceSumPerBreed = new HashMap<>();
        Map<String, ClassificationRecognition> breedRecognitionForBreed = new HashMap<>();

        for (ClassificationResult ir : individualResults) {
            List<ClassificationRecognition> recognitions = ir.getRecognitions();

            for (ClassificationRecognition cr : recognitions) {
                String cKey = cr.getBreedKey();

                // Keys are expected to be unique within one result. A repeated key is added twice,
                // and a mean above 1 makes setConfidence throw.
                if (confidenceSumPerBreed.containsKey(cKey)) {
                    Double currentSum = confidenceSumPerBreed.get(cKey);
                    Double newSum = currentSum + cr.getConfidence();

                    confidenceSumPerBreed.put(cKey, newSum);
                } else {
                    // A copy, so setting the mean below leaves the given results unchanged.
                    breedRecognitionForBreed.put(cKey, new ClassificationRecognition(cKey, cr.getConfidence()));
                    confidenceSumPerBreed.put(cKey, cr.getConfidence());
                }
            }
        }

        List<ClassificationRecognition> recognitions = new ArrayList<>(breedRecognitionForBreed.values());
        for (ClassificationRecognition cr : recognitions) {
            double newConf = confidenceSumPerBreed.get(cr.getBreedKey());
            newConf /= individualResults.size();
            cr.setConfidence(newConf);
        }
        // HashMap order is unspecified, so the merged list is sorted by confidence, highest first.
        recognitions.sort(Comparator.comparingDouble(ClassificationRecognition::getConfidence).reversed());
        setRecognitions(recognitions);
    }


}
