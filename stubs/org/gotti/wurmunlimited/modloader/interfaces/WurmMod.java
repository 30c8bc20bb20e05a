// Stand-in for the client mod loader's mod interface (not part of the mod; see README).
package org.gotti.wurmunlimited.modloader.interfaces;

public interface WurmMod {
    String getVersion();
}
