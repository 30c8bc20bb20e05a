/*
 * Registers method hooks on game client classes through the mod loader's HookManager, so that
 * login, spawning, world objects, model and texture loading, and UI events are reported to an
 * ErrorGeniusRuntime as breadcrumbs while the hooked methods keep running. install builds an
 * Installer, which reads the runtime's ProbeConfig once and registers the hook groups in a fixed
 * order. Each hook is a HookBody wrapped in an InvocationHandler, and the handler's Method
 * argument is treated as the original. Every hook body runs the original through invokeOriginal,
 * which reports and rethrows its failures. The loginResult hook starts a spawn session without any
 * gating, while the other hooks record only when shouldCaptureSpawn allows and, in some cases,
 * when a per-category config flag is also set.
 */
package com.priveto.wu.client.errorgenius;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javassist.CtClass;
import javassist.CtPrimitiveType;
import javassist.NotFoundException;
import javassist.bytecode.Descriptor;

import org.gotti.wurmunlimited.modloader.classhooks.HookException;
import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.gotti.wurmunlimited.modloader.classhooks.InvocationHandlerFactory;

/**
 * Holds static entry points only and cannot be instantiated.
 */
public final class CrashHooks {

    /**
     * Used for one info line per registered hook.
     */
    private static final Logger LOGGER = Logger.getLogger(CrashHooks.class.getName());

    private CrashHooks() {
    }

    /**
     * Any Exception from installation, including a NotFoundException raised when a named class is
     * not in the class pool, is rethrown as the mod loader's unchecked HookException with the
     * original as its cause.
     */
    public static void install(ErrorGeniusRuntime runtime) {
        try {
            new Installer(runtime).installAll();
        } catch (Exception t) {
            throw new HookException(t);
        }
    }

    /**
     * Receives the hooked receiver, the intercepted Method and the boxed arguments. Each
     * implementation here runs the original itself through invokeOriginal and returns that result,
     * so the hooked call returns what the target produced.
     */
    private interface HookBody {
        Object invoke(Object proxy, Method original, Object[] args) throws Throwable;
    }

    private static final class Installer {
        private final ErrorGeniusRuntime runtime;
        /**
         * Captured once at construction. The hook bodies still read its flags on every call, not
         * at install time.
         */
        private final ProbeConfig config;

        private Installer(ErrorGeniusRuntime runtime) {
            this.runtime = runtime;
            this.config = runtime.getConfig();
        }

        /**
         * The groups are registered in this order, and the first exception stops the sequence, so
         * hooks in later groups are never registered.
         */
        private void installAll() throws NotFoundException {
            installSpawnHooks();
            installWorldHooks();
            installModelTextureHooks();
            installUiInventoryHooks();
        }

        private void installSpawnHooks() throws NotFoundException {
            // The descriptor lists the 16 parameter types in order. Each arg index used in the
            // body is a position in this list.
            registerHook(
                    "com.wurmonline.client.comm.ServerConnectionListenerClass",
                    "loginResult",
                    Descriptor.ofMethod(CtPrimitiveType.voidType, new CtClass[] {
                            ct("java.lang.String"),
                            ct("java.lang.String"),
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.intType,
                            CtPrimitiveType.longType,
                            CtPrimitiveType.longType,
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.intType,
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.longType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.intType
                    }),
                    new HookBody() {
                        @Override
                        public Object invoke(Object proxy, Method original, Object[] args) throws Throwable {
                            // LinkedHashMap keeps insertion order, so the context keys are
                            // iterated in the order they are put.
                            Map<String, Object> ctx = new LinkedHashMap<String, Object>();
                            ctx.put("message", arg(args, 0));
                            ctx.put("model", arg(args, 1));
                            ctx.put("x", arg(args, 2));
                            ctx.put("y", arg(args, 3));
                            ctx.put("h", arg(args, 4));
                            ctx.put("yRot", arg(args, 5));
                            ctx.put("layer", arg(args, 6));
                            // Index 15 is the final int parameter. Indices 7 to 14 are not
                            // recorded.
                            ctx.put("worldSize", arg(args, 15));
                            // Runs before the original and is not gated by shouldCaptureSpawn. Any
                            // state it sets is therefore already visible to hooked calls made
                            // while the original login handling runs.
                            runtime.startSpawnSession(ctx);
                            // If the original throws, the session has still been started.
                            return invokeOriginal("loginResult", proxy, original, args);
                        }
                    }
            );

            registerHook(
                    "com.wurmonline.client.game.World",
                    "addOwnBody",
                    Descriptor.ofMethod(CtPrimitiveType.voidType, new CtClass[0]),
                    new HookBody() {
                        @Override
                        public Object invoke(Object proxy, Method original, Object[] args) throws Throwable {
                            // The original runs first. Because invokeOriginal rethrows, the
                            // breadcrumb and the ready mark happen only after it returns normally.
                            Object result = invokeOriginal("World.addOwnBody", proxy, original, args);
                            if (shouldCaptureSpawn()) {
                                runtime.breadcrumb(EventTypes.PLAYER_ENTITY_CREATE, "Local player entity inserted", null);
                                // Called with null as its argument. The breadcrumb above likewise
                                // passes no context map.
                                runtime.markLocalPlayerReady(null);
                            }
                            return result;
                        }
                    }
            );
        }

