package modelfiles;

import models.ModelRegistry;

/** Tells whether the offline model has been downloaded completely. */
public final class ModelFileStore {
    private static final ModelFileStore INSTANCE = new ModelFileStore();

    public static ModelFileStore getInstance() {
        return INSTANCE;
    }

    public boolean isModelFilePresent() {
        return ModelRegistry.getInstance().getModelFile().exists() && ModelRegistry.getInstance().getLabelsFile().exists();
    }
}
