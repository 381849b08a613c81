/*
 * Immutable energy meter that refills one point every five minutes up to 10, worked out from a
 * saved amount and anchor time rather than a running timer. at rebuilds the current value from
 * saved data, and spend and creditVideo return new values.
 */
package ru.dalvora.fogthread;

final class Energy {
    static final int CAPACITY = 10;
    static final int VIDEO_REWARD = 5;
    static final long PERIOD_MS = 5L * 60L * 1000L;

    final int amount;
    final long anchor;

    private Energy(int amount, long anchor) {
        this.amount = amount;
        this.anchor = anchor;
    }

    /**
     * Example: saved 3, anchor 12 minutes ago: gained 2, giving 5 with the anchor moved 10 minutes
     * later, so the 2 leftover minutes still count. A full meter or an anchor of zero or less
     * restarts the anchor at now; a clock behind the anchor keeps it.
     */
    static Energy at(int saved, long savedAnchor, long now) {
        int clean = Math.max(0, Math.min(CAPACITY, saved));
        if (clean == CAPACITY || savedAnchor <= 0L) {
            return new Energy(clean, now);
        }
        if (now <= savedAnchor) {
            return new Energy(clean, savedAnchor);
        }
        long gained = (now - savedAnchor) / PERIOD_MS;
        if (gained >= CAPACITY - clean) {
            return new Energy(CAPACITY, now);
        }
        return new Energy(
                clean + (int) gained,
                savedAnchor + gained * PERIOD_MS
        );
    }

    /**
     * null means nothing to spend; the anchor is kept so refill progress isn't lost.
     */
    Energy spend() {
        return amount == 0 ? null : new Energy(amount - 1, anchor);
    }

    Energy creditVideo(long now) {
        int updated = Math.min(CAPACITY, amount + VIDEO_REWARD);
        return new Energy(updated, updated == CAPACITY ? now : anchor);
    }

    long remaining(long now) {
        if (amount == CAPACITY) {
            return 0L;
        }
        // Time until the next point, clamped into 0..PERIOD_MS.
        return Math.max(0L, Math.min(PERIOD_MS, PERIOD_MS - (now - anchor)));
    }
}
