// Stand-in for the client mod loader's hook failure (not part of the mod; see README).
package org.gotti.wurmunlimited.modloader.classhooks;

public class HookException extends RuntimeException {
    public HookException(Throwable cause) {
        super(cause);
    }
}
