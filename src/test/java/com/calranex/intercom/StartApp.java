/*
 * Starts ActivityMain through Screens.startMain under Robolectric and prints a text outline of its
 * screen: the activity's class name and title, then each non-empty text view found by a
 * depth-first walk from the decor view. Afterwards the activity is driven through pause, stop and
 * destroy.
 */
package com.calranex.intercom;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command of the README (mvn test -Dtest=StartApp): launches the launcher activity under
 * Robolectric and prints the text of every visible view.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ActivityController<ActivityMain> controller = Screens.startMain();
        ActivityMain activity = controller.get();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView());
        // Finishes the lifecycle so the activity is torn down before the test ends.
        controller.pause().stop().destroy();
    }

    private static void print(View view) {
        // A hidden or gone view cuts off its whole subtree, so children of an invisible layout
        // never print even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit texts print too, since they extend TextView; views with empty text are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
