/*
 * Works only through LBSManager's static fields: m_LocationManager and provider must be set before
 * it runs, and each run replaces m_LocationListener. Any failure, a missing location permission
 * included, is caught and logged only in debug builds.
 */
package com.privotix.unityplugin;

/**
 * Posted to the main thread by LocationRegistrationRunnable: creates the LocationUpdateListener,
 * stores it in LBSManager.m_LocationListener and requests updates for LBSManager.provider. The
 * updates arrive on the main looper, since this runs there.
 */
class LocationPostTask implements Runnable
{
	/**
	 * At most one update a second, with no minimum distance between them.
	 */
	private static final long MIN_TIME_MS = 1000L;
	private static final float MIN_DISTANCE_M = 0.0f;

	final LocationRegistrationRunnable owner;

	LocationPostTask(LocationRegistrationRunnable owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		try
		{
			LBSManager.m_LocationListener = new LocationUpdateListener(this);
			LBSManager.m_LocationManager.requestLocationUpdates(LBSManager.provider, MIN_TIME_MS, MIN_DISTANCE_M, LBSManager.m_LocationListener);
			if(Utile.isDebug())
			{
				Utile.LogWarn(LBSManager.TAG, "LocationPostTask, requestLocationUpdates, provider: " + LBSManager.provider);
			}
		}
		catch(Throwable e)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(LBSManager.TAG, "LocationPostTask, requestLocationUpdates, Throwable: " + e.toString());
			}
		}
	}
}
