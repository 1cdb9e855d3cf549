/*
 * Requests updates from the best coarse and/or fine provider and keeps the most accurate fix seen.
 * Updates end when a fix meets the accuracy and age limits, a provider is disabled, the last
 * listener is removed, or the timeout elapses. start() seeds the best fix from recent last-known
 * locations, registers one shared LocationListener and launches a TimeoutThread. Every stop path
 * goes through the synchronized stop(), which unregisters, interrupts the timer and tells the
 * listeners; settings may change only while not running.
 */
package de.greenrobot.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives location updates with arbitrary accuracy. If a desired accuracy
 * could not be reached at least once, the receiver stops after the timeout
 * period elapsed and the best estimate stays available.
 * 
 */
public class LocationReceiver {

	/**
	 * Specifies which location providers to use.
	 * 
	 */
	public static enum Mode {
		/**
		 * COARSE_AND_FINE asks for the best provider under each criterion and registers with each
		 * of them that is available.
		 */
		FINE, COARSE, COARSE_AND_FINE
	}

	/**
	 * onLocation receives every fix together with whether it passed the accuracy and age test;
	 * onStop is sent each time a running receiver stops.
	 */
	public static interface Listener {
		void onLocation(Location location, boolean isGoodLocation);

		void onStop();
	}

	private final LocationManager locationManager;

	/**
	 * Copy-on-write, so the location callback can iterate listeners without the lock while others
	 * are added or removed.
	 */
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	private boolean running = false;
	private boolean stopIfAllListenersAreGone = true;

	private Mode mode = Mode.COARSE_AND_FINE;
	/**
	 * Meters; a fix counts as good when its reported accuracy radius is at most this value.
	 */
	private float accuracy = 200;

	/** msec */
	private long maxAge = 60000;

	/** msec */
	private long minTime = 250;

	/** meter */
	private int minDistance = 10;

	/** msec */
	private long timeout = 30000;

	/**
	 * Not cleared by start or stop, so it can still hold a fix from an earlier run.
	 */
	private Location bestLocation;

