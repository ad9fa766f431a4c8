package io.github.lanberen.mhriseport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The saved pieces of the adjusted HUD plus the switches around them. Saved pieces live in
 *  {@link Ini} under {@code hud_piece.<slot>}; the pieces currently on screen are read from
 *  {@code hud_pieces.txt} in the folder. Nothing is drawn here. */
final class HudLayout {
    /** How many slots saved pieces can take. */
    static final int MAX_PIECES = 48;
    /**
     * Cap on anchors per piece, kept only when save() takes over a mirror's anchors; parse() reads
     * any number.
     */
    static final int MAX_ANCHORS = 64;
    /** Resize bounds in per cent. */
    static final int MIN_SIZE = 30;
    static final int MAX_SIZE = 300;
    /** Pixel width the on-screen pieces were recorded for, taken from the {@code canvas} line. */
    float canvasWidth = 1920f;
    /** Value of the last {@code squeeze} line. Negative = never received. */
    float squeeze = -1f;

    /** Anchors further apart than this are different points. */
    private static final float ANCHOR_SLACK = 1.5f;

    private final Ini ini;
    private final File folder;

    HudLayout(Ini ini, File folder) {
        this.ini = ini;
        this.folder = folder;
    }

    boolean enabled() { return ini.on("hud_layout"); }
    void setEnabled(boolean on) { ini.setOn("hud_layout", on); }

    /** Switches the editing flag; leaving the editor deletes the recorded on-screen pieces. */
    void setEditing(boolean editing) {
        ini.setOn("hud_editing", editing);
        if (!editing && folder != null) {
            // The result of delete is ignored, so a missing file is no error.
            new File(folder, "hud_pieces.txt").delete();
        }
    }

