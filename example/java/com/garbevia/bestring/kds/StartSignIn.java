package com.garbevia.bestring.kds;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbevia.bestring.kds.signin.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.TimeUnit;

import standin.VendorServer;

/**
 * The host's part, for the README's start command: starts the stand-in vendor server from stubs/,
 * launches SignInActivity under Robolectric, lets it run and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSignIn {

    @Test
    public void start() throws Exception {
        VendorServer server = null;
        try {
            server = VendorServer.start(8765, new File("stubs/data/vendor.json"));
        } catch (BindException e) {
            System.out.println("== the stand-in is already running on 127.0.0.1:8765: using it");
        }
        try {
            SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
            print(activity.getWindow().getDecorView());
        } finally {
            if (server != null) server.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
