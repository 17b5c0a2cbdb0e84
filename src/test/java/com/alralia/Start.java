package com.alralia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alralia.activity.UnificadaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Not a test: the start command of the README. Starts the stand-in API server and the app's
 * launcher activity under Robolectric, its host here, and prints what the first screen shows.
 */
public class Start extends AppTestBase {

    @Test
    public void start() {
        UnificadaActivity activity = Robolectric.buildActivity(UnificadaActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Stand-in API server: https://localhost:" + server.port() + "/api/");
        System.out.println("First screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof EditText)
            System.out.println("  [ " + ((EditText) view).getText() + " ]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
