/*
 * Robolectric tests of HudLayout and HudEditor on a temporary folder: pieces the game recorded go
 * in hud_pieces.txt, and saved pieces are kept in settings.ini as hud_piece.N. Each test writes
 * those files, builds a layout or an editor, then checks what ends up saved. The editor is driven
 * by raw touch events at view coordinates that equal game coordinates, since its host puts a
 * 1920x1080 game picture at the view's own corner.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HudTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;
    private Ini ini;
    private boolean closed;

    @Before
    public void setUp() {
        folder = tmp.getRoot();
        ini = new Ini(folder);
    }

    /**
     * Writes the lines joined by newlines, with no trailing newline.
     */
    private void recorded(String... lines) throws IOException {
        Files.write(new File(folder, "hud_pieces.txt").toPath(), String.join("\n", lines).getBytes());
    }

    @Test
    public void piecesOnScreenAreMergedWithTheSavedOnes() throws IOException {
        // A piece saved in slot 3 whose anchor 12:34 is close to a recorded one.
        ini.set("hud_piece.3", "10,20,110,60,5,-3,500|12:34");
        recorded("canvas 2560", "squeeze 0.75", "0 0 50 50 | 11:35", "100,100,200,200|900:900",
                "120,10,130,70|12.5:33", "broken|", "5,5,6,6|");
        HudLayout layout = new HudLayout(ini, folder);
        List<HudLayout.Piece> pieces = layout.onScreen();
        assertEquals(2560f, layout.canvasWidth, 0);
        assertEquals(0.75f, layout.squeeze, 0);
        // Of the seven recorded lines, the canvas and squeeze lines set fields, and only two
        // pieces come out: one merged with slot 3 and one with slot -1, meaning not yet saved.
        assertEquals(2, pieces.size());
        HudLayout.Piece saved = pieces.get(0);
        assertEquals(3, saved.slot);
        assertEquals(300, saved.width);
        assertEquals(300, saved.height);
        assertEquals(5, saved.dx);
        assertEquals(0f, saved.x0, 0);
        assertEquals(130f, saved.x1, 0);
        assertEquals(70f, saved.y1, 0);
        assertEquals(-1, pieces.get(1).slot);

        // Saving an unsaved piece without a change writes nothing; after dx becomes 7, saving it
        // with the slot 3 piece as the second argument writes slot 0 with both anchors.
        layout.save(pieces.get(1), null);
        assertNull(ini.get("hud_piece.0"));
        pieces.get(1).dx = 7;
        layout.save(pieces.get(1), saved);
        assertEquals("100.0,100.0,200.0,200.0,7,0,100,100| 900.0:900.0 12.0:34.0", ini.get("hud_piece.0"));
    }

    @Test
    public void movingAndResizingByTouchSavesThePiece() throws IOException {
        // One recorded piece from 100,200 to 300,400.
        recorded("100,200,300,400|150:250");
        HudEditor editor = editor();
        assertTrue(ini.on("hud_layout"));
        assertTrue(ini.on("hud_editing"));
        // Dragging inside the piece from 200,300 to 250,330 moves it by 50,30.
        touch(editor, MotionEvent.ACTION_DOWN, 200, 300);
        touch(editor, MotionEvent.ACTION_MOVE, 250, 330);
        touch(editor, MotionEvent.ACTION_UP, 250, 330);
        assertEquals("100.0,200.0,300.0,400.0,50,30,100,100| 150.0:250.0", ini.get("hud_piece.0"));

        // The moved piece now ends at 350,430, and dragging that corner by 50,50 grows the size
        // values from 100 to 150.
        touch(editor, MotionEvent.ACTION_DOWN, 350, 430);
        touch(editor, MotionEvent.ACTION_MOVE, 400, 480);
        touch(editor, MotionEvent.ACTION_UP, 400, 480);
        assertEquals("100.0,200.0,300.0,400.0,50,30,150,150| 150.0:250.0", ini.get("hud_piece.0"));

        draw(editor);
        // A 3 px drag on toolbar button 1 is expected to leave both size values at 155.
        touch(editor, MotionEvent.ACTION_DOWN, button(1), 28);
        touch(editor, MotionEvent.ACTION_MOVE, button(1) + 3, 30);
        touch(editor, MotionEvent.ACTION_UP, button(1) + 3, 30);
        assertTrue(ini.get("hud_piece.0").contains(",50,30,155,155|"));
    }

    @Test
    public void resetAndResetAllClearTheSavedPiecesAndDoneCloses() throws IOException {
        ini.set("hud_piece.0", "100,200,300,400,50,30,150,150|150:250");
        ini.set("hud_piece.1", "500,500,600,600,1,1,100,100|550:550");
        recorded("100,200,300,400|150:250", "500,500,600,600|550:550");
        HudEditor editor = editor();
        // A tap selects piece 0, so reset (button 2) clears only hud_piece.0 and reset all (button
        // 3) then clears hud_piece.1.
        touch(editor, MotionEvent.ACTION_DOWN, 200, 300);
        touch(editor, MotionEvent.ACTION_UP, 200, 300);
        draw(editor);
        touch(editor, MotionEvent.ACTION_DOWN, button(2), 28);
        assertNull(ini.get("hud_piece.0"));
        assertFalse(ini.get("hud_piece.1") == null);
        touch(editor, MotionEvent.ACTION_DOWN, button(3), 28);
        assertNull(ini.get("hud_piece.1"));
        // Done (button 4) calls the host; close() afterwards is expected to turn hud_editing off
        // and delete hud_pieces.txt.
        touch(editor, MotionEvent.ACTION_DOWN, button(4), 28);
        assertTrue(closed);
        editor.close();
        assertFalse(ini.on("hud_editing"));
        assertFalse(new File(folder, "hud_pieces.txt").exists());
    }

    /** An editor over an activity, its game picture 1920x1080 at the view's corner, that has read
     *  the pieces and drawn once. */
    private HudEditor editor() {
        // The host's gameArea reads editorView, which is set right after construction, before
        // anything asks for the area.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HudEditor editor = new HudEditor(activity, ini, folder, false, new HudEditor.Host() {
            @Override public void hudEditorClosed() { closed = true; }
            @Override public Rect gameArea() {
                int[] at = new int[2];
                editorView.getLocationOnScreen(at);
                return new Rect(at[0], at[1], at[0] + 1920, at[1] + 1080);
            }
        });
        editorView = editor;
        activity.addContentView(editor, new ViewGroup.LayoutParams(-1, -1));
        // Runs the main looper 250 ms ahead so the editor's posted work happens before the first
        // draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        draw(editor);
        return editor;
    }

    private View editorView;

    /** The centre of toolbar button i: widths 48, 48, 80, 100, 80 dp with 6 dp gaps, centred. */
    private float button(int i) {
        // The sums treat dp as pixels: button 2's centre is 48 + 6 + 48 + 6 + 40 = 148, and the
        // whole bar is 380 wide, five widths of 356 plus four 6 dp gaps.
        float[] centres = {24, 78, 148, 244, 340};
        return (editorView.getWidth() - 380) / 2f + centres[i];
    }

    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View view, int action, float x, float y) {
        // Each event is stamped 60 ms of the test clock after the previous one.
        SystemClock.sleep(60);
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }
}
