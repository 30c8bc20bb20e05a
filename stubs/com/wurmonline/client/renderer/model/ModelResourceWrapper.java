// Stand-in for the game client's model handle (not part of the mod; see README).
package com.wurmonline.client.renderer.model;

public class ModelResourceWrapper {
    private final String resourceUrl;

    public ModelResourceWrapper(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }
}
