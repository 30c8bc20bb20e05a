/*
 * Breadcrumb categories: the runtime deduplicates six of them (the load-begin, add and
 * inventory-sync kinds) and never fires its dev crash trigger on EXCEPTION.
 */
package com.priveto.wu.client.errorgenius;

public enum EventTypes {
    SPAWN_BEGIN,
    SPAWN_FINISH,

    PLAYER_ENTITY_CREATE,
    LOCAL_PLAYER_READY,

    WORLD_OBJECT_ADD,
    CREATURE_ADD,
    ITEM_ADD,
    EQUIPMENT_ATTACH,

    MODEL_LOAD_BEGIN,
    MODEL_LOAD_FAIL,
    TEXTURE_LOAD_BEGIN,
    TEXTURE_LOAD_FAIL,

    INVENTORY_SYNC,
    WINDOW_INIT,
    HUD_READY,

    WARNING,
    EXCEPTION,
}
