/*
 * Runs a second-screen companion panel as an Android Presentation with Inventory, Map and Guide
 * tabs. A Runnable on the main-thread Handler polls native code every 160 ms while the screen is
 * started and redraws the active tab only when native code hands back a new array. Item records
 * and the map image are unpacked from flat int arrays into Bitmaps. Equipping is a two-step
 * exchange: a slot tap calls assign for a ticket, and a later inventory snapshot echoes that
 * ticket as success or failure. When no data is available, each tab falls back to a walkthrough
 * library where a game can be picked by hand.
 */
package org.beltenex;

import android.app.Presentation;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Fields are read and written from click handlers and the poll Runnable, which all run on the main
 * looper, so the shared state needs no locking.
 */
final class CompanionScreen extends Presentation {
    /**
     * Called with the new tab index whenever the user switches tabs here, including when a library
     * choice jumps to the guide.
     */
    interface SelectionListener { void selected(int tab); }

    /**
     * Inventory snapshot layout: index 0 is passed back to native calls, 1 is the signed slot
     * count (0 means no save, negative means equipping paused), 2 onward hold slot items, 8 a
     * signed ticket result, 9 a flag used for item 12, and 10 to 15 slot label codes. Item records
     * start at HEADER, each RECORD ints long: item id, count, 256 ARGB pixels for a 16×16 icon,
     * then the variant (2 + 256 + 1 = 259). The MAP_ values are fixed indexes into the map
     * snapshot, with pixels from MAP_PIXELS on.
     */
    private static final int INVENTORY = 0, MAP = 1, GUIDE = 2, HEADER = 16,
            RECORD = 259, MAP_REVISION = 0, MAP_PLANE = 1, MAP_ROOM = 2,
            MAP_GAME = 3, MAP_WIDTH = 4, MAP_HEIGHT = 5, MAP_DUNGEON = 6,
            MAP_LINK_FLOOR = 7, MAP_BASE_FLOOR = 8, MAP_VISIBLE = 9,
            MAP_FLOORS = 10, MAP_PIXELS = 11, SLOT_LABELS = 10;
    /**
     * Indexed by item id; an empty entry or an id past the end falls through to the generic "Item
     * n" label in name().
     */
    private static final String[] NAMES = {
            "", "Shield", "Punch", "Bombs", "Cane of Somaria", "Sword",
            "Boomerang", "Rod of Seasons", "Magnet Gloves", "", "Switch Hook",
            "", "Biggoron's Sword", "Bombchus", "Flute", "Seed Shooter", "",
            "Harp of Ages", "", "Slingshot", "", "Shovel", "Power Bracelet",
            "Roc's Feather", "", "Seed Satchel"
    };
    /**
     * Indexed by dungeon number 1 to 8, so entry 0 is an unused placeholder; dungeonName checks
     * the range first.
     */
    private static final String[] AGES_DUNGEONS = {
            "", "Spirit’s Grave", "Wing Dungeon", "Moonlit Grotto",
            "Skull Dungeon", "Crown Dungeon", "Mermaid’s Cave",
            "Jabu-Jabu’s Belly", "Ancient Tomb"
    };
    private static final String[] SEASONS_DUNGEONS = {
            "", "Gnarled Root Dungeon", "Snake’s Remains",
            "Poison Moth’s Lair", "Dancing Dragon Dungeon",
            "Unicorn’s Cave", "Ancient Ruins", "Explorer’s Crypt",
            "Sword & Shield Maze"
    };
    /**
     * inventory and worldMap take the revision of the snapshot held here, or -1 when there is
     * none; a null result is treated as "nothing new" and leaves the screen as it is.
     */
    private static native int[] inventory(int handle);
    /**
     * Returns a ticket that later inventory snapshots report in index 8, positive for success and
     * negated for failure; 0 is treated as no pending request.
     */
    private static native int assign(int handle, int slot, int item);
    /**
     * Returns 0 when no game is detected, 1 for Ages and 2 for Seasons, as renderGuide maps it.
     */
    private static native int guideGame();
    private static native int[] worldMap(int handle);

