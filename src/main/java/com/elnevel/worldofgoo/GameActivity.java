/*
 * Connects the Android Activity lifecycle to the game's AudioManager. onCreate publishes the asset
 * manager and then builds and initialises the AudioManager, and the later callbacks pass resume,
 * pause and destroy on to it.
 */
package com.elnevel.worldofgoo;

import android.app.Activity;
import android.os.Bundle;

/**
 * The Activity that Android starts. It hands the APK's assets to the audio code, starts the
 * AudioManager and passes the Activity lifecycle on to it.
 */
public class GameActivity extends Activity
{
	/** The sound API that the game code calls. */
	AudioManager audioManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before the AudioManager is built, so the effect-loading code finds it from the
		// start.
		JniFileUtil.assetManager = getAssets();
		audioManager = new AudioManager(getAssets(), getPackageResourcePath());
		audioManager.init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		audioManager.onResume();
		audioManager.resumeAudio();
	}

	@Override
	protected void onPause()
	{
		// The AudioManager is paused before super.onPause, the reverse of the order onResume uses.
		audioManager.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		audioManager.shutdown();
		super.onDestroy();
	}
}