    /** The pieces read back out of {@code hud_pieces.txt}. A recorded piece that shares an anchor
     *  with a saved piece is merged into that saved piece, whose box grows to cover both. */
    List<Piece> onScreen() {
        List<Piece> saved = saved();
        List<Piece> candidates = new ArrayList<>();
        // Without a folder, or without the file, the list is empty even when saved pieces exist.
        if (folder == null) return candidates;
        File file = new File(folder, "hud_pieces.txt");
        if (!file.isFile()) return candidates;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String raw; (raw = in.readLine()) != null; ) {
                if (raw.startsWith("squeeze ")) {
                    // A malformed value keeps the previous one.
                    try { squeeze = Float.parseFloat(raw.substring(8).trim()); } catch (NumberFormatException ignored) {}
                    continue;
                }
                if (raw.startsWith("canvas ")) {
                    try { canvasWidth = Float.parseFloat(raw.substring(7).trim()); } catch (NumberFormatException ignored) {}
                    continue;
                }
                // Spaces count as commas; the separators around '|' are dropped.
                String line = raw.replace(' ', ',').replaceFirst(",*\\|,*", "|");
                Piece piece = parse(line, false);
                if (piece == null) continue;
                // Only the first saved piece that shares an anchor absorbs the line, and its box
                // keeps growing with every later matching line.
                for (Piece have : saved) if (have.shares(piece)) {
                    have.x0 = Math.min(have.x0, piece.x0);
                    have.y0 = Math.min(have.y0, piece.y0);
                    have.x1 = Math.max(have.x1, piece.x1);
                    have.y1 = Math.max(have.y1, piece.y1);
                    piece = have;
                    break;
                }
                // Piece does not override equals, so this is an identity test: a saved piece
                // matched by several lines appears once.
                if (!candidates.contains(piece)) candidates.add(piece);
            }
        } catch (IOException err) {
            // A read error returns the pieces gathered up to that line.
            System.err.println("[hud] couldn't read the pieces: " + err);
        }
        return candidates;
    }

    /** Saves the piece, taking over the anchors of {@code mirror} as well.
     *  A piece at its default position and size clears its slot instead. */
    void save(Piece piece, Piece mirror) {
        if (piece.slot < 0) {
            // A new piece needs a slot no saved piece uses.
            boolean[] taken = new boolean[MAX_PIECES];
            // saved() only yields slots 0..MAX_PIECES-1, so the index stays in range.
            for (Piece saved : saved()) taken[saved.slot] = true;
            // Takes the lowest free slot; the loop stops as soon as one is set.
            for (int slot = 0; slot < MAX_PIECES && piece.slot < 0; slot++)
                if (!taken[slot]) piece.slot = slot;
            // With all 48 slots taken, the piece is silently not saved.
            if (piece.slot < 0) return;
        }
        // Mirror anchors within ANCHOR_SLACK of one already held are skipped, as are any beyond
        // MAX_ANCHORS.
        if (mirror != null && mirror != piece) {
            for (float[] anchor : mirror.anchors)
                if (piece.anchors.size() < MAX_ANCHORS && !has(piece, anchor)) piece.anchors.add(anchor);
        }
        // Slot -1 means the next save picks a free slot again.
        if (piece.isDefault()) { ini.set("hud_piece." + piece.slot, null); piece.slot = -1; return; }
        // Locale.ROOT keeps '.' as the decimal mark; a ',' would split the box fields in parse().
        // Example: "10.0,20.0,110.0,60.0,5,-3,120,100| 12.0:34.5".
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%.1f,%.1f,%.1f,%.1f,%d,%d,%d,%d|",
                piece.x0, piece.y0, piece.x1, piece.y1, piece.dx, piece.dy, piece.width, piece.height));
        for (float[] anchor : piece.anchors)
            line.append(String.format(Locale.ROOT, " %.1f:%.1f", anchor[0], anchor[1]));
        ini.set("hud_piece." + piece.slot, line.toString());
    }

    /** Clears the piece's saved slot and puts its offset and size back to the defaults. */
    void reset(Piece piece) {
        if (piece.slot >= 0) ini.set("hud_piece." + piece.slot, null);
        piece.slot = -1;
        piece.dx = 0;
        piece.dy = 0;
        piece.width = 100;
        piece.height = 100;
    }

    /** Clears every saved piece. */
    void resetAll() {
        for (int slot = 0; slot < MAX_PIECES; slot++)
            if (ini.get("hud_piece." + slot) != null) ini.set("hud_piece." + slot, null);
    }

    private List<Piece> saved() {
        List<Piece> saved = new ArrayList<>();
        for (int slot = 0; slot < MAX_PIECES; slot++) {
            String value = ini.get("hud_piece." + slot);
            // A value that fails to parse is skipped, so save() treats its slot as free and
            // overwrites it.
            Piece piece = value == null ? null : parse(value, true);
            if (piece != null) { piece.slot = slot; saved.add(piece); }
        }
        return saved;
    }

    private static boolean has(Piece piece, float[] anchor) {
        for (float[] there : piece.anchors)
            if (Math.abs(anchor[0] - there[0]) <= ANCHOR_SLACK && Math.abs(anchor[1] - there[1]) <= ANCHOR_SLACK) return true;
        return false;
    }

    /** Takes "x0,y0,x1,y1|x:y x:y ...", with "dx,dy,width[,height]" after the box when {@code withBox}. */
    private static Piece parse(String line, boolean withBox) {
        int bar = line.indexOf('|');
        if (bar < 0) return null;
        String[] box = line.substring(0, bar).split(",");
        // Recorded lines need four box fields and saved ones seven; a missing height falls back to
        // the width.
        if (box.length < (withBox ? 7 : 4)) return null;
        try {
            Piece piece = new Piece();
            piece.x0 = Float.parseFloat(box[0]);
            piece.y0 = Float.parseFloat(box[1]);
            piece.x1 = Float.parseFloat(box[2]);
            piece.y1 = Float.parseFloat(box[3]);
            if (withBox) {
                piece.dx = Math.round(Float.parseFloat(box[4]));
                piece.dy = Math.round(Float.parseFloat(box[5]));
                // Clamped to 30..300, so a stored 500 reads back as 300 and 10 as 30.
                piece.width = Math.max(MIN_SIZE, Math.min(MAX_SIZE, Math.round(Float.parseFloat(box[6]))));
                piece.height = box.length > 7 ? Math.max(MIN_SIZE, Math.min(MAX_SIZE, Math.round(Float.parseFloat(box[7])))) : piece.width;
            }
            // Anchors split on spaces or commas; a token without a colon after its first character
            // is ignored.
            for (String anchor : line.substring(bar + 1).trim().split("[ ,]+")) {
                int colon = anchor.indexOf(':');
                if (colon > 0) piece.anchors.add(new float[]{
                        Float.parseFloat(anchor.substring(0, colon)), Float.parseFloat(anchor.substring(colon + 1))});
            }
            // A piece without anchors can never be matched or merged, so it is dropped.
            return piece.anchors.isEmpty() ? null : piece;
        } catch (NumberFormatException err) { return null; }
    }

    /** One box on the HUD and the anchors that belong to it. */
    static final class Piece {
        /**
         * Slot -1 means not saved.
         */
        int slot = -1, dx, dy;
        /** Size in per cent; 100x100 is the original box. */
        int width = 100, height = 100;
        float x0, y0, x1, y1;
        final List<float[]> anchors = new ArrayList<>();

        boolean isDefault() { return dx == 0 && dy == 0 && width == 100 && height == 100; }

        void resize(float per100, int width, int height) {
            // Rounded, then clamped: per100 0.5 with width 300 gives 150, and with width 40 gives
            // 30.
            this.width = Math.max(MIN_SIZE, Math.min(MAX_SIZE, Math.round(per100 * width)));
            this.height = Math.max(MIN_SIZE, Math.min(MAX_SIZE, Math.round(per100 * height)));
        }

        /** Whether any anchor of this piece lies within the slack of an anchor of the other. */
        boolean shares(Piece other) {
            for (float[] a : anchors)
                for (float[] b : other.anchors)
                    if (Math.abs(a[0] - b[0]) <= ANCHOR_SLACK && Math.abs(a[1] - b[1]) <= ANCHOR_SLACK) return true;
            return false;
        }

        /** Where the piece is drawn now: its box scaled around its own centre, then moved. */
        float[] placed() {
            // Example: box 0..100 at width 200 gives sx 2 and cx 50, so x0 becomes -50+dx and x1
            // becomes 150+dx.
            float sx = width / 100f, sy = height / 100f;
            float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f;
            return new float[]{
                    cx + (x0 - cx) * sx + dx, cy + (y0 - cy) * sy + dy,
                    cx + (x1 - cx) * sx + dx, cy + (y1 - cy) * sy + dy};
        }
    }
}
