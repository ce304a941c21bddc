/*
 * Records a voice clip into a temporary file, previews it through the effect chosen in a
 * single-choice list, and saves it under a user-given name with that effect. One image button
 * drives a three-state machine whose state lives in its tag: ready starts recording, recording
 * stops it and starts a preview, and playing stops the preview. Recording, previews and saving run
 * off the UI thread through the one AudioRecorder, and each preview waits for the one before it.
 * Pausing stops any recording or preview and returns the button to ready.
 */
package com.solladex.voicechanger;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.solladex.voicechanger.utils.AudioRecorder;
import com.solladex.voicechanger.utils.Utilities;

public class RecorderFragment extends Fragment {

    /**
     * These values are also the tag values set from outside this class, so they must stay 1, 2 and
     * 3.
     */
    private static final int READY = 1;
    private static final int RECORDING = 2;
    private static final int PLAYING = 3;

    // The tag holds the state: 1 ready (record icon), 2 recording and 3 playing (stop icon).
    // AudioRecorder sets the tag to 3 and clicks this button when a preview ends.
    public ImageButton recordButton;

    /**
     * One recorder for the fragment's life; it is given this fragment, through which it reaches
     * recordButton.
     */
    private final AudioRecorder audioRecorder = new AudioRecorder(this);
    /**
     * A position in R.array.effects; the field outlives a recreated view, and onCreateView checks
     * that row again.
     */
    private int chosenEffect = 0;
    /**
     * The latest preview thread; the next preview joins it before playing.
     */
    private Thread playThread;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recorder, container, false);

        recordButton = (ImageButton) rootView.findViewById(R.id.recordButton);
        // The tag must be set before any click or pause, since both cast it to Integer and unbox
        // it.
        setState(READY);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read from the tag rather than a field, so a tag change made from
                // outside takes effect on the next click.
                switch ((Integer) recordButton.getTag()) {
                    case READY:
                        startRecording();
                        break;
                    case RECORDING:
                        // The tag changes to playing at once, while stopping the recording and
                        // starting the preview happen on the play thread.
                        setState(PLAYING);
                        play(true);
                        break;
                    case PLAYING:
                        audioRecorder.stopPlaying();
                        // The button shows the record icon right away, without waiting for
                        // playback to wind down.
                        setState(READY);
                        break;
                }
            }
        });

        ListView effectsList = (ListView) rootView.findViewById(R.id.effectsList);
        effectsList.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.effects,
                android.R.layout.simple_list_item_single_choice));
        // Marks the remembered effect again when the view is rebuilt.
        effectsList.setItemChecked(chosenEffect, true);
        effectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chosenEffect = position;
                // A new effect replays the recording at once unless recording is under way; the
                // current preview is stopped first, because the new play thread joins the old one
                // and would otherwise wait for it to play to the end.
                if (hasRecording() && (Integer) recordButton.getTag() != RECORDING) {
                    audioRecorder.stopPlaying();
                    setState(PLAYING);
                    play(false);
                }
            }
        });

        rootView.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasRecording()) {
                    showSaveDialog();
                } else {
                    Utilities.showToast(getContext(), getString(R.string.no_recording));
                }
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        switch ((Integer) recordButton.getTag()) {
            case RECORDING:
                // The stop runs on a worker thread, as it does in play(true), not on the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        audioRecorder.stopRecording();
                    }
                }).start();
                break;
            case PLAYING:
                audioRecorder.stopPlaying();
                break;
        }
        // Every pause ends in ready, so the screen comes back showing the record icon.
        setState(READY);
    }

    private void setState(int state) {
        recordButton.setTag(state);
        // Recording and playing both show the stop icon.
        recordButton.setBackgroundResource(state == READY ? R.drawable.ic_record_custom_48dp : R.drawable.ic_stop_custom_48dp);
    }

    private boolean hasRecording() {
        // A recording counts as present when the temporary default file has any bytes;
        // File.length() gives 0 for a missing file, so no file means no recording.
        return AudioRecorder.getDefaultFile().length() > 0;
    }

    private void startRecording() {
        if (!AudioRecorder.isExternalStorageWritable()) {
            Utilities.showToast(getContext(), getString(R.string.storage_unavailable));
            return;
        }
        // A result of 0 is treated as failure and the state stays ready.
        if (audioRecorder.initRecording() == 0) {
            Utilities.showToast(getContext(), getString(R.string.recording_error));
            return;
        }
        setState(RECORDING);
        // The state is already recording before the thread starts, so the next click goes to the
        // stop-and-preview branch.
        new Thread(new Runnable() {
            @Override
            public void run() {
                audioRecorder.startRecording();
            }
        }).start();
    }

    /**
     * Plays the temporary recording through the chosen effect, off the UI thread. AudioRecorder
     * shares one input stream and one track, so a stopped preview must end before the next starts.
     */
    private void play(final boolean stopRecordingFirst) {
        // Taken before playThread is replaced, so the new thread can join the one before it and
        // previews never overlap.
        final Thread previous = playThread;
        // Read now on the UI thread, so choosing another effect later does not change this
        // preview.
        final int effect = chosenEffect;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The stop comes before the join and the play, so recording has ended before
                // playback begins.
                if (stopRecordingFirst) {
                    audioRecorder.stopRecording();
                }
                try {
                    if (previous != null) {
                        previous.join();
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait skips this preview.
                    return;
                }
                audioRecorder.play(null, effect);
            }
        });
        playThread.start();
    }

    private void showSaveDialog() {
        final EditText nameField = new EditText(getContext());
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.save_title)
                .setView(nameField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name of only spaces counts as empty.
                        String name = nameField.getText().toString().trim();
                        if (name.isEmpty()) {
                            Utilities.showToast(getContext(), getString(R.string.empty_name));
                        } else if (AudioRecorder.fileExists(name)) {
                            // OK closes the dialog in every branch, so after a rejected name the
                            // user must press Save again.
                            Utilities.showToast(getContext(), getString(R.string.name_exists));
                        } else {
                            // Uses the effect chosen at the moment OK is pressed.
                            new SaveAsyncTask(name, chosenEffect).execute();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The save runs on a background thread and the result comes back on the UI thread, where the
     * toast is shown.
     */
    private class SaveAsyncTask extends AsyncTask<Void, Void, Integer> {
        private final String name;
        private final int effect;

        SaveAsyncTask(String name, int effect) {
            this.name = name;
            this.effect = effect;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The returned status is read in onPostExecute, where 0 means the save failed.
            return audioRecorder.save(name, effect);
        }

        @Override
        protected void onPostExecute(Integer status) {
            // The fragment may have been detached while saving; getString would then throw, so the
            // toast is skipped.
            if (isAdded()) {
                Utilities.showToast(getContext(), getString(status == 0 ? R.string.save_failed : R.string.saved));
            }
        }
    }
}
