// Stand-in for the game client's model data (not part of the mod; see README).
package com.wurmonline.client.renderer.model;

public abstract class AbstractModelData {
}
