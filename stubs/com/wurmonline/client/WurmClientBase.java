// Stand-in for the game client (not part of the mod; see README). It plays a file of server
// packets instead of talking to a server.
package com.wurmonline.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.wurmonline.client.comm.ServerConnectionListenerClass;
import com.wurmonline.client.game.World;
import com.wurmonline.client.renderer.gui.HeadsUpDisplay;

public class WurmClientBase {
    public static volatile WurmClientBase clientObject;

    private final StringBuffer log = new StringBuffer();
    private final World world;
    private final HeadsUpDisplay hud = new HeadsUpDisplay();
    private final ServerConnectionListenerClass connection;

    private WurmClientBase(Path packs) {
        this.world = new World(packs);
        this.connection = new ServerConnectionListenerClass(world);
    }

    public static String getLogContents() {
        WurmClientBase client = clientObject;
        return client == null ? "" : client.log.toString();
    }

    /**
     * Plays the packet file args[0], one call a line: "sleep MS" pauses; otherwise the first word
     * names a public method of the connection listener, the world, the HUD or a resource loader,
     * and the other words are its arguments. Models and textures are looked up in packs/ beside
     * the file. A line that names no such method, or a value that does not parse, throws.
     */
    public static void main(String[] args) throws Exception {
        Path packets = Paths.get(args[0]).toAbsolutePath();
        WurmClientBase client = new WurmClientBase(packets.resolveSibling("packs"));
        clientObject = client;
        Object[] targets = {client.connection, client.world, client.hud,
                client.world.getModelResourceLoader(), client.world.getResourceTextureLoader()};
        for (String line : Files.readAllLines(packets, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            client.log.append(line).append('\n');
            String[] words = line.split("\\s+");
            if ("sleep".equals(words[0]) && words.length == 2) {
                Thread.sleep(Long.parseLong(words[1]));
            } else {
                play(targets, words);
            }
        }
    }

    private static void play(Object[] targets, String[] words) throws Exception {
        for (Object target : targets) {
            for (Method method : target.getClass().getDeclaredMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (!method.getName().equals(words[0]) || !Modifier.isPublic(method.getModifiers()) || types.length != words.length - 1) {
                    continue;
                }
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = parse(types[i], words[i + 1]);
                }
                try {
                    method.invoke(target, values);
                } catch (InvocationTargetException e) {
                    // The client's own exception leaves main as itself.
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw (Error) e.getCause();
                }
                return;
            }
        }
        throw new IllegalArgumentException("No client method " + words[0] + " with " + (words.length - 1) + " arguments");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(Class<?> type, String word) {
        if (type == String.class) {
            return word;
        } else if (type == boolean.class) {
            if (!"true".equals(word) && !"false".equals(word)) {
                throw new IllegalArgumentException("Not a boolean: " + word);
            }
            return Boolean.valueOf(word);
        } else if (type == byte.class) {
            return Byte.valueOf(word);
        } else if (type == short.class) {
            return Short.valueOf(word);
        } else if (type == int.class) {
            return Integer.valueOf(word);
        } else if (type == long.class) {
            return Long.valueOf(word);
        } else if (type == float.class) {
            return Float.valueOf(word);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, word);
        }
        throw new IllegalArgumentException("No packet value of type " + type.getName());
    }
}