    private final SelectionListener listener;
    private LinearLayout container, items, slots;
    private ScrollView scroll, library;
    private TextView page, libraryHint;
    private CompanionMapView mapImage;
    private LinearLayout floorButtons;
    /**
     * Latest arrays from native code; both stay null until the first poll returns data.
     */
    private int[] snapshot, mapSnapshot;
    private WalkthroughView guide;
    private Button inventoryTab, guideTab, mapTab, libraryBack;
    /**
     * selected holds an item id with 0 meaning none; flashedSlot is -1 when no slot is
     * highlighted; pendingTicket is non-zero while an assign result is awaited, which also
     * disables every slot button; manualGuide is 0 or the game picked from the library.
     */
    private int tab, selected, flashedSlot = -1, pendingTicket, pendingItem,
            pendingSlot, previousDungeon = -1, previousLinkFloor = -1,
            selectedFloor, currentGuideGame = -1, manualGuide;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ends the green success flash; it only redraws on the Inventory tab because other tabs do not
     * show slots.
     */
    private final Runnable endFlash = () -> {
        flashedSlot = -1;
        if (tab == INVENTORY) render();
    };
    /**
     * Only the visible tab is refreshed, so switching tabs relies on render() drawing from
     * whatever snapshot was last kept.
     */
    private final Runnable poll = new Runnable() {
        public void run() {
            // The guide only needs redrawing when the detected game changes, for example from 0 to
            // 1 when an Ages save opens.
            if (tab == GUIDE) {
                int game = guideGame();
                if (game != currentGuideGame) {
                    currentGuideGame = game;
                    renderGuide();
                }
            } else if (tab == MAP) {
                int[] next = worldMap(mapSnapshot == null ? -1 : mapSnapshot[MAP_REVISION]);
                if (next != null) {
                    mapSnapshot = next;
                    renderMap();
                }
            } else {
                int[] next = inventory(snapshot == null ? -1 : snapshot[0]);
                if (next != null) {
                    snapshot = next;
                    // Math.abs lets one comparison match both outcomes: a snapshot with 7 or -7 in
                    // index 8 settles ticket 7, and only the positive case flashes the slot and
                    // clears a selection that was the item just assigned.
                    if (pendingTicket != 0 && Math.abs(snapshot[8]) == pendingTicket) {
                        if (snapshot[8] > 0) {
                            flashedSlot = pendingSlot;
                            if (selected == pendingItem) selected = 0;
                            // Removing any earlier flash first means a second quick success
                            // restarts the full 700 ms window instead of being cut short.
                            handler.removeCallbacks(endFlash);
                            handler.postDelayed(endFlash, 700);
                        }
                        pendingTicket = 0;
                    }
                    // Losing the save (slot count 0) drops any request still awaiting its ticket,
                    // so the buttons are not left disabled.
                    if (snapshot[1] == 0) pendingTicket = 0;
                    render();
                }
            }
            // Rescheduling at the end of every pass keeps one poll chain alive until onStop
            // removes it.
            handler.postDelayed(this, 160);
        }
    };

    /**
     * tab is the initial tab to show; onCreate builds the views and draws it.
     */
    CompanionScreen(Context context, Display display, int tab,
                    SelectionListener listener) {
        super(context, display);
        this.tab = tab;
        this.listener = listener;
    }

    /**
     * Codes 1 to 4 become controller face-button symbols; any other code is shown as the character
     * with that value.
     */
    private static String slotLabel(int code) {
        switch (code) {
            case 1: return "×";
            case 2: return "○";
            case 3: return "□";
            case 4: return "△";
            default: return Character.toString((char) code);
        }
    }

    /**
     * Posting rather than calling run() directly lets the first poll happen after onCreate has
     * built the views that render() touches.
     */
    @Override protected void onStart() { super.onStart(); handler.post(poll); }

