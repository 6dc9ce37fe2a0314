package com.elnevel.worldofgoo;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

/**
 * This class controls all sound effects and music.
 * Requests are queued as commands and handled by a background audio thread.
 * Short effects are played through SoundPools (Sfx), everything else is
 * streamed through a MediaPlayer (Stream). A playable noise is a Sound.
 */
public class AudioManager 
{
	/** Constants */
	public static final String TAG = "WorldOfGoo";
	
	/** The audio thread */
	private AudioThread audioThread = null;
	
	/** Opcode definitions */
	public enum Opcode
	{
		NEW_SOUND_POOL,
		LOAD_SOUND,
		UNLOAD_SOUND,
		PLAY_SOUND,
		STOP_SOUND,
		SOUND_SET_VOLUME,
		ON_STREAM_ERROR,
		ON_PAUSE,
		ON_RESUME,
		STOP_ALL_SOUNDS
	}
		
    /** The AssetManager we use to load data */
	AssetManager assetManager = null;
	
	/** The APK file to load data from. */
	String dataPath = null;
	
	/** If true, the stream at this path is cued when it is loaded rather than when it is played. */
	public static boolean needsPreCuing(String path)
	{
		return path.contains("WoGCUnlocks");
	}
	
    /**
     * Audio Manager constructor.
     */
    AudioManager (AssetManager am, String path)
    {
    	assetManager = am;
    	dataPath = path;
    }
    
    /**
	 * Create and start the AudioThread.
     */
    public void init()
    {
    	audioThread = new AudioThread("Audio");
    	audioThread.start();    	
    }
    
    /**
     * Request the AudioThread to load data from an audio file.
     * @param path the path of the data file to load.
     * @param bIsGlobalSound if true, the sound effect goes into the global SoundPool, which persists across levels.
     */
    public void loadSound(String path, boolean bIsGlobalSound)
    {  
	    Sound sound = null;
    	if (needsPreCuing(path))
    	{
	    	sound = new Sound(false);
	        // The stream parses the file to determine its headers, duration etc.
	        sound.mStream = new Stream(path, sound);	        
	    	// Cuing runs prepare() on the caller's thread before the command is queued, so this
	    	// call blocks until the file is parsed.
	    	sound.mStream.cue();
    	}
    	
    	// The volume argument carries the pool choice here: 1.0f selects the global SoundPool and
    	// map, 0.0f the level ones.
    	AudioThread.Command c = audioThread.new Command(sound,Opcode.LOAD_SOUND,(bIsGlobalSound ? 1.0f : 0.0f), path);
    	audioThread.addCommand(c);
    }
        
