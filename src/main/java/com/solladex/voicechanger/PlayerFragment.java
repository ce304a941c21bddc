/*
 * Shows the saved recordings in a swipe-to-refresh list and plays one selected recording with a
 * play/stop button and a seek bar. Tapping or long-pressing rows toggles selection inside an
 * action mode. With exactly one selected row the play bar and the single-item menu actions appear;
 * with several rows they are hidden. Playback state lives in mPlayer together with the play
 * button's tag, where 2 means idle and 3 means playing. Completion, pause and a change of
 * selection all stop playback by setting tag 3 and calling performClick, which reuses the button's
 * stop branch. Deleting removes rows at once, but the files are deleted in a background task only
 * after the undo snackbar is dismissed some way other than its undo action.
 */
package com.solladex.voicechanger;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solladex.voicechanger.adapter.CustomListViewAdapter;
import com.solladex.voicechanger.utils.AudioRecorder;
import com.solladex.voicechanger.utils.Item;
import com.solladex.voicechanger.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerFragment extends Fragment {

    private View rootView;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Filled from the recordings directory and handed to the adapter; refreshList refills this
     * same instance rather than assigning a new one.
     */
    private ArrayList<Item> recordingsList = new ArrayList<>();
    private CustomListViewAdapter customListViewAdapter;

    private SeekBar seekBar;
    /**
     * Its tag carries the playback state that the click handler switches on: 2 shows the play
     * icon, 3 shows the stop icon.
     */
    public ImageButton playButton;

    /**
     * Row that was selected when the current playback started; -1 means none has been recorded
     * yet, and the stop branch resets it to -1.
     */
    private int initialPosition = -1;
    private LinearLayout playBarLayout;

    private ActionMode actionMode;
    private final ActionModeCallback actionModeCallback = new ActionModeCallback();

    /**
     * Drives the seek bar updates by re-posting seekRunnable, and its callbacks are removed when
     * playback stops.
     */
    private Handler seekHandler = new Handler();

    /**
     * Non-null only between a successful startPlaying and the stop branch; the stop branch and
     * stopPlaying both reset it to null.
     */
    public MediaPlayer mPlayer = null;

    /**
     * Passed to the adapter on each selection toggle, and reset when the selection empties or the
     * action mode ends.
     */
    private boolean isLongClicked = false;
    /**
     * Tracks the play bar's visibility so that the show and hide animations only run on a real
     * change.
     */
    private boolean isPlayBarShowing = false;


    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new PlayerFragment();
        return fragment;
    }


    public PlayerFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_player, container, false);


        RecyclerView recyclerView = (RecyclerView) rootView
                .findViewById(R.id.recyclerview_recordings);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));


        playBarLayout = (LinearLayout) rootView.findViewById(R.id.playBarLayout);

        recordingsList = PlayerFragment.createList();

        customListViewAdapter = new CustomListViewAdapter(recordingsList, clickListener);

        // Setup to refresh control
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // refreshList rebuilds the list synchronously, so the spinner can be cleared right after
        // it returns.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
                swipeContainer.setRefreshing(false);
            }
        });


        recyclerView.setAdapter(customListViewAdapter);

        playButton = (ImageButton) rootView.findViewById(R.id.buttonPlay);
        playButton.setTag(2);
        playButton.setBackgroundResource(R.drawable.ic_play_arrow_custom_48dp);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Playback needs exactly one selected row. Selecting several rows sets the
                // selected position to -1, and then a play click is ignored; a stop still runs.
                if (customListViewAdapter.getSelectedPosition() > -1 || (Integer) playButton.getTag() == 3) {
                    // Only tags 2 and 3 are handled; any other tag value does nothing.
                    int status = (Integer) playButton.getTag();
                    switch (status) {
                        case 2:
                            // While an ad is on screen the click is ignored and the button stays
                            // in the play state.
                            if (MainActivity.isAdShown()) {
                                return;
                            }
                            startPlaying(recordingsList.get(customListViewAdapter.getSelectedPosition()).getFile().getName());
                            // A file that cannot be played leaves no player, and the state stays 2.
                            if (mPlayer == null) {
                                return;
                            }
                            playButton.setBackgroundResource(R.drawable.ic_stop_custom_48dp);
                            playButton.setTag(3);
                            // When the file finishes, the stop branch is triggered, so the icon,
                            // the seek bar and the player reset exactly as for a manual stop.
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    playButton.setTag(3);
                                    playButton.performClick();
                                }
                            });
                            // The seek bar range is the duration in milliseconds, so progress
                            // values map directly to seekTo positions.
                            seekBar.setMax(mPlayer.getDuration());
                            seekUpdation();
                            break;
                        case 3:
                            // The stop branch can run without a player, for example from onPause
                            // or after a failed start, so the UI is reset even then.
                            if (mPlayer != null) {
                                stopPlaying();
                            }
                            playButton.setBackgroundResource(R.drawable.ic_play_arrow_custom_48dp);
                            playButton.setTag(2);
                            seekHandler.removeCallbacks(seekRunnable);
                            seekBar.setProgress(0);
                            initialPosition = -1;
                            mPlayer = null;
                            break;
                    }
                }
            }
        });

        seekBar = (SeekBar) rootView.findViewById(R.id.playBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; progress set by seekUpdation arrives with fromUser false
                // and is ignored here. With no player the thumb snaps back to 0.
                if (fromUser) {
                    if (mPlayer != null) {
                        mPlayer.seekTo(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // ADS INSTANTIATOR
        AdView adView = (AdView) rootView.findViewById(R.id.adMobView);
        // The emulator and the listed device IDs are registered as test devices, so those devices
        // receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("D905B4E614F35E01AC5B3033DA5BA269")
                .addTestDevice("600A8EF6C98B4C13B8FB8545D03542B2")
                .addTestDevice("ECF4CCF9327D9D32426812679A85F330")
                .build();
        adView.loadAd(adRequest);
        // Runs after the adapter exists, so an empty directory replaces the layout's children with
        // the no-recordings text.
        showNoRecordingsMessage();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        // This reuses the play button's stop branch when the fragment pauses.
        playButton.setTag(3);
        playButton.performClick();
    }


    /*
     * UTILITY METHODS
     */

    private void refreshList() {
        // Clears and refills the existing list in place, then notifies the adapter so the rows are
        // redrawn.
        recordingsList.clear();
        recordingsList.addAll(createList());
        customListViewAdapter.notifyDataSetChanged();
    }


    /**
     * Lists every file from the recordings directory except those whose name contains
     * AudioRecorder.CURRENT_RECORDING, then sorts them by Item's natural ordering.
     */
    private static ArrayList<Item> createList() {
        ArrayList<Item> recordingsList = new ArrayList<>();
        File f[] = AudioRecorder.getFilesFromDirectory();
        for (File aF : f) {
            if (!aF.getName().contains(AudioRecorder.CURRENT_RECORDING)) {
                recordingsList.add(new Item(aF));
            }
        }
        Collections.sort(recordingsList);
        return recordingsList;
    }

    /**
     * Does nothing without a player, which ends the loop once playback stops. Each pass copies the
     * current position to the seek bar and re-posts itself with no delay.
     */
    public void seekUpdation() {
        if (mPlayer != null) {
            seekBar.setProgress(mPlayer.getCurrentPosition());
            seekHandler.postDelayed(seekRunnable, 0);
            // The first pass stores the selected row. If a later pass sees a different selection,
            // for example row 2 was playing and row 4 is now selected, it runs the stop branch,
            // which also resets initialPosition to -1.
            if (initialPosition != -1 && initialPosition != customListViewAdapter.getSelectedPosition()) {
                playButton.setTag(3);
                playButton.performClick();
            } else {
                initialPosition = customListViewAdapter.getSelectedPosition();
            }
        }
    }

    Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            seekUpdation();
        }
    };

    private void startPlaying(String fileName) {
        Log.d("yoyo", "mplayer with fileName: " + fileName);
        // A player left from an earlier session is reused; otherwise a new one is created.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        if (mPlayer != null) {
            try {
                if (fileName != null) {
                    // Plays the named file from AudioRecorder.myDirectoryPath; a null name falls
                    // back to AudioRecorder.defaultFilePath.
                    mPlayer.setDataSource(AudioRecorder.myDirectoryPath + "/" + fileName);
                } else {
                    mPlayer.setDataSource(AudioRecorder.defaultFilePath);
                }
                // prepare() blocks until the file is ready, so start() can follow immediately. A
                // failure is logged and releases the player.
                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                Log.e("yoyo", " play prepare() failed");
                Log.e("yoyo", e.getMessage());
                // Releases the player and sets mPlayer to null, which the play click checks for
                // before switching to the stop state.
                stopPlaying();
            }
        }


    }

    private void stopPlaying() {
        if (mPlayer != null) {
            // stop() is only called while playing; release() always follows, and mPlayer is
            // cleared so that startPlaying later creates a fresh player.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    private class CustomClickListener implements CustomListViewAdapter.ViewHolder.ClickListener {

        @Override
        public void onItemClicked(int position) {
            performActionOnClick(position);
        }

        @Override
        public boolean onItemLongClicked(int position) {
            isLongClicked = true;
            performActionOnClick(position);
            return true;
        }

        /**
         * The first click on any row starts the action mode, which stays open until
         * onDestroyActionMode sets actionMode back to null.
         */
        void performActionOnClick(int position) {
            if (actionMode == null) {
                actionMode = ((MainActivity) getActivity()).startSupportActionMode(actionModeCallback);
            }
            toggleSelection(position);
        }
    }

    private CustomListViewAdapter.ViewHolder.ClickListener clickListener = new CustomClickListener();

    /**
     * After the adapter toggles the row, the new selected count decides the state. A count of 0
     * closes the action mode and hides the bar. A count of 1 records that row as the playable
     * position and shows the bar and menu items 1 to 3. A larger count shows the count as the
     * title, sets the position to -1 and hides the bar and those items.
     */
    private void toggleSelection(int position) {
        customListViewAdapter.toggleSelection(position, isLongClicked);
        int count = customListViewAdapter.getSelectedItemCount();
        if (count == 0) {
            actionMode.finish();
            if (isPlayBarShowing) {
                animatePlayBar(View.GONE);
            }
            isLongClicked = false;
        } else {
            if (count == 1) {
                customListViewAdapter.setSelectedPosition(customListViewAdapter.getSelectedItems().get(0));

                if (!isPlayBarShowing) {
                    animatePlayBar(View.VISIBLE);
                }

                actionMode.getMenu().getItem(1).setVisible(true);
                actionMode.getMenu().getItem(2).setVisible(true);
                actionMode.getMenu().getItem(3).setVisible(true);
            } else {
                actionMode.setTitle(String.valueOf(count));
                customListViewAdapter.setSelectedPosition(-1);
                if (isPlayBarShowing) {
                    animatePlayBar(View.GONE);
                }
                actionMode.getMenu().getItem(1).setVisible(false);
                actionMode.getMenu().getItem(2).setVisible(false);
                actionMode.getMenu().getItem(3).setVisible(false);

            }
            // Makes the action mode re-run its prepare step after the title and menu visibility
            // change.
            actionMode.invalidate();
        }
    }

    private void animatePlayBar(int status) {
        Animation anim;
        if (status == View.GONE) {
            anim = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
            isPlayBarShowing = false;
        } else {
            anim = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up);
            isPlayBarShowing = true;
        }
        // Visibility is set before the animation starts, so a hidden bar is already GONE for
        // layout while the slide-down animation plays.
        playBarLayout.setVisibility(status);
        playBarLayout.startAnimation(anim);
    }

    /**
     * Returns null whenever no action mode is open.
     */
    public ActionMode getActionMode() {
        return actionMode;
    }

    private class ActionModeCallback implements ActionMode.Callback {


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_player, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;// return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                // The set-as, edit and share actions all read the single selected position, which
                // is -1 when several rows are selected.
                case R.id.action_set_as:
                    Utilities.showSetAsDialog(getContext(), customListViewAdapter.getSelectedItem(customListViewAdapter.getSelectedPosition()).getFile());
                    mode.finish();
                    return true;
                case R.id.action_edit:
                    Utilities.showRenameDialog(getContext(), customListViewAdapter.getSelectedItem(customListViewAdapter.getSelectedPosition()).getFile().getName());
                    mode.finish();
                    return true;
                case R.id.action_share:
                    Utilities.showShare(getContext(), customListViewAdapter.getSelectedItem(customListViewAdapter.getSelectedPosition()).getFile());
                    mode.finish();
                    return true;
                case R.id.action_delete_multiple:
                    // Rows leave the adapter at once, while the files remain on disk until the
                    // snackbar is dismissed; undo only reloads the list from the directory.
                    customListViewAdapter.removeItems(customListViewAdapter.getSelectedItems());
                    final Snackbar snackbar = Snackbar.make(getView(), customListViewAdapter.getSelectedItemCount() + " " + getResources().getString(R.string.deleted), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_default));
                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.setAction(getResources().getString(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshList();
                        }
                    }).show();
                    snackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // Any dismissal other than the undo action shows the empty message if
                            // needed and deletes the files in the background.
                            if (event != DISMISS_EVENT_ACTION) {
                                showNoRecordingsMessage();
                                DeleteAsyncTask deleteAsyncTask = new DeleteAsyncTask();
                                deleteAsyncTask.execute(customListViewAdapter.getListItems());
                            }
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {
                            super.onShown(snackbar);
                        }
                    });
                    // Finishing the mode triggers onDestroyActionMode, which clears the selection
                    // and hides the play bar.
                    mode.finish();
                    return true;

                default:
                    return false;
            }


        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether through finish() or by the user closing it, and
            // resets the selection state so the next row click starts a new action mode.
            isLongClicked = false;
            customListViewAdapter.clearSelection();
            actionMode = null;
            if (isPlayBarShowing) {
                animatePlayBar(View.GONE);
            }
        }
    }

    /**
     * Passes the first list argument to AudioRecorder.deleteSelectedFiles on a worker thread.
     */
    class DeleteAsyncTask extends AsyncTask<List<Item>, Void, Void> {
        @SafeVarargs
        @Override
        protected final Void doInBackground(List<Item>... params) {
            AudioRecorder.deleteSelectedFiles(params[0]);
            return null;
        }
    }

    /**
     * When the adapter holds no rows, removes every child of the fragment_player layout and adds a
     * centred "no recordings" text; otherwise it does nothing.
     */
    private void showNoRecordingsMessage() {
        if (customListViewAdapter != null) {
            if (customListViewAdapter.getItemCount() < 1) {
                RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_player);
                RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lparams.addRule(RelativeLayout.CENTER_IN_PARENT);

                TextView text = new TextView(getContext());
                text.setText(getResources().getString(R.string.no_recordings));
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                text.setLayoutParams(lparams);
                text.setGravity(Gravity.CENTER);

                relativeLayout.removeAllViews();
                relativeLayout.addView(text);
            }
        }
    }
}
