package com.calranex.intercom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the tests do as a user would: let the main thread run, read rows, answer dialogs. */
final class Screens {

    private Screens() {
    }

    /**
     * Starts the launcher. The support MediaRouter keeps its state in a static that outlives
     * Robolectric's reset of the framework between tests, so it is dropped first.
     */
    static ActivityController<ActivityMain> startMain() {
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        return Robolectric.buildActivity(ActivityMain.class).setup();
    }

    /** Runs what is due on the paused main looper, a frame included, so that lists lay out. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits for background threads: idles the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static View row(RecyclerView list, int position) {
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Chooses an item of the screen's options menu, its sort submenu included. */
    static void chooseMenuItem(Activity activity, int toolbar, int id) {
        ((Toolbar) activity.findViewById(toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Ticks the dialog's option that shows this text. */
    static void choose(AlertDialog dialog, int text) {
        find(shadowOf(dialog).getView(), dialog.getContext().getString(text)).performClick();
    }

    /** Opens a row's name dialog and submits the option with this text, then confirms. */
    static void submitOption(View name, int option) {
        name.performClick();
        idle();
        choose(latestDialog(), option);
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses a button of the newest dialog. */
    static void press(int whichButton) {
        latestDialog().getButton(whichButton).performClick();
        idle();
    }
}
