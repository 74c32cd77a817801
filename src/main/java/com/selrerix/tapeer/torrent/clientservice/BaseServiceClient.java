/*
 * Shared Messenger plumbing for the torrent service clients. The constructor starts the service
 * and bind connects to it. The connection callback stores the service's Messenger, sets bound and
 * then runs the subclass's onConnected, which sends that client's first message. Each subclass
 * sets replyMessenger in its own constructor, and obtainMessage attaches it together with
 * getTargetId in arg1, so replies reach that subclass's own handler. Messages are sent only while
 * isConnected holds, and unbind releases the binding only if bound was set.
 */
package com.selrerix.tapeer.torrent.clientservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;

public abstract class BaseServiceClient {
    /**
     * Held weakly, so get() returns null once the Context has been collected.
     */
    final WeakReference<Context> contextRef;
    boolean bound = false;
    Messenger replyMessenger;
    Messenger serviceMessenger;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);

            Log.i("client", "connected");
            bound = true;

            onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays registered until unbind, which must still release it.
            Log.i("client", "disconnected");

            serviceMessenger = null;
        }
    };

    BaseServiceClient(Context context) {
        contextRef = new WeakReference<>(context);
        // bind passes flags 0, which does not create the service, so starting it here is what lets
        // a later bind connect to it.
        context.startService(new Intent(context, TorrentService.class));
    }

    abstract void onConnected();

    public void unbind() {
        Log.i("client", "do unbind: " + contextRef);
        if (bound && contextRef != null && connection != null) {
            Context context = contextRef.get();
            context.unbindService(connection);
            bound = false;
        }
    }

    abstract int getTargetId();

    public void sendMessage(Message msg) {
        // A message sent before onServiceConnected, or after the service Messenger is cleared, is
        // dropped without notice; a RemoteException is only printed.
        if (serviceMessenger != null) {
            synchronized (serviceMessenger) {
                if (isConnected()) {
                    try {
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public boolean isConnected() {
        return bound && serviceMessenger != null;
    }

    public void bind() {
        Intent serviceIntent = new Intent(contextRef.get(), TorrentService.class);

        // The result only says whether binding started; the connection arrives later through
        // onServiceConnected, and on failure bound stays false.
        if (!contextRef.get().bindService(serviceIntent, connection, 0)) {
            Log.e("client", "bind failed");
        }
    }

    public void requestShutdown() {
        // what 0 with both args 0 asks the service to stop. No replyTo is set.
        Message msg = Message.obtain(null, 0, 0, 0);
        sendMessage(msg);
    }

    public void sendRequest(int command, int value) {

        // Same what 0 code as requestShutdown, with command in arg1 and value in arg2, so
        // sendRequest(0, 0) builds the same message as requestShutdown.
        Message msg = Message.obtain(null, 0, command, value);
        sendMessage(msg);


    }

    Message obtainMessage(int what) {
        // arg1 carries the subclass's target id and replyTo points at its reply handler; arg2
        // starts at 0 and callers may overwrite it.
        Message message = Message.obtain(null, what, getTargetId(), 0);
        message.replyTo = replyMessenger;

        return message;
    }

    void addStringData(Message msg, String key, String value) {
        Bundle b = msg.getData();
        if (b == null) {
            b = new Bundle();
            msg.setData(b);
        }
        b.putString(key, value);
    }
}
