/*
 * Tests the energy rules at three levels. The start button at zero energy offers a video worth 5.
 * EnergyReward issues tickets that pay only at zero energy, only for the latest ticket, and only
 * once. Energy.at regains one unit per five minutes up to 10, measured from an anchor time. Fixed
 * clock values keep regeneration out of the reward checks.
 */
package ru.dalvora.fogthread;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EnergyTest {
    @Test
    public void videoAtZeroEnergyCreditsFiveOnce() {
        // The anchor is set to the current time so no energy comes back during the test.
        GardenDriver.data().edit().putInt("energy", 0)
                .putLong("energy_anchor", System.currentTimeMillis()).commit();
        GardenDriver game = GardenDriver.start();
        game.click("Начать · 1 энергия");
        AlertDialog energy = (AlertDialog) game.top();
        assertTrue(game.message().startsWith("Энергия 0/10"));
        Button watch = energy.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Видео · +5", watch.getText().toString());
        // The video credits 5 energy and disables the button. A second click does nothing, and
        // energy stays at 5.
        watch.performClick();
        game.idleFor(1000);
        assertEquals(5, GardenDriver.data().getInt("energy", 10));
        assertTrue(game.message().contains("Награда получена."));
        assertFalse(watch.isEnabled());
        watch.performClick();
        game.idleFor(1000);
        assertEquals(5, GardenDriver.data().getInt("energy", 10));
    }

    @Test
    public void ticketsPayOnceAndOnlyAtZero() {
        SharedPreferences data = GardenDriver.data();
        // A fixed "now" keeps regeneration from changing the amounts. At 3 energy no ticket opens.
        long now = 1_000_000L;
        data.edit().putInt("energy", 3).putLong("energy_anchor", now).commit();
        assertNull(EnergyReward.open(data, now));

        data.edit().putInt("energy", 0).commit();
        // Each open issues a new ticket, so only the latest one can be claimed. Cancelling an
        // unknown id leaves the live ticket claimable.
        String stale = EnergyReward.open(data, now);
        String ticket = EnergyReward.open(data, now);
        assertNotNull(ticket);
        assertFalse(EnergyReward.claim(data, stale, now));
        assertFalse(EnergyReward.claim(data, "foreign", now));
        EnergyReward.cancel(data, "foreign");
        assertTrue(EnergyReward.claim(data, ticket, now));
        assertEquals(5, data.getInt("energy", 0));
        assertFalse(EnergyReward.claim(data, ticket, now));
        assertEquals(5, data.getInt("energy", 0));
    }

    @Test
    public void energyComesBackEveryFiveMinutesUpToTen() {
        long anchor = 1_000_000L, minute = 60_000L;
        // From 3 energy, 12 minutes give two 5-minute steps, so 5 energy. The anchor moves 10
        // minutes to the last full step, which leaves 15 − 12 = 3 minutes to the next unit.
        Energy twelve = Energy.at(3, anchor, anchor + 12 * minute);
        assertEquals(5, twelve.amount);
        assertEquals(anchor + 10 * minute, twelve.anchor);
        assertEquals(3 * minute, twelve.remaining(anchor + 12 * minute));
        // 8 energy plus 12 steps is capped at 10, and nothing is left to wait for.
        Energy full = Energy.at(8, anchor, anchor + 60 * minute);
        assertEquals(10, full.amount);
        assertEquals(0, full.remaining(anchor + 60 * minute));
        // With a clock before the anchor, nothing changes. A negative amount cannot be spent, and
        // a video from 7 energy gives 7 + 5 = 12, capped at 10.
        Energy behind = Energy.at(3, anchor, anchor - minute);
        assertEquals(3, behind.amount);
        assertEquals(anchor, behind.anchor);
        assertNull(Energy.at(-2, anchor, anchor).spend());
        assertEquals(10, Energy.at(7, anchor, anchor).creditVideo(anchor + minute).amount);
    }
}