        private void installWorldHooks() throws NotFoundException {
            // Position mapping used below: 0 is the long id, 1 and 2 are the first two Strings, 5
            // to 7 are the first three floats, 9 is the byte after the floats, and 11 is the byte
            // after the first boolean.
            registerHook(
                    "com.wurmonline.client.comm.ServerConnectionListenerClass",
                    "addTheCreature",
                    Descriptor.ofMethod(CtPrimitiveType.voidType, new CtClass[] {
                            CtPrimitiveType.longType,
                            ct("java.lang.String"),
                            ct("java.lang.String"),
                            ct("java.lang.String"),
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.booleanType,
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.booleanType,
                            CtPrimitiveType.intType,
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.longType,
                            CtPrimitiveType.byteType
                    }),
                    new HookBody() {
                        @Override
                        public Object invoke(Object proxy, Method original, Object[] args) throws Throwable {
                            // The context map is built only while capturing. Otherwise the call
                            // goes straight to the original.
                            if (shouldCaptureSpawn()) {
                                Map<String, Object> ctx = new LinkedHashMap<String, Object>();
                                ctx.put("id", arg(args, 0));
                                ctx.put("modelName", arg(args, 1));
                                ctx.put("name", arg(args, 2));
                                ctx.put("x", arg(args, 5));
                                ctx.put("y", arg(args, 6));
                                ctx.put("h", arg(args, 7));
                                // Index 8, the fourth float, is skipped, and index 9 is recorded
                                // as layer.
                                ctx.put("layer", arg(args, 9));
                                ctx.put("type", arg(args, 11));
                                runtime.breadcrumb(EventTypes.CREATURE_ADD, "Creature added from server packet", ctx);
                            }
                            return invokeOriginal("addTheCreature", proxy, original, args);
                        }
                    }
            );

            // The list matches addTheCreature for its first ten positions but differs after that.
            // Index 10 is a String and index 11 is a short.
            registerHook(
                    "com.wurmonline.client.comm.ServerConnectionListenerClass",
                    "addItem",
                    Descriptor.ofMethod(CtPrimitiveType.voidType, new CtClass[] {
                            CtPrimitiveType.longType,
                            ct("java.lang.String"),
                            ct("java.lang.String"),
                            ct("java.lang.String"),
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.byteType,
                            ct("java.lang.String"),
                            CtPrimitiveType.shortType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.longType,
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.longType,
                            CtPrimitiveType.intType
                    }),
                    new HookBody() {
                        @Override
                        public Object invoke(Object proxy, Method original, Object[] args) throws Throwable {
                            if (shouldCaptureSpawn()) {
                                Map<String, Object> ctx = new LinkedHashMap<String, Object>();
                                ctx.put("id", arg(args, 0));
                                ctx.put("modelName", arg(args, 1));
                                ctx.put("name", arg(args, 2));
                                ctx.put("x", arg(args, 5));
                                ctx.put("y", arg(args, 6));
                                ctx.put("h", arg(args, 7));
                                ctx.put("layer", arg(args, 9));
                                // The short at index 11 is recorded as iconId. The String at index
                                // 10 is not recorded.
                                ctx.put("iconId", arg(args, 11));
                                runtime.breadcrumb(EventTypes.ITEM_ADD, "Ground item added from server packet", ctx);
                            }
                            return invokeOriginal("addItem", proxy, original, args);
                        }
                    }
            );

            // Only the leading long, int, String and byte are recorded. The six trailing floats
            // are passed through untouched.
            registerHook(
                    "com.wurmonline.client.comm.ServerConnectionListenerClass",
                    "setEquipment",
                    Descriptor.ofMethod(CtPrimitiveType.voidType, new CtClass[] {
                            CtPrimitiveType.longType,
                            CtPrimitiveType.intType,
                            ct("java.lang.String"),
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType
                    }),
                    new HookBody() {
                        @Override
                        public Object invoke(Object proxy, Method original, Object[] args) throws Throwable {
                            if (shouldCaptureSpawn()) {
                                Map<String, Object> ctx = new LinkedHashMap<String, Object>();
                                ctx.put("wurmId", arg(args, 0));
                                ctx.put("slot", arg(args, 1));
                                ctx.put("model", arg(args, 2));
                                ctx.put("rarity", arg(args, 3));
                                runtime.breadcrumb(EventTypes.EQUIPMENT_ATTACH, "Equipment attachment update", ctx);
                            }
                            return invokeOriginal("setEquipment", proxy, original, args);
                        }
                    }
            );

            registerHook(
                    "com.wurmonline.client.renderer.cell.CellRenderer",
                    "addRenderable",
                    Descriptor.ofMethod(CtPrimitiveType.voidType, new CtClass[] {
                            ct("com.wurmonline.client.renderer.cell.CellRenderable")
                    }),
                    new HookBody() {
                        @Override
                        public Object invoke(Object proxy, Method original, Object[] args) throws Throwable {
                            // The length guard keeps args[0] from being read out of range. The
                            // context map comes from the runtime's state resolvers rather than
                            // being built here.
                            if (shouldCaptureSpawn() && args != null && args.length > 0) {
                                runtime.breadcrumb(
                                        EventTypes.WORLD_OBJECT_ADD,
                                        "Renderable added to cell renderer",
                                        runtime.getStateResolvers().describeRenderable(args[0])
                                );
                            }
                            return invokeOriginal("CellRenderer.addRenderable", proxy, original, args);
                        }
                    }
            );
        }

