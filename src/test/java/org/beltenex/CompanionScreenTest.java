/*
 * Drives the companion screen through the static inventory, map and guideGame fields of
 * ShadowCompanionScreen. It checks what the screen shows as the flat text of Start.shown, plus a
 * few view states. After each new snapshot a test advances the main looper's clock by 160 ms, one
 * poll, before it asserts.
 */
package org.beltenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompanionScreenTest {
    /**
     * Never reset, so no two snapshots in a run share their first int, even when their contents
     * are equal.
     */
    private static int revision;
    private CompanionScreen screen;

    @Before
    public void noGame() {
        // These fields are static and outlive a test, so each test starts with no game data until
        // it sets its own.
        ShadowCompanionScreen.inventory = null;
        ShadowCompanionScreen.map = null;
        ShadowCompanionScreen.guideGame = 0;
    }

    /** An inventory snapshot with the given slot count and items as {id, count, variant} triples. */
    private static int[] inventory(int slots, int... items) {
        // The layout is 16 header ints, then 259 per item: id, count, 256 colour ints and variant.
        // For example inventory(2, 5, 1, 3, 14, -1, 2) is 16 + 2 × 259 = 534 ints long.
        int[] snapshot = new int[16 + items.length / 3 * 259];
        snapshot[0] = ++revision;
        snapshot[1] = slots;
        // Ints 10 onward get 1, 2, 3… one per slot. Math.abs keeps them for the negative count of
        // the paused case, and int 9 stays 0 unless a test sets it.
        for (int slot = 0; slot < Math.abs(slots); slot++) snapshot[10 + slot] = slot + 1;
        for (int item = 0; item < items.length / 3; item++) {
            int offset = 16 + item * 259;
            snapshot[offset] = items[item * 3];
            snapshot[offset + 1] = items[item * 3 + 1];
            Arrays.fill(snapshot, offset + 2, offset + 258, 0xff3060c0);
            snapshot[offset + 258] = items[item * 3 + 2];
        }
        return snapshot;
    }

    /** Starts the program with the companion on the given tab, after the screen's first poll there. */
    private void open(String tab) throws InterruptedException {
        Start.start();
        screen = Start.companion();
        Start.clickOn(screen, tab);
        Start.waitFor(160);
    }

    private String shown() {
        return Start.shown(screen.getWindow().getDecorView());
    }

    private View slot(String label) {
        // A slot's text is its label, a newline and its content in one view, so the newline tells
        // the slot apart from other text that starts with the same sign.
        return Start.find(screen, label + "\n");
    }

    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void inventoryAssignsTheSelectedItemThroughTheGameAndFlashesTheSlot() throws Exception {
        // Item 5 with count 1 shows as Master Sword ×1, while item 14 with count -1 shows no count
        // at all.
        ShadowCompanionScreen.inventory = inventory(2, 5, 1, 3, 14, -1, 2);
        open("Inventory");
        assertTrue(shown().contains("Master Sword ×1\nDimitri’s Flute\n×\n—\n○\n—\n"));
        // The slots stay disabled until an item is selected.
        assertFalse(slot("○").isEnabled());
        Start.clickOn(screen, "Master Sword");
        assertTrue(Start.find(screen, "Master Sword").isSelected());
        Start.clickOn(screen, "○\n");
        // Both slots wait for the game's answer.
        assertFalse(slot("×").isEnabled() || slot("○").isEnabled());
        Start.waitFor(160);
        // One poll later the game has answered: the slot holds the sword, flashes a light colour
        // and the selection is cleared.
        assertTrue(shown().contains("○\nMaster Sword\n"));
        assertEquals(0xffb7f6b6, color(slot("○")));
        assertFalse(Start.find(screen, "Master Sword").isSelected());
        Start.waitFor(700);
        // After 700 ms more the flash is over.
        assertEquals(0xff364e42, color(slot("○")));
    }

    @Test
    public void inventoryRulesForBiggoronsSwordPausedEquippingAndNoItemsOrSave() throws Exception {
        ShadowCompanionScreen.inventory = inventory(3, 12, 1, 0);
        open("Inventory");
        Start.clickOn(screen, "Biggoron's Sword");
        assertTrue(slot("○").isEnabled() && !slot("□").isEnabled());
        int[] anySlot = inventory(3, 12, 1, 0);
        // Setting int 9 to 1 enables □ for the same item on the next poll.
        anySlot[9] = 1;
        ShadowCompanionScreen.inventory = anySlot;
        Start.waitFor(160);
        assertTrue(slot("□").isEnabled());
        // A negative slot count marks equipping as paused and disables ×.
        ShadowCompanionScreen.inventory = inventory(-3, 12, 1, 0);
        Start.waitFor(160);
        assertTrue(shown().startsWith("Inventory\nMap\nGuide\nInventory · Equipping paused\n"));
        assertFalse(slot("×").isEnabled());
        // Slots without items give the empty message, while a slot count of 0 gives the library
        // instead.
        ShadowCompanionScreen.inventory = inventory(3);
        Start.waitFor(160);
        assertTrue(shown().contains("No items yet"));
        ShadowCompanionScreen.inventory = inventory(0);
        Start.waitFor(160);
        assertTrue(shown().contains("Walkthrough library\nOpen a save on the top screen to see your items"));
    }

    /** A map snapshot: plane, room, game, dungeon, Link's floor, base floor, visible mask, floors. */
    private static int[] map(int plane, int room, int game, int dungeon, int link, int base, int visible, int floors) {
        // Plane 2 maps are 64 wide and all others 128, with at least one 64-row layer per floor.
        // For example map(2, 9, 0, 6, 0, 2, 0b0110, 4) is 11 + 64 × 64 × 4 = 16395 ints.
        int width = plane == 2 ? 64 : 128, height = 64;
        int[] snapshot = new int[11 + width * height * Math.max(floors, 1)];
        int[] header = { ++revision, plane, room, game, width, height, dungeon, link, base, visible, floors };
        System.arraycopy(header, 0, snapshot, 0, header.length);
        Arrays.fill(snapshot, header.length, snapshot.length, 0xff6a9a5b);
        return snapshot;
    }

    private CompanionMapView mapView(String description) {
        ArrayList<View> found = new ArrayList<>();
        // Matching ignores case and accepts any description that contains the text, so the next
        // line checks that the first match is exact.
        screen.getWindow().getDecorView().findViewsWithText(found, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(description, found.get(0).getContentDescription().toString());
        return (CompanionMapView) found.get(0);
    }

    @Test
    public void mapShowsTheOverworldAndADungeonsFloors() throws Exception {
        ShadowCompanionScreen.map = map(0, 35, 0, 0, 0, 0, 0, 1);
        open("Map");
        mapView("Labrynna · Present, Link at column 4, row 3");
        // Link is on floor 0, which is not mapped, so the lowest mapped floor shows.
        ShadowCompanionScreen.map = map(2, 9, 0, 6, 0, 2, 0b0110, 4);
        Start.waitFor(160);
        // Mask 0b0110 over 4 floors lists 1F and 2F, and the header names the floor being shown.
        assertTrue(shown().contains("Mermaid’s Cave · Present · 1F\n1F\n2F\n"));
        mapView("Mermaid’s Cave · Present · 1F");
        Start.clickOn(screen, "2F");
        assertTrue(shown().contains("Mermaid’s Cave · Present · 2F\n"));
        // When Link moves to a mapped floor, his floor is chosen and marked.
        ShadowCompanionScreen.map = map(2, 9, 0, 6, 1, 2, 0b0111, 4);
        Start.waitFor(160);
        // B1 is now mapped too. Link's floor 1 is shown as 1F and marked ◆, replacing the 2F that
        // was tapped.
        assertTrue(shown().contains("Mermaid’s Cave · Present · 1F\nB1\n◆ 1F\n2F\n"));
        mapView("Mermaid’s Cave · Present · 1F, Link at column 2, row 2");
        // A mask of 0 leaves no floor to show, and plane -1 brings back the library.
        ShadowCompanionScreen.map = map(2, 9, 0, 6, 0, 2, 0, 4);
        Start.waitFor(160);
        assertTrue(shown().contains("No mapped floors yet"));
        ShadowCompanionScreen.map = map(-1, 0, 0, 0, 0, 0, 0, 0);
        Start.waitFor(160);
        assertTrue(shown().contains("Walkthrough library\nOpen a save on the top screen to see your map"));
    }

    @Test
    public void dungeonAndFloorNames() throws Exception {
        // Names depend on dungeon and game together: dungeon 12 of game 0 is the Past cave and
        // dungeon 6 of game 1 is the ruins. Dungeon 9 of game 0 is only Dungeon, and plane 1 is
        // Subrosia with no floor.
        ShadowCompanionScreen.map = map(2, 0, 0, 12, 0, 0, 1, 1);
        open("Map");
        assertTrue(shown().contains("Mermaid’s Cave · Past · B3\n"));
        ShadowCompanionScreen.map = map(2, 0, 1, 6, 0, 5, 1, 1);
        Start.waitFor(160);
        assertTrue(shown().contains("Ancient Ruins · 3F\n"));
        ShadowCompanionScreen.map = map(2, 0, 0, 9, 0, 3, 1, 1);
        Start.waitFor(160);
        assertTrue(shown().contains("Dungeon · 1F\n"));
        ShadowCompanionScreen.map = map(1, 0, 1, 0, 0, 0, 0, 1);
        Start.waitFor(160);
        assertTrue(shown().contains("Subrosia\n"));
    }

    /** The translation and scale that the map view draws with. */
    private static float[] drawn(CompanionMapView view) {
        // Only translate and scale are overridden, summing the offsets and multiplying the x
        // scales from identity. onDraw's drawing calls reach the plain Canvas.
        float[] transform = { 0, 0, 1 };
        view.onDraw(new Canvas() {
            @Override public void translate(float x, float y) { transform[0] += x; transform[1] += y; }
            @Override public void scale(float x, float y) { transform[2] *= x; }
        });
        return transform;
    }

    private static void touch(View view, long time, int action, float x, float y) {
        // Down time and event time are the same for every event, moves and ups included.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    @Test
    public void mapZoomsOnATapPansWithinTheArtworkAndReturnsWhole() throws Exception {
        ShadowCompanionScreen.map = map(0, 35, 0, 0, 0, 0, 0, 1);
        open("Map");
        CompanionMapView view = mapView("Labrynna · Present, Link at column 4, row 3");
        // The 640×298 view fits the 128×64 map as 596×298 from x 22.
        touch(view, 0, MotionEvent.ACTION_DOWN, 320, 149);
        touch(view, 10, MotionEvent.ACTION_UP, 320, 149);
        assertArrayEquals(new float[] { -320, -149, 2 }, drawn(view), 0);
        // A drag of +1000 each way stops at the artwork's edges. Here 2 × 22 − 44 = 0 puts its
        // left edge at the view's left, and its top is already at 0.
        touch(view, 1000, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, 1050, MotionEvent.ACTION_MOVE, 1100, 1100);
        touch(view, 1100, MotionEvent.ACTION_UP, 1100, 1100);
        assertArrayEquals(new float[] { -44, 0, 2 }, drawn(view), 0);
        // A tap while zoomed shows the whole map again.
        touch(view, 2000, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, 2010, MotionEvent.ACTION_UP, 10, 10);
        assertArrayEquals(new float[] { 0, 0, 1 }, drawn(view), 0);
        // A new area starts whole.
        touch(view, 3000, MotionEvent.ACTION_DOWN, 320, 149);
        touch(view, 3010, MotionEvent.ACTION_UP, 320, 149);
        assertEquals(2, drawn(view)[2], 0);
        ShadowCompanionScreen.map = map(1, 35, 0, 0, 0, 0, 0, 1);
        Start.waitFor(160);
        assertArrayEquals(new float[] { 0, 0, 1 }, drawn(view), 0);
    }

    @Test
    public void guideOpensTheDetectedGameOrTheOneChosenInTheLibrary() throws Exception {
        // Guide game 2 opens the seasons index in the reader without the library.
        ShadowCompanionScreen.guideGame = 2;
        open("Guide");
        WebView reader = Start.newestWebView();
        assertEquals(GuideBook.index("seasons"), shadowOf(reader).getLastLoadedUrl());
        assertFalse(shown().contains("Walkthrough library"));
        ShadowCompanionScreen.guideGame = 0;
        // With game 0 the library replaces the reader. Picking a game loads its index into the
        // same WebView, and the back link returns to the list.
        Start.waitFor(160);
        assertTrue(shown().contains("Walkthrough library\nChoose a game to read its guide.\n"));
        Start.clickOn(screen, "Oracle of Ages");
        assertEquals(GuideBook.index("ages"), shadowOf(reader).getLastLoadedUrl());
        Start.clickOn(screen, "‹  Walkthrough library");
        assertTrue(shown().contains("Walkthrough library\nChoose a game"));
    }
}
