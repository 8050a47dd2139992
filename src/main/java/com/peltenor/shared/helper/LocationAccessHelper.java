/*
 * Process-wide helper that fetches the device location from the best enabled provider and passes
 * location callbacks on to registered listeners. getLocationBlocking waits on a semaphore that
 * every callback releases, then returns the last location seen. getLocationAsync requests updates
 * and registers a listener to receive them. The first location received is kept and returned from
 * then on without a new request. Updates keep coming until unregisterForLocationUpdates removes
 * the last listener.
 */
package com.peltenor.shared.helper;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class LocationAccessHelper implements LocationListener
{
    private static LocationAccessHelper INSTANCE = new LocationAccessHelper();

    private Semaphore mSemaphore = null;
    private Location mLocation = null;
    private LocationManager mLocationManager = null;
    private List<LocationListener> mLocationListeners = new ArrayList<>();

    private LocationAccessHelper()
    {
        // Starts with no permits. Each callback below releases one whether or not anyone waits;
        // getLocationBlocking drops those left over before it waits.
        mSemaphore = new Semaphore(0);
    }

    public static LocationAccessHelper getInstance()
    {
        return INSTANCE;
    }

    public Location getLocationBlocking(Context context, int timeout)
    {
        // Once any location has arrived it is returned straight away, however old it is.
        if(mLocation != null)
            return mLocation;
        else
        {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Passing true limits the choice to enabled providers; null means no provider is
            // enabled.
            String locationProvider = mLocationManager.getBestProvider(new Criteria(), true);
            if(locationProvider != null)
            {
                mSemaphore.drainPermits();
                // At most one update per 60000 ms, with no minimum distance. Delivered on the main
                // looper, as the calling thread waits below.
                mLocationManager.requestLocationUpdates(locationProvider, 60000, 0, this, Looper.getMainLooper());

                try
                {
                    // Any callback ends the wait, not only a location. The result can still be
                    // null after a status or provider change, or on timeout.
                    mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }

                return mLocation;
            }
            else
                return null;
        }
    }

    public synchronized void getLocationAsync(Context context, LocationListener listener)
    {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With no enabled provider, the listener is called once, right away, with a null location
        // and is not registered.
        String locationProvider = mLocationManager.getBestProvider(new Criteria(), true);
        if(locationProvider != null)
        {
            // Without a Looper argument, callbacks go to the calling thread's looper, so the
            // calling thread must have one.
            mLocationManager.requestLocationUpdates(locationProvider, 60000, 0, this);
            registerForLocationUpdates(listener);
        }
        else
            listener.onLocationChanged((Location) null);
    }

    public synchronized void registerForLocationUpdates(LocationListener listener)
    {
        mLocationListeners.add(listener);
    }

    public synchronized void unregisterForLocationUpdates(LocationListener listener)
    {
        mLocationListeners.remove(listener);

        // Updates stop only when the last listener leaves; a listener added twice must be removed
        // twice.
        if(mLocationListeners.size() == 0)
        {
            if(mLocationManager != null)
                mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location)
    {
        mLocation = location;
        mSemaphore.release();

        // Listeners must not register or unregister from inside this callback. The lock is
        // reentrant, so such a change would reach the list in the middle of this loop.
        for(LocationListener listener : mLocationListeners)
            listener.onLocationChanged(location);
    }

    @Override
    public synchronized void onStatusChanged(String provider, int status, Bundle extras)
    {
        mSemaphore.release();

        for(LocationListener listener : mLocationListeners)
            listener.onStatusChanged(provider, status, extras);
    }

    @Override
    public synchronized void onProviderEnabled(String provider)
    {
        mSemaphore.release();

        for(LocationListener listener : mLocationListeners)
            listener.onProviderEnabled(provider);
    }

    @Override
    public synchronized void onProviderDisabled(String provider)
    {
        mSemaphore.release();

        for(LocationListener listener : mLocationListeners)
            listener.onProviderDisabled(provider);
    }
}
