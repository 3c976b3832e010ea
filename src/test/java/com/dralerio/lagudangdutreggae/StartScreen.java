/*
 * Renders one screen to a PNG file and prints a text listing, for looking at by hand rather than
 * for asserting anything. It sets up an AppHost by hand and launches the activity named by the
 * screen property, which defaults to Audio599893. It waits for the list to fill, then lays the
 * window out at 720 by 1280 px, which is 360 by 640 dp at xhdpi's density of 2, and draws it into
 * a bitmap. The finally block closes the host even when launching or writing fails.
 */
package com.dralerio.lagudangdutreggae;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README), not part of the test run: opens the screen named by -Dscreen as the launcher
 * would, writes a PNG of it to target/screen-NAME.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio599893");
        AppHost host = new AppHost();
        host.before();
        try {
            // The name is resolved in this class's package, so an unknown name throws
            // ClassNotFoundException, and asSubclass rejects a class that is not an Activity.
            Activity screen = host.launch(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
            RecyclerView list = screen.findViewById(R.id.recycler);
            // The result of until is not asserted here, so the screen is drawn even if the list
            // stays empty.
            host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            View root = screen.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String file = "target/screen-" + name + ".png";
            // PNG is lossless, so the quality value of 100 has no effect.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + name + " written to " + file + "; it shows:");
            print(root);
        } finally {
            host.close();
        }
    }

    /**
     * Walks the view tree depth first in child order and prints each shown TextView that has text.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
