/*
 * Robolectric tests that drive MainActivity through its own buttons: they click by label, answer
 * the picker the activity started, and wait for the worker's result to reach the screen. One
 * installs a small shader pack file and checks the result and status texts, then that a pause and
 * resume shows a gpu.txt written in the meantime. The other exports a save and cancels the save
 * picker, expecting nothing to be written.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static ViewGroup column(Activity activity) {
        // The content view holds the ScrollView, whose only child is the column of texts and
        // buttons.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static String text(ViewGroup column, int child) {
        return ((TextView) column.getChildAt(child)).getText().toString();
    }

    /**
     * Matches any TextView by its text, headings included, and clicks every match.
     */
    private static void click(ViewGroup column, String label) {
        for (int i = 0; i < column.getChildCount(); i++)
            if (column.getChildAt(i) instanceof TextView && text(column, i).equals(label))
                column.getChildAt(i).performClick();
    }

    private static void awaitResult(ViewGroup column) throws InterruptedException {
        // Waits up to about ten seconds while the result text, child 1, still reads "Working…",
        // running the main looper so the posted result can land.
        for (int i = 0; i < 1000 && text(column, 1).equals("Working…"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void installsAShaderPackPickedFromTheScreen() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        // A small pack file in the layout ShaderPack.install accepts, as the expected message
        // shows.
        ByteBuffer pack = ByteBuffer.allocate(12 + 16 + 2176 + 8192).order(ByteOrder.LITTLE_ENDIAN);
        pack.put("RSPK".getBytes()).putInt(1).putInt(1).putInt(0).putInt(0).putInt(5).putInt(8192);
        File file = tmp.newFile("x.pack");
        Files.write(file.toPath(), pack.array());

        ViewGroup column = column(activity);
        click(column, "Install a shader pack");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picker the button started is answered with the file's Uri, which onActivityResult
        // passes to the worker.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        awaitResult(column);
        assertEquals("Shader pack installed: 1 shaders (0 MB), 1 for the warm-up. The warm-up starts a minute after the next start.",
                text(column, 1));
        assertTrue(text(column, 0).contains("Shader pack: 1 shaders (0 MB), 1 for the warm-up; warm-up 0 of 1"));
        assertTrue(new File(activity.getExternalFilesDir(null), ShaderPack.NAME).isFile());

        // What the game wrote while the app was away shows once the screen comes back.
        Files.write(new File(activity.getExternalFilesDir(null), "gpu.txt").toPath(), "vendor 0x5143\nname X\n".getBytes());
        // Pausing and resuming runs onResume, whose refresh rereads gpu.txt.
        screen.pause().resume();
        assertTrue(text(column, 0), text(column, 0).contains("GPU: X (vendor 0x5143)"));
    }

    @Test
    public void aCancelledExportSavesNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A save file must exist in the save folder for the export to produce a Zip and open the
        // save picker.
        File save = new File(SaveFiles.saveDir(activity.getExternalFilesDir(null)), "data00-1.bin");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), SaveData.switchFile("x", SaveData.write(List.of(), 12)));

        ViewGroup column = column(activity);
        click(column, "Export for Switch");
        awaitResult(column);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // Cancelling the create-document picker should drop the parked export, with nothing
        // written.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled: nothing was saved.", text(column, 1));
    }
}
