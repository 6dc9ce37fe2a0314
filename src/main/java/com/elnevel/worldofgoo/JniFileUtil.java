/*
 * Keeps one process-wide AssetManager in a static field, which stays null until
 * GameActivity.onCreate assigns it.
 */
package com.elnevel.worldofgoo;

import android.content.res.AssetManager;

/**
 * Holds the AssetManager that sound effects are read through. GameActivity sets it at start.
 */
public class JniFileUtil
{
	public static AssetManager assetManager = null;
}
