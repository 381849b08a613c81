/*
 * Guards the video reward for energy with a one-time ticket in SharedPreferences: open issues a
 * ticket only when energy is empty, claim credits the reward once for a matching ticket, and
 * cancel drops it. A new open overwrites the stored ticket, so only the latest one can be claimed.
 */
package ru.dalvora.fogthread;

import android.content.SharedPreferences;

import java.util.UUID;

final class EnergyReward {
    private static final String PENDING_TICKET = "energy_video_pending";

    /**
     * Returns null when energy isn't zero or the write fails; commit is synchronous, so the ticket
     * is stored before it is handed out.
     */
    static String open(SharedPreferences preferences, long now) {
        if (energyAt(preferences, now).amount != 0) {
            return null;
        }
        String ticket = UUID.randomUUID().toString();
        return preferences.edit().putString(PENDING_TICKET, ticket).commit()
                ? ticket
                : null;
    }

    static boolean claim(
            SharedPreferences preferences,
            String ticket,
            long now
    ) {
        if (!isPending(preferences, ticket)) {
            return false;
        }
        // Energy is recomputed at claim time, so refill gained during the video counts before the
        // reward is added.
        Energy rewarded = energyAt(preferences, now).creditVideo(now);
        // The new energy and the ticket removal go in one commit, so a ticket pays out only once.
        return preferences.edit()
                .putInt("energy", rewarded.amount)
                .putLong("energy_anchor", rewarded.anchor)
                .remove(PENDING_TICKET)
                .commit();
    }

    /**
     * Only the matching ticket is removed, so a stale cancel leaves a newer pending ticket alone.
     */
    static void cancel(SharedPreferences preferences, String ticket) {
        if (isPending(preferences, ticket)) {
            preferences.edit().remove(PENDING_TICKET).apply();
        }
    }

    private static boolean isPending(
            SharedPreferences preferences,
            String ticket
    ) {
        return ticket != null
                && ticket.equals(preferences.getString(PENDING_TICKET, null));
    }

    private static Energy energyAt(
            SharedPreferences preferences,
            long now
    ) {
        // Missing energy defaults to full and a missing anchor to now, so a first run starts with
        // a full meter.
        return Energy.at(
                preferences.getInt("energy", Energy.CAPACITY),
                preferences.getLong("energy_anchor", now),
                now
        );
    }
}
