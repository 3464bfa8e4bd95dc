/*
 * Receives the broadcast fired after the user picks a target in the share chooser, and passes the
 * string form of the chosen component to a single listener. Both setListener and notifyListener go
 * through Holder.INSTANCE. A listener set on any ShareReceiver object is therefore the one
 * notified, even when the system creates a fresh receiver to handle the broadcast. Only the last
 * listener set is kept.
 */
package com.mitarix.piuu.bridge;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import strings.cipher.runtime.StringCipher;

public class ShareReceiver extends BroadcastReceiver {

    public ShareListener listener;

    public static class Holder {
        public static final ShareReceiver INSTANCE = new ShareReceiver();
    }

    private void notifyListener(String app) {
        final ShareListener listener = Holder.INSTANCE.listener;
        if (listener != null) {
            listener.onShare(app);
        }
    }

    private void logEvent(String app) {
    }

    public void setListener(ShareListener listener) {
        Holder.INSTANCE.listener = listener;
        logEvent(StringCipher.decrypt("6b2555a98a420e701106ce6945a39254"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the extra is absent, componentName is null. The exception thrown by toString is then
        // caught below, and no listener is called.
        ComponentName componentName = intent.getParcelableExtra(StringCipher.decrypt("2533b4f4347960ab3cff3a0b35b78bce3735afd8ad495fba9d802b861e2bd3a3684d34df32b630411b1615c3410c0f2a"));

        try {
            //将分享结果递给Holder进行分发
            Holder.INSTANCE.notifyListener(componentName.toString());
        } catch (Exception ex) {
        }
    }

    /**
     * 分享到某个应用之后的监听
     */
    public interface ShareListener {
        void onShare(String sharedApp);
    }
}
