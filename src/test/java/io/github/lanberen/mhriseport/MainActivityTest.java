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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installsAShaderPackPickedFromTheScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ByteBuffer pack = ByteBuffer.allocate(12 + 16 + 2176 + 8192).order(ByteOrder.LITTLE_ENDIAN);
        pack.put("RSPK".getBytes()).putInt(1).putInt(1).putInt(0).putInt(0).putInt(5).putInt(8192);
        File file = tmp.newFile("x.pack");
        Files.write(file.toPath(), pack.array());

        ViewGroup column = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        TextView result = (TextView) column.getChildAt(1);
        for (int i = 0; i < column.getChildCount(); i++)
            if (column.getChildAt(i) instanceof TextView && ((TextView) column.getChildAt(i)).getText().toString().equals("Install a shader pack"))
                column.getChildAt(i).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        for (int i = 0; i < 1000 && result.getText().toString().equals("Working…"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Shader pack installed: 1 shaders (0 MB), 1 for the warm-up. The warm-up starts a minute after the next start.",
                result.getText().toString());
        assertTrue(((TextView) column.getChildAt(0)).getText().toString()
                .contains("Shader pack: 1 shaders (0 MB), 1 for the warm-up; warm-up 0 of 1"));
        assertTrue(new File(activity.getExternalFilesDir(null), ShaderPack.NAME).isFile());
    }
}
