/*
 * Builds one scrolling column of buttons in code, with status and result text at its top, and each
 * button runs a job from the other classes against the single folder picked in onCreate. Slow jobs
 * go through work, which runs them one at a time on a single worker thread, shows whatever they
 * return in the result text and refreshes the status. Buttons that need a file start a picker with
 * a request code, and onActivityResult hands the answer to work. An export that returns a
 * SaveFiles.Zip is parked in zip until a create-document picker says where its bytes go. The HUD
 * editor is laid over this screen and removed again through the HudEditor.Host callback.
 */
package io.github.lanberen.mhriseport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's start: one screen, built in code, whose buttons run the jobs of the other classes
 *  on one folder, getExternalFilesDir(null), the game, files, profile and emulator folder at once. */
public class MainActivity extends Activity implements HudEditor.Host {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; CREATE_ZIP is the
     * only one started by work rather than by a button.
     */
    static final int PICK_MOD = 1, PICK_CHEATS = 2, PICK_QUEST_FILES = 3, PICK_QUEST_FOLDER = 4,
            PICK_SAVE = 5, PICK_SAVE_FOLDER = 6, PICK_CONVERT = 7, PICK_STEAM_SAVE = 8,
            PICK_SHADERS = 9, CREATE_ZIP = 10;

    /** The zh flag of SaveFiles.describe and the chinese one of HudEditor. */
    private final boolean zh = Locale.getDefault().getLanguage().equals("zh");
    /**
     * A single thread, so jobs never overlap and run in the order the buttons were pressed; it is
     * shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set once in onCreate: the external files folder, or the internal one when external storage
     * gives null.
     */
    private File folder;
    private LinearLayout column;
    private TextView status, result;
    private EditText account;
    private Button hud;
    /**
     * Non-null only while the HUD editor is on screen, which is how "Adjust the HUD" avoids
     * stacking a second one.
     */
    private HudEditor editor;
    private Rumble rumble;
    /** The archive "Add a mod" picked, kept to import again once "PC or Switch?" is answered. */
    private Uri modUri;
    /** The export waiting for the create-document picker. */
    private SaveFiles.Zip zip;

    /**
     * A job run on the worker; its return value becomes the result text, except a SaveFiles.Zip,
     * which opens the save picker instead.
     */
    private interface Job { Object run() throws IOException; }
    /**
     * The callback of multi: the index of the ticked item and its new state.
     */
    private interface Toggle { void set(int which, boolean on); }
    /**
     * The callback of one: the index of the item picked.
     */
    private interface Choice { void picked(int which); }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // getExternalFilesDir(null) returns null when shared storage is unavailable, so the
        // internal files folder stands in.
        folder = getExternalFilesDir(null);
        if (folder == null) folder = getFilesDir();
        rumble = new Rumble(this);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        column.setPadding(pad, pad, pad, pad);
        // Each text and button is added to column as it is made, so status becomes child 0 and
        // result child 1, the places the tests read.
        status = text("", 14);
        result = text("", 14);
        result.setTypeface(Typeface.DEFAULT_BOLD);
        account = new EditText(this);
        account.setHint("Steam account (optional)");
        account.setSingleLine();
        column.addView(account);
        // The job's string only shows if prepareForLaunch returns without throwing; an exception's
        // message replaces it.
        button("Play", () -> work(() -> {
            ModFiles.prepareForLaunch(folder);
            return "Ready: the game can start.";
        }));

        heading("Mods & cheats");
        button("Add a mod", () -> pick(Intent.ACTION_OPEN_DOCUMENT, PICK_MOD));
        button("Mods", this::mods);
        button("Delete a mod", this::deleteMod);
        button("Cheats", this::cheats);
        button("Add cheats", () -> pick(Intent.ACTION_OPEN_DOCUMENT, PICK_CHEATS));
        button("Custom quests", this::questPacks);
        button("Quests of a pack", this::quests);
        button("Delete a quest pack", this::deletePack);
        button("Add quest files", () -> pick(Intent.ACTION_OPEN_DOCUMENT, PICK_QUEST_FILES));
        button("Add a quest folder", () -> pick(Intent.ACTION_OPEN_DOCUMENT_TREE, PICK_QUEST_FOLDER));

