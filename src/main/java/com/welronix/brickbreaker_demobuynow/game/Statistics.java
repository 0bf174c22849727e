/*
 * Lifetime gameplay counters kept in static fields, loaded from the store key "stats" at startup
 * and written back before the application pauses. initialize has to run first: it decodes the
 * saved data, or resets every counter to zero when there is no data or decoding throws, and then
 * registers save to run before pausing. Instances hold no state of their own. The decoder reaches
 * the counters only through initWithStateLoader writing the statics, and save builds a throwaway
 * instance whose saveState reads them.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class Statistics implements PLSavable
{

	public static int bricksBroken;
	public static int strongBricksBroken;
	public static int explodingBricksBroken;
	public static int chestsOpened;
	public static int misses;
	public static int gameOvers;
	public static int brokenWithBall;
	public static int brokenWithShotgun;
	public static int brokenWithLaser;
	public static int brokenWithMissile;
	public static int brokenInExplosion;
	public static int brokenByCheating;
	public static int specialsCollected;
	/**
	 * Six slots saved under the keys "item0" to "item5"; changing the length changes which keys
	 * are read and written.
	 */
	public static final int[] itemsCollected = new int[6];
	
	public static double totalPlayTime;
	
	public static void initialize()
	{
		byte[] data = Store.readData("stats");
		if (data != null)
		{
			try
			{
				// The decoded object is discarded, because loading takes effect only through
				// initWithStateLoader writing the static fields.
				PLStateLoader.decodeObjectWithData(data);
			} catch (Throwable t)
			{
				System.err.println("Error loading statistics");
				t.printStackTrace();
				resetStatistics();
			}
		} else
		{
			resetStatistics();
		}
		// Registers save to run before the application pauses, so counters are persisted without
		// explicit calls.
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable (){
			public void run()
			{
				save();
			}
		});
	}
	
	/**
	 * Zeroes counters in memory only; the store keeps the old data until the next save writes the
	 * zeros.
	 */
	public static void resetStatistics()
	{
		Statistics.bricksBroken = 0;
		Statistics.strongBricksBroken = 0;
		Statistics.explodingBricksBroken = 0;
		Statistics.chestsOpened = 0;
		Statistics.misses = 0;
		Statistics.gameOvers = 0;
		Statistics.brokenWithBall = 0;
		Statistics.brokenWithShotgun = 0;
		Statistics.brokenWithLaser = 0;
		Statistics.brokenWithMissile = 0;
		Statistics.brokenInExplosion = 0;
		Statistics.brokenByCheating = 0;
		Statistics.specialsCollected = 0;
		for (int i = 0; i < itemsCollected.length; i++)
		{
			itemsCollected[i] = 0;
		}
		totalPlayTime = 0;
	}
	
	/**
	 * An instance method that writes the shared static fields, using the same keys saveState
	 * writes.
	 */
	public void initWithStateLoader(PLStateLoader context)
			throws StateSaverException
	{
		bricksBroken = context.getInt("bricksBroken");
		strongBricksBroken = context.getInt("strongBricksBroken");
		explodingBricksBroken = context.getInt("explodingBricksBroken");
		chestsOpened = context.getInt("chestsOpened");
		misses = context.getInt("misses");
		gameOvers = context.getInt("gameOvers");
		brokenWithBall = context.getInt("brokenWithBall");
		brokenWithShotgun = context.getInt("brokenWithShotgun");
		brokenWithLaser = context.getInt("brokenWithLaser");
		brokenWithMissile = context.getInt("brokenWithMissile");
		brokenInExplosion = context.getInt("brokenInExplosion");
		brokenByCheating = context.getInt("brokenByCheating");
		specialsCollected = context.getInt("specialsCollected");
		for (int i = 0; i < itemsCollected.length; i++)
		{
			itemsCollected[i] = context.getInt("item" + i);
		}
		totalPlayTime = context.getDouble("totalPlayTime");
	}

	public void saveState(PLStateSaver context)
	{
		context.set("bricksBroken", bricksBroken);
		context.set("strongBricksBroken", strongBricksBroken);
		context.set("explodingBricksBroken", explodingBricksBroken);
		context.set("chestsOpened", chestsOpened);
		context.set("misses", misses);
		context.set("gameOvers", gameOvers);
		context.set("brokenWithBall", brokenWithBall);
		context.set("brokenWithShotgun", brokenWithShotgun);
		context.set("brokenWithLaser", brokenWithLaser);
		context.set("brokenWithMissile", brokenWithMissile);
		context.set("brokenInExplosion", brokenInExplosion);
		context.set("brokenByCheating", brokenByCheating);
		context.set("specialsCollected", specialsCollected);
		for (int i = 0; i < itemsCollected.length; i++)
		{
			context.set("item" + i, itemsCollected[i]);
		}
		context.set("totalPlayTime", totalPlayTime);
	}
	
	public static void save()
	{
		// A new instance exists only as the encoder's root object. If encoding returns null, the
		// stored data is left unchanged.
		byte[] data = PLStateSaver.encodedDataWithRootObject(new Statistics());
		if (data != null)
		{
			Store.writeData("stats", data);
		}
	}
}
