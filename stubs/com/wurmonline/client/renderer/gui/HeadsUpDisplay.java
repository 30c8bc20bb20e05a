// Stand-in for the game client's HUD (not part of the mod; see README).
package com.wurmonline.client.renderer.gui;

public class HeadsUpDisplay {
    private volatile boolean started;
    private volatile boolean visible;

    public void setVisible(boolean visible) {
        this.started |= visible;
        this.visible = visible;
    }
}
