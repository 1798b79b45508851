package org.beltenex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for the game (the native library "main") on the companion screen's side: its natives
 * answer from the game state that a run sets in these fields.
 */
@Implements(CompanionScreen.class)
public class ShadowCompanionScreen extends ShadowDialog {
    /** The inventory snapshot: a 16-int header, then a 259-int record for each item. */
    public static int[] inventory;
    /** The map snapshot, laid out as CompanionScreen's MAP_ indexes give. */
    public static int[] map;
    /** The game the guide detects: 0 none, 1 Ages, 2 Seasons. */
    public static int guideGame;
    private static int tickets;

    /** Null while the handle is the snapshot's revision, so nothing is new. */
    @Implementation
    protected static int[] inventory(int handle) {
        return inventory == null || inventory[0] == handle ? null : inventory;
    }

    @Implementation
    protected static int[] worldMap(int handle) {
        return map == null || map[0] == handle ? null : map;
    }

    @Implementation
    protected static int guideGame() {
        return guideGame;
    }

    /**
     * Answers a fresh ticket and publishes a new snapshot whose value [8] is the ticket when the
     * item went into the slot, or minus the ticket when it was refused.
     */
    @Implementation
    protected static int assign(int handle, int slot, int item) {
        int ticket = ++tickets;
        boolean owned = false;
        for (int offset = 16; offset < inventory.length; offset += 259) owned |= inventory[offset] == item;
        int[] next = inventory.clone();
        next[0]++;
        if (owned && next[1] > 0) {
            next[2 + slot] = item;
            next[8] = ticket;
        } else {
            next[8] = -ticket;
        }
        inventory = next;
        return ticket;
    }
}
