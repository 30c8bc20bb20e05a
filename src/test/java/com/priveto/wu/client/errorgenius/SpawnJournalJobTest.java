/*
 * Launches once with a 200 ms flush, a 1000 ms duplicate window and resource callsite capture,
 * plays example/spawn.txt, and keeps that session's journal for the first two tests. The later
 * tests play more packets in the same launched client. Each of those plays starts with LOGIN, and
 * journal() reads the newest session, so they see only their own lines.
 */
package com.priveto.wu.client.errorgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 and 4 on the shipped example spawn, then the capture rules, in one client. */
public class SpawnJournalJobTest {
    private static List<String> exampleJournal;

    @BeforeClass
    public static void playExample() throws Exception {
        ModHarness.launch("journalFlushMillis=200\nduplicateWindowMillis=1000\ncaptureResourceCallsite=true\n", null, null);
        // Null means the example spawn played through without throwing.
        assertNull(ModHarness.play(Paths.get("../../example/spawn.txt")));
        exampleJournal = ModHarness.journal();
    }

    @Test
    public void spawnSessionIsJournaledUntilBothReadySignals() throws Exception {
        List<String> categories = ModHarness.categories(exampleJournal);
        assertEquals("SPAWN_BEGIN", categories.get(0));
        assertEquals("SPAWN_FINISH", categories.get(categories.size() - 1));
        String finish = exampleJournal.get(exampleJournal.size() - 1);
        // The finish line must give reason ready_signals and a four-digit durationMs starting with
        // 2 or 3, that is 2000 to 3999 ms.
        assertTrue(finish, finish.matches(".*\"sessionId\":\"spawn-\\d+-\\d+\",\"reason\":\"ready_signals\",\"durationMs\":(2|3)\\d{3},.*"));
        String sessionId = finish.replaceAll(".*\"sessionId\":\"([^\"]+)\".*", "$1");
        assertTrue(exampleJournal.get(0).contains("\"sessionId\":\"" + sessionId + "\""));
        // The journal lives at active-spawn-journal/<sessionId>/breadcrumbs.jsonl, the same path
        // journal() reads.
        assertTrue(ModHarness.OUT.resolve("active-spawn-journal").resolve(sessionId).resolve("breadcrumbs.jsonl").toFile().isFile());
    }

    @Test
    public void everyPacketKindIsCaptured() {
        List<String> categories = ModHarness.categories(exampleJournal);
        assertTrue(categories.toString(), categories.containsAll(Arrays.asList("CREATURE_ADD", "ITEM_ADD", "EQUIPMENT_ATTACH",
                "WORLD_OBJECT_ADD", "MODEL_LOAD_BEGIN", "TEXTURE_LOAD_BEGIN", "TEXTURE_LOAD_FAIL", "WINDOW_INIT",
                "INVENTORY_SYNC", "PLAYER_ENTITY_CREATE", "LOCAL_PLAYER_READY", "HUD_READY")));
        // The one missing model shows up twice: an async load failure carrying
        // FileNotFoundException, and a separate resolution to the broken model.
        assertEquals(1, ModHarness.count(exampleJournal, "\"MODEL_LOAD_FAIL\"", "Async model load failed", "model.creature.ghost", "FileNotFoundException"));
        assertEquals(1, ModHarness.count(exampleJournal, "\"MODEL_LOAD_FAIL\"", "Model resolved to broken model", "model.creature.ghost"));
        assertEquals(1, ModHarness.count(exampleJournal, "\"TEXTURE_LOAD_FAIL\"", "img.texture.lava"));
        // With callsite capture on, the recorded callsite is class#method from the stack, here
        // ending in $original.
        assertEquals(1, ModHarness.count(exampleJournal, "\"MODEL_LOAD_BEGIN\"", "model.creature.dog",
                "\"callsite\":\"com.wurmonline.client.comm.ServerConnectionListenerClass#addTheCreature$original"));
        // The grass texture loads normally, so it yields no failure line.
        assertEquals(0, ModHarness.count(exampleJournal, "\"TEXTURE_LOAD_FAIL\"", "img.texture.grass"));
        assertEquals(1, ModHarness.count(exampleJournal, "\"WINDOW_INIT\"", "\"windowType\":3"));
        assertEquals(1, ModHarness.count(exampleJournal, "\"INVENTORY_SYNC\"", "\"itemId\":602", "\"baseName\":\"rope\""));
    }

    @Test
    public void repeatsWithinTheWindowFoldIntoTheNextKeptOne() throws Exception {
        String creature = "addTheCreature 7 model.dog Rex dog 0 1 2 3 0 0 true 1 false 0 0 0 0 -10 0";
        String equipment = "setEquipment 7 3 model.sword 0 0 0 0 0 0 0";
        // Trace: the first creature add is kept and the next two fall inside the 1000 ms window;
        // after the 1100 ms sleep the fourth is kept carrying suppressedDuplicates 2, giving two
        // CREATURE_ADD lines, one with that count.
        ModHarness.play(ModHarness.LOGIN, creature, creature, creature, equipment, equipment, "sleep 1100", creature, "sleep 400");

        List<String> journal = ModHarness.journal();
        assertEquals(2, ModHarness.count(journal, "\"CREATURE_ADD\"", "\"id\":7,"));
        assertEquals(1, ModHarness.count(journal, "\"CREATURE_ADD\"", "\"id\":7,", "\"suppressedDuplicates\":2"));
        assertEquals(2, ModHarness.count(journal, "\"EQUIPMENT_ATTACH\"", "\"wurmId\":7,"));
    }

    @Test
    public void hookedMethodThatThrowsIsRecordedAndRethrownUnchanged() throws Exception {
        ModHarness.play(ModHarness.LOGIN);
        // Loads the classes through the hook manager's loader so that the hooked
        // ResourceTextureLoader is called.
        ClassLoader client = HookManager.getInstance().getLoader();
        Class<?> textures = client.loadClass("com.wurmonline.client.resources.textures.ResourceTextureLoader");
        Class<?> filter = client.loadClass("com.wurmonline.client.resources.textures.TextureLoader$Filter");
        Method load = textures.getMethod("getInternalTexture", boolean.class, String.class, filter, boolean.class, boolean.class, boolean.class);
        Throwable thrown = null;
        try {
            // A null texture name makes the call throw; reflection wraps that in
            // InvocationTargetException, and the catch unwraps it. The filter is the enum's first
            // constant.
            load.invoke(textures.getConstructor(Path.class).newInstance(Paths.get("packs")), false, null, filter.getEnumConstants()[0], false, false, false);
        } catch (InvocationTargetException e) {
            thrown = e.getCause();
        }
        // Waits past the 200 ms flush so both records reach the journal file.
        Thread.sleep(400);

        // The caller must get the same exception type back, and the journal must record its type
        // and exact message.
        assertSame(NullPointerException.class, thrown.getClass());
        List<String> journal = ModHarness.journal();
        String recorded = "\"exceptionType\":\"java.lang.NullPointerException\",\"exceptionMessage\":\"" + thrown.getMessage() + "\"";
        assertEquals(1, ModHarness.count(journal, "\"EXCEPTION\"", "Hook source threw exception: ResourceTextureLoader.getInternalTexture", recorded));
        // The null name is recorded as the text "null".
        assertEquals(1, ModHarness.count(journal, "\"TEXTURE_LOAD_FAIL\"", "Texture loading threw exception", "\"textureName\":\"null\""));
    }
}
