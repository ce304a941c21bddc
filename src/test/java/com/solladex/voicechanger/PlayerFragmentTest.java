/*
 * Drives the recordings screen under Robolectric: listing and refreshing, selection with its
 * action mode and play bar, playback with the seek bar, delete with undo, set as ringtone, rename
 * and share. Each test starts from a folder given by Screens.workingDirectory that holds four WAV
 * files and one text file, of which only three are expected as rows. The tests open the recordings
 * tab, act through views, menus and dialogs, then advance the main looper or wait through Screens
 * before asserting on rows, button tags, files, toasts and intents.
 */
package com.solladex.voicechanger;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

    /**
     * The recordings folder, filled before each test.
     */
    private File folder;

    private MainActivity activity;
    private PlayerFragment fragment;

    @Before
    public void saveRecordings() throws Exception {
        folder = Screens.workingDirectory();
        // The files are created empty: listing, renaming and deleting need only the names, and
        // playback gets its duration from ShadowMediaPlayer media info rather than the file.
        for (String name : new String[] {"b.wav", "A.wav", "c.wav", "CurrentRecording.wav", "notes.txt"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
    }

    private void openRecordings() {
        activity = Screens.start();
        // Tab 1 is the recordings screen.
        Screens.clickTab(activity, 1);
        fragment = (PlayerFragment) Screens.shown(activity);
    }

    @Test
    public void listShowsSavedRecordingsSortedAndRefreshes() throws Exception {
        openRecordings();
        // Sorted without regard to case, so A.wav comes before b.wav; CurrentRecording.wav and
        // notes.txt are not listed.
        assertEquals(Arrays.asList("A.wav", "b.wav", "c.wav"), rows());
        assertTrue(fragment.getView().findViewById(R.id.adMobView) instanceof AdView);

        // A file added after opening should appear only after a refresh.
        assertTrue(new File(folder, "B2.wav").createNewFile());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) fragment.getView().findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The reloaded list arrives through the main looper.
        shadowOf(getMainLooper()).idle();
        // Ignoring case, B2.wav sorts after b.wav and before c.wav.
        assertEquals(Arrays.asList("A.wav", "b.wav", "B2.wav", "c.wav"), rows());
        // The screen ends the refresh spinner once the list is reloaded.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void emptyListShowsNoRecordings() {
        // Deletes all five files, leaving the folder empty.
        for (File file : folder.listFiles()) {
            assertTrue(file.delete());
        }
        openRecordings();
        RelativeLayout layout = (RelativeLayout) fragment.getView().findViewById(R.id.fragment_player);
        // With no recordings the layout holds one child, a text view with the no-recordings
        // message.
        assertEquals(1, layout.getChildCount());
        assertEquals(activity.getString(R.string.no_recordings), ((TextView) layout.getChildAt(0)).getText());
    }

    @Test
    public void selectionShowsPlayBarAndSingleRowActions() {
        openRecordings();
        // A long click starts the action mode with one row selected.
        longClickRow(0);
        assertSingleRowSelected();

        clickRow(1);
        Menu menu = fragment.getActionMode().getMenu();
        // The action mode title is the selected count.
        assertEquals("2", fragment.getActionMode().getTitle());
        // Menu items 1 to 3 are the single-row actions; with two rows selected they are hidden and
        // the play bar is gone.
        assertFalse(menu.getItem(1).isVisible() || menu.getItem(2).isVisible() || menu.getItem(3).isVisible());
        assertEquals(View.GONE, playBar().getVisibility());

        // Unselecting the second row leaves the first as the one the play bar acts on.
        clickRow(1);
        assertSingleRowSelected();
        // Gives the player a 1000 ms clip at the path of A.wav with no preparation delay, since
        // the file itself is empty.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path("A.wav")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        fragment.playButton.performClick();
        // On this screen's play button, tag 3 means playing and tag 2 stopped.
        assertEquals(3, fragment.playButton.getTag());

        // Ending the action mode stops the playback; a short click then moves the single selection.
        fragment.getActionMode().finish();
        // Gives the finish 50 ms to take effect.
        Screens.runFor(50);
        assertEquals(2, fragment.playButton.getTag());
        // The fragment releases and clears its player when playback stops.
        assertNull(fragment.mPlayer);
        // With the action mode closed, each short click moves the single selection to the clicked
        // row.
        clickRow(2);
        assertSingleRowSelected();
        clickRow(0);
        assertSingleRowSelected();
    }

    @Test
    public void playsSelectedRecordingWithSeekBar() {
        openRecordings();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path("b.wav")), new ShadowMediaPlayer.MediaInfo(2000, 0));
        clickRow(1);
        SeekBar seekBar = (SeekBar) fragment.getView().findViewById(R.id.playBar);

        // While the ad flag is set, the play click is ignored and the tag stays 2.
        activity.adListener.onAdOpened();
        fragment.playButton.performClick();
        assertEquals(2, fragment.playButton.getTag());
        activity.adListener.onAdClosed();

        fragment.playButton.performClick();
        assertEquals(3, fragment.playButton.getTag());
        // The seek bar range equals the 2000 ms duration.
        assertEquals(2000, seekBar.getMax());
        // After 500 ms the progress follows the player position; at least 400 leaves room for
        // update timing.
        Screens.runFor(500);
        assertEquals(fragment.mPlayer.getCurrentPosition(), seekBar.getProgress());
        assertTrue(seekBar.getProgress() >= 400);

        // A user seek to 1500 moves the player there, within 20 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Screens.runFor(10);
        assertEquals(1500, fragment.mPlayer.getCurrentPosition(), 20);
        // Stopping releases the player and puts the progress back to 0.
        fragment.playButton.performClick();
        assertEquals(2, fragment.playButton.getTag());
        assertNull(fragment.mPlayer);
        assertEquals(0, seekBar.getProgress());

        fragment.playButton.performClick();
        // 2100 ms is past the 2000 ms end, so the screen should return to stopped by itself.
        Screens.runFor(2100);
        assertEquals(2, fragment.playButton.getTag());
        assertNull(fragment.mPlayer);
    }

    @Test
    public void deleteWithUndoKeepsFilesAndDismissalDeletesThem() throws Exception {
        openRecordings();
        // Selects A.wav and c.wav, then deletes both, leaving only b.wav listed.
        longClickRow(0);
        clickRow(2);
        action(R.id.action_delete_multiple);
        assertEquals(Arrays.asList("b.wav"), rows());
        // The snackbar shows the count followed by the deleted message.
        assertEquals("2 " + activity.getString(R.string.deleted), snackbarText());

        // Undo brings both rows back in sorted order.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("A.wav", "b.wav", "c.wav"), rows());

        longClickRow(0);
        clickRow(2);
        action(R.id.action_delete_multiple);
        // Advancing the looper 5 seconds lets the snackbar time out, after which the screen
        // deletes the files; waitFor then polls until A.wav is gone.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        Screens.waitFor(() -> !new File(folder, "A.wav").exists());
        assertFalse(new File(folder, "c.wav").exists());
        assertTrue(new File(folder, "b.wav").exists());
        // Files that were not selected stay, the temporary recording among them.
        assertTrue(new File(folder, "CurrentRecording.wav").exists());
    }

    @Test
    public void setAsRingtoneMakesTheFileTheDefaultRingtone() {
        // Registered under the media authority before the activity starts, so the insert from
        // Utilities reaches it.
        LegacyMediaProvider media = Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
        openRecordings();
        clickRow(0);
        action(R.id.action_set_as);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the sound types is ringtone.
        dialog.getListView().performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();

        // The first inserted row is the one the dialog made.
        ContentValues values = media.rows.get(0);
        assertEquals(path("A.wav"), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // Compared by path against the URI the provider returned for row 0.
        assertEquals(media.uri(0).getPath(),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).getPath());
    }

    @Test
    public void renameRenamesOnDiskAndRefusesEmptyAndExistingNames() {
        openRecordings();
        // An empty name and the name of an existing file each show a toast and leave A.wav in
        // place.
        rename(0, "");
        assertEquals(activity.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        rename(0, "b");
        assertEquals(activity.getString(R.string.name_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(folder, "A.wav").exists());

        // A free name renames the file on disk.
        rename(0, "Zed");
        assertFalse(new File(folder, "A.wav").exists());
        assertTrue(new File(folder, "Zed.wav").exists());
    }

    @Test
    public void shareSendsTheFileThroughAChooser() {
        openRecordings();
        // Row 2 is c.wav.
        clickRow(2);
        action(R.id.action_share);
        // The started activity is the chooser, which wraps the send intent as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/wav", send.getType());
        assertEquals(Uri.fromFile(new File(path("c.wav"))), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private void rename(int row, String newName) {
        clickRow(row);
        action(R.id.action_edit);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog opens with the row's name without extension; every call here uses row 0,
        // A.wav.
        assertEquals("A", Screens.editTextOf(dialog).getText().toString());
        Screens.editTextOf(dialog).setText(newName);
        // OK closes the dialog and applies the name.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String path(String name) {
        return new File(folder, name).getPath();
    }

    private RecyclerView list() {
        return (RecyclerView) fragment.getView().findViewById(R.id.recyclerview_recordings);
    }

    private List<String> rows() {
        // Idling first lets pending list updates reach the views.
        shadowOf(getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            // Each row view is itself the TextView holding the file name.
            names.add(((TextView) list().getChildAt(i)).getText().toString());
        }
        return names;
    }

    private void clickRow(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows on screen can be clicked.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        Screens.runFor(50);
    }

    private void longClickRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        Screens.runFor(50);
    }

    private View playBar() {
        return fragment.getView().findViewById(R.id.playBarLayout);
    }

    private void assertSingleRowSelected() {
        ActionMode mode = fragment.getActionMode();
        // The single-row state: all three single-row actions shown and the play bar visible.
        assertTrue(mode.getMenu().getItem(1).isVisible() && mode.getMenu().getItem(2).isVisible()
                && mode.getMenu().getItem(3).isVisible());
        assertEquals(View.VISIBLE, playBar().getVisibility());
    }

    private void action(int id) {
        // Runs the menu action as if its item were tapped.
        fragment.getActionMode().getMenu().performIdentifierAction(id, 0);
        Screens.runFor(50);
    }

    private String snackbarText() {
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /**
     * The media provider of a device on which an app that targets SDK 22 registers a file by its
     * path. Robolectric's own answers as for an app that targets SDK 29 and up, where _data is
     * read-only.
     */
    public static class LegacyMediaProvider extends ContentProvider {
        /**
         * Every inserted row in order; row i has id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        Uri uri(int row) {
            // Ids start at 1, so row 0 is id 1.
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row + 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Returns the URI of the row just added, which the app then makes the default.
            return uri(rows.size() - 1);
        }

        @Override
        public String getType(Uri uri) {
            // Maps the id back to its row, id 1 to row 0, and answers with the stored MIME type.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries return no cursor.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
