package ru.quaralix.sdklauncher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens MainActivity under Robolectric, the Android host here, and prints each view of
 * its screen. Not one of the tests: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {
    @Test
    public void start() {
        print(Robolectric.setupActivity(MainActivity.class).findViewById(android.R.id.content));
    }

    /**
     * Prints leaf views only. Groups just recurse into their children in order.
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
            return;
        }
        // getResourceEntryName throws Resources.NotFoundException for a leaf without an id.
        // INVISIBLE and GONE both print as hidden.
        System.out.println(view.getResources().getResourceEntryName(view.getId())
                + (view.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)")
                + (view instanceof TextView ? ": " + ((TextView) view).getText() : ""));
    }
}
