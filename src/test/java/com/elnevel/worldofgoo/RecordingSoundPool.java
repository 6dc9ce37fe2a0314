/*
 * Shadows SoundPool so each call made through its native entry points is recorded as a readable
 * event in a shared list. A pool is named by its position in the order native_setup saw it. Sound
 * ids and stream ids come from one counter derived from assetOf's size, and each id maps to an
 * asset path, so play, pause, stop, volume and unload events name the asset. A load resolves its
 * path through assetAt, which the test fills beforehand. reset() must run before each test because
 * all the state is static.
 */
package com.elnevel.worldofgoo;

import android.media.SoundPool;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Test shadow: Robolectric leaves SoundPool's loading and stream control native, so this records
 * each call as "p<pool number> <call> <asset>", pools numbered in the order they are made.
 */
@Implements(SoundPool.class)
public class RecordingSoundPool extends ShadowSoundPool
{
	/**
	 * Synchronized because the audio thread appends while the test thread polls and reads.
	 */
	static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** Asset path by its offset in the APK; the test fills it. */
	static final Map<Long, String> assetAt = new HashMap<Long, String>();
	/** Each descriptor handed to a pool's load or, through the test, to a player's data source. */
	static final List<FileDescriptor> descriptors = Collections.synchronizedList(new ArrayList<FileDescriptor>());
	/**
	 * A released pool keeps its index, so a pool made after p0 and p1 is p2.
	 */
	private static final List<SoundPool> pools = Collections.synchronizedList(new ArrayList<SoundPool>());
	/** Asset path by sound id and by stream id, which share one count. */
	private static final Map<Integer, String> assetOf = new HashMap<Integer, String>();

	@RealObject
	private SoundPool pool;

	static void reset()
	{
		events.clear();
		assetAt.clear();
		descriptors.clear();
		pools.clear();
		assetOf.clear();
	}

	private int record(String call, int id)
	{
		// An id not in assetOf is recorded with the asset "null", and a pool missing from the list
		// is recorded as p-1.
		events.add("p" + pools.indexOf(pool) + " " + call + " " + assetOf.get(id));
		return id;
	}

	@Implementation
	protected int native_setup(int maxStreams, Object attributes, String opPackageName)
	{
		// Registers the pool so that its number is its position in creation order.
		pools.add(pool);
		return 0;
	}

	@Implementation
	protected void native_release()
	{
		// Pools of earlier tests are also released when the garbage collector finalizes them.
		if (pools.contains(pool))
		{
			events.add("p" + pools.indexOf(pool) + " release");
		}
	}

	@Implementation
	protected int _load(FileDescriptor fd, long offset, long length, int priority)
	{
		descriptors.add(fd);
		// The new id is the map's size plus one: the first load gets 1, a play after it gets 2 and
		// the next load gets 3. An unknown offset records null.
		assetOf.put(assetOf.size() + 1, assetAt.get(offset));
		return record("load", assetOf.size());
	}

	@Override
	@Implementation
	protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerIId)
	{
		// The new stream id takes the sound's path. For example, playing sound 1 gives stream 2,
		// which is named by the same path.
		assetOf.put(assetOf.size() + 1, assetOf.get(soundId));
		return record("play loop " + loop, assetOf.size());
	}

	@Implementation
	protected void pause(int streamId)
	{
		record("pause", streamId);
	}

	@Implementation
	protected void resume(int streamId)
	{
		record("resume", streamId);
	}

	@Implementation
	protected void stop(int streamId)
	{
		record("stop", streamId);
	}

	@Implementation
	protected void _setVolume(int streamId, float left, float right)
	{
		record("volume " + left, streamId);
	}

	@Implementation
	protected boolean unload(int soundId)
	{
		// Reports success whenever the id passed is positive, whether or not it was loaded.
		return record("unload", soundId) > 0;
	}
}
