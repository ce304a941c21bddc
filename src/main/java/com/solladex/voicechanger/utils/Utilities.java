/*
 * Static helpers for the screens: a short toast and three actions on one saved WAV file. Set as
 * inserts the file into the media store as a ringtone, notification or alarm and makes the new
 * entry the system default of that type. Rename asks for a new base name and checks it before
 * renaming through AudioRecorder. Share hands the file to another app through a system chooser.
 */
package com.solladex.voicechanger.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.solladex.voicechanger.R;

import java.io.File;

/**
 * Messages and the actions on one saved recording: set as, rename, share
 */
public class Utilities
{
	/**
	 * Used both for the media store row and for the share intent.
	 */
	private static final String MIME_WAV = "audio/wav";

	public static void showToast(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Offers ringtone, notification or alarm; the choice registers the file as that kind of sound
	 * and makes it the default of that type
	 */
	public static void showSetAsDialog(final Context context, final File file)
	{
		new AlertDialog.Builder(context)
				.setTitle(R.string.set_as)
				.setItems(R.array.sound_types, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The choices are in the order of R.array.sound_types.
						int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
						// which is the tapped row, 0 to 2, and indexes types and flags side by
						// side: 1, for example, gives TYPE_NOTIFICATION and IS_NOTIFICATION.
						String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};

						ContentValues values = new ContentValues();
						// The row points at the file by its absolute path in the DATA column.
						values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
						values.put(MediaStore.MediaColumns.TITLE, file.getName());
						values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_WAV);
						// Only the flag for the chosen type is set.
						values.put(flags[which], true);

						// getContentUriForPath chooses the internal or external audio table from
						// the path; the URI of the inserted row becomes the default.
						Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
						RingtoneManager.setActualDefaultRingtoneUri(context, types[which], uri);
						// The toast names the type in the same words as the tapped list item.
						String type = context.getResources().getStringArray(R.array.sound_types)[which];
						showToast(context, context.getString(R.string.set_as_done, type));
					}
				})
				.show();
	}

	/**
	 * Asks for a new name, without .wav, and renames the file unless the name is empty or taken
	 */
	public static void showRenameDialog(final Context context, final String fileName)
	{
		final EditText nameField = new EditText(context);
		// Cuts off as many trailing characters as FORMAT_WAV has, so A.wav is offered for editing
		// as A; the name must be at least that long.
		nameField.setText(fileName.substring(0, fileName.length() - AudioRecorder.FORMAT_WAV.length()));

		new AlertDialog.Builder(context)
				.setTitle(R.string.rename)
				.setView(nameField)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Trimmed, so spaces alone count as empty.
						String newName = nameField.getText().toString().trim();
						if (newName.isEmpty())
						{
							showToast(context, context.getString(R.string.empty_name));
						}
						else if (AudioRecorder.fileExists(newName))
						{
							// The check gets the bare name, while the rename below gets it with
							// FORMAT_WAV appended.
							showToast(context, context.getString(R.string.name_exists));
						}
						else
						{
							// The new full name goes first and the old one second; the list on
							// screen is not reloaded here.
							AudioRecorder.renameFile(newName + AudioRecorder.FORMAT_WAV, fileName);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void showShare(Context context, File file)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType(MIME_WAV);
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		// createChooser makes the user pick the receiving app each time.
		context.startActivity(Intent.createChooser(share, context.getString(R.string.share)));
	}
}
