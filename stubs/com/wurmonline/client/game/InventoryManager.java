// Stand-in for the game client's inventory windows (not part of the mod; see README).
package com.wurmonline.client.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InventoryManager {
    private final Map<Long, Window> inventoryWindows = new ConcurrentHashMap<Long, Window>();

    public void openWindow(long windowId, String title) {
        inventoryWindows.put(windowId, new Window(windowId, title));
    }

    /**
     * An item for a window that was never opened is dropped.
     */
    public void addItem(long windowId, long itemId, String name) {
        Window window = inventoryWindows.get(windowId);
        if (window != null) {
            window.rootItem.children.add(new Item(itemId, name));
        }
    }

    public static class Window {
        private final long windowId;
        private final String windowName;
        private final Item rootItem;

        Window(long windowId, String windowName) {
            this.windowId = windowId;
            this.windowName = windowName;
            this.rootItem = new Item(windowId, windowName);
        }

        public long getWindowId() {
            return windowId;
        }

        public String getWindowName() {
            return windowName;
        }

        public Item getRootItem() {
            return rootItem;
        }
    }

    public static class Item {
        private final long id;
        private final String displayName;
        private final List<Item> children = new ArrayList<Item>();

        Item(long id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public long getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public List<Item> getChildren() {
            return children;
        }
    }
}
