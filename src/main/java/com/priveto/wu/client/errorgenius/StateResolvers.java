/*
 * Collects diagnostic snapshots of a running game client purely through reflection by member name,
 * so nothing here links against the client's classes. Each public method walks from an object to
 * its fields and no-arg methods and copies what it can read into an insertion-ordered map. A
 * missing class, field or method, a thrown exception or a null result just leaves that key out,
 * and the *Available flags record how far a walk got before stopping at null. The class holds no
 * state of its own.
 */
package com.priveto.wu.client.errorgenius;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StateResolvers {
    /**
     * The client comes from a static field, then its world field; when either is null the map
     * holds only the flags gathered so far, e.g. clientAvailable=true, worldAvailable=false.
     * Getter results are stored as returned, so numeric values appear as boxed numbers.
     */
    public Map<String, Object> capturePlayerState() {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        Object client = findClientInstance();
        out.put("clientAvailable", client != null);
        if (client == null) {
            return out;
        }

        Object world = getFieldValue(client, "world");
        out.put("worldAvailable", world != null);
        if (world == null) {
            return out;
        }

        putIfPresent(out, "playerPosX", invokeNoArg(world, "getPlayerPosX"));
        putIfPresent(out, "playerPosY", invokeNoArg(world, "getPlayerPosY"));
        putIfPresent(out, "playerPosH", invokeNoArg(world, "getPlayerPosH"));
        putIfPresent(out, "playerTileX", invokeNoArg(world, "getPlayerCurrentTileX"));
        putIfPresent(out, "playerTileY", invokeNoArg(world, "getPlayerCurrentTileY"));
        putIfPresent(out, "playerLayer", invokeNoArg(world, "getPlayerLayer"));
        putIfPresent(out, "secondsPlayed", invokeNoArg(world, "getSecondsPlayed"));
        putIfPresent(out, "worldSize", invokeNoArg(world, "getWorldSize"));
        putIfPresent(out, "serverName", invokeNoArg(world, "getServerName"));
        putIfPresent(out, "isEpicServer", invokeNoArg(world, "isServerEpic"));

        Object player = invokeNoArg(world, "getPlayer");
        out.put("playerAvailable", player != null);
        if (player != null) {
            putIfPresent(out, "isDead", invokeNoArg(player, "isDead"));
            putIfPresent(out, "speed", invokeNoArg(player, "getSpeed"));
            putIfPresent(out, "groundOffset", invokeNoArg(player, "getGroundOffset"));
            putIfPresent(out, "isCommandingBoat", invokeNoArg(player, "isCommandingBoat"));

            // Only the body's modelName is kept, as text via String.valueOf.
            Object playerBody = invokeNoArg(player, "getPlayerBody");
            if (playerBody != null) {
                Object modelName = getFieldValue(playerBody, "modelName");
                if (modelName != null) {
                    out.put("playerBodyModel", String.valueOf(modelName));
                }
            }
        }

        return out;
    }

    /**
     * The hud's started and visible fields are read directly rather than through getters;
     * component fields are reduced to counts, and only when they hold a Collection or Map
     * respectively.
     */
    public Map<String, Object> captureUiState() {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        Object client = findClientInstance();
        out.put("clientAvailable", client != null);
        if (client == null) {
            return out;
        }

        Object hud = getFieldValue(client, "hud");
        out.put("hudAvailable", hud != null);
        if (hud == null) {
            return out;
        }

        Object started = getFieldValue(hud, "started");
        Object visible = getFieldValue(hud, "visible");
        putIfPresent(out, "started", started);
        putIfPresent(out, "visible", visible);

        Object components = getFieldValue(hud, "components");
        if (components instanceof Collection) {
            out.put("componentsCount", ((Collection<?>) components).size());
        }

        Object dynamicComponents = getFieldValue(hud, "dynamicComponents");
        if (dynamicComponents instanceof Map) {
            out.put("dynamicComponentsCount", ((Map<?, ?>) dynamicComponents).size());
        }

        // The world is looked up again on its own, so hud data can be present without inventory
        // data; an empty inventoryWindows list means the manager was found but no windows could be
        // read.
        Object world = getFieldValue(client, "world");
        if (world != null) {
            Object inventoryManager = invokeNoArg(world, "getInventoryManager");
            if (inventoryManager != null) {
                List<Map<String, Object>> windows = snapshotInventoryWindows(inventoryManager);
                out.put("inventoryWindows", windows);
            }
        }

        return out;
    }

    /**
     * Accepts any object; a null gives just available=false, otherwise the runtime class name is
     * always recorded and every other key only when its getter or field exists and yields
     * non-null.
     */
    public Map<String, Object> describeRenderable(Object renderable) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (renderable == null) {
            out.put("available", Boolean.FALSE);
            return out;
        }
        out.put("available", Boolean.TRUE);
        out.put("class", renderable.getClass().getName());

        putIfPresent(out, "id", invokeNoArg(renderable, "getId"));
        putIfPresent(out, "layer", invokeNoArg(renderable, "getLayer"));
        putIfPresent(out, "x", invokeNoArg(renderable, "getXPos"));
        putIfPresent(out, "y", invokeNoArg(renderable, "getYPos"));
        putIfPresent(out, "h", invokeNoArg(renderable, "getHPos"));
        putIfPresent(out, "hoverName", invokeNoArg(renderable, "getHoverName"));

        Object wrapper = invokeNoArg(renderable, "getModelWrapper");
        if (wrapper != null) {
            Object resourceUrl = invokeNoArg(wrapper, "getResourceUrl");
            if (resourceUrl != null) {
                out.put("modelResourceUrl", String.valueOf(resourceUrl));
            }
        }

        // creature and item are read as fields, not getters, and both blocks run, so an object
        // carrying both adds both sets of keys.
        Object creatureData = getFieldValue(renderable, "creature");
        if (creatureData != null) {
            Object modelName = invokeNoArg(creatureData, "getModelName");
            Object creatureName = invokeNoArg(creatureData, "getName");
            if (modelName != null) {
                out.put("creatureModel", String.valueOf(modelName));
            }
            if (creatureName != null) {
                out.put("creatureName", String.valueOf(creatureName));
            }
        }

        Object itemData = getFieldValue(renderable, "item");
        if (itemData != null) {
            Object modelName = invokeNoArg(itemData, "getModelName");
            Object itemName = invokeNoArg(itemData, "getName");
            Object description = invokeNoArg(itemData, "getDescription");
            if (modelName != null) {
                out.put("itemModel", String.valueOf(modelName));
            }
            if (itemName != null) {
                out.put("itemName", String.valueOf(itemName));
            }
            if (description != null) {
                out.put("itemDescription", String.valueOf(description));
            }
        }

        return out;
    }

    /**
     * Each non-null window becomes one map, in the source map's iteration order; null entries are
     * skipped, so the list can be shorter than the map.
     */
    private List<Map<String, Object>> snapshotInventoryWindows(Object inventoryManager) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        Object mapObj = getFieldValue(inventoryManager, "inventoryWindows");
        if (!(mapObj instanceof Map)) {
            return out;
        }
        Map<?, ?> windows = (Map<?, ?>) mapObj;
        for (Object windowObj : windows.values()) {
            if (windowObj == null) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("class", windowObj.getClass().getName());
            putIfPresent(item, "windowId", invokeNoArg(windowObj, "getWindowId"));
            putIfPresent(item, "windowName", invokeNoArg(windowObj, "getWindowName"));

            Object root = invokeNoArg(windowObj, "getRootItem");
            if (root != null) {
                putIfPresent(item, "rootItemId", invokeNoArg(root, "getId"));
                putIfPresent(item, "rootDisplayName", invokeNoArg(root, "getDisplayName"));
                Object children = invokeNoArg(root, "getChildren");
                if (children instanceof Collection) {
                    item.put("rootChildrenCount", ((Collection<?>) children).size());
                }
            }

            out.add(item);
        }
        return out;
    }

    /**
     * Reads a static field, hence the null target; Class.forName resolves the name through this
     * class's loader, and a missing class or any other failure gives null.
     */
    private static Object findClientInstance() {
        try {
            Class<?> cls = Class.forName("com.wurmonline.client.WurmClientBase");
            Field field = findField(cls, "clientObject");
            if (field == null) {
                return null;
            }
            return getFieldValue(null, field);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Returns null when the call fails, when it returns null and when the method is void, so
     * callers cannot tell these cases apart.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = findMethod(target.getClass(), methodName);
            if (method == null) {
                return null;
            }
            return invoke(target, method);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Searches the runtime class first, then its superclasses, stopping before Object, so a
     * subclass override is found first; interfaces are not searched, and only methods with no
     * parameters match.
     */
    private static Method findMethod(Class<?> cls, String methodName) {
        Class<?> current = cls;
        while (current != null && current != Object.class) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterTypes().length == 0) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    private static Object getFieldValue(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        Field field = findField(target.getClass(), fieldName);
        if (field == null) {
            return null;
        }
        return getFieldValue(target, field);
    }

    /**
     * Makes the field accessible only for the read and restores the previous flag in finally; if
     * setAccessible or get throws, the result is null and a failed restore is ignored.
     */
    private static Object getFieldValue(Object target, Field field) {
        if (field == null) {
            return null;
        }
        boolean accessible = field.isAccessible();
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        } finally {
            try {
                field.setAccessible(accessible);
            } catch (Throwable ignored) {
                // Best-effort only.
            }
        }
    }

    /**
     * Checks the declared fields of each class up to but not including Object, subclass first, so
     * a subclass field hides a same-named superclass field; static fields match too.
     */
    private static Field findField(Class<?> cls, String fieldName) {
        Class<?> current = cls;
        while (current != null && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(fieldName)) {
                    return field;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Same accessibility handling as the field read; an exception thrown by the target method
     * itself also yields null.
     */
    private static Object invoke(Object target, Method method) {
        boolean accessible = method.isAccessible();
        try {
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        } finally {
            try {
                method.setAccessible(accessible);
            } catch (Throwable ignored) {
                // Best-effort only.
            }
        }
    }
}
