// Stand-in for the client mod loader's handler factory (not part of the mod; see README).
package org.gotti.wurmunlimited.modloader.classhooks;

import java.lang.reflect.InvocationHandler;

public interface InvocationHandlerFactory {
    InvocationHandler createInvocationHandler();
}
