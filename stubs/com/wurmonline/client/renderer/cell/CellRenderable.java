// Stand-in for the game client's renderable world object (not part of the mod; see README).
package com.wurmonline.client.renderer.cell;

import com.wurmonline.client.renderer.model.ModelResourceWrapper;

public class CellRenderable {
    private final long id;
    private final float xPos;
    private final float yPos;
    private final float hPos;
    private final int layer;
    private final String hoverName;
    private final ModelResourceWrapper modelWrapper;

    public CellRenderable(long id, float xPos, float yPos, float hPos, int layer, String hoverName, ModelResourceWrapper modelWrapper) {
        this.id = id;
        this.xPos = xPos;
        this.yPos = yPos;
        this.hPos = hPos;
        this.layer = layer;
        this.hoverName = hoverName;
        this.modelWrapper = modelWrapper;
    }

    public long getId() {
        return id;
    }

    public float getXPos() {
        return xPos;
    }

    public float getYPos() {
        return yPos;
    }

    public float getHPos() {
        return hPos;
    }

    public int getLayer() {
        return layer;
    }

    public String getHoverName() {
        return hoverName;
    }

    public ModelResourceWrapper getModelWrapper() {
        return modelWrapper;
    }
}