    /**
     * Request the audio thread to create a new level sfx soundpool
     * and wait a while for it to be done.
     */
    public void newSoundPool()
    {
    	AudioThread.Command c = audioThread.new Command(null,Opcode.NEW_SOUND_POOL,0.0f, null);
    	audioThread.addCommand(c);
    	// Wait at most 50 completed sleeps for the command to be processed.
    	int retries = 0;
    	// Gives up after 50 sleeps of 100 ms, about 5 seconds, whether or not the command ran. An
    	// interrupted sleep does not count as a retry. If process() throws, mbProcessed stays
    	// false and the full wait is spent.
    	while (!c.mbProcessed && retries < 50)
    	{
    		try
    		{
    			Thread.sleep(100);
    			retries++;
    		}
    		catch(InterruptedException e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
    
    
    public void onPause()
    {
    	AudioThread.Command c = audioThread.new Command(null, Opcode.ON_PAUSE, 0.0f, null);
    	audioThread.addCommand(c);
    }
    
    public void onResume()
    {
    	audioThread.resumeSemaphore.release();
    }
    
    public void onStreamError(Sound sound)
    {
    	AudioThread.Command c = audioThread.new Command(sound, Opcode.ON_STREAM_ERROR, 0.0f , null);
    	audioThread.addCommand(c);
    }
    
    /**
     * @param path		the path of the file to play.
     * @param bIsLooped	if true, the stream or sfx should be looped.
     */
    public Sound playSound(String path, boolean bIsLooped)
    {   	
    	Sound sound = new Sound(bIsLooped);   	   	
    	
    	AudioThread.Command c = audioThread.new Command(sound,Opcode.PLAY_SOUND,0.0f, path);
    	audioThread.addCommand(c);

    	// Returned before the audio thread has handled the command. mStream and mSfx stay null
    	// until PLAY_SOUND runs, so isStream() and isPlaying() report false until then.
    	return sound;
    }
    
    public void resumeAudio()
    {
    	AudioThread.Command c = audioThread.new Command(null, Opcode.ON_RESUME, 0.0f, null);
    	audioThread.addCommand(c);
    }
    
    /**
     * Sets the software volume of a playing sound. Values should be in the range (0.0f to 1.0f)
     * 
     * @param sound     the playing sound, as returned by playSound()
     * @param volume    the new volume of the asset, between (0.0f and 1.0f)
     */
    public void setSoundVolume(Sound sound, float volume)
    {
    	AudioThread.Command c = audioThread.new Command(sound,Opcode.SOUND_SET_VOLUME, volume, null);
    	audioThread.addCommand(c);
    }
    
    /**
     * Shuts down the audio thread.
     */
    public void shutdown()
    {
		// Lets an audio thread blocked in ON_PAUSE get past acquire() and reach the shutdown
		// check. Without that, join() would wait for a thread that never runs.
		audioThread.resumeSemaphore.release();
    	audioThread.requestShutdown();
    	try
		{
    		audioThread.join();
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, "Could not join audio thread on shutdown.\n Exception was " + e.getLocalizedMessage());
		}
    	audioThread = null;
    }
    
    public void stopAllSounds()
    {
    	AudioThread.Command c = audioThread.new Command(null,Opcode.STOP_ALL_SOUNDS, 0.0f, null);
    	audioThread.addCommand(c);
    }
    
    /**
     * Stop a Sound.
     *
     * @param sound the sound to be stopped as returned from playSound()
     */
    public void stopSound(Sound sound)
    {
    	AudioThread.Command c = audioThread.new Command(sound, Opcode.STOP_SOUND, 0.0f, null);
    	audioThread.addCommand(c);
    }
    
    /**
     * Unloads the sound data referred to by the path.
     * @param path the path to the sound file.
     */
    public void unloadSound(String path)
    {
    	AudioThread.Command c = audioThread.new Command(null, Opcode.UNLOAD_SOUND, 0.0f, path);
    	audioThread.addCommand(c);
    }
    
    /**
     * The Sound class defines a playable noise. It may contain a reference to a streaming Stream
     * or a SoundPool SFX.
     */
    public class Sound
    {
    	public Stream mStream = null;
    	public Sfx mSfx = null;
    	public boolean mbLoop; 
    	
    	public Sound(boolean bLoop)
    	{
    		mbLoop = bLoop;
    	}
    	
    	public boolean isPlaying()
    	{
    		// Always false for SoundPool effects; only streams track playing state.
    		return mStream != null ? mStream.mbIsPlaying : false;
    	}

    	public boolean isStream()
    	{
    		return mStream != null;
    	}
    }
    
    /**
     * The thread responsible for playing and manipulating audio.
     */
    private class AudioThread extends Thread
    {
    	/**
    	 * Starts with -1 permits, so acquire() in ON_PAUSE returns only once releases have raised
    	 * the count to 1. From the start that takes two releases: the first lifts -1 to 0, the
    	 * second 0 to 1.
    	 */
    	public Semaphore resumeSemaphore = new Semaphore(-1);
    	
    	// Global sound effects persist across levels; level sound effects
    	// are reloaded into a new SoundPool by NEW_SOUND_POOL.
    	public SoundPool mGlobalSoundPool;
    	public SoundPool mLevelSoundPool;
    	public HashMap mGlobalSfxMap = new HashMap();
    	public HashMap mLevelSfxMap = new HashMap();
    	public HashMap mCuedStreams = new HashMap();
    	
    	/**
    	 * The Commands represents asynchronous audio
		 * requests that must be processed in the audio thread.
    	 */
    	private ArrayList pendingCommands = new ArrayList();
    	
    	/**
    	 * The list of playing Streams
    	 */
    	ArrayList streams = new ArrayList();
    	
    	private Boolean shutdownRequested = false;

    	
		/**
		 * Constructor.
		 */
		public AudioThread(String name) { super(name);}
		
		/**
		 * Add a (thread-safe) command to the list.
		 * Command is handled by the audio thread.
		 *
		 * @param command the command to be added.
		 */
		public void addCommand(Command command)
		{
			synchronized (pendingCommands)
			{
				pendingCommands.add(command);
			}			
		}

		public void requestShutdown()
		{
			synchronized(shutdownRequested)
			{	
				shutdownRequested = true;
			}
		}
		
		/**
		 * Removes all non-playing streams from the list.
		 */
		private void pruneStoppedStreams()
		{
			Iterator it = streams.iterator();
			while (it.hasNext())
			{
				Stream streamToCheck = ((Stream)it.next());
				if (streamToCheck.mbIsPlaying == false)
				{
					it.remove();
				}
			}
		}
		
		/**
		 * Process all commands currently in the list.
		 * Should only be called from the audio thread, i.e. in run().
		 */
		private void processPendingCommands()
		{
			// Commands are copied out under the lock, so callers of addCommand() are not blocked
			// while the commands are handled.
			ArrayList threadOwnedList = new ArrayList();
	 		synchronized (pendingCommands)
	 		{
	 			threadOwnedList.addAll(pendingCommands);
	            pendingCommands.clear();
	 		}
			
			Iterator it = threadOwnedList.iterator(); 
			while(it.hasNext())		 
 			{
 				Command c = (Command) it.next();
 				try
 				{
 					c.process();
 				}
 				catch(Exception e)
 				{
					// A failing command is logged and the remaining commands still run. Its
					// mbProcessed stays false.
					Log.e(TAG, "Exception in Audio Thread processing command " + c.opcode + ".\n" + Log.getStackTraceString(e));
 					if (c.sound != null && c.sound.mStream != null && c.sound.mStream.path != null)
 					{
 						Log.e(TAG, "Sound path is " + c.sound.mStream.path);
 					}
 				}
 			}
		}
		
		@Override
		public void run()
		{
			// Each pool plays at most 5 effects at once.
			mLevelSoundPool = new SoundPool(5, android.media.AudioManager.STREAM_MUSIC, 0);
			mGlobalSoundPool = new SoundPool(5, android.media.AudioManager.STREAM_MUSIC, 0);
	    							
			// Command loop of the audio thread
			while (true)
			{
				try
				{
	 				Thread.sleep(100);

	 				// Because of the 100 ms sleep, a queued command waits up to about 100 ms
	 				// before it runs.
	 				processPendingCommands();
	 				pruneStoppedStreams();
	 				
			    	synchronized(shutdownRequested)
					{
				    	if (shutdownRequested)
				    	{
				    		// Release the players of playing and cued streams.
				    		Iterator it = streams.iterator();
				    		while (it.hasNext())
				    		{
				    			((Stream)it.next()).stop();
				    		}
				    		it = mCuedStreams.values().iterator();
				    		while (it.hasNext())
				    		{
				    			((Sound)it.next()).mStream.uncue();
				    		}
					        if (mLevelSoundPool != null)
					        {
					        	// Release SoundPools.
					            mGlobalSoundPool.release();
					            mGlobalSoundPool = null;
					            mLevelSoundPool.release();
					            mLevelSoundPool = null;
					        }
				    		return;
				    	}
					}
				}
				catch (Exception e)
 				{
					Log.e(TAG, "Exception in Audio Thread:" + Log.getStackTraceString(e));
 				}				
			}
		}
		
		/**
         * The command wrapper.
         */
		public class Command
		{
			Opcode opcode;
			Sound sound;
			private String path;
			private float volume;
			public volatile boolean mbProcessed = false;
			
			Command(Sound sound, Opcode opcode, float volume, String path)
			{
				this.sound = sound;
				this.opcode = opcode;
				this.volume = volume;
				this.path = path;
				this.mbProcessed = false;
			}
			
			/** All of the handlers are contained within this method. */
			public void process() throws InterruptedException
			{
				Sfx sfx;
				switch(opcode)
				{
					case STOP_SOUND:
						if (sound.isStream())
						{
							sound.mStream.stop();
							streams.remove(sound.mStream);
						}
						else if (sound.mSfx != null)
						{
							sound.mSfx.stop();
						}
						break;
					case LOAD_SOUND:
						
						if (sound != null)
						{
							// A non-null sound arrives only for paths that needsPreCuing() accepts. It is
							// kept under its path until PLAY_SOUND or UNLOAD_SOUND takes it.
							mCuedStreams.put(path, sound);
						}
						else
						{
							// Only these effects go into a SoundPool; everything else is streamed when played.
		    				if ( (path.contains("balls") || 
		    				      path.contains("fling") ||
		    				      path.contains("suck") ||
		    					  path.contains("discovery") ||
		    					  path.contains("timebugspawn") ||
		    					  path.contains("splash") ||
		    					  path.contains("pipeHit") ||
		    					  path.contains("shatter")) 
		    					  && !path.contains("globberPop")
		    					  && !path.contains("productLaunch")
		    					  )
		    				{
		    					// Checks for exactly 1.0f, the value loadSound() passes for global
		    					// sounds.
		    					SoundPool soundPool = (volume == 1.0f) ? mGlobalSoundPool : mLevelSoundPool;
		    					HashMap sfxMap = (volume == 1.0f) ? mGlobalSfxMap : mLevelSfxMap;

		    					sfx = AudioManager.this.new Sfx(path, soundPool);
		    					sfxMap.put(path, sfx);
		    				}
						}
						break;
					case NEW_SOUND_POOL:
			        	// Create a new SoundPool, discarding the old one.
			            if (mLevelSoundPool != null)
			            {
			                mLevelSoundPool.release();
			            }
			            
			            // Releasing the old pool invalidates its sound ids, so every level sfx is
			            // loaded again and gets new ids. The global pool and map are left
			            // untouched.
			            mLevelSoundPool = new SoundPool(5, android.media.AudioManager.STREAM_MUSIC, 0);
			            
			            // Reload all previously loaded SFX back into the SoundPool
			            Iterator it = mLevelSfxMap.values().iterator();
			            while (it.hasNext())
			            {
			            	sfx = (Sfx) it.next();
			            	sfx.load(mLevelSoundPool);
			            }
						break;	
					case PLAY_SOUND:
						// The global map is searched first, so a path present in both maps plays
						// the global sfx.
						sfx = (Sfx)mGlobalSfxMap.get(path);
						if (sfx == null)
						{
							sfx = (Sfx)mLevelSfxMap.get(path);
						}

						if (sfx != null)
						{
			    			sound.mSfx = sfx;
							sound.mSfx.play(sound.mbLoop);
						}
						else
						{
				    		// couldn't find within the SFX map
							// Look to see if we can find an already-cued stream.
							Sound cuedSound = (Sound)mCuedStreams.get(path);
							if (cuedSound == null)
							{
					    		// The stream parses the file to determine its headers, duration etc.
								sound.mStream = AudioManager.this.new Stream(path, sound);
						    	streams.add(sound.mStream);
						    	sound.mStream.play(sound.mbLoop);
							}
							else
							{
								// A cued stream is used once. It is rebound to the new Sound so
								// that completion and error callbacks act on the Sound the caller
								// holds. It is then dropped from mCuedStreams, so a later play of
								// the same path builds a fresh stream.
								sound.mStream = cuedSound.mStream;
								cuedSound.mStream.sound = sound;
								mCuedStreams.remove(path);
								streams.add(sound.mStream);
								sound.mStream.playFromCued(sound.mbLoop);								
							}
						}
			    		break;
					case SOUND_SET_VOLUME:
						if (sound.isStream())
						{
							sound.mStream.setVolume(volume);
						}
						else if (sound.mSfx != null)
						{
							sound.mSfx.setVolume(volume);
						}
			    		break;
					case ON_RESUME:
						// Start all playing sounds back up
				        it = streams.iterator();
				        while(it.hasNext())
				        {
				        	Stream stream = (Stream)it.next();
				        	if (stream.mbIsPlaying)
				        	{
				        		stream.resume();
				        	}
				        }
						it = mGlobalSfxMap.values().iterator();
						while(it.hasNext())
						{
							sfx = (Sfx)it.next();
							sfx.resume();
						}
						it = mLevelSfxMap.values().iterator();
						while(it.hasNext())
						{
							sfx = (Sfx)it.next();
							sfx.resume();
						}
						break;
					// Once every stream and sfx is paused, the audio thread blocks in acquire().
					// Commands queued meanwhile wait, including the ON_RESUME from resumeAudio(),
					// so onResume() must release the semaphore before that command can run.
					case ON_PAUSE:
						// Pause them all for now, then....
				        it = streams.iterator(); 
				        while(it.hasNext())
				        {
				        	Stream stream = (Stream)it.next();
				        	if (stream.mbIsPlaying)
				        	{
				        		stream.pause();
				        	}
				        }
						it = mGlobalSfxMap.values().iterator();
						while(it.hasNext())
						{
							sfx = (Sfx)it.next();
							sfx.pause();
						}
						it = mLevelSfxMap.values().iterator();
						while(it.hasNext())
						{
							sfx = (Sfx)it.next();
							sfx.pause();
						}
						// Block the audio thread until the semaphore is released.
						resumeSemaphore.acquire();
						break;			    	
					case ON_STREAM_ERROR:
						sound.mStream.recover();
						break;
					case STOP_ALL_SOUNDS:
				        it = streams.iterator();
				        while(it.hasNext())
				        {
				        	Stream stream = (Stream)it.next();
				        	if (stream.mbIsPlaying)
				        	{
				        		stream.stop();
				        	}
				        }
						it = mGlobalSfxMap.values().iterator();
						while(it.hasNext())
						{
							sfx = (Sfx)it.next();
							sfx.stop();
						}
						it = mLevelSfxMap.values().iterator();
						while(it.hasNext())
						{
							sfx = (Sfx)it.next();
							sfx.stop();
						}
						break;
					case UNLOAD_SOUND:
						sfx = (Sfx)mGlobalSfxMap.get(path);
						if (sfx != null)
						{
							sfx.unload();
							mGlobalSfxMap.remove(path);
						}
						else
						{
							sfx = (Sfx)mLevelSfxMap.get(path);
							if (sfx != null)
							{
								sfx.unload();
								mLevelSfxMap.remove(path);
							}
							else
							{
								Sound cuedSound = (Sound)mCuedStreams.get(path);
								if (cuedSound != null)
								{
									cuedSound.mStream.uncue();
									mCuedStreams.remove(path);
								}								
							}
						}
						break;
			    	default:
			    		break;	    	
				}
				mbProcessed = true;
			}

		}
    }
    
	/**
     * Sfx describes a sound effect which is to be played using a SoundPool.
     */
    public class Sfx
    {
    	private SoundPool pool = null;
    	private int soundId = -1;
    	private int streamId = -1;
    	private int previousStreamId = -1;
    	public String mPath;
    	
    	public Sfx(String path, SoundPool soundPool)
    	{
    		mPath = path;
    		load(soundPool);
    	}
    	
    	public void load(SoundPool loadPool)
    	{
    		AssetManager assetManager = JniFileUtil.assetManager;
    		AssetFileDescriptor afd;	    		
    		// All ids are cleared first, so a failed reload leaves the sfx inert instead of
    		// pointing at ids from a released pool.
    		soundId = -1;
    		streamId = -1;
    		previousStreamId = -1;

    		// When JniFileUtil.assetManager is null, nothing loads and soundId stays -1, so every
    		// play, pause and stop call is skipped.
    		if (assetManager != null)
    		{
	    		try
	    		{
	    			afd = assetManager.openFd(mPath);
		    		if (afd != null)
		    		{
			    		soundId = loadPool.load(afd, 1); // priority 1
			    		pool = loadPool; 
			    		afd.close();
		    		}
	    		}
	    		catch(IOException e)
	    		{
					Log.e(TAG, "Could not load sfx " + mPath);
	    		}
    		}
    	}
    	
    	public void pause()
    	{
			if (soundId != -1 && streamId != -1) // skipped when the sfx failed to load or isn't playing
			{
				pool.pause(streamId);
			}
    	}
    	
    	public void play(boolean loop)
    	{
    		if (soundId != -1)
    		{
    			int priority = loop ? 1 : 0;
    			// Only one earlier instance is remembered. Playing A, then B, then C stops A when
    			// C starts, so at most two instances of one Sfx overlap.
    			if (previousStreamId != -1)
    			{
    				pool.stop(previousStreamId);
    			}
    			previousStreamId = streamId;
    			// With loop set, priority is 1 and the loop count -1 repeats until stopped;
    			// otherwise priority 0 and one pass. SoundPool returns 0 when playback could not
    			// start.
    			streamId = pool.play(soundId, 1.0f, 1.0f, priority, loop ? -1 : 0, 1.0f);
    			Log.d(TAG,"Playing soundpool sound " + mPath);
    			if (streamId == 0)
    			{
        			Log.e(TAG,"Failed to play SoundPool sound.\n");
    			}    				    			
    		}
    	}

    	public void resume()
    	{
    		if (soundId != -1 && streamId != -1)
    		{
    			pool.resume(streamId);
    		}
    	}

    	public void setVolume(float volume)
    	{
    		
    		if (soundId != -1 && streamId != -1)
    		{
    			pool.setVolume(streamId, volume, volume);
    		}    		
    	}
    	
    	public void stop()
    	{
    		if (soundId != -1 && streamId != -1)
    		{
    			pool.stop(streamId);
    			// Once cleared, pause, resume and setVolume do nothing until the next play().
    			streamId = -1;
    		}
    	}
    	
    	public void unload()
    	{
    		if (soundId != -1)
    		{
    			pool.unload(soundId);
    		}
    	}
    }
    
    /**
     * Stream describes a streaming music file.
     */
	public class Stream implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
	{
		private AudioManager audioManager = AudioManager.this;		
		private MediaPlayer player; 
		/**
		 * A stream counts as playing from the moment it is built, including while only cued. It is
		 * pruned only after stop() or recover() clears this.
		 */
		public boolean mbIsPlaying = true;
		String path = null;
		Sound sound = null;
		
		Stream(String path, Sound sound)
		{
			this.path = path;
			this.sound = sound;
		}
		
		public boolean cue()
		{
			boolean result = false;
			try
			{
		    	player = new MediaPlayer();
		    	player.setOnErrorListener(this);
		    	player.setOnCompletionListener(this);
		    	AssetFileDescriptor afd =this.audioManager.assetManager.openFd(path);
		    	long offset = afd.getStartOffset();
		    	long size = afd.getDeclaredLength();
		    	afd.close();
		    	
		    	// The asset is read straight out of the data file at the asset's offset and
		    	// declared length. The player keeps its own copy of the descriptor, so the
		    	// FileInputStream is closed once it is handed over.
		    	FileInputStream fileStream = new FileInputStream(audioManager.dataPath);
		    	player.setDataSource(fileStream.getFD(), offset, size);
		    	fileStream.close();
	    		player.prepare();
	    		result = true;
	    	}
	    	catch (Exception e)
	    	{
	    		Log.e(TAG, "Could not cue stream '" + path + "'.\n Exception was " + e.getLocalizedMessage() + "\nStack trace was:" + Log.getStackTraceString(e));
	    	}
			return result;
		}
		
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// Stopping goes through the command queue, so the player is released on the audio
			// thread rather than inside the MediaPlayer callback.
			audioManager.stopSound(sound);
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			Log.e(TAG, "Stream '" + path + "' generated an error (what=" + what + " extra=" + extra + ".");
			audioManager.onStreamError(this.sound);
			// Returning false makes MediaPlayer call onCompletion as well, so a STOP_SOUND is
			// queued after the ON_STREAM_ERROR.
			return false;
		}
		
		public void pause()
		{
			player.pause();
		}

		public void play(boolean bLoop)
		{
	    	// Start (if it's not started already) the playback!
	    	try
	    	{
	    		if (cue() == true)
	    		{
		    		playFromCued(bLoop);
	    		}
	    		else
	    		{
	    			// A stream that could not be cued is released and no longer counts as playing.
	    			recover();
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		Log.e(TAG, "Could not play stream '" + path + "'.\n Exception was " + e.getLocalizedMessage() + "\nStack trace was:" + Log.getStackTraceString(e));
	    	}
		}
		
		public void playFromCued(boolean bLoop)
		{

    		player.setLooping(bLoop);
    		player.start();
    		Log.d(TAG,"Playing stream '" + path + "'.");
		}
		
		public void recover()
		{
			// Clearing the flag lets pruneStoppedStreams() drop this stream on the next loop.
			mbIsPlaying = false;
			if (player != null)
			{
				player.release();
				player = null;
			}
		}

		public void resume()
		{
			player.start();
		}

		public void setVolume(float volume)
    	{
    		player.setVolume(volume, volume);
    	}
		
		public void stop()
		{
			mbIsPlaying = false;
			if (player != null)
			{
	    		player.stop();
	    		player.release();
			}
			player = null;
    		Log.d(TAG,"Stopping stream '" + path + "'.");
		}
		
		public void uncue()
		{
			player.release();
			player = null;
		}
	}    
}
