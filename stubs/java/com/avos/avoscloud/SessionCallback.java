// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: the app's receiver of session events.
package com.avos.avoscloud;

import android.content.Context;

import java.util.List;

public interface SessionCallback {

    void onSessionOpen(Context context, Session session);

    void onSessionPaused(Context context, Session session);

    void onSessionResumed(Context context, Session session);

    void onMessage(Context context, Session session, AVMessage message);

    void onMessageSent(Context context, Session session, AVMessage message);

    void onMessageFailure(Context context, Session session, AVMessage message);

    void onMessageDelivered(Context context, Session session, AVMessage message);

    void onStatusOnline(Context context, Session session, List<String> peerIds);

    void onStatusOffline(Context context, Session session, List<String> peerIds);

    void onPeersWatched(Context context, Session session, List<String> peerIds);

    void onPeersUnwatched(Context context, Session session, List<String> peerIds);

    void onError(Context context, Session session, Throwable e);
}
