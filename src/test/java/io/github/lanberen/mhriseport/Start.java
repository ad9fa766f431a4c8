/*
 * Builds MainActivity through Robolectric's full lifecycle and walks its view tree depth-first,
 * printing each text and each field's hint. It then lays the scroll view's first child out again
 * at the scroll's width with unbounded height, so the whole screen is drawn onto a white bitmap
 * and written as a PNG, not just the part that fits the window.
 */
package io.github.lanberen.mhriseport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** README's start command (mvn -B test -Dtest=Start): starts MainActivity, prints its screen's texts
 *  and saves a screenshot to target/screen.png. Its name keeps it out of the default test run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content frame's first child is taken to be the scrolling container; the cast throws
        // ClassCastException if the layout's root is not a ViewGroup.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        print(scroll);
        View screen = scroll.getChildAt(0);
        int width = scroll.getWidth();
        // An UNSPECIFIED height lets the child report its full height instead of the 800dp
        // window's, so content below the fold is in the picture.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        screen.layout(0, 0, width, screen.getMeasuredHeight());
        Bitmap picture = Bitmap.createBitmap(width, screen.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // A new ARGB_8888 bitmap is transparent, so views without a background would otherwise be
        // drawn over nothing.
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        // The relative path resolves against the working directory, which is the project folder
        // under Maven, and opening it fails if target does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + width + "x" + picture.getHeight() + ")");
    }

    private static void print(View v) {
        // EditText is checked first because it extends TextView; in the other order, fields would
        // print their text instead of their hint.
        if (v instanceof EditText) System.out.println("[field: " + ((EditText) v).getHint() + "]");
        else if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
