// Stand-in for the game client's cell renderer (not part of the mod; see README).
package com.wurmonline.client.renderer.cell;

public class CellRenderer {
    public void addRenderable(CellRenderable renderable) {
        // The renderable would be drawn from here on.
    }
}
