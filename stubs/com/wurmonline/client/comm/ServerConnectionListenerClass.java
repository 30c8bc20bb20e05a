// Stand-in for the game client's server connection listener (not part of the mod; see README).
// Parameters that neither the stand-in nor the mod reads are named by position.
package com.wurmonline.client.comm;

import com.wurmonline.client.game.World;
import com.wurmonline.client.renderer.cell.CellRenderable;

public class ServerConnectionListenerClass {
    private final World world;

    public ServerConnectionListenerClass(World world) {
        this.world = world;
    }

    public void loginResult(String message, String model, float x, float y, float h, float yRot, int layer,
                            long p7, long p8, byte p9, byte p10, int p11, byte p12, long p13, float p14, int worldSize) {
        world.setLogin(model, x, y, h, layer, worldSize);
    }

    public void addTheCreature(long id, String modelName, String name, String p3, byte p4, float x, float y, float h,
                               float p8, byte layer, boolean p10, byte type, boolean p12, int p13, byte p14, byte p15,
                               byte p16, long p17, byte p18) {
        world.getCellRenderer().addRenderable(
                new CellRenderable(id, x, y, h, layer, name, world.getModelResourceLoader().getModel(modelName)));
    }

    public void addItem(long id, String modelName, String name, String p3, byte p4, float x, float y, float h,
                        float p8, byte layer, String p10, short iconId, float p12, long p13, byte p14, byte p15,
                        long p16, int p17) {
        world.getCellRenderer().addRenderable(
                new CellRenderable(id, x, y, h, layer, name, world.getModelResourceLoader().getModel(modelName)));
    }

    public void setEquipment(long wurmId, int slot, String model, byte rarity, float p4, float p5, float p6,
                             float p7, float p8, float p9) {
        // Equipment would be attached to the creature's model here.
    }

    public void openInventoryWindow(long inventoryWindowId, String title) {
        world.getInventoryManager().openWindow(inventoryWindowId, title);
    }

    public void addInventoryItem(long inventoryWindowId, long itemId, long parentId, short p3, String baseName,
                                 String p5, String p6, byte p7, float p8, float p9, float p10, float p11, float p12,
                                 float p13, int p14, short p15, short p16, byte p17, byte p18, byte p19) {
        world.getInventoryManager().addItem(inventoryWindowId, itemId, baseName);
    }

    public void openWindofOfType(byte windowType) {
        // The window the server asks for would be opened here.
    }
}
