// Stand-in for the game client's texture loader types (not part of the mod; see README).
package com.wurmonline.client.resources.textures;

public class TextureLoader {
    public enum Filter {
        NEAREST,
        LINEAR
    }
}
