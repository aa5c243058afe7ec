package models;

import com.quarinex.scanner.ai.siwalu.ModelFile;

/** Names the files of the offline model (downloaded by DownloadService). */
public final class ModelRegistry {
    private static final ModelRegistry INSTANCE = new ModelRegistry();

    public static ModelRegistry getInstance() {
        return INSTANCE;
    }

    public ModelFile getModelFile() {
        return new ModelFile("model.tflite");
    }

    public ModelFile getLabelsFile() {
        return new ModelFile("labels.txt");
    }
}
