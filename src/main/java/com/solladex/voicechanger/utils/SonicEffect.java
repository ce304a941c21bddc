package com.solladex.voicechanger.utils;

/**
 * The speed, pitch and rate that one voice effect gives the Sonic filter
 */
public class SonicEffect
{
	private final float speed;
	private final float pitch;
	private final float rate;

	public SonicEffect(float speed, float pitch, float rate)
	{
		this.speed = speed;
		this.pitch = pitch;
		this.rate = rate;
	}

	public float getSpeed()
	{
		return speed;
	}

	public float getPitch()
	{
		return pitch;
	}

	public float getRate()
	{
		return rate;
	}
}
