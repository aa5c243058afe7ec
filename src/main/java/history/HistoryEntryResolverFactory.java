package history;

import com.quarinex.scanner.ai.siwalu.ClassificationResult2;

import data.RecognitionList;

/** Turns stored results into the recognition lists the result views show. */
public final class HistoryEntryResolverFactory {
    private HistoryEntryResolverFactory() {}

    public static RecognitionList toRecognitions(ClassificationResult2 result) {
        return result == null ? null : new RecognitionList(result);
    }
}
