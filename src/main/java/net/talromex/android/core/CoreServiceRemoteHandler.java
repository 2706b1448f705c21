/*
 * Receives Messenger messages and acts on the CoreService. It registers and unregisters reply
 * Messengers, logs out, reports login state, and shows a text followed by a broadcast. Replies
 * travel back through each message's replyTo Messenger, and the what codes below select the
 * action.
 */
package net.talromex.android.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

public class CoreServiceRemoteHandler extends Handler {
    /**
     * Message codes matched in handleMessage; the 100-series values beside them are error codes.
     */
    public static final int CORE_MESSAGE_LOGOUT = 1;
    public static final int CORE_MESSAGE_GET_LOGIN_STATE = 2;
    public static final int CORE_MESSAGE_REGISTER_CLIENT = 3;
    public static final int CORE_MESSAGE_UNREGISTER_CLIENT = 4;
    public static final int CORE_MESSAGE_LOGIN_FAILED = 5;
    public static final int CORE_MESSAGE_LOGIN_COMPLETE = 6;
    public static final int CORE_MESSAGE_CACHE_LOADED = 7;
    public static final int CORE_ERR_INVALID_CREDENTIALS = 100;
    public static final int CORE_ERR_NEED_ACCEPT_LICENSE = 101;
    public static final int CORE_ERR_ACCOUNT_BLOCKED = 102;
    public static final int CORE_ERR_SERVICE_ERROR = 103;

    CoreService core;

    public CoreServiceRemoteHandler(CoreService core) {
        this.core = core;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case CORE_MESSAGE_REGISTER_CLIENT:
                if (msg.replyTo != null) {
                   try {
                       // Send register back to the client before adding it
                       msg.replyTo.send(Message.obtain(null, CORE_MESSAGE_REGISTER_CLIENT));
                       // Runs only when the acknowledgement above was sent; a RemoteException
                       // skips it, so an unreachable client is never added.
                       core.addClient(msg.replyTo);
                   } catch (RemoteException e) {
                       Log.e("CDN.remote", "Failed to register with replyTo");
                   }
                } else {
                    Log.e("CDN.remote", "Someone tried to register client without replyTo");
                }
                break;
            case CORE_MESSAGE_LOGOUT:
                Log.d("CDN.remote", "Remote logout");
                core.logout();
                break;
            case CORE_MESSAGE_GET_LOGIN_STATE:
                // Needs replyTo because the state is delivered only as a reply; a message without
                // it is logged and dropped.
                if (msg.replyTo != null) {
                    Message reply = Message.obtain(null, CORE_MESSAGE_GET_LOGIN_STATE);
                    Bundle bundle = new Bundle();
                    // Without a core client the reply still goes out, carrying an empty bundle
                    // with no email or loggedIn keys.
                    if (core != null && core.getCoreClient() != null) {
                        bundle.putString("email", core.getCoreClient().getEmailAddress());
                        bundle.putBoolean("loggedIn", core.getCoreClient().isLoggedIn());
                    }
                    reply.setData(bundle);
                    try {
                        msg.replyTo.send(reply);
                    } catch (RemoteException e) {
                        Log.e("CDN.remote", "Failed to send reply", e);
                    }
                } else {
                    Log.w("CDN.remote", "Got message without replyTo");
                }
                break;
            case CORE_MESSAGE_UNREGISTER_CLIENT:
                // This removes the client and then replies with REGISTER_CLIENT.
                if (msg.replyTo != null) {
                    // The client is removed and sent a CORE_MESSAGE_REGISTER_CLIENT message.
                    core.removeClient(msg.replyTo);
                    // The removal above happens before this reply, so the client is gone even if
                    // sending the acknowledgement fails.
                    try {
                        msg.replyTo.send(Message.obtain(null, CORE_MESSAGE_REGISTER_CLIENT));
                    } catch (RemoteException e) {
                        Log.e("CDN.remote", "Failed to register with replyTo");
                    }
                } else {
                    Log.e("CDN.remote", "Someone tried to unregister client without replyTo");
                }
                break;
            case 99999:
                // Show the text and send a broadcast
                String text = msg.getData().getString("text");
                // The text comes from the "text" key of the message data. The broadcast action is
                // the app's package name, and the broadcast carries no extras.
                Toast.makeText(core, text, Toast.LENGTH_SHORT).show();
                Log.d("CDN.remote", "Send broadcast");
                Intent i = new Intent(core.getApplicationContext().getPackageName());
                core.sendBroadcast(i);
                break;
            // Unknown codes are only logged; no reply is sent even when replyTo is set.
            default:
                Log.e("CDN.remote", "Received unknown remote message " + msg.what);
        }
    }
}
