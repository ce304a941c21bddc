/*
 * Drives the recorder screen under Robolectric: recording from a fake microphone, previewing
 * effects, refusing bad input, saving WAV files and using AudioRecorder's file helpers. Before
 * each test, startApp points the working directory at mounted external storage, launches
 * MainActivity and keeps the fragment it shows, along with that fragment's record button. The
 * button's tag reports its state, and tests read it after each click. Helper methods write a
 * one-second tone as the current recording, pick an effect from the list, join the preview thread
 * through reflection and save through the name dialog. Another helper reads written files back as
 * little-endian 16-bit samples.
 */
package com.solladex.voicechanger;

import android.app.Dialog;
import android.media.AudioTrack;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageButton;
import android.widget.ListView;

import com.solladex.voicechanger.utils.AudioRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecorderFragmentTest {

    /**
     * One second at 44100 samples per second; writeRecording makes this many 16-bit mono samples,
     * so the raw file is 88200 bytes.
     */
    private static final int SAMPLES = 44100;

    /**
     * The working directory from Screens.workingDirectory; the save and delete checks look for
     * files here.
     */
    private File folder;

    private MainActivity activity;
    private RecorderFragment fragment;
    private ImageButton recordButton;

    /**
     * Storage is mounted and the path is set before the activity starts, so the first screen
     * already has its directory.
     */
    @Before
    public void startApp() {
        folder = Screens.workingDirectory();
        activity = Screens.start();
        fragment = (RecorderFragment) Screens.shown(activity);
        recordButton = fragment.recordButton;
    }

    @Test
    public void recordButtonRecordsTheMicrophoneIntoCurrentRecording() throws Exception {
        // reads counts every call, including the empty ones after the fifth, so waitFor can see
        // that the source has run dry; samples holds the next value to write and ends as the total
        // written.
        final AtomicInteger reads = new AtomicInteger();
        final AtomicInteger samples = new AtomicInteger();
        // Counts up, sample by sample, for five paced reads of half a buffer, then gives no more
        // data. Only what the reads return may reach the file.
        final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                // Paces each read so the recording loop does not spin through the source at once.
                sleep(10);
                if (reads.getAndIncrement() >= 5) {
                    return 0;
                }
                // Half the requested bytes, rounded down to whole 16-bit samples: a 4096-byte
                // request gets 2048 bytes, which is 1024 samples.
                int filled = size / 4 * 2;
                for (int i = offset; i < offset + filled; i += 2) {
                    short next = (short) samples.getAndIncrement();
                    // Low byte first, the little-endian order that samplesOf reads back.
                    buffer[i] = (byte) next;
                    buffer[i + 1] = (byte) (next >> 8);
                }
                return filled;
            }
        };
        // Every AudioRecord the app creates reads from this source.
        ShadowAudioRecord.setSourceProvider(record -> source);

        recordButton.performClick();
        // The first click starts recording and sets tag 2.
        assertEquals(2, recordButton.getTag());
        // Waits for a read past the fifth, so all five filled reads are done before stopping.
        Screens.waitFor(() -> reads.get() > 5);
        recordButton.performClick();
        // The second click stops recording and starts the preview, which sets tag 3.
        assertEquals(3, recordButton.getTag());
        // The preview of the recording ends by itself and brings the button back.
        Screens.waitFor(() -> recordButton.getTag().equals(1));

        // The current recording is raw PCM with no header, so samples start at byte 0.
        short[] recorded = samplesOf(Files.readAllBytes(AudioRecorder.getDefaultFile().toPath()), 0);
        // The counts match only if every returned sample, and nothing else, was written.
        assertEquals(samples.get(), recorded.length);
        for (int i = 0; i < recorded.length; i++) {
            // Values count up from 0, which checks order and byte order; the short cast follows
            // wraparound past 32767.
            assertEquals((short) i, recorded[i]);
        }
    }

    @Test
    public void recordingIsRefusedWithoutWritableStorage() {
        // Storage is unmounted after setup, so the click must leave tag 1 and only show a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        recordButton.performClick();
        assertEquals(1, recordButton.getTag());
        assertEquals(activity.getString(R.string.storage_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void effectsPlayTheRecordingAndTheEndResetsTheButton() throws Exception {
        writeRecording();
        final ByteArrayOutputStream heard = new ByteArrayOutputStream();
        // Collects every byte the app writes to any AudioTrack, to measure how much audio the
        // preview played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.write(data, 0, data.length));

        // Robot runs through Sonic at speed 1.9; its end clicks the button back to ready.
        chooseEffect(1);
        assertEquals(3, recordButton.getTag());
        // Joining the play thread makes sure every write has reached the listener before the bytes
        // are counted.
        joinPreview();
        Screens.waitFor(() -> recordButton.getTag().equals(1));
        // One second is 88200 bytes; at speed 1.9 about 46421 bytes should play, within 882 bytes
        // (1%).
        assertEquals(2 * SAMPLES / 1.9, heard.size(), 2 * SAMPLES * 0.01);

        // Reverse is a sample effect: the same button stops it.
        chooseEffect(2);
        assertEquals(3, recordButton.getTag());
        joinPreview();
        // While Reverse plays, a click ends it and returns the tag to 1 at once.
        recordButton.performClick();
        assertEquals(1, recordButton.getTag());

        // Its end comes from the track's marker.
        chooseEffect(2);
        joinPreview();
        // Reflection reaches the recorder to get the AudioTrack the app played on.
        AudioRecorder recorder = ReflectionHelpers.getField(fragment, "audioRecorder");
        // Delivers an event to that track as its native side would; the idle below lets the main
        // looper run the app's response before the tag is checked.
        ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(recorder.audioTrack)),
                ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, recordButton.getTag());
    }

    @Test
    public void saveWritesAWavFileWithTheChosenEffect() throws Exception {
        // Kept so that each saved file can be compared with the input.
        short[] original = writeRecording();

        chooseEffect(2);
        // The preview is joined so it has ended before the save starts.
        joinPreview();
        byte[] reversed = saveAs("reversed");
        assertHeader(reversed);
        // Skips the 44-byte header checked just above.
        short[] samples = samplesOf(reversed, 44);
        assertEquals(SAMPLES, samples.length);
        for (int i = 0; i < SAMPLES; i++) {
            // Reversed: output sample i is the original sample counted from the end.
            assertEquals(original[SAMPLES - 1 - i], samples[i]);
        }

        // Robot (speed 1.9) and Girl in love (rate 1.9) shorten it; Rock vocalist (pitch 2.3)
        // keeps its length and changes its samples.
        chooseEffect(1);
        // 44100 / 1.9 is about 23210 samples, allowed to differ by 441.
        assertEquals(SAMPLES / 1.9, samplesOf(saveAs("robot"), 44).length, SAMPLES * 0.01);
        chooseEffect(4);
        assertEquals(SAMPLES / 1.9, samplesOf(saveAs("girl"), 44).length, SAMPLES * 0.01);
        chooseEffect(7);
        short[] rock = samplesOf(saveAs("rock"), 44);
        // A pitch change keeps about the same count, within 441 samples.
        assertEquals(SAMPLES, rock.length, SAMPLES * 0.01);
        // copyOf trims or zero-pads the original to rock's length so the two compare element by
        // element; the test passes only if some sample differs.
        assertFalse(Arrays.equals(Arrays.copyOf(original, rock.length), rock));
    }

    @Test
    public void saveRefusesNoRecordingAnEmptyNameAndAnExistingName() throws Exception {
        // Removes the current recording so the save button meets the case with nothing to save.
        AudioRecorder.deleteRecording(null);
        fragment.getView().findViewById(R.id.saveButton).performClick();
        assertEquals(activity.getString(R.string.no_recording), ShadowToast.getTextOfLatestToast());

        writeRecording();
        // A name made of a single space is refused like an empty one.
        enterSaveName(" ");
        assertEquals(activity.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        // Only the current recording is in the directory, so the refused name wrote no file.
        assertEquals(1, AudioRecorder.getFilesFromDirectory().length);

        File existing = new File(folder, "taken.wav");
        Files.write(existing.toPath(), new byte[] {1, 2});
        enterSaveName("taken");
        assertEquals(activity.getString(R.string.name_exists), ShadowToast.getTextOfLatestToast());
        // The existing file keeps its two bytes: a taken name is never overwritten.
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void workingDirectoryCalls() throws Exception {
        File other = new File(folder, "other");
        // Setting the path creates the directory, and the default file lives inside it.
        AudioRecorder.setMyDirectoryPath(other.getPath());
        assertTrue(other.isDirectory());
        assertEquals(new File(other, "CurrentRecording.wav"), AudioRecorder.getDefaultFile());
        assertTrue(AudioRecorder.isExternalStorageWritable());

        File a = new File(other, "a.wav");
        File b = new File(other, "b.wav");
        for (File file : new File[] {a, b, AudioRecorder.getDefaultFile()}) {
            assertTrue(file.createNewFile());
        }
        // Both helpers delete a named file inside the working directory.
        AudioRecorder.deleteRecording("a.wav");
        AudioRecorder.deleteFile("b.wav");
        assertFalse(a.exists() || b.exists());
        // A null name falls back to the default recording file.
        AudioRecorder.deleteFile(null);
        assertFalse(AudioRecorder.getDefaultFile().exists());
        assertTrue(AudioRecorder.getDefaultFile().createNewFile());
        // deleteRecording with an empty name also removes the default file.
        AudioRecorder.deleteRecording("");
        assertFalse(AudioRecorder.getDefaultFile().exists());
    }

    /** One second of a 440 Hz tone as the temporary recording: raw 16-bit mono PCM. */
    private static short[] writeRecording() throws Exception {
        short[] samples = new short[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            // A 440 Hz sine at 44100 samples per second with peak 8000: sample i is 8000 × sin(2π
            // × 440 × i / 44100).
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
        }
        // Two bytes per sample, little-endian, the same order the recording test reads back from
        // this file.
        ByteBuffer bytes = ByteBuffer.allocate(2 * SAMPLES).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        // Replaces the current recording file in the working directory.
        try (FileOutputStream out = new FileOutputStream(AudioRecorder.getDefaultFile())) {
            out.write(bytes.array());
        }
        return samples;
    }

    /**
     * Reads 16-bit little-endian samples from offset to the end; the integer division drops a
     * trailing odd byte.
     */
    private static short[] samplesOf(byte[] bytes, int offset) {
        short[] samples = new short[(bytes.length - offset) / 2];
        ByteBuffer.wrap(bytes, offset, bytes.length - offset).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Checks the standard 44-byte header for 16-bit mono PCM at 44100 Hz: byte rate 88200 is 44100
     * × 2 and block align is 2, the RIFF size counts all bytes after the first 8, and the data
     * size counts all bytes after the header.
     */
    private static void assertHeader(byte[] wav) {
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(88200, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(wav.length - 44, header.getInt(40));
    }

    private void chooseEffect(int position) {
        ListView effects = (ListView) fragment.getView().findViewById(R.id.effectsList);
        // Clicks the row at that position with an id equal to the position, as a tap would; the
        // assert confirms that the list marked it as chosen.
        effects.performItemClick(effects.getChildAt(position), position, position);
        assertEquals(position, effects.getCheckedItemPosition());
    }

    private void joinPreview() throws InterruptedException {
        // The fragment's preview thread, read by reflection; join returns once the preview has
        // finished.
        Thread preview = ReflectionHelpers.getField(fragment, "playThread");
        preview.join();
    }

    private void enterSaveName(String name) {
        fragment.getView().findViewById(R.id.saveButton).performClick();
        // The save button opens this dialog, and the first EditText inside it takes the name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.editTextOf(dialog).setText(name);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button posted, so its toast is there to read.
        shadowOf(getMainLooper()).idle();
    }

    private byte[] saveAs(String name) throws Exception {
        enterSaveName(name);
        // Saving finishes off the main thread, so the test waits for the saved toast.
        Screens.waitFor(() -> activity.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        // Clears that toast so the next saveAs waits for a new one instead of matching this one.
        ShadowToast.reset();
        return Files.readAllBytes(new File(folder, name + ".wav").toPath());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set when woken early instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
