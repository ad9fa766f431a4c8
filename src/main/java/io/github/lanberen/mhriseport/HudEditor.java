/*
 * Draws an editing overlay for HUD pieces supplied by HudLayout, showing each one as a dashed
 * frame placed over the fitted game picture, with a five-button toolbar across the top. A
 * self-reposting runnable reloads the on-screen piece list every REFRESH_EVERY_MS, but skips that
 * while a touch gesture is active, so the list and the selection stay fixed during a drag. Touches
 * select the smallest piece under the finger, then move it, resize it through its handles, or
 * scale it with a two-finger pinch. Changes are saved at most every SAVE_EVERY_MS and again on
 * release. close() stops the refresh loop and turns editing off.
 */
package io.github.lanberen.mhriseport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Overlay for moving and resizing HUD pieces: changes are saved while dragging,
// and the list of pieces on screen is reloaded every REFRESH_EVERY_MS.
@SuppressLint("ViewConstructor")
final class HudEditor extends View {

    /**
     * hudEditorClosed() is called only when Done is pressed; gameArea() is in screen coordinates,
     * because measurePicture subtracts this view's on-screen origin from it.
     */
    interface Host {
        void hudEditorClosed();
        /** The screen area the game picture is drawn in, or null. */
        Rect gameArea();
    }

    private static final long REFRESH_EVERY_MS = 200;
    private static final long SAVE_EVERY_MS = 50;

    private final Host host;
    private final Ini ini;
    private final HudLayout layout;

    private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * picture is the game picture in view coordinates; box, origin and buttons are scratch or
     * cached rectangles refilled on each draw or hit test.
     */
    private final RectF picture = new RectF();
    private final RectF box = new RectF();
    private final int[] origin = new int[2];
    private final RectF[] buttons = new RectF[5];
    private final String[] toolbar;
    private final float density;

    private List<HudLayout.Piece> pieces = new ArrayList<>();
    /**
     * selected can be changed by reload() and "Reset all", while picked changes only through
     * select(); save() passes both.
     */
    private HudLayout.Piece selected;
    private HudLayout.Piece picked;

    /**
     * touching is true only from a down outside the toolbar until up or cancel, and it blocks
     * reload() for that time.
     */
    private boolean touching;
    private boolean pinching;
    private int handle = NO_HANDLE;
    /**
     * startDist and startSpan are the grip distance and the finger span when a resize starts;
     * current distances are divided by them to get scale factors.
     */
    private float lastX, lastY, startDist, startSpan;
    private int startWidth, startHeight;
    private long savedAt;

    private static final int NO_HANDLE = 0, CORNER = 1, SIDE_X = 2, SIDE_Y = 3;

    HudEditor(Context context, Ini ini, File emulator, boolean chinese, Host host) {
        super(context);
        this.host = host;
        this.ini = ini;
        layout = new HudLayout(ini, emulator);
        layout.setEnabled(true);
        layout.setEditing(true);
        // Button order is fixed: 0 minus, 1 plus, 2 reset, 3 reset all, 4 done; press() and
        // drawToolbar's widths index by it.
        toolbar = chinese
                ? new String[]{"−", "+", "重置", "全部重置", "完成"}
                : new String[]{"−", "+", "Reset", "Reset all", "Done"};
        for (int i = 0; i < buttons.length; i++) buttons[i] = new RectF();
        density = context.getResources().getDisplayMetrics().density;
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(2 * density);
        text.setTextSize(14 * density);
        text.setColor(0xFFF0E4C8);
        text.setTextAlign(Paint.Align.CENTER);
        post(refresh);
    }

    void close() {
        removeCallbacks(refresh);
        layout.setEditing(false);
    }

    /**
     * Always reposts itself, so the loop runs until close() removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!touching) reload();
            postDelayed(this, REFRESH_EVERY_MS);
        }
    };

    /**
     * Pieces may come back as new objects, so the selection is matched by identity or shares();
     * the last match in the list wins, and no match clears it.
     */
    private void reload() {
        List<HudLayout.Piece> now = layout.onScreen();
        if (selected != null) {
            // keep the selection on whichever member lives now
            HudLayout.Piece again = null;
            for (HudLayout.Piece p : now) {
                if (p == selected || p.shares(selected)) again = p;
            }
            // a match without a slot does not replace a selected piece that has one
            if (again != null && again.slot < 0 && selected.slot >= 0) again = selected;
            selected = again;
        }
        pieces = now;
        invalidate();
    }

