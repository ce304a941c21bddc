package com.solladex.voicechanger.utils;

/**
 * The byte stream calls of the Sonic filter, handed on to Debian's libsonic-java (sonic.Sonic),
 * which does the speed, pitch and rate change. Its stream counts samples; these calls count bytes
 * of 16-bit PCM.
 */
public class Sonic extends sonic.Sonic
{
	public Sonic(int sampleRate, int numChannels)
	{
		super(sampleRate, numChannels);
	}

	public void putBytes(byte[] buffer, int numBytes)
	{
		writeBytesToStream(buffer, numBytes);
	}

	public void flush()
	{
		flushStream();
	}

	public int availableBytes()
	{
		return samplesAvailable() * getNumChannels() * 2;
	}

	public int receiveBytes(byte[] buffer, int maxBytes)
	{
		return readBytesFromStream(buffer, maxBytes);
	}
}
