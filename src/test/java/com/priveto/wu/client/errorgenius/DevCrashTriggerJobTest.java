/*
 * Enables the dev crash trigger with a 500 ms delay, then plays a login, an equipment packet, a
 * 600 ms sleep, a creature add and a second equipment packet. The first breadcrumb after the
 * delay, the creature add, throws the trigger's exception with a source naming that breadcrumb.
 * The run stops there, leaving one bundle whose stack trace holds the message.
 */
package com.priveto.wu.client.errorgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 6. */
public class DevCrashTriggerJobTest {
    @Test
    public void firstBreadcrumbAfterTheDelayCrashesTheClientIntoABundle() throws Exception {
        // "on" is one of the accepted true spellings, and 500 is the smallest delay ProbeConfig
        // allows.
        ModHarness.launch("devCrashTriggerEnabled=on\ndevCrashTriggerDelayMillis=500\n", null, null);
        Throwable crash = ModHarness.play(ModHarness.LOGIN,
                "setEquipment 7 3 model.sword 0 0 0 0 0 0 0",
                "sleep 600",
                "addTheCreature 7 model.dog Rex dog 0 1 2 3 0 0 true 1 false 0 0 0 0 -10 0",
                "setEquipment 7 4 model.shield 0 0 0 0 0 0 0");

        assertTrue(String.valueOf(crash), crash.getMessage().matches(
                "ErrorGenius dev crash trigger fired after \\d+ms during spawn; source=Creature added from server packet"));
        List<String> journal = ModHarness.journal();
        // The journal ends with CREATURE_ADD then EXCEPTION, and only the first equipment attach
        // is recorded because the second packet is never played.
        assertEquals("[CREATURE_ADD, EXCEPTION]", ModHarness.categories(journal.subList(journal.size() - 2, journal.size())).toString());
        assertEquals(1, ModHarness.count(journal, "\"EQUIPMENT_ATTACH\""));
        assertEquals(1, ModHarness.bundles().size());
        assertTrue(ModHarness.read(ModHarness.bundles().get(0).resolve("stacktrace.txt")).contains(crash.getMessage()));
    }
}