    /**
     * Converts the game area into view coordinates, or uses the whole view if there is none, and
     * then fits a centred box of the chosen aspect ratio. For example, a 2400×1080 area at 16:9
     * gives contentW = min(2400, 1920) = 1920 and a left offset of 240. The first aspect flag that
     * is on wins, and "stretch" fills the area.
     */
    private void measurePicture() {
        Rect area = host.gameArea();
        getLocationOnScreen(origin);
        if (area == null || area.isEmpty()) {
            area = new Rect(origin[0], origin[1], origin[0] + getWidth(), origin[1] + getHeight());
        }
        float left = area.left - origin[0], top = area.top - origin[1];
        float w = area.width(), h = area.height();
        float ratio;
        if (ini.on("aspect_4_3")) ratio = 4 / 3f;
        else if (ini.on("aspect_16_10")) ratio = 16 / 10f;
        else if (ini.on("aspect_21_9")) ratio = 21 / 9f;
        else if (ini.on("aspect_stretch")) ratio = w / h;
        else ratio = 16 / 9f;
        float contentW = Math.min(w, h * ratio), contentH = contentW / ratio;
        picture.set(left + (w - contentW) / 2, top + (h - contentH) / 2,
                left + (w + contentW) / 2, top + (h + contentH) / 2);
    }

    /**
     * Layout units to view pixels: x spans canvasWidth units and y spans 1080.
     */
    private float sx() { return picture.width() / layout.canvasWidth; }
    private float sy() { return picture.height() / 1080f; }

    // horizontal squeeze of the shown picture against 16:9; 1 means none
    private float squeeze() {
        // A positive layout squeeze takes precedence; a canvas wider than 1930 means no squeeze;
        // otherwise a 4:3 picture gives (4/3)/(16/9) = 0.75, and ratios within 1% of 16:9 count as
        // 1.
        if (layout.squeeze > 0) return layout.squeeze;
        if (layout.canvasWidth > 1930) return 1f;
        float ratio = picture.width() / picture.height();
        return Math.abs(ratio / (16 / 9f) - 1f) > 0.01f ? ratio / (16 / 9f) : 1f;
    }

    private void frameOf(HudLayout.Piece piece, RectF into) {
        float[] r = piece.placed();
        float sq = squeeze();
        // pieces narrower than 1600 are squeezed toward the centre with the picture
        if (sq != 1f && piece.x1 - piece.x0 < 1600) {
            // Example with sq = 0.75: a left edge at 560 maps to 960 + (−400)/0.75 ≈ 426.7.
            r[0] = 960 + (r[0] - 960) / sq;
            r[2] = 960 + (r[2] - 960) / sq;
        }
        into.set(picture.left + r[0] * sx(), picture.top + r[1] * sy(),
                picture.left + r[2] * sx(), picture.top + r[3] * sy());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Re-measured on every frame because the game area can change between draws.
        measurePicture();
        frame.setPathEffect(new DashPathEffect(
                new float[]{6 * density, 4 * density}, 0));
        for (HudLayout.Piece piece : pieces) {
            frameOf(piece, box);
            boolean selectedNow = piece == selected;
            if (selectedNow) {
                fill.setColor(0x40E2B65C);
                canvas.drawRect(box, fill);
            }
            frame.setColor(selectedNow ? 0xFFE2B65C : 0xFFC49646);
            canvas.drawRect(box, frame);
            if (selectedNow) drawHandles(canvas, box);
        }
        // The dash is cleared so that the toolbar borders, which share this paint, are drawn
        // solid.
        frame.setPathEffect(null);
        drawToolbar(canvas);
    }

