// Stand-in for the client mod loader's hook manager (not part of the mod; see README).
package org.gotti.wurmunlimited.modloader.classhooks;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Loader;
import javassist.Modifier;

/**
 * One per JVM. registerHook rewrites a method in the class pool so that each call goes to the
 * factory's InvocationHandler with the receiver, a copy of the original body and the arguments.
 * A rewritten class only takes effect when it is loaded through getLoader(), so the launcher loads
 * both the mods and the client through it; a class already loaded can no longer be hooked.
 */
public final class HookManager {
    private static final HookManager INSTANCE = new HookManager();

    private final ClassPool classPool = new ClassPool(true);
    private final List<InvocationHandler> handlers = new CopyOnWriteArrayList<InvocationHandler>();
    private final Loader loader = new Loader(HookManager.class.getClassLoader(), classPool) {
        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // A class read from a jar gets its package from the jar's manifest, so that
            // Package.getImplementationVersion answers as it does for a mod jar on a class path.
            URL url = classPool.find(name);
            int dot = name.lastIndexOf('.');
            if (url != null && dot > 0 && "jar".equals(url.getProtocol())) {
                try {
                    JarURLConnection jar = (JarURLConnection) url.openConnection();
                    Manifest manifest = jar.getManifest();
                    if (manifest != null) {
                        Attributes main = manifest.getMainAttributes();
                        definePackage(name.substring(0, dot),
                                main.getValue(Attributes.Name.SPECIFICATION_TITLE),
                                main.getValue(Attributes.Name.SPECIFICATION_VERSION),
                                main.getValue(Attributes.Name.SPECIFICATION_VENDOR),
                                main.getValue(Attributes.Name.IMPLEMENTATION_TITLE),
                                main.getValue(Attributes.Name.IMPLEMENTATION_VERSION),
                                main.getValue(Attributes.Name.IMPLEMENTATION_VENDOR), null);
                    }
                } catch (IOException | IllegalArgumentException alreadyDefinedOrUnreadable) {
                    // The package stays as javassist defines it.
                }
            }
            return super.findClass(name);
        }
    };

    private HookManager() {
        loader.delegateLoadingOf("org.gotti.wurmunlimited.modloader.");
        loader.delegateLoadingOf("javassist.");
    }

    public static HookManager getInstance() {
        return INSTANCE;
    }

    public ClassPool getClassPool() {
        return classPool;
    }

    public ClassLoader getLoader() {
        return loader;
    }

    /**
     * A missing class or method, or a class that has already loaded, throws HookException.
     */
    public synchronized void registerHook(String className, String methodName, String descriptor, InvocationHandlerFactory factory) {
        try {
            CtClass ctClass = classPool.get(className);
            CtMethod method = ctClass.getMethod(methodName, descriptor);
            int id = handlers.size();
            String copyName = methodName + "$original" + id;
            CtMethod copy = CtNewMethod.copy(method, copyName, ctClass, null);
            copy.setModifiers(Modifier.setPrivate(method.getModifiers()));
            ctClass.addMethod(copy);
            // The hooked method calls the handler itself, so its caller stays one frame above the
            // handler. A class literal resolves through the hooked class's own loader.
            String call = HookManager.class.getName() + ".getInstance().getHandler(" + id + ").invoke("
                    + (Modifier.isStatic(method.getModifiers()) ? "null" : "$0") + ", "
                    + HookManager.class.getName() + ".getOriginal(" + className + ".class, \"" + copyName + "\"), $args)";
            method.setBody(method.getReturnType() == CtClass.voidType ? "{ " + call + "; }" : "{ return ($r) " + call + "; }");
            handlers.add(factory.createInvocationHandler());
        } catch (Exception e) {
            throw new HookException(e);
        }
    }

    public InvocationHandler getHandler(int id) {
        return handlers.get(id);
    }

    public static Method getOriginal(Class<?> hookedClass, String copyName) {
        for (Method method : hookedClass.getDeclaredMethods()) {
            if (method.getName().equals(copyName)) {
                return method;
            }
        }
        throw new IllegalStateException("No original " + copyName + " in " + hookedClass.getName());
    }
}
