/*
 * Binds a caller to CoreService in the same process and holds the service reference while
 * connected. Runnables passed to runOnInitState before the connection exists are buffered, then
 * handed to the service once onServiceConnected fires. An optional listener hears every connect
 * and disconnect.
 */
package net.talromex.android.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import se.talromex.core.client.CoreClient;

public class CoreServiceConnection implements ServiceConnection {
    private CoreService service;
    private Listener listener;
    private boolean bound;
    /**
     * Holds runnables that arrive before the service is connected; it is emptied once they are
     * forwarded.
     */
    private ArrayList<CoreService.InitStateRunnable> initStateRunnables = new ArrayList<>();

    public interface Listener {
        public void onServiceConnectionChange(CoreService coreService);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The cast assumes a local binder, which holds only when the service runs in this process.
        CoreService.LocalBinder localBinder = (CoreService.LocalBinder) binder;
        service = localBinder.getService();
        bound = true;
        // The listener is told before the buffered runnables are forwarded to the service.
        if (listener != null) {
            listener.onServiceConnectionChange(service);
        }
        if (service != null) {
            for (CoreService.InitStateRunnable runnable : initStateRunnables) {
                service.runOnInitState(runnable);
            }
            initStateRunnables.clear();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        service = null;
        bound = false;
        if (listener != null) {
            // The listener receives null here, which signals that the service is gone.
            listener.onServiceConnectionChange(service);
        }
    }

    public void bindService(Context context) {
        Intent serviceIntent = new Intent(context, CoreService.class);
        serviceIntent.putExtra("local", true);
        context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    public void bindService(Context context, Listener listener) {
        this.listener = listener;
        bindService(context);
    }

    /**
     * Unbinding while not bound throws IllegalArgumentException, which is ignored. The fields are
     * reset whatever happens, and the listener is not notified.
     */
    public void unbindService(Context context) {
        try {
            context.unbindService(this);
        }
        catch (IllegalArgumentException e) {
            // Illegal argument unfortunately is thrown here if not bound
        } catch (Exception e) {
            Log.e("CDN.coreserviceconnection", "Failed to unbind", e);
        }
        service = null;
        bound = false;
    }

    public void runOnInitState(CoreService.InitStateRunnable r) {
        if (service != null) {
            service.runOnInitState(r);
        } else {
            initStateRunnables.add(r);
        }
    }

    public CoreService service() {
        return service;
    }

    public CoreClient client() {
        // Null until connected, and null again after a disconnect or an unbind.
        return service != null ? service.getCoreClient() : null;
    }

    public boolean isBound() {
        return bound;
    }
}
