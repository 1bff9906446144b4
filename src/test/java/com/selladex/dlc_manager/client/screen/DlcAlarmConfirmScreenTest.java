/*
 * Drives the warning confirmation screen through the test game. The message is split on line
 * breaks into separate shown lines, and Confirm does nothing until the acknowledgement control has
 * been clicked. Confirm then returns to the parent and runs the callback once. Cancel and the key
 * press also return to the parent but leave the callback unrun.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.TestGame;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcAlarmConfirmScreenTest {
    @TempDir
    Path game;

    /**
     * Anonymous subclass, since a Screen is only needed here as the target that closing returns
     * to.
     */
    private final Screen parent = new Screen(Component.m_237113_("Parent")) {};
    /**
     * Counts callback runs; JUnit creates a new test instance per test, so each test starts at 0.
     */
    private final AtomicInteger confirmed = new AtomicInteger();

    @Test
    void confirmWaitsForTheBoxThenReturnsAndRunsCallback() {
        TestGame.start(game);
        Screen alarm = TestGame.open(new DlcAlarmConfirmScreen(parent, "Careful\nreally", confirmed::incrementAndGet));
        assertTrue(TestGame.texts().containsAll(List.of("Warning", "Careful", "really")), TestGame.texts().toString());

        // Before acknowledgement, Confirm keeps the same screen open and leaves the counter at 0.
        TestGame.click("Confirm");
        assertSame(alarm, TestGame.current());
        assertEquals(0, confirmed.get());

        TestGame.click("I have read and understood this");
        TestGame.click("Confirm");
        assertSame(parent, TestGame.current());
        assertEquals(1, confirmed.get());
    }

    @Test
    void cancelAndCloseNeverRunCallback() {
        TestGame.start(game);
        TestGame.open(new DlcAlarmConfirmScreen(parent, "tip", confirmed::incrementAndGet));
        TestGame.click("I have read and understood this");
        TestGame.click("Cancel");
        assertSame(parent, TestGame.current());

        TestGame.open(new DlcAlarmConfirmScreen(parent, "tip", confirmed::incrementAndGet));
        TestGame.click("I have read and understood this");
        // Key code 256 is sent with the box already ticked and followed by a tick; the screen must
        // return to the parent and the counter must stay at 0 across both closes.
        TestGame.current().keyPressed(256);
        TestGame.tick();
        assertSame(parent, TestGame.current());
        assertEquals(0, confirmed.get());
    }
}
