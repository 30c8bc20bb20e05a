// Stand-in for the game client's world (not part of the mod; see README).
package com.wurmonline.client.game;

import java.nio.file.Path;

import com.wurmonline.client.renderer.cell.CellRenderer;
import com.wurmonline.client.renderer.model.ModelResourceLoader;
import com.wurmonline.client.resources.textures.ResourceTextureLoader;

public class World {
    private final CellRenderer cellRenderer = new CellRenderer();
    private final ModelResourceLoader modelResourceLoader;
    private final ResourceTextureLoader resourceTextureLoader;
    private final InventoryManager inventoryManager = new InventoryManager();
    private final Player player = new Player();
    private String playerModel;
    private float playerPosX;
    private float playerPosY;
    private float playerPosH;
    private int playerLayer;
    private int worldSize;

    public World(Path packs) {
        this.modelResourceLoader = new ModelResourceLoader(packs);
        this.resourceTextureLoader = new ResourceTextureLoader(packs);
    }

    public void setLogin(String model, float x, float y, float h, int layer, int worldSize) {
        this.playerModel = model;
        this.playerPosX = x;
        this.playerPosY = y;
        this.playerPosH = h;
        this.playerLayer = layer;
        this.worldSize = worldSize;
    }

    public void addOwnBody() {
        player.playerBody = new PlayerBody(playerModel);
    }

    public float getPlayerPosX() {
        return playerPosX;
    }

    public float getPlayerPosY() {
        return playerPosY;
    }

    public float getPlayerPosH() {
        return playerPosH;
    }

    public int getPlayerLayer() {
        return playerLayer;
    }

    public int getWorldSize() {
        return worldSize;
    }

    public Player getPlayer() {
        return player;
    }

    public InventoryManager getInventoryManager() {
        return inventoryManager;
    }

    public CellRenderer getCellRenderer() {
        return cellRenderer;
    }

    public ModelResourceLoader getModelResourceLoader() {
        return modelResourceLoader;
    }

    public ResourceTextureLoader getResourceTextureLoader() {
        return resourceTextureLoader;
    }

    public static class Player {
        private volatile PlayerBody playerBody;

        public PlayerBody getPlayerBody() {
            return playerBody;
        }
    }

    public static class PlayerBody {
        private final String modelName;

        PlayerBody(String modelName) {
            this.modelName = modelName;
        }
    }
}
