/*
 * Turns verbose on and the model, texture and UI event groups off, plays creature, model, texture,
 * inventory and window packets before the login, then setVisible after it, and reads the journal.
 * It expects exactly CREATURE_ADD, WORLD_OBJECT_ADD and SPAWN_BEGIN in that order. So capture
 * before the session happens, the switched-off groups leave no lines, and no HUD_READY appears.
 */
package com.priveto.wu.client.errorgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 4's switches: verbose captures before the login; the three groups can be switched off. */
public class EventSwitchesTest {
    @Test
    public void verboseCapturesOutsideSessionsAndGroupSwitchesSilenceTheirEvents() throws Exception {
        // "off", "0" and "FALSE" all parse as false; the 200 ms flush is shorter than the closing
        // 400 ms sleep, so the journal is written before it is read.
        ModHarness.launch("journalFlushMillis=200\nverbose=yes\nlogModelEvents=off\nlogTextureEvents=0\nlogUiEvents=FALSE\n", null, null);
        ModHarness.play(
                "addTheCreature 7 model.dog Rex dog 0 1 2 3 0 0 true 1 false 0 0 0 0 -10 0",
                "getModel model.tree",
                "getInternalTexture false img.texture.missing LINEAR false true false",
                "openInventoryWindow 5 Pack",
                "addInventoryItem 5 6 5 0 apple apple food 0 1 1 1 1 1 1 0 0 0 0 0 0",
                "openWindofOfType 3",
                ModHarness.LOGIN,
                "setVisible true",
                "sleep 400");

        List<String> categories = ModHarness.categories(ModHarness.journal());
        assertEquals(Arrays.asList("CREATURE_ADD", "WORLD_OBJECT_ADD", "SPAWN_BEGIN"), categories);
        assertFalse(categories.contains("HUD_READY"));
        // No throwable reached the previous handler, so the played packets completed without a
        // crash.
        assertTrue(ModHarness.PREVIOUS_HANDLER.isEmpty());
    }
}
