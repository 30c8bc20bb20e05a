/*
 * Removes addOwnBody from the World class in the hook manager's class pool before launch, so
 * installing that hook fails during preInit. The test expects one log line mentioning "hook
 * installed" and none saying init completed. The journal must hold one WARNING naming the preInit
 * failure and HookException, and one WARNING for init running without active hooks.
 */
package com.priveto.wu.client.errorgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javassist.CtClass;
import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.junit.Test;

/** Job 2: a client whose World lacks addOwnBody, so that hook fails to install. */
public class HookFailureTest {
    @Test
    public void failedHookInstallIsLoggedAndRecordedAndInitReportsNoHooks() throws Exception {
        CtClass world = HookManager.getInstance().getClassPool().get("com.wurmonline.client.game.World");
        // Done before launch so the loader sees World without the method when it installs hooks.
        world.removeMethod(world.getDeclaredMethod("addOwnBody"));

        ModHarness.launch("journalFlushMillis=200\n", null, null);
        // The 600 ms sleep outlasts the 200 ms journal flush set below.
        ModHarness.play(ModHarness.LOGIN, "sleep 600");

        assertTrue(ModHarness.LOG.contains("ErrorGenius failed during preInit; mod will stay passive"));
        assertEquals(1, ModHarness.LOG.stream().filter(line -> line.contains("hook installed")).count());
        assertFalse(ModHarness.LOG.stream().anyMatch(line -> line.contains("init complete")));
        List<String> journal = ModHarness.journal();
        assertEquals(1, ModHarness.count(journal, "\"WARNING\"", "ErrorGenius initialization failed", "\"phase\":\"preInit\"", "HookException"));
        assertEquals(1, ModHarness.count(journal, "\"WARNING\"", "ErrorGenius init reached without active hooks"));
    }
}
