// Stand-in for the game client's texture handle (not part of the mod; see README).
package com.wurmonline.client.resources.textures;

public class ResourceTexture {
    private final String url;

    public ResourceTexture(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