        private void installModelTextureHooks() throws NotFoundException {
            registerHook(
                    "com.wurmonline.client.renderer.model.ModelResourceLoader",
                    "getModel",
                    Descriptor.ofMethod(
                            ct("com.wurmonline.client.renderer.model.ModelResourceWrapper"),
                            new CtClass[] {ct("java.lang.String")}
                    ),
                    new HookBody() {
                        @Override
                        public Object invoke(Object proxy, Method original, Object[] args) throws Throwable {
                            // String.valueOf turns a null argument into the text "null". The name
                            // is computed before any gating because both the begin check and the
                            // broken-result check use it.
                            String modelName = String.valueOf(arg(args, 0));
                            if (shouldCaptureSpawn() && config.logModelEvents) {
                                Map<String, Object> ctx = new LinkedHashMap<String, Object>();
                                ctx.put("modelName", modelName);
                                ctx.put("requestThread", Thread.currentThread().getName());
                                // proxy is null when the target is static, so the literal "null"
                                // is recorded in that case.
                                ctx.put("resourceLoader", proxy == null ? "null" : proxy.getClass().getName());
                                // Adds a callsite entry only if captureResourceCallsite is set.
                                // See maybeAddCallsite for how index 5 is counted.
                                maybeAddCallsite(ctx, 5);
                                runtime.breadcrumb(EventTypes.MODEL_LOAD_BEGIN, "Requested model resource", ctx);
                            }
                            Object result = invokeOriginal("ModelResourceLoader.getModel", proxy, original, args);
                            // This is checked after the original returns, so it sees the actual
                            // result. A thrown exception skips it, because invokeOriginal
                            // rethrows.
                            if (shouldCaptureSpawn() && config.logModelEvents && isBrokenModelResult(result, modelName)) {
                                Map<String, Object> failCtx = new LinkedHashMap<String, Object>();
                                failCtx.put("modelName", modelName);
                                failCtx.put("result", "broken");
                                runtime.breadcrumb(EventTypes.MODEL_LOAD_FAIL, "Model resolved to broken model", failCtx);
                            }
                            return result;
                        }
                    }
            );

            // Called with model data after loading. Only data whose runtime class name ends in
            // ".FailedModelData" is reported, and every other argument passes straight to the
            // original.
            registerHook(
                    "com.wurmonline.client.renderer.model.ModelResourceLoader",
                    "loaded",
                    Descriptor.ofMethod(
                            CtPrimitiveType.voidType,
                            new CtClass[] {ct("com.wurmonline.client.renderer.model.AbstractModelData")}
                    ),
                    new HookBody() {
                        @Override
                        public Object invoke(Object proxy, Method original, Object[] args) throws Throwable {
                            // The match goes by class-name suffix, so a failed-data class in any
                            // package qualifies. A null or missing argument never matches.
                            if (shouldCaptureSpawn() && config.logModelEvents && args != null && args.length > 0
                                    && args[0] != null && args[0].getClass().getName().endsWith(".FailedModelData")) {
                                Map<String, Object> ctx = new LinkedHashMap<String, Object>();
                                ctx.put("modelDataClass", args[0].getClass().getName());
                                // Yields null when the data has no public no-argument getUrl or
                                // when calling it fails.
                                ctx.put("url", tryInvokeNoArg(args[0], "getUrl"));
                                // Reads a field named cause declared on the data's own class. It
                                // yields null when that field is absent or unreadable.
                                ctx.put("cause", tryReadCause(args[0]));
                                ctx.put("resourceLoader", proxy == null ? "null" : proxy.getClass().getName());
                                runtime.breadcrumb(EventTypes.MODEL_LOAD_FAIL, "Async model load failed", ctx);
                            }
                            return invokeOriginal("ModelResourceLoader.loaded", proxy, original, args);
                        }
                    }
            );

            registerHook(
                    "com.wurmonline.client.resources.textures.ResourceTextureLoader",
                    "getInternalTexture",
                    Descriptor.ofMethod(
                            ct("com.wurmonline.client.resources.textures.ResourceTexture"),
                            new CtClass[] {
                                    CtPrimitiveType.booleanType,
                                    ct("java.lang.String"),
                                    ct("com.wurmonline.client.resources.textures.TextureLoader$Filter"),
                                    CtPrimitiveType.booleanType,
                                    CtPrimitiveType.booleanType,
                                    CtPrimitiveType.booleanType
                            }
                    ),
                    new HookBody() {
                        @Override
                        public Object invoke(Object proxy, Method original, Object[] args) throws Throwable {
                            // The name is the String at index 1. Index 0 is a boolean, which is
                            // recorded as skipQueue.
                            String textureName = String.valueOf(arg(args, 1));
                            if (shouldCaptureSpawn() && config.logTextureEvents) {
                                Map<String, Object> ctx = new LinkedHashMap<String, Object>();
                                ctx.put("textureName", textureName);
                                ctx.put("requestThread", Thread.currentThread().getName());
                                ctx.put("skipQueue", arg(args, 0));
                                ctx.put("filter", arg(args, 2));
                                ctx.put("clamp", arg(args, 3));
                                ctx.put("mipmaps", arg(args, 4));
                                ctx.put("isFX", arg(args, 5));
                                ctx.put("resourceLoader", proxy == null ? "null" : proxy.getClass().getName());
                                maybeAddCallsite(ctx, 5);
                                runtime.breadcrumb(EventTypes.TEXTURE_LOAD_BEGIN, "Requested texture resource", ctx);
                            }

                            // The try covers only the original call and the broken-result check.
                            // An exception from the original is reported twice: once by
                            // invokeOriginal through runtime.exception, and again here as a
                            // TEXTURE_LOAD_FAIL breadcrumb.
                            try {
                                Object result = invokeOriginal("ResourceTextureLoader.getInternalTexture", proxy, original, args);
                                if (shouldCaptureSpawn() && config.logTextureEvents && isBrokenTextureResult(result, textureName)) {
                                    Map<String, Object> failCtx = new LinkedHashMap<String, Object>();
                                    failCtx.put("textureName", textureName);
                                    failCtx.put("result", "broken");
                                    runtime.breadcrumb(EventTypes.TEXTURE_LOAD_FAIL, "Texture resolved to broken texture", failCtx);
                                }
                                return result;
                            } catch (Throwable t) {
                                if (shouldCaptureSpawn() && config.logTextureEvents) {
                                    Map<String, Object> ctx = new LinkedHashMap<String, Object>();
                                    ctx.put("textureName", textureName);
                                    ctx.put("exceptionType", t.getClass().getName());
                                    // String.valueOf records a missing message as "null" instead
                                    // of failing.
                                    ctx.put("exceptionMessage", String.valueOf(t.getMessage()));
                                    ctx.put("filter", arg(args, 2));
                                    runtime.breadcrumb(EventTypes.TEXTURE_LOAD_FAIL, "Texture loading threw exception", ctx);
                                }
                                // Rethrown unchanged, so the hooked caller sees the same failure
                                // it would see without the hook.
                                throw t;
                            }
                        }
                    }
            );
        }

