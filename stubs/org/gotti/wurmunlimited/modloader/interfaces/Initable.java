// Stand-in for the client mod loader's interface (not part of the mod; see README).
package org.gotti.wurmunlimited.modloader.interfaces;

public interface Initable {
    void init();
}
