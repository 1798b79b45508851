package org.beltenex;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Stand-in for the game (the native library "main") on the activity's side. */
@Implements(OraclesActivity.class)
public class ShadowOraclesActivity extends ShadowActivity {
    /** What controllerBack was told, in order. */
    public static final List<Boolean> backs = new ArrayList<>();

    @Implementation
    protected static void controllerBack(boolean down) {
        backs.add(down);
    }
}