        private void installUiInventoryHooks() throws NotFoundException {
            registerHook(
                    "com.wurmonline.client.comm.ServerConnectionListenerClass",
                    "openInventoryWindow",
                    Descriptor.ofMethod(CtPrimitiveType.voidType, new CtClass[] {
                            CtPrimitiveType.longType,
                            ct("java.lang.String")
                    }),
                    new HookBody() {
                        @Override
                        public Object invoke(Object proxy, Method original, Object[] args) throws Throwable {
                            // UI hooks need logUiEvents in addition to shouldCaptureSpawn.
                            if (shouldCaptureSpawn() && config.logUiEvents) {
                                Map<String, Object> ctx = new LinkedHashMap<String, Object>();
                                ctx.put("inventoryWindowId", arg(args, 0));
                                ctx.put("title", arg(args, 1));
                                runtime.breadcrumb(EventTypes.WINDOW_INIT, "Inventory window opened", ctx);
                                // The same map instance is passed to both breadcrumbs.
                                runtime.breadcrumb(EventTypes.INVENTORY_SYNC, "Inventory sync started", ctx);
                            }
                            return invokeOriginal("openInventoryWindow", proxy, original, args);
                        }
                    }
            );

            registerHook(
                    "com.wurmonline.client.comm.ServerConnectionListenerClass",
                    "addInventoryItem",
                    Descriptor.ofMethod(CtPrimitiveType.voidType, new CtClass[] {
                            CtPrimitiveType.longType,
                            CtPrimitiveType.longType,
                            CtPrimitiveType.longType,
                            CtPrimitiveType.shortType,
                            ct("java.lang.String"),
                            ct("java.lang.String"),
                            ct("java.lang.String"),
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.floatType,
                            CtPrimitiveType.intType,
                            CtPrimitiveType.shortType,
                            CtPrimitiveType.shortType,
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.byteType,
                            CtPrimitiveType.byteType
                    }),
                    new HookBody() {
                        @Override
                        public Object invoke(Object proxy, Method original, Object[] args) throws Throwable {
                            if (shouldCaptureSpawn() && config.logUiEvents) {
                                Map<String, Object> ctx = new LinkedHashMap<String, Object>();
                                ctx.put("inventoryWindowId", arg(args, 0));
                                ctx.put("itemId", arg(args, 1));
                                ctx.put("parentId", arg(args, 2));
                                // Index 3 is a short and is skipped. Index 4 is the first of three
                                // Strings.
                                ctx.put("baseName", arg(args, 4));
                                runtime.breadcrumb(EventTypes.INVENTORY_SYNC, "Inventory item received", ctx);
                            }
                            return invokeOriginal("addInventoryItem", proxy, original, args);
                        }
                    }
            );

            // The method name is matched exactly as written, so the target must declare a method
            // with this exact spelling and a single byte parameter.
            registerHook(
                    "com.wurmonline.client.comm.ServerConnectionListenerClass",
                    "openWindofOfType",
                    Descriptor.ofMethod(CtPrimitiveType.voidType, new CtClass[] {
                            CtPrimitiveType.byteType
                    }),
                    new HookBody() {
                        @Override
                        public Object invoke(Object proxy, Method original, Object[] args) throws Throwable {
                            if (shouldCaptureSpawn() && config.logUiEvents) {
                                Map<String, Object> ctx = new LinkedHashMap<String, Object>();
                                ctx.put("windowType", arg(args, 0));
                                runtime.breadcrumb(EventTypes.WINDOW_INIT, "Server requested window open", ctx);
                            }
                            return invokeOriginal("openWindofOfType", proxy, original, args);
                        }
                    }
            );

            registerHook(
                    "com.wurmonline.client.renderer.gui.HeadsUpDisplay",
                    "setVisible",
                    Descriptor.ofMethod(CtPrimitiveType.voidType, new CtClass[] {
                            CtPrimitiveType.booleanType
                    }),
                    new HookBody() {
                        @Override
                        public Object invoke(Object proxy, Method original, Object[] args) throws Throwable {
                            // The original runs first. The HUD is marked ready only after it
                            // returns normally.
                            Object result = invokeOriginal("HeadsUpDisplay.setVisible", proxy, original, args);
                            // Boolean.TRUE.equals is false for a null or missing argument as well
                            // as for false. A hide call therefore never marks readiness, and with
                            // logUiEvents off readiness is never marked from here.
                            if (shouldCaptureSpawn() && config.logUiEvents && Boolean.TRUE.equals(arg(args, 0))) {
                                runtime.markHudReady(null);
                            }
                            return result;
                        }
                    }
            );
        }

