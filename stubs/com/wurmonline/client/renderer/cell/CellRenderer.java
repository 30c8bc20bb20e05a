// Stand-in for the game client's cell renderer (not part of the mod; see README).
package com.wurmonline.client.renderer.cell;

import java.util.ArrayList;
import java.util.List;

public class CellRenderer {
    private final List<CellRenderable> renderables = new ArrayList<CellRenderable>();

    public void addRenderable(CellRenderable renderable) {
        renderables.add(renderable);
    }
}
