// Stand-in for the game client's texture loader (not part of the mod; see README).
package com.wurmonline.client.resources.textures;

import java.nio.file.Files;
import java.nio.file.Path;

public class ResourceTextureLoader {
    private final Path packs;

    public ResourceTextureLoader(Path packs) {
        this.packs = packs;
    }

    /**
     * A texture missing from packs/ is answered with the broken texture.
     */
    public ResourceTexture getInternalTexture(boolean skipQueue, String name, TextureLoader.Filter filter,
                                              boolean clamp, boolean mipmaps, boolean isFX) {
        Path file = packs.resolve(name);
        if (Files.isRegularFile(file)) {
            return new ResourceTexture(file.toUri().toString());
        }
        return new ResourceTexture(packs.resolve("img.texture.broken").toUri().toString());
    }
}
