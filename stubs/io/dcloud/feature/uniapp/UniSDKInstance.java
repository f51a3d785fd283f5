// Stand-in for the uni-app runtime's page instance: the page's Context, and the channel that carries
// component events to the page's script.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    /** Receives the events that components fire, as the page's script would. */
    public interface EventListener {
        void onEvent(String type, Map<String, Object> data);
    }

    private final Context mContext;
    private EventListener mEventListener;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public void fireEvent(String type, Map<String, Object> data) {
        if (mEventListener != null) {
            mEventListener.onEvent(type, data);
        }
    }
}
