// Stand-in for the game client's model loader (not part of the mod; see README).
package com.wurmonline.client.renderer.model;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ModelResourceLoader {
    private final Path packs;

    public ModelResourceLoader(Path packs) {
        this.packs = packs;
    }

    /**
     * A model missing from packs/ is reported as failed model data and answered with the broken
     * model.
     */
    public ModelResourceWrapper getModel(String name) {
        Path file = packs.resolve(name);
        if (Files.isRegularFile(file)) {
            return new ModelResourceWrapper(file.toUri().toString());
        }
        loaded(new FailedModelData(file.toUri().toString(), new FileNotFoundException(file.toString())));
        return new ModelResourceWrapper(packs.resolve("model.broken").toUri().toString());
    }

    public void loaded(AbstractModelData modelData) {
        // Loaded model data would be handed to the renderer here.
    }
}
