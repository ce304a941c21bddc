package com.solladex.voicechanger.utils;

import java.io.File;

/**
 * One saved recording in the list, ordered by file name ignoring case
 */
public class Item implements Comparable<Item>
{
	private final File file;

	public Item(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	@Override
	public int compareTo(Item other)
	{
		return file.getName().compareToIgnoreCase(other.file.getName());
	}
}
