// Stand-in for the game client's failed model data (not part of the mod; see README).
package com.wurmonline.client.renderer.model;

public class FailedModelData extends AbstractModelData {
    private final String url;
    private final Throwable cause;

    public FailedModelData(String url, Throwable cause) {
        this.url = url;
        this.cause = cause;
    }

    public String getUrl() {
        return url;
    }
}
