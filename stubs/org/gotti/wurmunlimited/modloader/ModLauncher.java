// Stand-in for the client mod loader's start (not part of the mod; see README).
package org.gotti.wurmunlimited.modloader;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.gotti.wurmunlimited.modloader.interfaces.Configurable;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;
import org.gotti.wurmunlimited.modloader.interfaces.PreInitable;
import org.gotti.wurmunlimited.modloader.interfaces.WurmMod;

/**
 * Run in the client's folder: loads each mods/NAME.properties mod (its classname, with the jars
 * its classpath names in mods/NAME/) through HookManager's class loader, calls configure, preInit
 * and init, then runs the stand-in client's main with the arguments.
 */
public final class ModLauncher {
    private ModLauncher() {
    }

    public static void main(String[] args) throws Throwable {
        loadMods();
        runClient(args);
    }

    public static List<WurmMod> loadMods() throws Exception {
        HookManager hookManager = HookManager.getInstance();
        List<Path> descriptors = new ArrayList<Path>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("mods"), "*.properties")) {
            for (Path file : files) {
                descriptors.add(file);
            }
        }
        Collections.sort(descriptors);

        List<WurmMod> mods = new ArrayList<WurmMod>();
        for (Path descriptor : descriptors) {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(descriptor)) {
                properties.load(in);
            }
            Path modFolder = descriptor.resolveSibling(descriptor.getFileName().toString().replaceFirst("\\.properties$", ""));
            for (String entry : properties.getProperty("classpath", "").split("[,;]")) {
                if (!entry.trim().isEmpty()) {
                    hookManager.getClassPool().insertClassPath(modFolder.resolve(entry.trim()).toString());
                }
            }
            Class<?> modClass = hookManager.getLoader().loadClass(properties.getProperty("classname"));
            WurmMod mod = (WurmMod) modClass.getDeclaredConstructor().newInstance();
            if (mod instanceof Configurable) {
                ((Configurable) mod).configure(properties);
            }
            mods.add(mod);
        }
        for (WurmMod mod : mods) {
            if (mod instanceof PreInitable) {
                ((PreInitable) mod).preInit();
            }
        }
        for (WurmMod mod : mods) {
            if (mod instanceof Initable) {
                ((Initable) mod).init();
            }
        }
        return mods;
    }

    /**
     * An exception that escapes the client's main leaves here as itself, as a crash of the client
     * would.
     */
    public static void runClient(String[] args) throws Throwable {
        Class<?> client = HookManager.getInstance().getLoader().loadClass("com.wurmonline.client.WurmClientBase");
        try {
            client.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
