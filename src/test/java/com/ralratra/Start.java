package com.ralratra;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: runs the app's launcher, MainActivity (through App), under Robolectric, its host here,
 * against the back-end stand-in on loopback, and prints what the first screen shows.
 * Run it with: mvn -q test -Dtest=Start (see README.md).
 */
public class Start extends AppTestBase {
    @Test
    public void showFirstScreen() {
        start();
        System.out.println("Back-end stand-in: http://127.0.0.1:" + server.getPort());
        System.out.println("Screen: " + activity.getTitle());
        print(activity.findViewById(R.id.containerView));
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "  [button] " : "  ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