    /**
     * Clearing both callbacks stops the poll chain and any pending flash so nothing redraws while
     * the screen is stopped.
     */
    @Override protected void onStop() { handler.removeCallbacks(poll); handler.removeCallbacks(endFlash); flashedSlot = -1; super.onStop(); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_NOT_FOCUSABLE keeps input focus on the other window, so the companion screen only
        // takes touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Pads the root by the stable system insets so content stays clear of any system bars on
        // this display.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getStableInsetLeft(), insets.getStableInsetTop(),
                    insets.getStableInsetRight(), insets.getStableInsetBottom());
            return insets;
        });
        root.setBackgroundColor(0xfff1e6be);
        LinearLayout tabs = new LinearLayout(context);
        tabs.setBackgroundColor(0xff233831);
        root.addView(tabs);
        inventoryTab = addTab(tabs, "Inventory", INVENTORY);
        mapTab = addTab(tabs, "Map", MAP);
        guideTab = addTab(tabs, "Guide", GUIDE);
        page = new TextView(context);
        page.setGravity(Gravity.CENTER);
        page.setTextColor(0xff283c34);
        page.setTextSize(28);
        page.setTypeface(Typeface.SERIF, Typeface.BOLD);
        root.addView(page);
        mapImage = new CompanionMapView(context);
        // Map image, item scroll area and library share the leftover height through weight 1;
        // render() hides all but one of them at a time.
        root.addView(mapImage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        floorButtons = new LinearLayout(context);
        root.addView(floorButtons);
        scroll = new ScrollView(context);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(items);
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        slots = new LinearLayout(context);
        root.addView(slots);
        library = buildLibrary(context);
        root.addView(library, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        libraryBack = new Button(context);
        libraryBack.setAllCaps(false);
        libraryBack.setText("‹  Walkthrough library");
        // Clearing the manual choice sends the guide tab back to the library unless a game is
        // detected.
        libraryBack.setOnClickListener(v -> {
            manualGuide = 0;
            render();
        });
        root.addView(libraryBack);
        container = root;
        setContentView(root);
        render();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.0, dp(52) is 104 px.
     */
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private ScrollView buildLibrary(Context context) {
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xff233831);
        LinearLayout frame = new LinearLayout(context);
        frame.setGravity(Gravity.CENTER);
        frame.setPadding(dp(16), dp(14), dp(16), dp(14));
        scroll.addView(frame);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The panel is 432 dp wide but shrinks to the screen width minus the 16 dp side padding on
        // each side on narrow displays.
        int available = context.getResources().getDisplayMetrics().widthPixels
                - dp(32);
        frame.addView(panel, new LinearLayout.LayoutParams(
                Math.min(dp(432), available), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context);
        title.setText("Walkthrough library");
        title.setTypeface(Typeface.SERIF, Typeface.BOLD);
        title.setTextColor(0xffffedc4);
        title.setTextSize(26);
        panel.addView(title);
        libraryHint = new TextView(context);
        libraryHint.setTextColor(0xffd0ddd1);
        libraryHint.setTextSize(15);
        libraryHint.setPadding(0, dp(3), 0, dp(12));
        panel.addView(libraryHint);
        // The choice values 1 and 2 match the game numbers guideGame returns, so renderGuide
        // treats a manual pick like a detected one.
        addGameChoice(panel, "Oracle of Ages", 1, 0xffcbdaf1);
        addGameChoice(panel, "Oracle of Seasons", 2, 0xfff3d596);
        return scroll;
    }

    private void addGameChoice(LinearLayout panel, String label, int choice,
                               int color) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setText(label + "   ›");
        button.setContentDescription("Read the " + label + " walkthrough");
        button.setTextSize(18);
        button.setTextColor(0xff22362e);
        button.setTypeface(Typeface.SERIF, Typeface.BOLD);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setPadding(dp(18), 0, dp(12), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(6));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x30233831), background, null));
        // Picking a game also switches to the Guide tab, because the library can appear under
        // Inventory or Map when no save is open.
        button.setOnClickListener(v -> {
            manualGuide = choice;
            tab = GUIDE;
            listener.selected(GUIDE);
            render();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        params.topMargin = dp(6);
        panel.addView(button, params);
    }

    /**
     * Hides every other panel so the library fills the shared area; the hint text depends on which
     * tab fell back to it.
     */
    private void showLibrary() {
        libraryHint.setText(tab == GUIDE ? "Choose a game to read its guide."
                : tab == MAP ? "Open a save on the top screen to see your map, or read a guide here."
                : "Open a save on the top screen to see your items, or read a guide here.");
        page.setVisibility(View.GONE);
        scroll.setVisibility(View.GONE);
        slots.setVisibility(View.GONE);
        mapImage.setVisibility(View.GONE);
        floorButtons.setVisibility(View.GONE);
        libraryBack.setVisibility(View.GONE);
        if (guide != null) guide.setVisibility(View.GONE);
        library.setVisibility(View.VISIBLE);
    }

    private Button addTab(LinearLayout tabs, String label, int index) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setMinHeight(dp(52));
        // The listener is told first, then the view redraws from the cached snapshot without
        // waiting for the next poll.
        button.setOnClickListener(v -> { tab = index; listener.selected(index); render(); });
        tabs.addView(button, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * Sets shared visibility for the chosen tab, then either hands off to renderGuide or renderMap
     * or rebuilds the inventory grid and slot row from scratch.
     */
    private void render() {
        library.setVisibility(View.GONE);
        libraryBack.setVisibility(View.GONE);
        boolean mapView = tab == MAP;
        page.setTextSize(mapView ? 20 : 18);
        styleTab(guideTab, tab == GUIDE);
        styleTab(inventoryTab, tab == INVENTORY);
        styleTab(mapTab, mapView);
        scroll.setVisibility(tab == INVENTORY ? View.VISIBLE : View.GONE);
        slots.setVisibility(tab == INVENTORY ? View.VISIBLE : View.GONE);
        mapImage.setVisibility(mapView ? View.VISIBLE : View.GONE);
        floorButtons.setVisibility(View.GONE);
        if (guide != null)
            guide.setVisibility(tab == GUIDE ? View.VISIBLE : View.GONE);
        page.setVisibility(View.VISIBLE);
        if (tab == GUIDE) {
            renderGuide();
            return;
        }
        if (mapView) {
            renderMap();
            return;
        }
        items.removeAllViews();
        slots.removeAllViews();
        // A missing snapshot or a slot count of 0 means no save is open, so the library is shown
        // instead.
        if (snapshot == null || snapshot[1] == 0) {
            selected = 0;
            showLibrary();
            return;
        }
        // A snapshot of header length alone holds no item records.
        if (snapshot.length == HEADER) {
            selected = 0;
            page.setText("No items yet");
            return;
        }
        boolean selectedPresent = false;
        // A selection is dropped when its item id no longer appears in any record, so a slot tap
        // cannot assign an item that is gone.
        for (int offset = HEADER; offset < snapshot.length; offset += RECORD) {
            selectedPresent |= snapshot[offset] == selected;
        }
        if (!selectedPresent) selected = 0;
        boolean equipped = snapshot[1] > 0;
        if (!equipped) page.setText("Inventory · Equipping paused");
        else page.setVisibility(View.GONE);
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        // Column count is the screen width divided by 118 dp, clamped to 3 or 4; a 1080 px screen
        // at density 2.625 gives 1080 / 310 = 3.
        int columns = Math.max(3, Math.min(4, width / dp(118)));
        items.setPadding(dp(4), dp(4), dp(4), dp(4));
        LinearLayout current = null;
        int slot = 0;
        for (int offset = HEADER; offset < snapshot.length; offset += RECORD, slot++) {
            int item = snapshot[offset], count = snapshot[offset + 1];
            // A new row starts every columns items; current is set on the first pass because slot
            // starts at 0.
            if (slot % columns == 0) {
                current = new LinearLayout(getContext());
                items.addView(current);
            }
            Button button = new Button(getContext());
            button.setAllCaps(false);
            button.setTextSize(14);
            button.setPadding(dp(2), dp(5), dp(2), dp(4));
            // A negative count hides the "×n" suffix.
            button.setText(name(item) + (count < 0 ? "" : " ×" + count));
            // Reads the 256 icon ints right after the id and count as a 16×16 ARGB image with
            // stride 16.
            Bitmap bitmap = Bitmap.createBitmap(snapshot, offset + 2, 16, 16,
                    16, Bitmap.Config.ARGB_8888);
            BitmapDrawable icon = new BitmapDrawable(getContext().getResources(), bitmap);
            // Turning filtering off keeps the pixel art sharp when the 16 px icon is scaled up to
            // 44 dp.
            icon.setFilterBitmap(false);
            int iconSize = dp(44);
            icon.setBounds(0, 0, iconSize, iconSize);
            button.setCompoundDrawables(null, icon, null, null);
            button.setSelected(item == selected);
            button.setBackgroundColor(item == selected ? 0xffefd58c : 0xfff8efd4);
            button.setTextColor(0xff25382d);
            button.setOnClickListener(v -> { selected = item; render(); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(2), dp(2), dp(2), dp(2));
            current.addView(button, params);
            // On the last record, invisible weighted views fill the rest of the row so the final
            // buttons keep the same width as those above; 7 items in 3 columns adds 2 blanks.
            if (offset + RECORD >= snapshot.length) {
                for (int blank = slot % columns + 1; blank < columns; blank++) {
                    current.addView(new View(getContext()),
                            new LinearLayout.LayoutParams(0, 0, 1));
                }
            }
        }
        int slotCount = Math.abs(snapshot[1]);
        // Six slots are split into two rows of three when the screen is narrower than 528 dp.
        boolean splitSlots = slotCount == 6 && width < dp(528);
        slots.setBackgroundColor(0xff233831);
        slots.setOrientation(LinearLayout.VERTICAL);
        LinearLayout currentSlots = null;
        for (int index = 0; index < slotCount; index++) {
            if (index == 0 || (splitSlots && index == 3)) {
                currentSlots = new LinearLayout(getContext());
                slots.addView(currentSlots);
            }
            Button button = new Button(getContext());
            int value = snapshot[index + 2];
            button.setAllCaps(false);
            button.setTextSize(13);
            button.setPadding(dp(2), dp(4), dp(2), dp(4));
            button.setMinHeight(dp(52));
            // A slot is a valid target only when equipping is on and an item is chosen; item 12 is
            // limited to slots 0 and 1 unless index 9 of the snapshot is non-zero.
            boolean playing = equipped && selected != 0
                    && (selected != 12 || index < 2 || snapshot[9] != 0);
            boolean flashing = flashedSlot == index;
            button.setTextColor(flashing || playing ? 0xff21342a : 0xfff8efd4);
            button.setBackgroundColor(flashing ? 0xffb7f6b6
                    : playing ? 0xffefd58c : 0xff364e42);
            button.setText(slotLabel(snapshot[index + SLOT_LABELS]) + "\n" +
                    (value == 0 ? "—" : name(value)));
            button.setEnabled(playing && pendingTicket == 0);
            int destination = index;
            button.setOnClickListener(v -> {
                pendingItem = selected;
                pendingSlot = destination;
                // Captures the selection and destination before the call so the poll can match the
                // ticket reply to this slot and item.
                pendingTicket = assign(snapshot[0], destination, pendingItem);
                render();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(1), dp(1), dp(1), dp(1));
            currentSlots.addView(button, params);
        }
    }

    /**
     * A detected game always wins and clears any manual choice; otherwise the manual choice is
     * used, and with neither the library is shown.
     */
    private void renderGuide() {
        int detectedGame = guideGame();
        currentGuideGame = detectedGame;
        if (detectedGame != 0) manualGuide = 0;
        int selectedGame = detectedGame != 0 ? detectedGame : manualGuide;
        if (selectedGame == 0) {
            showLibrary();
            return;
        }
        // The walkthrough view is created on first use and appended to the root, so it takes the
        // shared weighted space below the other panels.
        if (guide == null) {
            guide = new WalkthroughView(getContext());
            container.addView(guide, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        page.setVisibility(View.GONE);
        guide.setVisibility(View.VISIBLE);
        library.setVisibility(View.GONE);
        // The back button appears only for a manually chosen guide, since a detected game cannot
        // be switched away from here.
        libraryBack.setVisibility(currentGuideGame != 0 ? View.GONE : View.VISIBLE);
        guide.setGame(selectedGame == 1 ? "ages" : "seasons");
    }

    /**
     * Closes the walkthrough view after the presentation is dismissed and drops it so a later
     * render builds a new one.
     */
    @Override public void dismiss() {
        super.dismiss();
        if (guide != null) { guide.close(); guide = null; }
    }

    /**
     * A negative plane means no map data, so the viewport and dungeon memory reset before falling
     * back to the library.
     */
    private void renderMap() {
        if (mapSnapshot == null || mapSnapshot[MAP_PLANE] < 0) {
            previousDungeon = -1;
            mapImage.resetViewport();
            showLibrary();
            return;
        }
        library.setVisibility(View.GONE);
        page.setVisibility(View.VISIBLE);
        mapImage.setVisibility(View.VISIBLE);
        boolean dungeon = mapSnapshot[MAP_PLANE] == 2;
        floorButtons.removeAllViews();
        floorButtons.setVisibility(View.GONE);
        if (!dungeon) previousDungeon = -1;
        // A dungeon with no visible-floor bits has nothing to draw, so the image is cleared.
        if (dungeon && mapSnapshot[MAP_VISIBLE] == 0) {
            mapImage.setImageDrawable(null);
            mapImage.setContentDescription(null);
            mapImage.resetViewport();
            page.setText("No mapped floors yet");
            return;
        }
        boolean seasons = mapSnapshot[MAP_GAME] != 0;
        // Rooms are 8 px cells in a grid 8 wide in dungeons and 16 wide on the overworld. area is
        // a distinct key per map: Seasons adds 256, dungeons use their number plus 2 so they never
        // collide with overworld planes 0 and 1.
        int width = mapSnapshot[MAP_WIDTH], height = mapSnapshot[MAP_HEIGHT],
                room = mapSnapshot[MAP_ROOM], columns = dungeon ? 8 : 16,
                area = (seasons ? 256 : 0) + (dungeon ? mapSnapshot[MAP_DUNGEON] + 2
                        : mapSnapshot[MAP_PLANE]);
        int pixelOffset = MAP_PIXELS;
        boolean showLink = true;
        if (dungeon) {
            int link = mapSnapshot[MAP_LINK_FLOOR], visible = mapSnapshot[MAP_VISIBLE];
            // The floor is picked again only when the dungeon or Link's floor changes, or the
            // chosen floor is no longer visible. It goes to Link's floor if that is visible, else
            // the lowest visible floor: with visible 0b0110 and Link on floor 0 it picks floor 1.
            if (area != previousDungeon || link != previousLinkFloor ||
                    (visible & (1 << selectedFloor)) == 0) {
                selectedFloor = link < 8 && (visible & (1 << link)) != 0 ? link
                        : Integer.numberOfTrailingZeros(visible);
            }
            previousDungeon = area;
            previousLinkFloor = link;
            int baseFloor = mapSnapshot[MAP_BASE_FLOOR];
            // Only floors whose bit is set in the visible mask get a button, and the row is shown
            // only when more than one exists.
            for (int floor = 0; floor < mapSnapshot[MAP_FLOORS]; floor++) {
                if ((visible & (1 << floor)) == 0) continue;
                Button button = new Button(getContext());
                String label = floorName(baseFloor + floor);
                button.setText(floor == link ? "◆ " + label : label);
                button.setPadding(0, 0, 0, 0);
                button.setContentDescription(label +
                        (floor == link ? ", Link’s floor" : ""));
                styleTab(button, floor == selectedFloor);
                int destination = floor;
                button.setOnClickListener(v -> {
                    selectedFloor = destination;
                    renderMap();
                });
                floorButtons.addView(button, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            if (floorButtons.getChildCount() > 1)
                floorButtons.setVisibility(View.VISIBLE);
            // Floor images are stored one after another, each width × height ints, so floor 2 of a
            // 64×64 map starts 8192 ints past MAP_PIXELS.
            pixelOffset += width * height * selectedFloor;
            // The Link marker is drawn only on the floor Link is on.
            showLink = selectedFloor == link;
            page.setText(dungeonName(seasons, mapSnapshot[MAP_DUNGEON]) + " · " +
                    floorName(baseFloor + selectedFloor));
        } else {
            page.setText(seasons ? (mapSnapshot[MAP_PLANE] == 0 ? "Holodrum" : "Subrosia") :
                    (mapSnapshot[MAP_PLANE] == 0 ? "Labrynna · Present" : "Labrynna · Past"));
        }
        // Each area gets eight viewport keys, one per floor; for a Seasons dungeon 3 on floor 1
        // that is (256 + 5) × 8 + 1 = 2089.
        mapImage.setArea(area * 8 + (dungeon ? selectedFloor : 0));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(mapSnapshot, pixelOffset, width, 0, 0, width, height);
        // Link's room becomes the centre of its 8 px cell; room 19 on a 16-wide overworld gives x
        // = 3 × 8 + 3 = 27, y = 1 × 8 + 3 = 11.
        int x = room % columns * 8 + 3, y = room / columns * 8 + 3;
        if (showLink && x < width && y < height) {
            // Paints a diamond of Manhattan radius 3, with the outermost ring in a dark outline
            // colour and the inside yellow.
            for (int dy = -3; dy <= 3; dy++) {
                for (int dx = -3; dx <= 3; dx++) {
                    int distance = Math.abs(dx) + Math.abs(dy);
                    if (distance > 3) continue;
                    bitmap.setPixel(x + dx, y + dy,
                            distance == 3 ? 0xff26332c : 0xffffdf55);
                }
            }
        }
        BitmapDrawable image = new BitmapDrawable(getContext().getResources(), bitmap);
        image.setFilterBitmap(false);
        mapImage.setImageDrawable(image);
        // The accessibility text reuses the heading and gives Link's cell as 1-based column and
        // row, so the example above reads column 4, row 2.
        mapImage.setContentDescription(page.getText() +
                (showLink && x < width && y < height
                        ? ", Link at column " + (x / 8 + 1) + ", row " + (y / 8 + 1)
                        : ""));
    }

    /**
     * Floors 0 to 2 are basements and 3 up are above ground: 0 gives B3, 2 gives B1, 3 gives 1F, 4
     * gives 2F.
     */
    private static String floorName(int floor) {
        return floor < 3 ? "B" + (3 - floor) : (floor - 2) + "F";
    }

    /**
     * Ages dungeon values 6 and 12 are labelled as the present and past halves of the same
     * dungeon; any other value outside 1 to 8 gets a plain "Dungeon".
     */
    private static String dungeonName(boolean seasons, int value) {
        if (!seasons && value == 12) return "Mermaid’s Cave · Past";
        if (!seasons && value == 6) return "Mermaid’s Cave · Present";
        if (value < 1 || value > 8) return "Dungeon";
        return (seasons ? SEASONS_DUNGEONS : AGES_DUNGEONS)[value];
    }

    /**
     * Looks up the variant from the first record with this id, then lets id and variant pairs
     * override the base NAMES entry; an id with no record keeps variant 0.
     */
    private String name(int item) {
        int variant = 0;
        // The variant is the last value of each item record.
        for (int offset = HEADER; offset < snapshot.length; offset += RECORD) {
            if (snapshot[offset] == item) {
                variant = snapshot[offset + RECORD - 1];
                break;
            }
        }
        if (item == 1 && variant == 3) return "Mirror Shield";
        if (item == 1 && variant == 2) return "Iron Shield";
        if (item == 5 && variant == 3) return "Master Sword";
        if (item == 5 && variant == 2) return "Noble Sword";
        if (item == 6 && variant == 2) return "Magical Boomerang";
        if (item == 10 && variant == 2) return "Long Hook";
        if (item == 14 && variant >= 1 && variant <= 3) {
            return new String[]{"", "Ricky’s Flute", "Dimitri’s Flute",
                    "Moosh’s Flute"}[variant];
        }
        if (item == 19 && variant == 2) return "Hyper Slingshot";
        if (item == 22 && variant == 2) return "Power Glove";
        if (item == 23 && variant == 2) return "Roc’s Cape";
        if (item == 30) return "Fool’s Ore";
        if (item < NAMES.length && !NAMES[item].isEmpty()) return NAMES[item];
        return "Item " + item;
    }

    /**
     * Shared selected and unselected colours for tab buttons and dungeon floor buttons.
     */
    private static void styleTab(Button button, boolean current) {
        button.setSelected(current);
        button.setBackgroundColor(current ? 0xffefd58c : 0xff364e42);
        button.setTextColor(current ? 0xff25382d : 0xffe4dcba);
    }
}
