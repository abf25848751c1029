package com.jalsaria.utils;

/**
 * Plays the PCM audio of a stream.
 */
public class AudioPlayer
{
	public void play()
	{
	}

	public void pause()
	{
	}

	public void close()
	{
	}
}