	private TimeoutThread timeoutThread;

	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Disabling either registered provider ends the whole run, even while the other one
			// still delivers.
			stop();
		}

		@Override
		public void onLocationChanged(Location location) {
			// Judged on this fix alone, before it is compared with the best one.
			boolean isGoodLocation = isGoodLocation(location);

			setBetterLocation(location);
			for (Listener listener : listeners) {
				listener.onLocation(location, isGoodLocation);
			}

			if (isGoodLocation) {
				stop();
			}
		}
	};

	public LocationReceiver(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Example with the defaults 200 m and 60000 ms: a 150 m fix taken 30 s ago is good; a 250 m
	 * fix, or one taken 90 s ago, is not.
	 */
	private boolean isGoodLocation(Location location) {
		long now = System.currentTimeMillis();
		long locationTime = location.getTime();

		return location.getAccuracy() <= accuracy
				&& now - locationTime <= maxAge;
	}

	private boolean setBetterLocation(Location location) {
		boolean result = false;
		if (location != null) {
			// Keep the new location fix only if it is more accurate
			if (bestLocation == null
					|| location.getAccuracy() < bestLocation.getAccuracy()) {
				bestLocation = location;
				result = true;
			}
		}
		return result;
	}

	/**
	 * Does nothing when already running, or when no listener is registered while
	 * stopIfAllListenersAreGone is true; throws only when neither requested provider yields a
	 * name.
	 */
	public synchronized void start() throws LocationReceiverException {
		if (!running && (!listeners.isEmpty() || !stopIfAllListenersAreGone)) {
			Criteria criteriaCoarse = new Criteria();
			criteriaCoarse.setAccuracy(Criteria.ACCURACY_COARSE);
			Criteria criteriaFine = new Criteria();
			criteriaFine.setAccuracy(Criteria.ACCURACY_FINE);

			String providerCoarse = null;
			String providerFine = null;
			switch (mode) {
			case FINE:
				providerFine = locationManager.getBestProvider(criteriaFine,
						true);
				break;
			case COARSE:
				providerCoarse = locationManager.getBestProvider(
						criteriaCoarse, true);
				break;
			case COARSE_AND_FINE:
				providerCoarse = locationManager.getBestProvider(
						criteriaCoarse, true);
				providerFine = locationManager.getBestProvider(criteriaFine,
						true);
				break;
			}

			boolean coarseValid = isValidProvider(providerCoarse);
			boolean fineValid = isValidProvider(providerFine);

			if (coarseValid || fineValid) {
				if (coarseValid) {
					Location lastKnownLocation = locationManager
							.getLastKnownLocation(providerCoarse);
					// Last-known fixes count only if strictly younger than maxAge, and they only
					// improve bestLocation; listeners are not told about them.
					if (lastKnownLocation != null
							&& System.currentTimeMillis()
									- lastKnownLocation.getTime() < maxAge) {
						setBetterLocation(lastKnownLocation);
					}
					locationManager.requestLocationUpdates(providerCoarse,
							minTime, minDistance, locationListener);
				}
				if (fineValid) {
					Location lastKnownLocation = locationManager
							.getLastKnownLocation(providerFine);
					if (lastKnownLocation != null
							&& System.currentTimeMillis()
									- lastKnownLocation.getTime() < maxAge) {
						setBetterLocation(lastKnownLocation);
					}
					locationManager.requestLocationUpdates(providerFine,
							minTime, minDistance, locationListener);
				}

				// The thread's Handler is created here, so start must run on a thread that has a
				// Looper, as Handler() requires.
				timeoutThread = new TimeoutThread();
				timeoutThread.start();

				running = true;
			} else {
				throw new LocationReceiverException(
						"No location provider available");
			}
		}
	}

	private static boolean isValidProvider(String provider) {
		return provider != null && provider.length() > 0;
	}

	/**
	 * Reached from callers, from a provider being disabled, from a good fix, and from the timeout
	 * thread's post; calling it when not running does nothing.
	 */
	public synchronized void stop() {
		if (running) {
			locationManager.removeUpdates(locationListener);
			if (timeoutThread != null) {
				// Interrupting wakes the sleeping timer so it exits without posting; nulling the
				// field makes any stop already posted by it fail its check.
				timeoutThread.interrupt();
				timeoutThread = null;
			}
			for (Listener listener : listeners) {
				listener.onStop();
			}
			running = false;
		}
	}

	/**
	 * Adding a listener never starts the receiver; a duplicate returns false and is not added
	 * twice.
	 */
	public synchronized boolean addListener(final Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			return true;
		} else {
			return false;
		}
	}

	public synchronized boolean removeListener(Listener listener) {
		boolean removed = listeners.remove(listener);
		// Stops once the list is empty, even if this listener was not in it.
		if (stopIfAllListenersAreGone && listeners.isEmpty()) {
			stop();
		}
		return removed;
	}

	public synchronized boolean isStopIfAllListenersAreGone() {
		return stopIfAllListenersAreGone;
	}

	public synchronized void setStopIfAllListenersAreGone(
			boolean stopIfAllListenersAreGone) {
		this.stopIfAllListenersAreGone = stopIfAllListenersAreGone;
	}

	public synchronized Mode getMode() {
		return mode;
	}

	public synchronized void setMode(Mode mode) {
		assureNotRunning();
		this.mode = mode;
	}

	public synchronized float getAccuracy() {
		return accuracy;
	}

	public synchronized void setAccuracy(float accuracy) {
		assureNotRunning();
		this.accuracy = accuracy;
	}

	/** msec */
	public synchronized long getMaxAge() {
		return maxAge;
	}

	/** msec */
	public synchronized void setMaxAge(long maxAge) {
		assureNotRunning();
		this.maxAge = maxAge;
	}

	/** msec */
	public synchronized long getMinTime() {
		return minTime;
	}

	/** msec */
	public synchronized void setMinTime(long minTime) {
		assureNotRunning();
		this.minTime = minTime;
	}

	/** meter */
	public synchronized int getMinDistance() {
		return minDistance;
	}

	/** meter */
	public synchronized void setMinDistance(int minDistance) {
		assureNotRunning();
		this.minDistance = minDistance;
	}

	/** msec */
	public synchronized long getTimeout() {
		return timeout;
	}

	/** msec */
	public synchronized void setTimeout(long timeout) {
		assureNotRunning();
		this.timeout = timeout;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * May be null.
	 */
	public Location getBestLocation() {
		// Unsynchronized read; null until a fix arrives or a recent last-known location is found.
		return bestLocation;
	}

	/**
	 * Used by every setter: mode, intervals and limits are read by start, isGoodLocation and the
	 * timeout thread, so they stay fixed while running.
	 */
	private void assureNotRunning() {
		if (running) {
			throw new IllegalStateException("Receiver is already running");
		}
	}

	private class TimeoutThread extends Thread {

		/** Made in start, on the thread whose looper gets the location updates. */
		private final Handler handler = new Handler();

		public TimeoutThread() {
			super();
			setName("LocationReceiver TimeoutThread");
		}

		@Override
		public void run() {
			try {
				Thread.sleep(timeout);
				// Stops on the thread that receives the updates, so listeners hear onStop there,
				// unless a fix stopped this run first.
				handler.post(new Runnable() {
					public void run() {
						// Only the thread still current for this run may stop it, so a post left
						// over from an earlier run does nothing after a restart.
						if (timeoutThread == TimeoutThread.this) {
							LocationReceiver.this.stop();
						}
					}
				});
			} catch (InterruptedException e) {
				// Interrupted by stop()
			}
		}

	}

}