    /**
     * Order matters to handleAt: indices 0–3 are corners, 4–5 are the left and right midpoints,
     * and 6–7 are the top and bottom midpoints.
     */
    private static float[][] handlePoints(RectF r) {
        return new float[][]{
                {r.left, r.top}, {r.right, r.top}, {r.left, r.bottom}, {r.right, r.bottom},
                {r.left, r.centerY()}, {r.right, r.centerY()},
                {r.centerX(), r.top}, {r.centerX(), r.bottom}};
    }

    private void drawHandles(Canvas canvas, RectF rect) {
        float s = 6 * density;
        for (float[] p : handlePoints(rect)) {
            fill.setColor(0xFFE2B65C);
            canvas.drawRect(p[0] - s, p[1] - s, p[0] + s, p[1] + s, fill);
        }
    }

    /**
     * Each handle is hit within a 22dp square. The first match in array order wins, so on a tiny
     * frame the corners take priority over the sides.
     */
    private int handleAt(float x, float y) {
        if (selected == null) return NO_HANDLE;
        frameOf(selected, box);
        float reach = 22 * density;
        float[][] handles = handlePoints(box);
        for (int i = 0; i < handles.length; i++) {
            if (Math.abs(x - handles[i][0]) <= reach && Math.abs(y - handles[i][1]) <= reach) {
                return i >= 4 ? (i < 6 ? SIDE_X : SIDE_Y) : CORNER;
            }
        }
        return NO_HANDLE;
    }

