package com.solladex.voicechanger.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.solladex.voicechanger.PlayerFragment;
import com.solladex.voicechanger.R;
import com.solladex.voicechanger.RecorderFragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for all operations regarding audio:
 * recording, saving/deleting, playing audio
 * 
 * It also handles folder operations(creating folder,deleting files,checking if file exists,etc...)
 *
 */

public class AudioRecorder
{
	// recorded file
	public static File defaultFile;
	public static String defaultFilePath;

	public static String myDirectoryPath;
	private static File myDirectoryFile;

	final public static String CURRENT_RECORDING = "CurrentRecording";
	public static final String FORMAT_WAV = ".wav";

	// Sample quality
	public static final int QUALITY_8k = 8000;
	public static final int QUALITY_16k = 16000;
	public static final int QUALITY_22k = 22050;
	public static final int QUALITY_32k = 32000;
	public static final int QUALITY_44k = 44100;

	// Sample rates
	private static final int[] VALID_SAMPLE_RATES = {QUALITY_44k,QUALITY_32k,QUALITY_22k,QUALITY_16k,QUALITY_8k};

	// Effects
	private static SparseArray<SonicEffect> effects = new SparseArray<SonicEffect>();

	// Default current sample rate
	private int defaultSampleRate = QUALITY_44k;
	// Audio record object
	private AudioRecord audioRecord = null;
	// Audio track objects
	public AudioTrack audioTrack = null;

	// Used for writing recorded files
	private OutputStream dataOutputStream = null;
	// Used for playing recorded files
	private static InputStream dataInputStream = null;
	// Flag for closing input stream
	private boolean isInputStreamClosed = false;
	// Flag for closing output stream, set by stopRecording on another thread
	private volatile boolean isOutputStreamClosed = false;
	// Buffer size
	private int minBufferSize = 0;
	// Fragment callback
	private Fragment fragment;

	private boolean isRecording = false;

	static
	{
		myDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		myDirectoryPath += "/SolladexVoiceChanger";

		// Runs once on class load and creates the working directory if it is missing.
		initValues();

		// These keys must match the positions that save() and play() send to the Sonic path.
		// play() builds its own neutral effect for position 0 instead of using key 0.
		effects.put(0, new SonicEffect(1f, 1f, 1f));  //Serious
		effects.put(1, new SonicEffect(1.9f, 1f, 1f)); //Robot
		effects.put(4, new SonicEffect(1f, 1f, 1.9f)); //Girl in love
		effects.put(5, new SonicEffect(0.4f, 0.2f, 1f));//Monster 1
		effects.put(7, new SonicEffect(1f, 2.3f, 1f));//Rock vocalist
		effects.put(10, new SonicEffect(0.5f, 0.7f, 1f));//Monster 2
		effects.put(11, new SonicEffect(1f, 1.5f, 1f));//Old guy
		effects.put(14, new SonicEffect(0.8f, 0.4f, 1f));//Big guy
		effects.put(15, new SonicEffect(1.5f, 2.5f, 1f));//Baby

		// dataInputStream is static, so every instance shares one stream. stopPlaying on any
		// instance closes the one that is in use.
		dataInputStream = null;

	}

	private static void initValues()
	{
		defaultFilePath = myDirectoryPath + "/" + CURRENT_RECORDING + FORMAT_WAV;
		myDirectoryFile = new File(myDirectoryPath);
		myDirectoryFile.mkdirs();
		defaultFile = new File(defaultFilePath);
	}

	public AudioRecorder(Fragment fragment)
	{
		this.fragment = fragment;
	}

