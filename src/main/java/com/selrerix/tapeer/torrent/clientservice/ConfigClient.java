/*
 * Sends configuration commands to the service as what 6 messages, with the command in arg1 and
 * either an int value in arg2 or a string in the data Bundle. Its target id is 0, onConnected
 * sends nothing, and any reply goes to a handler that ignores it.
 */
package com.selrerix.tapeer.torrent.clientservice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class ConfigClient extends BaseServiceClient {
    public ConfigClient(Context context) {
        super(context);

        replyMessenger = new Messenger(new NoOpHandler());
    }

    @Override
    int getTargetId() {
        return 0;
    }

    @Override
    void onConnected() {

    }

    public void sendCommand(int command, int value) {
        Message message = Message.obtain(null, 6, command, value);
        sendMessage(message);
    }

    public void sendString(int command, String key, String value) {
        // what 6 with the command in arg1; the value goes under key in the Bundle.
        Message message = Message.obtain(null, 6, command, 0);
        message.getData().putString(key, value);
        sendMessage(message);
    }

    public void sendFlag(int command, boolean value) {
        // A true flag travels as 1 in arg2 and a false one as 0.
        sendCommand(command, value ? 1 : 0);
    }

    class NoOpHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }
}