    /**
     * Button widths are in dp and the row is centred. At density 1 the total is 356 + 4×6 = 380.
     * The rectangles set here are the ones onTouchEvent hit-tests, so a tap is matched against the
     * last drawn layout.
     */
    private void drawToolbar(Canvas canvas) {
        float btnH = 40 * density, gap = 6 * density;
        float[] widths = {48, 48, 80, 100, 80};
        float total = 4 * gap;
        for (float width : widths) total += width * density;
        float x = (getWidth() - total) / 2, y = 8 * density;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].set(x, y, x + widths[i] * density, y + btnH);
            // Reset all and Done stay active without a selection; minus, plus and reset are drawn
            // dimmed.
            boolean enabled = i >= 3 || selected != null; // edits need a pick
            fill.setColor(enabled ? 0xF02C1614 : 0x902C1614);
            canvas.drawRoundRect(buttons[i], 6 * density, 6 * density, fill);
            frame.setColor(0xFFC49646);
            canvas.drawRoundRect(buttons[i], 6 * density, 6 * density, frame);
            text.setAlpha(enabled ? 255 : 110);
            // The baseline is shifted down by a third of the text size so the label sits roughly
            // centred.
            canvas.drawText(toolbar[i], buttons[i].centerX(),
                    buttons[i].centerY() + text.getTextSize() / 3, text);
            text.setAlpha(255);
            x += widths[i] * density + gap;
        }
        if (selected != null) {
            canvas.drawText(selected.dx + ", " + selected.dy + "   "
                            + selected.width + " % × " + selected.height + " %",
                    getWidth() / 2f, y + btnH + 22 * density, text);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX(), y = event.getY();
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i].contains(x, y)) {
                        press(i);
                        return true;
                    }
                }
                touching = true;
                pinching = false;
                // handleAt returns NO_HANDLE when nothing is selected, so a first tap always goes
                // to piece selection.
                handle = handleAt(x, y);
                if (handle != NO_HANDLE) {
                    frameOf(selected, box);
                    startWidth = selected.width;
                    startHeight = selected.height;
                    // Distance from the frame centre along the gripped axis, or straight-line for
                    // a corner. Later moves scale the start size by current distance / startDist:
                    // a start width of 100 gripped at 50 and dragged to 75 becomes 150.
                    startDist = handle == SIDE_X ? Math.abs(x - box.centerX())
                            : handle == SIDE_Y ? Math.abs(y - box.centerY())
                            : (float) Math.hypot(x - box.centerX(), y - box.centerY());
                    if (startDist < density) handle = NO_HANDLE; // too small to grip
                }
                // A tap on empty space selects null and clears the selection.
                if (handle == NO_HANDLE) select(pieceAt(x, y));
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch, and it drops any handle grip.
                if (selected != null && event.getPointerCount() == 2) {
                    pinching = true;
                    handle = NO_HANDLE;
                    startSpan = span(event);
                    startWidth = selected.width;
                    startHeight = selected.height;
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                HudLayout.Piece piece = selected;
                // A gesture that began on the toolbar never set touching, so it moves nothing.
                if (piece == null || !touching) return true;
                // When a pinch falls below two fingers, the handle is already NO_HANDLE and
                // pinching is still true, so the piece stays put until release.
                if (pinching && event.getPointerCount() >= 2 && startSpan > 0) {
                    piece.resize(span(event) / startSpan, startWidth, startHeight);
                } else if (handle != NO_HANDLE) {
                    frameOf(piece, box);
                    float x = event.getX(), y = event.getY();
                    if (handle == SIDE_X) {
                        piece.width = clamp(Math.round(
                                startWidth * Math.abs(x - box.centerX()) / startDist),
                                HudLayout.MIN_SIZE, HudLayout.MAX_SIZE);
                    } else if (handle == SIDE_Y) {
                        piece.height = clamp(Math.round(
                                startHeight * Math.abs(y - box.centerY()) / startDist),
                                HudLayout.MIN_SIZE, HudLayout.MAX_SIZE);
                    } else {
                        piece.resize((float) Math.hypot(x - box.centerX(), y - box.centerY())
                                / startDist, startWidth, startHeight);
                    }
                } else if (!pinching) {
                    // Pixel deltas are turned into layout units by dividing by sx(), multiplied
                    // back by squeeze() to undo frameOf's horizontal scaling, and clamped. lastX
                    // and lastY then advance, so each move adds only its own increment.
                    piece.dx = clamp(piece.dx + Math.round(
                            (event.getX() - lastX) * squeeze() / sx()), -3840, 3840);
                    piece.dy = clamp(piece.dy + Math.round(
                            (event.getY() - lastY) / sy()), -1080, 1080);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                if (SystemClock.uptimeMillis() - savedAt >= SAVE_EVERY_MS) save();
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final state is saved regardless of throttling, and clearing touching lets
                // the refresh reload again.
                if (selected != null) save();
                pinching = false;
                touching = false;
                handle = NO_HANDLE;
                return true;
        }
        return true;
    }

    private void select(HudLayout.Piece piece) {
        selected = piece;
        // select(null) clears picked as well.
        picked = piece; // save() hands the last picked piece on as the mirror
    }

    /**
     * Done only notifies the host; the refresh loop keeps running until close() is called.
     */
    private void press(int button) {
        if (button == 4) {
            host.hudEditorClosed();
            return;
        }
        if (button == 3) {
            // The selection is cleared before reloading, so nothing stale survives.
            layout.resetAll();
            selected = null;
            reload(); // comes back only as much as is on screen this instant
            return;
        }
        HudLayout.Piece piece = selected;
        if (piece == null) return;
        if (button == 0 || button == 1) {
            // Resizes by the factor (width ± 5) / width against the current size, so a width of
            // 100 gives 0.95 or 1.05.
            piece.resize((piece.width + (button == 0 ? -5 : 5)) / (float) selected.width,
                    selected.width, selected.height);
        }
        // Reset goes through layout.reset without calling save(); minus and plus save here.
        if (button == 2) layout.reset(selected);
        else save();
        invalidate();
    }

    /**
     * The smallest frame containing the point wins, so a piece nested inside a larger one can
     * still be picked; on equal areas the earlier piece is kept.
     */
    private HudLayout.Piece pieceAt(float x, float y) {
        HudLayout.Piece best = null;
        float bestArea = Float.MAX_VALUE;
        for (HudLayout.Piece piece : pieces) {
            frameOf(piece, box);
            float area = box.width() * box.height();
            if (box.contains(x, y) && area < bestArea) {
                best = piece;
                bestArea = area;
            }
        }
        return best;
    }

    private void save() {
        layout.save(selected, picked);
        // The timestamp drives the SAVE_EVERY_MS throttle in ACTION_MOVE.
        savedAt = SystemClock.uptimeMillis();
    }

    /**
     * Distance between the first two pointers, used as the pinch span.
     */
    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