        heading("Saves");
        button("Import a save", () -> pick(Intent.ACTION_OPEN_DOCUMENT, PICK_SAVE));
        button("Import a save folder", () -> pick(Intent.ACTION_OPEN_DOCUMENT_TREE, PICK_SAVE_FOLDER));
        button("Export for Switch", () -> work(() -> SaveFiles.exportSwitch(folder)));
        button("Export for Steam", () -> work(() -> SaveFiles.exportSteam(this, folder)));
        button("Convert a save", () -> pick(Intent.ACTION_OPEN_DOCUMENT, PICK_CONVERT));
        button("Set from a Steam save", () -> pick(Intent.ACTION_OPEN_DOCUMENT, PICK_STEAM_SAVE));
        button("Restore a backup", this::restore);

        heading("Shader pack");
        button("Install a shader pack", () -> pick(Intent.ACTION_OPEN_DOCUMENT, PICK_SHADERS));
        button("Remove the shader pack", () -> work(() -> ShaderPack.remove(folder)
                ? "Shader pack removed." : "There was no shader pack."));

        heading("HUD");
        // The button is kept in hud so refresh can relabel it; every press builds a fresh
        // HudLayout, so the state comes from the settings file rather than from a cached object.
        hud = button("HUD layout", () -> {
            HudLayout layout = new HudLayout(new Ini(folder), folder);
            layout.setEnabled(!layout.enabled());
            result.setText(layout.enabled() ? "HUD layout on." : "HUD layout off.");
            refresh();
        });
        button("Adjust the HUD", () -> {
            // A second press while the editor is open does nothing.
            if (editor != null) return;
            editor = new HudEditor(this, new Ini(folder), folder, zh, this);
            editor.setBackgroundColor(0xFF101010);   // in place of the game's picture
            // addContentView lays the editor over the scroll view without replacing it, so
            // removing the editor shows the buttons again.
            addContentView(editor, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            refresh();
        });

        heading("Rumble");
        button("Test rumble", () -> {
            // The test buzz is started before the message, and the message depends only on whether
            // rumble.available(true) says a motor or vibrator exists.
            rumble.test(100, true);
            result.setText(rumble.available(true) ? "Rumble: it should buzz now."
                    : "No rumble here: no controller with a motor, and the phone has no vibrator.");
        });

        // The column is wrapped in a ScrollView because the buttons outgrow the screen.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    /** The game writes gpu.txt, its warm-up progress and the save while the app is away. */
    @Override
    protected void onResume() {
        super.onResume();
        // refresh also runs after each job and after the HUD editor closes.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // The editor is closed before the worker stops taking new jobs; jobs already queued still
        // run after shutdown.
        if (editor != null) editor.close();
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public void hudEditorClosed() {
        // Closing, detaching and nulling the editor, in that order, lets "Adjust the HUD" open a
        // new one later.
        editor.close();
        ((ViewGroup) editor.getParent()).removeView(editor);
        editor = null;
        refresh();
    }

    /** This screen shows no game picture. */
    @Override
    public Rect gameArea() { return null; }

    /* -------- the screen -------- */

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Besides making the view, this adds it to column as a side effect, so the order of calls in
     * onCreate is the order on screen.
     */
    private TextView text(String s, int sp) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setPadding(0, dp(4), 0, dp(4));
        column.addView(t);
        return t;
    }

    private void heading(String s) {
        TextView t = text(s, 18);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        // Replaces the 4 dp top padding set by text with 16 dp, which separates sections.
        t.setPadding(0, dp(16), 0, dp(4));
    }

    private Button button(String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        // Labels keep their case, which is also what the tests match when they click by label.
        b.setAllCaps(false);
        b.setOnClickListener(v -> action.run());
        column.addView(b, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return b;
    }

    /**
     * Rebuilds the whole status text from the files on every call, so it reflects whatever the
     * game or a job changed since the last call.
     */
    private void refresh() {
        List<String> lines = new ArrayList<>();
        lines.add(SaveFiles.describe(folder, zh));
        String steam = SaveFiles.steamAccount(folder);
        lines.add("Steam account: " + (steam == null ? "not set" : steam));
        ShaderPack.Info pack = ShaderPack.installed(folder);
        long done = ShaderPack.done(folder);
        // With pack.warm 5 and done 2 this reads "; warm-up 2 of 5"; once done reaches or passes
        // warm it reads "; warm-up done".
        lines.add(pack == null ? "Shader pack: none" : "Shader pack: " + ShaderPack.describe(pack)
                + (done >= pack.warm ? "; warm-up done" : "; warm-up " + done + " of " + pack.warm));
        lines.add("Game files: " + (ModFiles.gameFiles(folder) ? "found" : "not found")
                + "; REFramework: " + (ModFiles.scripts(folder) ? "installed" : "not installed"));
        GpuInfo gpu = GpuInfo.read(folder);
        // The vendor is printed as four upper-case hex digits, so 0x5143 shows as "0x5143" and
        // 0x1A as "0x001A".
        lines.add(!gpu.known ? "GPU: the game has not written gpu.txt yet" : String.format(Locale.ROOT,
                "GPU: %s (vendor 0x%04X), BC textures %s, eds %s, vids %s", gpu.name, gpu.vendor,
                yes(gpu.bc), yes(gpu.eds), yes(gpu.vids)));
        status.setText(String.join("\n", lines));
        // The label reads a new HudLayout, so it matches the toggle even after the editor changed
        // the settings.
        hud.setText("HUD layout: " + (new HudLayout(new Ini(folder), folder).enabled() ? "on" : "off"));
    }

    private static String yes(boolean b) { return b ? "yes" : "no"; }

    /** The typed account through SaveData.steamId, 0 when empty. */
    private long account() { return SaveData.steamId(account.getText().toString()); }

    /* -------- work: one worker thread, the result posted back -------- */

    private void work(Job job) {
        // Set before the job is queued; the tests wait for this exact text to change.
        result.setText("Working…");
        worker.execute(() -> {
            Object out;
            try {
                out = job.run();
            } catch (IOException | RuntimeException e) {
                // Both kinds of failure become the result text: the message, or the exception's
                // toString when there is no message.
                out = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // out is assigned in two places and so isn't effectively final; this copy is what the
            // UI lambda can capture.
            Object done = out;
            runOnUiThread(() -> {
                // A Zip means an export is ready: it is kept in zip and the create-document picker
                // opens with its name as the suggested title.
                if (done instanceof SaveFiles.Zip) {
                    zip = (SaveFiles.Zip) done;
                    result.setText("Where should " + zip.name + " go?");
                    Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                            .putExtra(Intent.EXTRA_TITLE, zip.name);
                    startActivityForResult(save, CREATE_ZIP);
                } else {
                    result.setText(String.valueOf(done));
                }
                // The status is refreshed after every job, whether it succeeded or failed.
                refresh();
            });
        });
    }

    private void pick(String action, int code) {
        Intent i = new Intent(action);
        // The folder picker takes no category or MIME type; every other picker asks for openable
        // documents of any type.
        if (!action.equals(Intent.ACTION_OPEN_DOCUMENT_TREE)) i.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        // Only quest files may be picked several at once.
        if (code == PICK_QUEST_FILES) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(i, code);
    }

    @Override
    protected void onActivityResult(int code, int resultCode, Intent data) {
        super.onActivityResult(code, resultCode, data);
        // A cancelled or empty answer is ignored, except for CREATE_ZIP, which drops the waiting
        // export and says nothing was saved.
        if (resultCode != RESULT_OK || data == null) {
            if (code == CREATE_ZIP) {
                zip = null;
                result.setText("Cancelled: nothing was saved.");
            }
            return;
        }
        ContentResolver cr = getContentResolver();
        Uri uri = data.getData();
        // The account is read here on the UI thread, since the EditText must not be touched from
        // the worker.
        long acct = account();
        switch (code) {
            // The Uri is stored so importMod can import the same archive again once a platform is
            // chosen.
            case PICK_MOD: modUri = uri; importMod(null); break;
            case PICK_CHEATS: work(() -> "Cheats added as " + ModFiles.importCheats(cr, uri, folder) + "."); break;
            case PICK_QUEST_FILES:
                List<Uri> uris = new ArrayList<>();
                // Several picked files arrive in ClipData and a single one in getData, so both are
                // gathered into one list.
                if (data.getClipData() != null)
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
                else if (uri != null) uris.add(uri);
                work(() -> "Quest pack added: " + QuestPacks.importFiles(cr, uris, folder) + ".");
                break;
            case PICK_QUEST_FOLDER: work(() -> "Quest pack added: " + QuestPacks.importFolder(cr, uri, folder) + "."); break;
            case PICK_SAVE: work(() -> SaveFiles.install(this, SaveFiles.readZip(cr, uri), folder, acct)); break;
            case PICK_SAVE_FOLDER: work(() -> SaveFiles.install(this, SaveFiles.readFolder(cr, uri), folder, acct)); break;
            case PICK_CONVERT: work(() -> SaveFiles.convert(this, SaveFiles.readZip(cr, uri), folder, acct)); break;
            case PICK_STEAM_SAVE: work(() -> SaveFiles.learnSteam(this, SaveFiles.readZip(cr, uri), folder, acct)); break;
            case PICK_SHADERS: work(() -> "Shader pack installed: " + ShaderPack.install(cr, uri, folder)); break;
            case CREATE_ZIP:
                // zip is cleared before the write is queued, so a later CREATE_ZIP answer can't
                // reuse an export already handled.
                SaveFiles.Zip out = zip;
                zip = null;
                if (out != null) work(() -> {
                    SaveFiles.write(cr, uri, out.bytes);
                    return out.message;
                });
                break;
        }
    }

    /* -------- mods and cheats -------- */

    /** A bare .pak that can't be told apart asks "PC or Switch?" and is imported again. */
    private void importMod(String platform) {
        // The Uri is copied now, so the job uses this archive even if modUri changes before the
        // worker reaches it.
        Uri uri = modUri;
        work(() -> {
            try {
                return "Mod added: " + ModFiles.importArchive(getContentResolver(), uri, folder, platform);
            } catch (PcPak.Unknown e) {
                // Only the first try, with platform null, asks "PC or Switch?"; the answer calls
                // importMod again with "pc" or "switch", and a failure on that second try shows
                // its message without asking again.
                if (platform == null) runOnUiThread(() -> new AlertDialog.Builder(this)
                        .setTitle("PC or Switch?")
                        .setItems(new String[]{"PC", "Switch"}, (d, w) -> importMod(w == 0 ? "pc" : "switch"))
                        .show());
                // Rethrowing lets work show the exception's message as the result of this first
                // try.
                throw e;
            }
        });
    }

    private void mods() {
        // The list is read once when the dialog opens; each tick then renames that Mod on the
        // worker straight away, before Done is pressed.
        List<ModFiles.Mod> mods = ModFiles.list(folder);
        if (mods.isEmpty()) { result.setText("No mods yet."); return; }
        String[] names = new String[mods.size()];
        boolean[] on = new boolean[mods.size()];
        for (int i = 0; i < names.length; i++) { names[i] = mods.get(i).name; on[i] = mods.get(i).on; }
        multi("Mods", names, on, (i, checked) -> work(() -> ModFiles.setOn(mods.get(i), checked)
                ? names[i] + (checked ? " on." : " off.") : "Couldn't rename " + names[i] + "."));
    }

    private void deleteMod() {
        List<ModFiles.Mod> mods = ModFiles.list(folder);
        if (mods.isEmpty()) { result.setText("No mods yet."); return; }
        String[] names = new String[mods.size()];
        for (int i = 0; i < names.length; i++) names[i] = mods.get(i).name;
        // The index picked in the dialog selects from the list read when it opened.
        one("Delete a mod", names, i -> work(() ->
                ModFiles.delete(mods.get(i)) ? names[i] + " deleted." : "Couldn't delete all of " + names[i] + "."));
    }

    private void cheats() {
        // build is null when the game's build ID can't be read, which leads to the first message
        // below.
        String build = ModFiles.buildId(folder);
        List<ModFiles.Mod> mods = new ArrayList<>();
        int others = 0;
        for (ModFiles.Mod mod : ModFiles.list(folder)) {
            if (!ModFiles.cheatFiles(mod, build).isEmpty()) mods.add(mod);
            // others counts cheat files for other builds across all mods, even those left out of
            // the list: mods with 1 and 2 such files give " 3 cheat file(s) are for other game
            // versions.".
            others += ModFiles.otherBuilds(mod, build);
        }
        String elsewhere = others == 0 ? "" : " " + others + " cheat file(s) are for other game versions.";
        if (mods.isEmpty()) {
            result.setText((build == null ? "Can't read the game's build ID." : "No cheats for this game version (" + build + ").") + elsewhere);
            return;
        }
        String[] names = new String[mods.size()];
        for (int i = 0; i < names.length; i++) names[i] = mods.get(i).name;
        // Picking a mod gathers the cheats of all its files for this build; each checkbox starts
        // from the Ini value under the cheat's key.
        one("Cheats", names, m -> {
            ModFiles.Mod mod = mods.get(m);
            List<ModFiles.Cheat> cheats = new ArrayList<>();
            for (File f : ModFiles.cheatFiles(mod, build)) cheats.addAll(ModFiles.cheats(mod, f));
            Ini ini = new Ini(folder);
            String[] items = new String[cheats.size()];
            boolean[] on = new boolean[cheats.size()];
            for (int i = 0; i < items.length; i++) { items[i] = cheats.get(i).name; on[i] = ini.on(cheats.get(i).key); }
            int other = ModFiles.otherBuilds(mod, build);
            result.setText(mod.name + ": " + items.length + " cheat(s) for build " + build + "."
                    + (other == 0 ? "" : " " + other + " of its cheat file(s) are for other game versions."));
            // Cheat ticks write the settings file directly on the UI thread rather than through
            // work, so no "Working…" appears.
            multi(mod.name, items, on, (i, checked) -> ini.setOn(cheats.get(i).key, checked));
        });
    }

    /* -------- quests -------- */

    private static QuestPacks.Pack pack(List<QuestPacks.Pack> packs, String name) {
        // The first pack with that name, or null once it has gone; packs are matched by name
        // because a switched pack's old object may be stale.
        for (QuestPacks.Pack p : packs) if (p.name.equals(name)) return p;
        return null;
    }

    private static String clashes(List<QuestPacks.Pack> packs) {
        StringBuilder s = new StringBuilder();
        // Each clash maps a quest ID to the packs that hold it, so ID 123 in packs A and B adds "
        // Quest 123 is in A, B.".
        for (Map.Entry<Long, List<String>> c : QuestPacks.clashes(packs).entrySet())
            s.append(" Quest ").append(c.getKey()).append(" is in ").append(String.join(", ", c.getValue())).append('.');
        return s.length() == 0 ? " No clashes." : s.toString();
    }

    private String[] packNames(List<QuestPacks.Pack> packs) {
        String[] names = new String[packs.size()];
        for (int i = 0; i < names.length; i++) names[i] = packs.get(i).name;
        // An empty list also sets the result text, so callers only need to return on length 0.
        if (packs.isEmpty()) result.setText("No quest packs yet.");
        return names;
    }

    private void questPacks() {
        List<QuestPacks.Pack> packs = QuestPacks.list(folder);
        String[] names = packNames(packs);
        if (names.length == 0) return;
        boolean[] on = new boolean[names.length];
        for (int i = 0; i < on.length; i++) on[i] = packs.get(i).on;
        result.setText(("Quest packs: " + names.length + ".") + clashes(packs));
        multi("Custom quests", names, on, (i, checked) -> work(() -> {
            // The list is read again on the worker because the Pack from when the dialog opened
            // may be stale after an earlier tick.
            QuestPacks.Pack p = pack(QuestPacks.list(folder), names[i]);
            String did = p != null && QuestPacks.setOn(p, checked)
                    ? names[i] + (checked ? " on." : " off.") : "Couldn't switch " + names[i] + ".";
            // Clashes are worked out from a fresh list, after the switch.
            return did + clashes(QuestPacks.list(folder));
        }));
    }

    private void quests() {
        List<QuestPacks.Pack> packs = QuestPacks.list(folder);
        String[] names = packNames(packs);
        if (names.length == 0) return;
        one("Quests of a pack", names, k -> {
            // The quests come from the list read when the pack dialog opened; only their names and
            // files are used to find fresh objects later.
            List<QuestPacks.Quest> qs = packs.get(k).quests;
            String[] items = new String[qs.size()];
            boolean[] on = new boolean[qs.size()];
            for (int i = 0; i < items.length; i++) { items[i] = qs.get(i).name + " (" + qs.get(i).id + ")"; on[i] = qs.get(i).on; }
            multi(names[k], items, on, (i, checked) -> work(() -> {
                // The Quest read before is stale once renamed: find it again by its file name without ".off".
                String file = qs.get(i).file.getName().replaceFirst("\\.off$", "");
                // Matching drops a trailing ".off" on both sides, so "quest.off" and "quest" count
                // as the same quest whether it is on or off.
                QuestPacks.Pack p = pack(QuestPacks.list(folder), names[k]);
                if (p != null) for (QuestPacks.Quest q : p.quests)
                    if (q.file.getName().replaceFirst("\\.off$", "").equals(file) && QuestPacks.setOn(q, checked))
                        return items[i] + (checked ? " on." : " off.") + clashes(QuestPacks.list(folder));
                // Reached when the pack has gone, no quest's file matches, or QuestPacks.setOn
                // returns false.
                return "Couldn't switch " + items[i] + ".";
            }));
        });
    }

    private void deletePack() {
        List<QuestPacks.Pack> packs = QuestPacks.list(folder);
        String[] names = packNames(packs);
        if (names.length == 0) return;
        // The pack deleted is the one from the list read when the dialog opened.
        one("Delete a quest pack", names, i -> work(() ->
                QuestPacks.delete(packs.get(i)) ? names[i] + " deleted." : "Couldn't delete all of " + names[i] + "."));
    }

    /* -------- saves -------- */

    private void restore() {
        List<File> copies = SaveFiles.backups(folder);
        if (copies.isEmpty()) { result.setText("No backups yet."); return; }
        String[] names = new String[copies.size()];
        for (int i = 0; i < names.length; i++) names[i] = copies.get(i).getName();
        // The Object SaveFiles.restore returns is what the result text shows.
        one("Restore a backup", names, i -> work(() -> SaveFiles.restore(folder, copies.get(i))));
    }

    /* -------- dialogs -------- */

    private void multi(String title, String[] items, boolean[] on, Toggle toggle) {
        // Each tick calls toggle at once; Done only closes the dialog and undoes nothing.
        new AlertDialog.Builder(this).setTitle(title)
                .setMultiChoiceItems(items, on, (d, i, checked) -> toggle.set(i, checked))
                .setPositiveButton("Done", null).show();
    }

    private void one(String title, String[] items, Choice choice) {
        new AlertDialog.Builder(this).setTitle(title).setItems(items, (d, i) -> choice.picked(i)).show();
    }
}