	/**
	 * Initializes the recording state - default file path, sample rate, recording format defined with constants
	 * 
	 * @return int Status code
	 */
	public int initRecording()
	{
		int success = 0;

		// isSupportedSampleRate is true only when defaultSampleRate is in VALID_SAMPLE_RATES and
		// the device reports a positive minimum buffer for it.
		if(!isSupportedSampleRate())
		{
			//find proper sample rate
			for(int i=0;i<VALID_SAMPLE_RATES.length;i++)
			{
				minBufferSize = AudioRecord.getMinBufferSize(VALID_SAMPLE_RATES[i],AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT); 
				// Rates are tried from highest to lowest, and the first one with a positive
				// minimum buffer size is taken. defaultSampleRate then holds that rate for
				// recording, playback and the WAV header.
				if(minBufferSize != AudioRecord.ERROR_BAD_VALUE && minBufferSize != AudioRecord.ERROR & minBufferSize > 0)
				{
					defaultSampleRate = VALID_SAMPLE_RATES[i];
					break;
				}
			}
		}
		else
		{
			minBufferSize = AudioRecord.getMinBufferSize(defaultSampleRate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT); 
			if(minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR || minBufferSize == 0)
			{
				return success;
			}
		}

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, defaultSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

		try
		{
			// FileOutputStream truncates an existing file, so each new recording replaces the
			// previous temporary one. Status 1 is returned only once this file is open.
			defaultFile.createNewFile();
			dataOutputStream = new FileOutputStream(defaultFile);
			isOutputStreamClosed = false;
			success = 1; 
		}
		catch (IOException e)
		{
			success = 0;
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Starts the actual recording and writes audio data to file
	 */
	public int startRecording()
	{
		int success = 0;

		try
		{
			if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
			{
				audioRecord.startRecording();
				isRecording = true;
				byte[] audioData = new byte[minBufferSize];

				// Runs until stopRecording marks the output stream closed, or a write fails on it.
				// Only the bytes that a read returns are written.
				while (!isOutputStreamClosed)
				{
					int bytesRead = audioRecord.read(audioData, 0, minBufferSize);
					 if (dataOutputStream != null && bytesRead > 0)
					 {
						 dataOutputStream.write(audioData, 0, bytesRead);
					 } 
				}
				success = 1;
			}

		}
		catch (IOException e)
		{
			success = 0;
			e.printStackTrace();
			// Reaching here after stopRecording closed the stream is a normal end. Status 1 is
			// returned only when the write failed because of that close; any other write error
			// returns 0. The flag is set before the close, so it is already true here.
			if (isOutputStreamClosed)
			{
				success = 1;
			}

			isRecording = false;
		}

		return success;
	}
	
	/**
	 * Stops the actual recording
	 */
	public void stopRecording()
	{
		// Stopping audio recording after a delay
		try
		{
			// startRecording blocks its own thread in the read loop, so this runs on another
			// thread. Capture keeps going during the pause, so the last 400 ms are still written
			// before the stream is closed.
			Thread.sleep(400);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		
		try
		{
			if(audioRecord != null && isRecording)
			{
				audioRecord.stop();
				isRecording = false;
			}
			// Closing stream for writing recorded audio data to file
			if (dataOutputStream != null)
			{
				// The recorder is stopped first, then the stream is marked closed and closed. The
				// flag ends the loop in startRecording, and a write after the close throws.
				isOutputStreamClosed = true;
				dataOutputStream.close();
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves the recording from {@link AudioRecorder#defaultFile} to the file
	 * selected by user, different path than {@link AudioRecorder#defaultFilePath}
	 * This method adds header to the already recorded audio file that can be played on Android device and on PC or Apple devices
	 * 
	 * @param fileName The name of the output file
	 * @return int Status code
	 */
	public int save(String fileName, int position)
	{
		int success;

		// Positions with a key in effects go through the Sonic filter; the rest use the
		// sample-array effects. An unknown position hits the default branch of
		// saveRecordingByteArray, which copies the recording unchanged. A Sonic case whose key is
		// missing gets null and throws at effect.getSpeed().
		switch (position)
		{
			case 0:
				success = saveRecordingByteArray(fileName, 0);
				break;
			case 1:
				success = saveRecordingSonic(fileName,effects.get(1));
				break;
			case 2:
				success = saveRecordingByteArray(fileName, 2);
				break;
			case 3:
				success = saveRecordingByteArray(fileName, 3);
				break;
			case 4:
				success = saveRecordingSonic(fileName,effects.get(4));
				break;
			case 5:
				success = saveRecordingSonic(fileName,effects.get(5));
				break;
			case 6:
				success = saveRecordingByteArray(fileName, 6);
				break;
			case 7:
				success = saveRecordingSonic(fileName,effects.get(7));
				break;
			case 8:
				success = saveRecordingByteArray(fileName, 8);
				break;
			case 9:
				success = saveRecordingByteArray(fileName, 9);
				break;
			case 10:
				success = saveRecordingSonic(fileName,effects.get(10));
				break;
			case 11:
				success = saveRecordingSonic(fileName,effects.get(11));
				break;
			case 12:
				success = saveRecordingByteArray(fileName, 12);
				break;
			case 13:
				success = saveRecordingByteArray(fileName, 13);
				break;
			case 14:
				success = saveRecordingSonic(fileName,effects.get(14));
				break;
			case 15:
				success = saveRecordingSonic(fileName,effects.get(15));
				break;
			default:
				success = saveRecordingByteArray(fileName, position);
				break;
		}

		return success;
	}

	/**
	 * Saves the recording from {@link AudioRecorder#defaultFile} to the file
	 * selected by user, different path than {@link AudioRecorder#defaultFilePath}
	 * This method adds header to the already recorded audio file that can be played on Android device and on PC or Apple devices
	 * 
	 * @param fileName The name of the output file
	 * @return int Status code
	 */
	public int saveRecordingSonic(String fileName, SonicEffect effect)
	{
		int success = 1;

		final int bufferSize = 4096;

		// Reader used for reading the data from input stream
		BufferedInputStream reader = null;

		// Setting params for effect filter
		float speed = effect.getSpeed();
		float pitch = effect.getPitch();
		float rate = effect.getRate();

		Sonic sonic = new Sonic(defaultSampleRate,1);

		//Byte buffer used by the filter
		byte[] samples= new byte[bufferSize];

		int numBytesRead = 0;
		byte[] modifiedSamples = new byte[bufferSize/2];

		try
		{
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();

			reader = new BufferedInputStream(new FileInputStream(defaultFilePath));

			if(reader != null)
			{
				sonic.setSpeed(speed);
				sonic.setPitch(pitch);
				sonic.setRate(rate);

				// After the last read, one more pass runs with flush(). This drains the filter's
				// remaining output before the loop ends.
				do
				{
					numBytesRead = reader.read(samples, 0, samples.length);
					if(numBytesRead > 0)
					{
						sonic.putBytes(samples,numBytesRead);
					}
					else
					{
						sonic.flush();
					}

					int available = sonic.availableBytes();
					if(available > 0)
					{
						if(modifiedSamples.length < available)
						{
							// The buffer grows to twice the needed size, so later, slightly larger
							// outputs reuse it instead of reallocating.
							modifiedSamples = new byte[available*2];
						}
						sonic.receiveBytes(modifiedSamples,available);
						bos.write(modifiedSamples, 0, available);
					}

				}while (numBytesRead > 0);
			}

			// The header needs the total data length, so all filtered output is collected in
			// memory first and written in one go.
			success = properWAV(bos.toByteArray(),fileName);

			bos.close();

		}

		catch (FileNotFoundException e)
		{
			success = 0;
			e.printStackTrace();
		}
		catch (IOException e)
		{
			success = 0;        	
			e.printStackTrace();
		} 
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return success;
	}


	/**
	 * Saves the recording from {@link AudioRecorder#defaultFile} to the file
	 * selected by user, different path than {@link AudioRecorder#defaultFilePath}
	 * This method adds header to the already recorded audio file that can be played on Android device and on PC or Apple devices
	 * 
	 * @param fileName The name of the output file
	 * @return int Status code
	 */
	public int saveRecordingByteArray(String fileName, int operation)
	{
		int success;
		try
		{
			int count =  0;

			int size = (int) defaultFile.length();
			byte[] bytes = new byte[size];

			short[] shorts = new short[bytes.length/2];

			final int shortsLength = shorts.length;

			dataInputStream = new FileInputStream(defaultFilePath);

			while ((dataInputStream.read(bytes, 0, bytes.length)) > 0)
			{
				if(dataInputStream == null)
				{
					break;
				}
			}

			// The temporary file is raw 16-bit mono PCM with no header, read here as little-endian
			// samples. The edited samples are put back into the same byte array before saving.
			ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

			//If user do not select a special effect the sample will be simply copied
			switch(operation)
			{
				case 0:
					break; 
				case 2:
					//Reverse
					for(int i=0;i<shortsLength/2;i++)
					{
						// Swaps pairs from both ends toward the middle; for an odd length the
						// middle sample stays in place.
						short temp = shorts[i];
						shorts[i] = shorts[shortsLength -1 - i];
						shorts[shortsLength -1 - i] = temp;             
					}

					break;
				case 3:
					//High
					for (int i=0; i < shorts.length; i++)
					{
						// Multiplies each sample by 4. The cast to short wraps results past 32767:
						// 10000 gives 40000, which is stored as -25536.
						shorts[i] = (short) (shorts[i]+3*shorts[i]);
					}

					for (int i=0; i<shorts.length; i++)
					{
						if(i%10==0)
						{
							// Every tenth sample is copied to a position that moves two steps per
							// iteration and wraps to 0 at the end of the array.
							shorts[count] = shorts[i];
						}
						count+=2;
						if(count >= shorts.length)
						{
							count = 0;
						}
					}
					break;
				case 6:
					//Echo
					for (int i=0; i < shorts.length; i+=2)
					{
						short sample = shorts[i];
						// Only even positions change. Each one adds the sample at a position that
						// advances by one per step and wraps to 0.
						shorts[i] = (short) (shorts[count]+sample);
						shorts[count] = shorts[i];
						count++;
						if(count >= shorts.length)
						{
							count = 0;
						}
					}
					break;
				case 8:
					//Radiation  
					for (int i=0; i < shorts.length; i++)
					{
						// Squares the sample and divides by 5000, so the sign is lost: both 10000
						// and -10000 become 20000.
						shorts[i] = (short) ((shorts[i]/5000f) * shorts[i]);
					}
					break;
				case 9:
					//Low
					for (int i=0; i < shorts.length; i++)
					{
						if(i%10!=0)
						{
							// Integer division cuts every sample except each tenth one to a tenth,
							// so 25 becomes 2 and -25 becomes -2.
							shorts[i]/=10;
						}
					}
					
					break;
				case 12:
					// Space

					short sample = 0;

					for (int i=0; i < shorts.length; i++)
					{
						if(i%24 == 0)
						{
							// Every 24th sample is held and copied over the next 23. When the held
							// value is 0, those samples are left as they are.
							sample = shorts[i];
						}
						else
						{
							if(sample != 0)
							{
								shorts[i] = sample;
							}
						}
					}

					break;
				case 13:
					//Spider

					for (int i=0; i < shorts.length; i++)
					{
						// Reads advance twice as fast as writes and wrap at the end. For 8
						// samples, positions 0 to 3 get samples 0, 2, 4 and 6; positions 4 to 7
						// then read positions 0, 2, 4 and 6 of the already changed array.
						shorts[i] = shorts[count];
						count+=2;
						if(count >= shorts.length)
						{
							count = 0;
						}

					}

					break;
				default:break;
			}

			ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shorts);

			success = properWAV(bytes,fileName);
		}
		catch (FileNotFoundException e)
		{
			success = 0;
			e.printStackTrace();
		}
		catch (IOException e)
		{
			success = 0;        	
			e.printStackTrace();
		} 
		catch (IllegalArgumentException e)
		{
			success = 0;   
			e.printStackTrace();

		}
		catch(Exception e)
		{
			success = 0;   
			e.printStackTrace();
		}
		catch(OutOfMemoryError e)
		{
			success = 0;   
			e.printStackTrace();
		}
		finally
		{
			if (dataInputStream != null)
			{
				try
				{
					dataInputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	public int play(String fileName, int position)
	{
		int success = 1;

		switch (position)
		{
		case 0:
			success = startPlayingSonic(fileName, new SonicEffect(1f, 1f, 1f));
			break;
		case 1:
			success = startPlayingSonic(fileName, effects.get(1));
			break;
		case 2:
			success = startPlayingTrack(fileName, 2);
			break;
		case 3:
			success = startPlayingTrack(fileName, 3);
			break;
		case 4:
			success = startPlayingSonic(fileName, effects.get(4));
			break;
		case 5:
			success = startPlayingSonic(fileName, effects.get(5));
			break;
		case 6:
			success = startPlayingTrack(fileName, 6);
			break;
		case 7:
			success = startPlayingSonic(fileName, effects.get(7));
			break;
		case 8:
			success = startPlayingTrack(fileName, 8);
			break;
		case 9:
			success = startPlayingTrack(fileName, 9);
			break;
		case 10:
			success = startPlayingSonic(fileName, effects.get(10));
			break;
		case 11:
			success = startPlayingSonic(fileName, effects.get(11));
			break;
		case 12:
			success = startPlayingTrack(fileName, 12);
			break;
		case 13:
			success = startPlayingTrack(fileName, 13);
			break;
		case 14:
			success = startPlayingSonic(fileName, effects.get(14));
			break;
		case 15:
			success = startPlayingSonic(fileName, effects.get(15));
			break;
			default:success = startPlayingSonic(fileName, new SonicEffect(1f, 1f, 1f));break;
		}

		return success;
	}

	/**
	 * Plays the recording with the given name from the working directory, or
	 * {@link AudioRecorder#defaultFilePath} if no name is given, through the Sonic filter
	 * 
	 * @param fileName The name of the file to play
	 * @return int Status code
	 */
	public int startPlayingSonic(String fileName, SonicEffect effect)
	{
		int success = 1;

		if(fileName != null)
		{
			fileName = myDirectoryPath + "/" + fileName;
		}
		else
		{
			fileName = defaultFilePath;
		}

		try
		{
			File file = new File(fileName);

			// Setting params for effect filter
			float speed = effect.getSpeed();
			float pitch = effect.getPitch();
			float rate = effect.getRate();

			AndroidAudioDevice audioDevice = new AndroidAudioDevice();

			Sonic sonic = new Sonic(defaultSampleRate,1);

			//Byte buffer used by the filter
			byte[] samples= new byte[4096];

			int numBytesRead = 0;
			byte[] modifiedSamples = new byte[2048];

			dataInputStream = new FileInputStream(file);
			// Flag for closing input stream
			isInputStreamClosed = false;

			if(dataInputStream != null)
			{
				sonic.setSpeed(speed);
				sonic.setPitch(pitch);
				sonic.setRate(rate);

				do
				{
					numBytesRead = dataInputStream.read(samples, 0, samples.length);
					if(numBytesRead > 0)
					{
						sonic.putBytes(samples,numBytesRead);
					}
					else
					{
						sonic.flush();
					}

					int available = sonic.availableBytes();
					if(available > 0)
					{
						if(modifiedSamples.length < available)
						{
							modifiedSamples = new byte[available*2];
						}
						sonic.receiveBytes(modifiedSamples,available);
						audioDevice.writeSamples(modifiedSamples,available);
					}

				}while (numBytesRead > 0 && dataInputStream != null);

				stopPlaying();

				if(fragment != null && fragment.getActivity() != null)
				{
					// View calls such as performClick must run on the UI thread, and this method
					// blocks until all audio is written. Tag 3 is set before the click so the
					// handler sees that tag.
					fragment.getActivity().runOnUiThread(new Runnable()
					{
						public void run()
						{
							if(fragment instanceof RecorderFragment)
							{
								RecorderFragment recorderFragment = (RecorderFragment)fragment;
								recorderFragment.recordButton.setTag(3);
								recorderFragment.recordButton.performClick();
							}
							else if(fragment instanceof PlayerFragment)
							{
								PlayerFragment playerFragment = (PlayerFragment)fragment;
								playerFragment.playButton.setTag(3);
								playerFragment.playButton.performClick();
							}
						}
					});
				}
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			success = 0;
		}
		catch (IOException e)
		{
			success = 0;        	
			e.printStackTrace();
			if (isInputStreamClosed)
			{
				success = 1;
			}
		}
		catch(Exception e)
		{
			success = 0;   
			e.printStackTrace();
		}
		catch(OutOfMemoryError e)
		{
			success = 0;   
			e.printStackTrace();
		}
		finally
		{
			if (dataInputStream != null)
			{
				try
				{
					dataInputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return success;
	}
	
	/**
	 * Plays the recording with the given name from the working directory, or
	 * {@link AudioRecorder#defaultFilePath} if no name is given, with the given effect applied
	 * 
	 * @param fileName The name of the file to play
	 * @param effectId Effect in the player EQ
	 * @return int Status code
	 */
	public int startPlayingTrack(String fileName, int effectId)
	{
		int success = 1;

		if(fileName != null)
		{
			fileName = myDirectoryPath + "/" + fileName;
		}
		else
		{
			fileName = defaultFilePath;
		}

		try
		{
			File file = new File(fileName);

			int size = (int) file.length();

			// The whole file is held in memory. A file too large for that ends in the
			// OutOfMemoryError branch with status 0.
			byte[] bytes = new byte[size];
			short[] shorts = new short[bytes.length/2];

			final int shortsLength = shorts.length;

			AndroidAudioDevice audioDevice = new AndroidAudioDevice();

			dataInputStream = new FileInputStream(file);
			// Flag for closing input stream
			isInputStreamClosed = false;

			while ((dataInputStream.read(bytes, 0, bytes.length)) > 0)
			{
				if(dataInputStream == null)
				{
					break;
				}
			}

			ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

			//If user do not select a special effect the sample will be simply copied
			int count =  0;

			// This is the same effect code as in saveRecordingByteArray; a change to one does not
			// reach the other.
			switch(effectId)
			{
				case 2:
					//Reverse

					for(int i=0;i<shortsLength/2;i++)
					{
						short temp = shorts[i];
						shorts[i] = shorts[shortsLength -1 - i];
						shorts[shortsLength -1 - i] = temp;
					}
					break;
				case 3:
					//High
					for (int i=0; i < shorts.length; i++)
					{
						shorts[i] = (short) (shorts[i]+3*shorts[i]);
					}

					for (int i=0; i<shorts.length; i++)
					{
						if(i%10==0)
						{
							shorts[count] = shorts[i];
						}
						count+=2;
						if(count >= shorts.length)
						{
							count = 0;
						}
					}
					break;
				case 6:
					//Echo
					for (int i=0; i < shorts.length; i+=2)
					{
						short sample = shorts[i];
						shorts[i] = (short) (shorts[count]+sample);
						shorts[count] = shorts[i];
						count++;
						if(count >= shorts.length)
						{
							count = 0;
						}
					}
					break;
				case 8:
					//Radiation  
					for (int i=0; i < shorts.length; i++)
					{
						shorts[i] = (short) ((shorts[i]/5000f) * shorts[i]);
					}
					break;
				case 9:
					//Low
					for (int i=0; i < shorts.length; i++)
					{
						if(i%10!=0)
						{
							shorts[i]/=10;
						}
					}
					
					break;
				case 12:
					// Space

					short sample = 0;

					for (int i=0; i < shorts.length; i++)
					{
						if(i%24 == 0)
						{
							sample = shorts[i];
						}
						else
						{
							if(sample != 0)
							{
								shorts[i] = sample;
							}
						}
					}

					break;
				case 13:
					//Spider

					for (int i=0; i < shorts.length; i++)
					{
						shorts[i] = shorts[count];
						count+=2;
						if(count >= shorts.length)
						{
							count = 0;
						}

					}

					break;
				default:break;
			}

			// The marker counts frames, and mono 16-bit audio has one frame per 2 bytes. A
			// 88200-byte file sets it at 44100 frames, which is one second at 44.1 kHz.
			// onMarkerReached then ends playback and updates the button.
			audioDevice.setNotificationMarkerPosition(size/2);
			audioDevice.writeSamples(shorts,shorts.length);
		}
		catch (FileNotFoundException e)
		{
			success = 0;
			e.printStackTrace();
		}
		catch (IOException e)
		{
			success = 0;        	
			e.printStackTrace();
		} 
		catch (IllegalArgumentException e)
		{
			success = 0;   
			e.printStackTrace();

		}
		catch(Exception e)
		{
			success = 0;   
			e.printStackTrace();
		}
		catch(OutOfMemoryError e)
		{
			success = 0;   
			e.printStackTrace();
		}
		finally
		{
			if (dataInputStream != null)
			{
				try
				{
					dataInputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return success;
	}

	/**
	 * Wrapper around {@link AudioRecorder#audioTrack} used for playing audio
	 */
	class AndroidAudioDevice
	{
		public AndroidAudioDevice()
		{
			int bufferSize = AudioTrack.getMinBufferSize(defaultSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			try
			{
				// Creating the audiotrack instance for playing the sound
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,defaultSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,bufferSize*4, AudioTrack.MODE_STREAM);
				audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener()
				{

					@Override
					public void onPeriodicNotification(AudioTrack track)
					{

					}

					@Override
					public void onMarkerReached(AudioTrack track)
					{
						// Runs when playback reaches the marker. Pausing and flushing drop
						// anything still queued.
						track.pause();
						track.flush();

						if(fragment instanceof RecorderFragment)
						{
							RecorderFragment recorderFragment = (RecorderFragment)fragment;
							recorderFragment.recordButton.setTag(3);
							recorderFragment.recordButton.performClick();
						}
						else if(fragment instanceof PlayerFragment)
						{
							PlayerFragment playerFragment = (PlayerFragment)fragment;
							playerFragment.playButton.setTag(3);
							playerFragment.playButton.performClick();
						}
					}
				});
				audioTrack.play();
			}
			catch(IllegalStateException ex)
			{
				ex.printStackTrace();
				if(fragment != null)
				{
					Utilities.showToast(fragment.getActivity(), fragment.getActivity().getResources().getString(R.string.playing_error));
				}
			}
		}

		public void flush()
		{
			audioTrack.pause();
			audioTrack.flush();
		}

		public void writeSamples(byte[] samples,int count)
		{
			audioTrack.write(samples, 0, count);
		}

		public void writeSamples(short[] samples,int count)
		{
			audioTrack.write(samples, 0, count);
		}

		public void setNotificationMarkerPosition(int count)
		{
			audioTrack.setNotificationMarkerPosition(count);
		}	
	}


	/**
	 * Stops the playing of the audio and closes the input stream
	 */
	public void stopPlaying()
	{
		if (audioTrack != null)
		{
			audioTrack.pause();
			audioTrack.flush();
		}

		if (dataInputStream != null)
		{
			try
			{
				dataInputStream.close();
				dataInputStream = null;
				isInputStreamClosed = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Deletes the given recording, or the current recording if no name is given
	 */
	public static void deleteRecording(String fileName)
	{
		if (fileName != null && !fileName.isEmpty())
		{
			File file = new File(myDirectoryPath + "/" + fileName);
			file.delete();
		}
		else if (defaultFile != null)
		{
			defaultFile.delete();
		}

	}

	/**
	 * Deletes all files from the working directory except the current recording
	 * and the files of the given list of {@link Item}s
	 */
	public static void deleteSelectedFiles(List<Item> items)
	{
		List<File> files = new ArrayList<File>();

		for (Item item : items)
		{
			files.add(item.getFile());
		}

		// Holding all files from working directory
		File myDirectory = new File(myDirectoryPath);
		File[] directoryFiles = myDirectory.listFiles();
		if (directoryFiles == null)
		{
			return;
		}

		for (File tempFile : directoryFiles)
		{
			// File.equals compares paths, so item files must use the same path form that
			// listFiles() returns. An empty list deletes every other file.
			if (!tempFile.getName().equals(CURRENT_RECORDING + FORMAT_WAV) && !files.contains(tempFile))
			{
				tempFile.delete();
			}
		}
	}

	public static boolean fileExists(String fileName)
	{
		// Adds .wav here, while renameFile, deleteRecording and deleteFile use the given name as
		// is.
		File file = new File(myDirectoryPath, fileName + FORMAT_WAV);
		return file.exists();
	}

	/**
	 * Renames a file in the working directory
	 */
	public static void renameFile(String newFileName, String fileName)
	{
		File oldFile, newFile;
		oldFile = new File(myDirectoryPath + "/" + fileName);
		newFile = new File(myDirectoryPath + "/" + newFileName);
		oldFile.renameTo(newFile);
	}

	/**
	 * Deletes the file from SD card
	 */
	public static void deleteFile(String fileName)
	{
		if (fileName != null && !fileName.isEmpty())
		{
			File file = new File(getMyDirectoryPath() + "/" + fileName);
			file.delete();
		}
		else if (getDefaultFile() != null)
		{
			getDefaultFile().delete();
		}
	}

	/**
	 * Gets the temporary recording file, initializing the paths if needed
	 * 
	 * @return the temporary recording file
	 */
	public static File getDefaultFile()
	{
		// The paths are rebuilt only when defaultFile is null.
		if (defaultFile == null)
		{
			initValues();
		}
		return defaultFile;
	}

	/**
	 * Checks if external storage is available
	 * 
	 * @return true/false
	 */
	public static boolean isExternalStorageWritable()
	{

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		return false;
	}

	/**
	 * Gets files from application's working directory
	 * 
	 * @return File array of files from current directory
	 */
	public static File[] getFilesFromDirectory()
	{
		// The suffix match is case sensitive. A missing directory gives an empty array.
		File[] files = myDirectoryFile.listFiles();
		List<File> recordings = new ArrayList<File>();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.getName().endsWith(FORMAT_WAV))
				{
					recordings.add(file);
				}
			}
		}

		return recordings.toArray(new File[recordings.size()]);
	}

	/**
	 * Writes the audio data with a WAV header to a file in the working directory
	 */
	private int properWAV(byte[] bytes,String fileName)
	{
		// Default values
		int success = 1;
		int myBitsPerSample = 16;
		int myFormat = 1;
		long myChannels = 1;
		long mySubChunk1Size = 16;

		long myChunkSize = 0;
		long myByteRate = 0;
		int myBlockAlign = 0;
		long myDataSize = 0;
		long mySampleRate = 0;
		OutputStream os = null;

		try
		{
			mySampleRate = defaultSampleRate;
			// For 44100 Hz, mono, 16 bits, the byte rate is 44100 * 1 * 16 / 8 = 88200 and the
			// block align is 2 bytes per frame.
			myByteRate = mySampleRate * myChannels * myBitsPerSample / 8;
			myBlockAlign = (int) (myChannels * myBitsPerSample / 8);
			myDataSize = bytes.length;
			myChunkSize = 36 + myDataSize;

			os = new FileOutputStream(new File(myDirectoryPath, fileName + FORMAT_WAV));
			BufferedOutputStream bos = new BufferedOutputStream(os);
			DataOutputStream outFile = new DataOutputStream(bos);

			// Header fields are written little-endian in RIFF order. Every byte after "data" is
			// the passed-in sample data, unchanged.
			outFile.writeBytes("RIFF");
			outFile.write(intToByteArray((int) myChunkSize), 0, 4);
			outFile.writeBytes("WAVE");
			outFile.writeBytes("fmt ");
			outFile.write(intToByteArray((int) mySubChunk1Size), 0, 4);
			outFile.write(shortToByteArray((short) myFormat), 0, 2);
			outFile.write(shortToByteArray((short) myChannels), 0, 2);
			outFile.write(intToByteArray((int) mySampleRate), 0, 4);
			outFile.write(intToByteArray((int) myByteRate), 0, 4);
			outFile.write(shortToByteArray((short) myBlockAlign), 0, 2);
			outFile.write(shortToByteArray((short) myBitsPerSample), 0, 2);
			outFile.writeBytes("data");
			outFile.write(intToByteArray((int) myDataSize), 0, 4);
			outFile.write(bytes);
			outFile.flush();
			outFile.close();

		}
		catch (IOException e)
		{
			success = 0;
			e.printStackTrace();
			// A failed write skips the close above, so the file is closed here
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException closeException)
				{
					closeException.printStackTrace();
				}
			}
		}

		return success;
	}

	private static byte[] intToByteArray(int i)
	{
		byte b[] = new byte[4];
		// Little-endian order: 44100 (0xAC44) becomes the bytes 44 AC 00 00.
		b[0] = (byte) (i & 0x00FF);
		b[1] = (byte) ((i >> 8) & 0x000000FF);
		b[2] = (byte) ((i >> 16) & 0x000000FF);
		b[3] = (byte) ((i >> 24) & 0x000000FF);
		return b;
	}

	public static byte[] shortToByteArray(short data)
	{
		// Little-endian order: 16 becomes the bytes 10 00.
		return new byte[] { (byte) (data & 0xff), (byte) ((data >>> 8) & 0xff) };
	}

	public static String getMyDirectoryPath()
	{
		return myDirectoryPath;
	}

	/**
	 * Checks whether the default sample rate is supported for recording on this device
	 * 
	 * @return boolean state of the sample rate support
	 */
	private boolean isSupportedSampleRate()
	{
		boolean state = false;

		for (int i = 0; i < VALID_SAMPLE_RATES.length; i++)
		{
			int result = AudioRecord.getMinBufferSize(VALID_SAMPLE_RATES[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (result != AudioRecord.ERROR_BAD_VALUE && 
				result != AudioRecord.ERROR && 
				result > 0 && 
				defaultSampleRate == VALID_SAMPLE_RATES[i])
			{
				state = true;
				break;
			}
		}

		return state;
	}

	/**
	 * Sets the working directory of the app
	 */
	public static void setMyDirectoryPath(String myDirectoryPath)
	{
		AudioRecorder.myDirectoryPath = myDirectoryPath;
		// Rebuilds the temporary file path and creates the new directory, so later recordings go
		// there.
		initValues();
	}

	/**
	 * Gets the file path for temporary audio file 
	 */
	public static String getDefaultFilePath()
	{
		return defaultFilePath;
	}

	/**
	 * Getter for {@link AudioRecorder#audioRecord}
	 * @return {@link AudioRecorder#audioRecord}
	 */
	public AudioRecord getAudioRecord()
	{
		return audioRecord;
	}

}
