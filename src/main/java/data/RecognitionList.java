/*
 * Exposes a ClassificationResult2 as a read-only list of Recognition. The constructor wraps each
 * ClassificationRecognition in a RecognitionResult at the same index. That lets bestGuess and the
 * similarity lookup find their item's index in the result's own list and return the wrapper at
 * that position.
 */
package data;

import com.quarinex.scanner.ai.siwalu.ClassificationRecognition;
import com.quarinex.scanner.ai.siwalu.ClassificationResult2;
import com.quarinex.scanner.ai.siwalu.ResultType;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** The recognitions of one result, in the result's order (highest confidence first). */
public class RecognitionList extends AbstractList<Recognition> {
    private final ClassificationResult2 result;
    private final List<Recognition> recognitions = new ArrayList<>();

    public RecognitionList(ClassificationResult2 result) {
        this.result = result;
        for (ClassificationRecognition r : result.getRecognitions()) {
            recognitions.add(new RecognitionResult(r.getBreedKey(), r.getConfidence()));
        }
    }

    @Override
    public Recognition get(int index) {
        return recognitions.get(index);
    }

    @Override
    public int size() {
        return recognitions.size();
    }

    public Recognition bestGuess() {
        // indexOf compares with equals. If the best guess is not in the result's list, indexOf
        // gives -1 and get throws IndexOutOfBoundsException.
        return recognitions.get(result.getRecognitions().indexOf(result.getBestGuess()));
    }

    public Recognition mostSimilarClosedWorldForHumanOrBestGuess() {
        return recognitions.get(result.getRecognitions().indexOf(result.getMostSimilarClosedWorldForHumanOrBestGuess()));
    }

    public ResultType resultType() {
        return result.getType();
    }
}