        /**
         * True while the runtime reports an active spawn session, or at any time when
         * config.verbose is set. Verbose mode therefore keeps the gated hooks recording outside
         * sessions.
         */
        private boolean shouldCaptureSpawn() {
            return runtime.isSpawnSessionActive() || config.verbose;
        }

        /**
         * Wraps the HookBody in an InvocationHandlerFactory. Every handler the factory creates
         * forwards to the same HookBody instance, so the body must not keep per-call state in
         * fields.
         */
        private void registerHook(String className, String methodName, String descriptor, final HookBody hookBody) {
            HookManager.getInstance().registerHook(
                    className,
                    methodName,
                    descriptor,
                    new InvocationHandlerFactory() {
                        @Override
                        public InvocationHandler createInvocationHandler() {
                            return new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                    // The Method the mod loader passes to the handler is handed to
                                    // the body as the original to call.
                                    return hookBody.invoke(proxy, method, args);
                                }
                            };
                        }
                    }
            );
            // Logged after registerHook returns. A registration that throws leaves no log line and
            // ends installAll.
            LOGGER.info("ErrorGenius hook installed: " + className + "#" + methodName + " " + descriptor);
        }

        /**
         * Resolves the type through the mod loader's Javassist class pool. It throws
         * NotFoundException when the class is not present, which aborts installation.
         */
        private CtClass ct(String className) throws NotFoundException {
            return HookManager.getInstance().getClassPool().get(className);
        }

        /**
         * Calls the original reflectively and returns its result. source only labels error
         * reports. Failures are reported to the runtime and then rethrown, so hooks never swallow
         * them.
         */
        private Object invokeOriginal(String source, Object proxy, Method original, Object[] args) throws Throwable {
            // The accessibility flag is remembered so that it is restored in the finally block
            // only if this call changed it.
            boolean accessible = original.isAccessible();
            try {
                if (!accessible) {
                    original.setAccessible(true);
                }
                // Static targets get a null receiver. Instance targets run on the hooked object
                // itself.
                Object instance = Modifier.isStatic(original.getModifiers()) ? null : proxy;
                return original.invoke(instance, args);
            } catch (InvocationTargetException t) {
                // The reflective wrapper is removed. For example, if the target throws an
                // IllegalStateException, that exception is reported and rethrown instead of the
                // InvocationTargetException around it. If there is no cause, the wrapper itself is
                // used.
                Throwable cause = t.getCause() == null ? t : t.getCause();
                runtime.exception("Hook source threw exception: " + source, cause, null);
                throw cause;
            } catch (Throwable t) {
                // Catches reflection failures other than target exceptions, such as an
                // IllegalAccessException or an IllegalArgumentException from mismatched arguments,
                // and labels them differently.
                runtime.exception("Hook invocation failed: " + source, t, null);
                throw t;
            } finally {
                // Resetting accessibility is best effort. A failure here is ignored so that it
                // cannot replace the result or the exception already in flight.
                if (!accessible) {
                    try {
                        original.setAccessible(false);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        /**
         * Returns null instead of throwing for a null array or an index outside it. For example,
         * with the 16 loginResult arguments, index 15 returns the last value and index 16 returns
         * null.
         */
        private static Object arg(Object[] args, int index) {
            if (args == null || index < 0 || index >= args.length) {
                return null;
            }
            return args[index];
        }

        /**
         * getMethod finds only public methods, including inherited ones. Lookup or call failures,
         * including exceptions thrown by the method, yield null.
         */
        private static Object tryInvokeNoArg(Object target, String methodName) {
            if (target == null) {
                return null;
            }
            try {
                Method method = target.getClass().getMethod(methodName);
                return method.invoke(target);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * getDeclaredField looks only at the exact runtime class and not at its superclasses. A
         * cause field declared higher up yields null.
         */
        private static Object tryReadCause(Object failedModelData) {
            if (failedModelData == null) {
                return null;
            }
            try {
                Field field = failedModelData.getClass().getDeclaredField("cause");
                boolean accessible = field.isAccessible();
                field.setAccessible(true);
                Object value = field.get(failedModelData);
                // Puts back the flag read before access, leaving the field as it was found when
                // the read succeeds.
                field.setAccessible(accessible);
                // The value is returned as its String form, so the breadcrumb holds text rather
                // than the object.
                return value == null ? null : String.valueOf(value);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Thread.getStackTrace puts itself at frame 0 and this method at frame 1. The index
         * therefore counts through the hook body and handler frames, so changing the call depth of
         * the hook path changes which frame is recorded. A stack too short for the index adds
         * nothing. Not private, so a Java 8 build puts no synthetic accessor frame between the hook
         * body and this method.
         */
        void maybeAddCallsite(Map<String, Object> ctx, int frameIndex) {
            // Does nothing when callsite capture is off or when there is no map to fill.
            if (!config.captureResourceCallsite || ctx == null) {
                return;
            }
            try {
                // With index 5 from the hooks, frame 2 is the hook body's invoke and frame 3 is
                // the handler's invoke. Frame 5 is therefore two frames above the handler.
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                // A stack of five or fewer frames has no index 5, so nothing is added.
                if (stack == null || stack.length <= frameIndex) {
                    return;
                }
                StackTraceElement frame = stack[frameIndex];
                // Stored as "class#method:line". The line number is whatever the stack element
                // reports, which can be negative when it is unknown.
                ctx.put("callsite", frame.getClassName() + "#" + frame.getMethodName() + ":" + frame.getLineNumber());
            } catch (Throwable ignored) {
            }
        }

        /**
         * A request for the fallback model itself is never reported as broken. For any other name,
         * the result counts as broken when its getResourceUrl text contains the fallback name. For
         * example, a request for "a.b" that resolves to a URL containing "model.broken" returns
         * true.
         */
        private static boolean isBrokenModelResult(Object result, String requestedName) {
            if (result == null || "model.broken".equals(requestedName)) {
                return false;
            }
            try {
                // Reflection keeps this independent of the result's static type. A missing or
                // failing getResourceUrl makes the check return false instead of throwing.
                Object url = result.getClass().getMethod("getResourceUrl").invoke(result);
                return url != null && String.valueOf(url).contains("model.broken");
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Follows the same rule as isBrokenModelResult but reads getUrl and uses the texture
         * fallback name. A null result, or a request for the fallback texture itself, returns
         * false.
         */
        private static boolean isBrokenTextureResult(Object result, String requestedName) {
            if (result == null || "img.texture.broken".equals(requestedName)) {
                return false;
            }
            try {
                Object url = result.getClass().getMethod("getUrl").invoke(result);
                // contains checks for a substring, so any URL that includes the fallback name
                // counts. Reflection failures return false.
                return url != null && String.valueOf(url).contains("img.texture.broken");
            } catch (Exception ignored) {
                return false;
            }
        }
    }
}
