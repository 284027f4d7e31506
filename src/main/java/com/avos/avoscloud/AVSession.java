package com.avos.avoscloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * This is the Session class for AVOSCloud cloud service. It is a client that
 * manages the user's connection with a given peer set.
 * </p>
 * <p>
 * Messages are sent by the {@link #sendMessage(AVMessage)} method and received
 * through the callback interface.
 * </p>
 */
@SuppressLint("NewApi")
public class AVSession implements Session {

  private final String peerId;
  private Set<String> sessionMembers;
  private static ScheduledExecutorService sharedScheduler = Executors.newSingleThreadScheduledExecutor();
  private ScheduledExecutorService executor;
  private SignatureFactory signatureFactory;
  private final AtomicBoolean opened = new AtomicBoolean(false);
  private final AtomicBoolean paused = new AtomicBoolean(false);
  /**
   * Seconds. Used both as the heartbeat delay and as the inactivity threshold, and read at run
   * time, so setTimeout affects checks that are already scheduled.
   */
  private int timeout = 10;
  private static final String TAG = AVSession.class.getCanonicalName();
  private final AtomicLong lastActivityTime = new AtomicLong(0);
  private final AtomicBoolean connected = new AtomicBoolean(true);
  private final Set<String> onlinePeers;

  public SignatureFactory getSignatureFactory() {
    return signatureFactory;
  }

  private final ConcurrentHashMap<String, Group> groups =
      new ConcurrentHashMap<String, Group>();

  private MessageQueue<MessageQueue.QueuedMessage> offlineQueue;
  private final com.avos.avospush.push.PushListener pushListener;
  private final com.avos.avospush.session.MessageDeduplicator messageDedup;
  private final SessionCallback callback;
  private final Context context;

  public com.avos.avospush.push.PushListener getPushListener() {
    return pushListener;
  }

  private class SocketListener implements com.avos.avospush.push.PushListener {

    @Override
    public void onWebSocketOpen() {
      // Only re-sends "open" for a session that open() already completed. The signature is
      // recomputed over the current members, because the set may have changed through watch or
      // unwatch since the first open.
      if (opened.get()) {
        if (AVOSCloud.isDebugLogEnabled()) {
          Log.d(TAG, "web socket opened, send session open.");
        }
        CallbackTask<Void> task = new CallbackTask<Void>(new SignatureCallback() {
          List<String> members;

          @Override
          public void onSignatureReady(Signature event, AVException exception) {
            if (exception != null) {
              callback.onError(AVOSCloud.applicationContext, AVSession.this, exception);
              return;
            }
            com.avos.avospush.session.SessionControlPacket open =
                com.avos.avospush.session.SessionControlPacket.genSessionCommand(peerId, members, "open", event);
            PushService.sendData(open);
          }

          @Override
          public Signature computeSignature() {
            Signature event = null;
            // members is assigned on the worker thread and read later in onSignatureReady. With a
            // signature factory, the signed ids replace both the sent list and sessionMembers.
            members = getAllPeers();
            if (signatureFactory != null) {
              event = getSignatureFactory().createSignature(getSelfPeerId(), getAllPeers());
              members = event.getSignedPeerIds();
              sessionMembers = Collections.synchronizedSet(new HashSet<String>(members));
            }
            return event;
          }
        });
        task.execute((Void) null);
      }

    }

    @Override
    public void onWebSocketClose() {
      onlinePeers.clear();
      // getAndSet makes the pause callback and the queue drain run once per disconnect, even if
      // close is reported repeatedly. The flag stays set until an "opened" command clears it.
      if (!paused.getAndSet(true)) {
        try {
          callback.onSessionPaused(AVOSCloud.applicationContext, AVSession.this);
          if (offlineQueue != null && !offlineQueue.isEmpty()) {
            // Every entry still in the queue never got an ack. Each one is reported as failed, or
            // as delivered-state for groups, and the queue is emptied so a reconnect starts clean.
            while (!offlineQueue.isEmpty()) {
              MessageQueue.QueuedMessage m = offlineQueue.poll();
              if (!AVUtils.isBlankString(m.groupId)) {
                // 向组发送消息
                AVSession.SessionGroup group =
                    (SessionGroup) getGroup(m.groupId);
                group.notifyMessageDelivered(context, group, new AVMessage(m.msg,
                    true));
              } else {
                // 向个人发送消息
                callback.onMessageFailure(AVOSCloud.applicationContext, AVSession.this,
                    new AVMessage(m.msg, m.peerIds, true));
              }
            }
          }
        } catch (Exception ex) {
          callback.onError(AVOSCloud.applicationContext, AVSession.this, ex);
        }
      }
    }

    @Override
    public void onPresenceCommand(HashMap<String, Object> data) {
      String status = (String) data.get("status");
      List<String> peerIds = (List<String>) data.get("sessionPeerIds");
      // Statuses other than "on" and "off" are ignored.
      if (status.equals("on")) {
        onlinePeers.addAll(peerIds);
        try {
          callback.onStatusOnline(AVOSCloud.applicationContext, AVSession.this, peerIds);
        } catch (Exception ex) {
          callback.onError(AVOSCloud.applicationContext, AVSession.this, ex);
        }
      } else if (status.equals("off")) {
        onlinePeers.removeAll(peerIds);
        try {
          callback.onStatusOffline(AVOSCloud.applicationContext, AVSession.this, peerIds);
        } catch (Exception ex) {
          callback.onError(AVOSCloud.applicationContext, AVSession.this, ex);
        }
      }
    }

    @Override
    public void onDirectCommand(HashMap<String, Object> data) {
      String message = (String) data.get("msg");
      String sender = (String) data.get("fromPeerId");
      String groupId = (String) data.get("roomId");
      Long timestamp = (Long) data.get("timestamp");
      String messageId = (String) data.get("id");

      try {
        // The receipt is sent before the duplicate check, so a redelivered message is acknowledged
        // again but passed to the callback only once.
        PushService.sendData(AVSession.this.createSessionPacket((String) data
            .get("id")));

        // add returns false for an id already seen. The deduplicator is named per peerId, so two
        // sessions for different peers keep separate histories.
        if (messageDedup.add(messageId)) {
          if (AVUtils.isBlankString(groupId)) {

            AVMessage msg = new AVMessage(message);
            msg.setFromPeerId(sender);
            msg.setTimestamp(timestamp.longValue());
            callback.onMessage(AVOSCloud.applicationContext, AVSession.this,
                msg);
          } else {
            SessionGroup group =
                (AVSession.SessionGroup) getGroup(groupId);
            AVMessage msg = new AVMessage(message);
            msg.setTimestamp(timestamp.longValue());
            msg.setFromPeerId(sender);
            group.notifyMessageUpdated(context, group, msg);
          }
        }
      } catch (Exception e) {
        callback.onError(AVOSCloud.applicationContext, AVSession.this, e);
      }
    }

    @Override
    public void onSessionCommand(HashMap<String, Object> data) {
      String op = (String) data.get("op");
      if (op.equals("opened")) {
        List<String> onlineList = (List<String>) data.get("onlineSessionPeerIds");
        onlinePeers.addAll(onlineList);
        try {
          // Clearing paused here decides which callback fires. A first open reports onSessionOpen,
          // and an open after a socket close reports onSessionResumed.
          if (!paused.getAndSet(false)) {
            callback.onSessionOpen(AVOSCloud.applicationContext, AVSession.this);
          } else {
            if (AVOSCloud.isDebugLogEnabled()) {
              Log.d(TAG, "session resumed");
            }
            callback.onSessionResumed(AVOSCloud.applicationContext, AVSession.this);
          }
          callback.onStatusOnline(AVOSCloud.applicationContext, AVSession.this, onlineList);
        } catch (Exception ex) {
          callback.onError(AVOSCloud.applicationContext, AVSession.this, ex);
        }
      } else if (op.equals("added")) {
        int i = (Integer) data.get("i");
        // "i" is the request id that watch or unwatch stored as a string key in offlineQueue. The
        // peer ids reported come from that local record, not from the server payload.
        MessageQueue.QueuedMessage m = offlineQueue.get(Integer.toString(i));
        List<String> onlineList = (List<String>) data.get("onlineSessionPeerIds");
        onlinePeers.addAll(onlineList);
        try {
          callback.onPeersWatched(AVOSCloud.applicationContext, AVSession.this, m.peerIds);
          callback.onStatusOnline(AVOSCloud.applicationContext, AVSession.this, onlineList);
        } catch (Exception ex) {
          callback.onError(AVOSCloud.applicationContext, AVSession.this, ex);
        }
      } else if (op.equals("query-result")) {
        List<String> queryResult =
            (List<String>) data.get("onlineSessionPeerIds");
        com.avos.avospush.push.NotificationDispatcher.dispatch(peerId, "com.avoscloud.session.action",
            com.alibaba.fastjson.JSON.toJSONString(queryResult), 20009);
      } else if (op.equals("removed")) {
        int i = (Integer) data.get("i");
        MessageQueue.QueuedMessage m = offlineQueue.get(Integer.toString(i));
        try {
          callback.onPeersUnwatched(context, AVSession.this, m.peerIds);
          callback.onStatusOffline(AVOSCloud.applicationContext, AVSession.this, m.peerIds);
        } catch (Exception ex) {
          callback.onError(AVOSCloud.applicationContext, AVSession.this, ex);
        }
      }
    }

    @Override
    @Deprecated
    public void onLegacyCommand(HashMap<String, Object> data) {}

    @Override
    public void onAckCommand(HashMap<String, Object> data) {
      if (AVOSCloud.showInternalDebugLog()) {
        LogUtil.Debug.log(data);
      }
      String messageId = (String) data.get("i");
      long timestamp = ((Long) data.get("t")).longValue();
      // "i" is the messageId that queueMessage used as the queue key. The matching QueuedMessage
      // is how group and direct sends are told apart.
      MessageQueue.QueuedMessage m = offlineQueue.get(messageId);
      // Stored in seconds, matching the seconds arithmetic in HeartbeatTask. Only acks update this
      // value, so the heartbeat measures time since the last acknowledged send.
      lastActivityTime.set(System.currentTimeMillis() / 1000);
      if (!AVUtils.isBlankString(m.groupId)) {
        SessionGroup group =
            (SessionGroup) getGroup(m.groupId);
        AVMessage msg = new AVMessage(m.msg, false);
        msg.setTimestamp(timestamp);
        group.notifyMessage(AVSession.this.context, group, msg);
      } else {
        try {
          AVMessage message = new AVMessage(m.msg, m.peerIds, false);
          message.setTimestamp(timestamp);
          callback.onMessageSent(AVOSCloud.applicationContext, AVSession.this, message);
          // keep the message for its delivery receipt
          com.avos.avospush.session.PendingReceiptCache.put((String) data.get("uid"), m);
        } catch (Exception ex) {
          callback.onError(AVOSCloud.applicationContext, AVSession.this, ex);
        }
      }
    }

    @Override
    public void onConnectionReady(boolean isReconnect) {
      // Only reconnects re-send "open". On the first connection, open() sends it itself once the
      // signature is ready.
      if (isReconnect) {
        if (AVOSCloud.isDebugLogEnabled()) {
          Log.d(TAG, "web socket opened, send session open.");
        }
        onWebSocketOpen();
      }
    }

    @Override
    public void onGroupCommand(HashMap<String, Object> data) {
      if (AVOSCloud.showInternalDebugLog()) {
        LogUtil.Debug.log(data);
      }
      String op = (String) data.get("op");
      String groupId = (String) data.get("roomId");
      // A blank roomId resolves to a new default group rather than a cached one.
      SessionGroup group =
          (SessionGroup) getGroup(groupId);
      group.onNotification(data);
    }

    @Override
    public void onIdle() {}

    @Override
    public void onReceiptCommand(HashMap<String, Object> data) {
      try {
        Long timestamp = (Long) data.get("t");
        MessageQueue.QueuedMessage record =
            (MessageQueue.QueuedMessage) com.avos.avospush.session.PendingReceiptCache.get((String) data.get("id"));
        AVMessage message =
            new AVMessage(record.msg, record.peerIds, false);
        message.setReceiptTimestamp(timestamp.longValue());
        callback.onMessageDelivered(AVOSCloud.applicationContext, AVSession.this, message);
      } catch (Exception ex) {
        callback.onError(AVOSCloud.applicationContext, AVSession.this, ex);
      }

    }
  }

  /**
   * This runnable simulates a heart beat signal in case of slow connection.
   */
  class HeartbeatTask implements Runnable {

    /**
     * The connection status of its creation time. It is compared to the current
     * status when it runs.
     */
    private final boolean scheduledState;

    public HeartbeatTask(boolean connected) {
      scheduledState = connected;
    }

    /**
     * Runs once per queued message, timeout seconds after it was queued. It acts only if the
     * connection state has not flipped since scheduling and no ack has arrived for more than
     * timeout seconds. With timeout 10 and the last ack at second 100, a run at second 111 sees 11
     * > 10 and resets. Before any ack, lastActivityTime is 0, so the elapsed value is the full
     * epoch seconds count.
     */
    @Override
    public void run() {
      // detect if the elapsed time frame between the scheduling and running is
      // too long
      if (scheduledState == connected.get()
          && (System.currentTimeMillis() / 1000 - lastActivityTime.get()) > timeout) {
        PushService.resetConnection();
        // Flipping the flag means every task scheduled under the old state now fails the first
        // test. A burst of queued messages therefore causes at most one reset, not one per
        // message.
        connected.set(!connected.get());
      }
    }
  }

  /**
   * computeSignature runs on the AsyncTask worker thread. onSignatureReady runs afterwards in
   * onPostExecute. An exception from computeSignature is wrapped into error with a null signature,
   * so callers must check the exception before using the signature.
   */
  protected static class CallbackTask<T> extends AsyncTask<T, Void, Signature> {
    AVException error;
    SignatureCallback callback;

    public CallbackTask(SignatureCallback callback) {
      this.callback = callback;
    }

    @Override
    protected Signature doInBackground(T... params) {
      Signature signature;
      try {
        signature = callback.computeSignature();
      } catch (Exception e) {
        error = new AVException(e);
        signature = null;
      }
      return signature;
    }

    @Override
    protected void onPostExecute(Signature signature) {
      deliver(signature);
    }

    protected void deliver(Signature signature) {
      callback.onSignatureReady(signature, error);
    }
  }

  /**
   * <p>
   * Create an AVSession instance for the peer.
   * </p>
   * 
   * @param peerId The peer id to subscribe the push notification.
   * @param cb the callback receiving session events.
   */
  public AVSession(String peerId, SessionCallback cb) {
    this.peerId = peerId;
    this.context = AVOSCloud.applicationContext;
    this.callback = cb;
    pushListener = new SocketListener();
    sessionMembers = Collections.synchronizedSet(new HashSet<String>());
    onlinePeers = Collections.synchronizedSet(new HashSet<String>());
    messageDedup =
        new com.avos.avospush.session.MessageDeduplicator("com.avos.push.session.message." + peerId);
  }

  private com.avos.avospush.session.SessionPacket createSessionPacket(String id) {
    com.avos.avospush.session.SessionPacket session = new com.avos.avospush.session.SessionPacket();
    session.setAppId(AVOSCloud.applicationId);
    session.setPeerId(peerId);
    // A blank id leaves the packet with no content.
    if (!AVUtils.isBlankString(id)) {
      session.setContent(id);
    }
    return session;

  }

  private com.avos.avospush.session.SessionControlPacket createGroupCommand(List<String> peerIds,
      String op) {
    return com.avos.avospush.session.SessionControlPacket.genSessionCommand(peerId, peerIds, op, null);
  }

  /**
   * <p>
   * open the session with specific group members, without bringing the peer
   * online.
   * </p>
   * 
   * @param sessionId The identity of the session.
   * @param peerIds the peers to communicate with.
   */
  @Deprecated
  public void open(String sessionId, final List<String> peerIds) {
    open(peerIds);
  }

  /**
   * <p>
   * open the session with specific group members, without bringing the peer
   * online.
   * </p>
   * 
   * @param peerIds the peers to communicate with.
   */
  public void open(final List<String> peerIds) {
    try {
      AVUtils.ensureElementsNotNull(peerIds, "Null id in session id list.");
      if (opened.get()) {
        throw new IllegalStateException("Session is already opened.");
      }
      // Each open creates a new offline queue keyed by this peerId and a new single-thread
      // executor. close() shuts the executor down, so a session can be reopened.
      offlineQueue = new MessageQueue<MessageQueue.QueuedMessage>(peerId, MessageQueue.QueuedMessage.class);
      executor = Executors.newScheduledThreadPool(1);
      sessionMembers.clear();
      // get the singature.
      CallbackTask<Void> task = new CallbackTask<Void>(new SignatureCallback() {

        @Override
        public void onSignatureReady(Signature signature, AVException e) {
          // opened becomes true only after the open packet is sent. Until then, sendMessage and
          // group operations still treat the session as closed.
          if (e == null) {
            if (signature != null) {
              // When a signature exists, only the ids the factory signed become members, not
              // necessarily the requested ones.
              sessionMembers.addAll(signature.getSignedPeerIds());
            } else {
              sessionMembers.addAll(peerIds);
            }
            onlinePeers.clear();
            com.avos.avospush.session.SessionControlPacket open =
                com.avos.avospush.session.SessionControlPacket.genSessionCommand(peerId, getAllPeers(), "open",
                    signature);
            PushService.sendData(open);
            opened.set(true);
          } else {
            callback.onError(AVOSCloud.applicationContext, AVSession.this, e);

          }
        }

        @Override
        public Signature computeSignature() {
          Signature signature = null;
          if (signatureFactory != null) {
            signature = signatureFactory.createSignature(peerId, peerIds);
          }
          return signature;
        }
      });
      task.execute((Void) null);
    } catch (Exception ex) {
      callback.onError(AVOSCloud.applicationContext, this, ex);
      return;
    }
  }

  /**
   * Close this session and disconnect the peer.
   */
  public synchronized void close() {
    try {
      // getAndSet makes a second close fail with IllegalStateException, which goes to onError. The
      // close packet is skipped while paused.
      if (!opened.getAndSet(false)) {
        throw new IllegalStateException("Session is not open.");
      }
      PushService.removeSessionListener(peerId);
      // paused is also reset to false, so the next open is reported as a fresh open rather than a
      // resume.
      if (!paused.getAndSet(false)) {
        PushService.sendData(createGroupCommand(null, "close"));
      }
      offlineQueue.clear();
      sessionMembers.clear();
      onlinePeers.clear();
      executor.shutdownNow();
    } catch (Exception ex) {
      callback.onError(AVOSCloud.applicationContext, this, ex);
    }
  }

  /**
   * query the online session peers in the cached session peer ids
   * 
   * @param peerIds
   * @param query
   */
  public void query(List<String> peerIds, PeerQueryCallback query) {
    // Results arrive asynchronously as "query-result" in onSessionCommand and are dispatched from
    // there.
    PushService.sendData(createGroupCommand(peerIds, "query"));
  }

  /**
   * Set the timeout threshold to detect connection health.
   * 
   * @param t the timeout threshold.
   */
  public void setTimeout(int t) {
    this.timeout = t;
  }

  /**
   * Send Message to the peers of this session.
   * 
   * @param message The message to send.
   */
  public void sendMessage(AVMessage message) {
    try {
      // sanity check.
      AVUtils.ensureElementsNotNull(message.getToPeerIds(), "Null id in session id list.");
      if (!opened.get()) {
        throw new IllegalStateException("Session is not open.");
      }
      // While paused, the failure callback fires and the thrown exception also reaches onError
      // below, so both callbacks see the message.
      if (paused.get()) {
        SessionPausedException ex = new SessionPausedException();
        ex.setOperation(SessionPausedException.Operation.SEND_MESSAGE);
        ex.setPeerIds(message.getToPeerIds());
        ex.setMessage(message.getMessage());
        callback.onMessageFailure(AVOSCloud.applicationContext, this, message);
        throw ex;
      }
      // filter out the members remove from the session.
      Set<String> targetPeerIds = new HashSet<String>(message.getToPeerIds());
      // Peers not in sessionMembers are dropped from the target set. The emptiness check below
      // tests the requested list, not this filtered set.
      targetPeerIds.retainAll(sessionMembers);

      // set the destination to the new peer list.
      {
        if (!message.getToPeerIds().isEmpty()) {
          String messageId = AVUtils.generateMessageId();
          com.avos.avospush.session.MessagePacket conv = new com.avos.avospush.session.MessagePacket();
          conv.setAppId(AVOSCloud.applicationId);
          conv.setPeerId(peerId);
          conv.setContent(message.getMessage());
          conv.setTransient(message.isTransient());
          conv.setPeerIds(targetPeerIds);
          conv.setMessageId(messageId);
          conv.setRequestReceipt(message.requestReceipt);
          // The limit applies to the UTF-8 bytes of the whole encoded packet, not to the character
          // count of the text. A 1700-character message of three-byte characters is 5100 bytes
          // before any packet overhead, so it fails here even though it has far fewer than 5000
          // characters.
          if (conv.toPacketString().getBytes("utf-8").length > 5000) {
            throw new RuntimeException(
                "Message exceeds message length maximum limit");
          }
          PushService.sendData(conv);
          // Transient messages are never queued, so they get no ack tracking, no heartbeat check
          // and no failure report on disconnect.
          if (!message.isTransient()) {
            queueMessage(message.getMessage(), message.getToPeerIds(), message.requestReceipt, null, messageId);
          }
        }
      }
    } catch (Exception ex) {
      callback.onError(AVOSCloud.applicationContext, this, ex);
      return;
    }
  }


  protected void queueMessage(String m, List<String> peers, boolean transientMsg,
      String room, String messageId) {
    MessageQueue.QueuedMessage queuedMessage = new MessageQueue.QueuedMessage();
    queuedMessage.msg = m;
    queuedMessage.peerIds = peers;
    queuedMessage.groupId = room;
    queuedMessage.id = messageId;
    // The queue key is messageId, which onAckCommand uses to find the entry.
    offlineQueue.offer(queuedMessage);
    executor.schedule(new HeartbeatTask(connected.get()), timeout,
        TimeUnit.SECONDS);
  }

  /**
   * Add peers into this session.
   * 
   * @param peerIds the id of the peers to watch
   */
  public synchronized boolean watch(final List<String> peerIds) {
    if (AVUtils.isEmptyList(peerIds)) {
      return false;
    }
    try {
      AVUtils.ensureElementsNotNull(peerIds, "Null id in session id list.");
      if (paused.get()) {
        SessionPausedException ex = new SessionPausedException();
        ex.setOperation(SessionPausedException.Operation.WATCH);
        ex.setPeerIds(peerIds);
        throw ex;
      }
      // get the singature.
      CallbackTask<Void> task = new CallbackTask<Void>(new SignatureCallback() {

        @Override
        public void onSignatureReady(Signature signature, AVException e) {
          if (e == null) {
            // Signed ids take precedence over the requested ids, for membership and for the
            // request sent.
            List<String> requestPeers = peerIds;
            if (signature != null)
              requestPeers = signature.getSignedPeerIds();
            sessionMembers.addAll(requestPeers);
            MessageQueue.QueuedMessage starMsg =
                new MessageQueue.QueuedMessage();
            int requestID = AVUtils.nextRequestId();
            starMsg.id = Integer.toString(requestID);
            starMsg.peerIds = requestPeers;
            offlineQueue.offer(starMsg);
            com.avos.avospush.session.SessionControlPacket start =
                com.avos.avospush.session.SessionControlPacket.genSessionCommand(peerId, requestPeers, "add",
                    signature, requestID);
            PushService.sendData(start);
          } else {
            callback.onError(AVOSCloud.applicationContext, AVSession.this, e);
          }
        }

        @Override
        public Signature computeSignature() {
          Signature signature = null;
          if (signatureFactory != null) {
            signature = signatureFactory.createSignature(peerId, peerIds);
          }
          return signature;
        }
      });

      task.execute((Void) null);
      // true means the signature task started, not that the server accepted. Confirmation arrives
      // as "added" in onSessionCommand, which calls onPeersWatched.
      return true;
    } catch (Exception ex) {
      callback.onError(AVOSCloud.applicationContext, this, ex);
      return false;
    }
  }

  /**
   * Remove other peers from this session
   * 
   * @param peerIds ids of the peers to remove
   */
  @SuppressWarnings("unchecked")
  public synchronized void unwatch(List<String> peerIds) {
    if (AVUtils.isEmptyList(peerIds)) {
      return;
    }
    try {
      AVUtils.ensureElementsNotNull(peerIds, "Null id in session id list.");
      if (paused.get()) {
        SessionPausedException ex = new SessionPausedException();
        ex.setOperation(SessionPausedException.Operation.UNWATCH);
        ex.setPeerIds(peerIds);
        throw ex;
      }
      // Membership and online state are dropped locally before the server confirms.
      // onPeersUnwatched fires later on "removed".
      sessionMembers.removeAll(peerIds);
      onlinePeers.removeAll(peerIds);
      MessageQueue.QueuedMessage starMsg =
          new MessageQueue.QueuedMessage();
      int requestID = AVUtils.nextRequestId();
      starMsg.id = Integer.toString(requestID);
      starMsg.peerIds = peerIds;
      offlineQueue.offer(starMsg);
      com.avos.avospush.session.SessionControlPacket unstar =
          com.avos.avospush.session.SessionControlPacket.genSessionCommand(peerId, peerIds, "remove", null,
              requestID);
      PushService.sendData(unstar);
    } catch (Exception ex) {
      callback.onError(AVOSCloud.applicationContext, this, ex);
      return;
    }
  }

  @Override
  public List<String> getAllPeers() {
    List<String> peers = new ArrayList<String>();
    peers.addAll(sessionMembers);
    // Returns a snapshot, so later changes to sessionMembers do not show in the returned list.
    return Collections.unmodifiableList(peers);
  }

  /**
   * @return the id of this peer.
   */
  @Override
  public String getSelfPeerId() {
    return peerId;
  }

  /**
   * Get the AVSession.SessionGroup specified by wanted groupId
   * 
   * @param groupId
   * @return session group instance
   */
  public Group getGroup(String groupId) {
    Group sessionGroup = null;
    if (AVUtils.isBlankString(groupId)) {
      // A blank id yields a new default group on every call. Default groups are never cached in
      // groups.
      sessionGroup = getDefaultGroup();
    } else {
      // putIfAbsent settles races, so concurrent callers for the same id always get the same
      // instance.
      if (this.groups.containsKey(groupId)) {
        sessionGroup = this.groups.get(groupId);
      } else {
        sessionGroup = new SessionGroup(peerId, groupId, this);
        Group sessionGroupFromMemory =
            this.groups.putIfAbsent(groupId, (SessionGroup) sessionGroup);
        if (null != sessionGroupFromMemory) {
          sessionGroup = sessionGroupFromMemory;
        }
      }
    }
    return sessionGroup;
  }

  /**
   * Get the default session group
   * 
   * @return default session group
   */
  public Group getDefaultGroup() {
    // The group id is null here, so the constructor stores an empty groupId.
    return new SessionGroup(this.peerId, null, this);
  }

  static class SessionGroup implements Group {

    List<String> members;
    String groupId;
    String sessionId;
    MessageQueue<com.avos.avospush.session.GroupControlPacket> history;
    AVSession session;

    public SessionGroup(String sessionId, String groupId,
        AVSession session) {
      this.session = session;
      if (!AVUtils.isBlankString(groupId)) {
        this.groupId = groupId;
      } else {
        this.groupId = "";
      }
      this.members = new LinkedList<String>();
      // The only element is the group id itself. It is the peer list passed to join and leave and
      // to ensureOpen.
      members.add(this.groupId);
      this.sessionId = sessionId;
      // The key uses the raw constructor argument, so for the default group it ends in ":null".
      this.history =
          new MessageQueue<com.avos.avospush.session.GroupControlPacket>(sessionId + ":" + groupId,
              com.avos.avospush.session.GroupControlPacket.class);
    }

    public void join() {

      try {
        ensureOpen(10010, members, null);

        // get the singature.
        CallbackTask<Void> task = new CallbackTask<Void>(new SignatureCallback() {

          @Override
          public void onSignatureReady(
              Signature signature, AVException e) {
            if (e == null) {
              String messageId = AVUtils.generateMessageId();
              com.avos.avospush.session.GroupControlPacket record =
                  com.avos.avospush.session.GroupControlPacket.genGroupCommand(sessionId, groupId,
                      members, "join", signature, messageId);
              // Only named groups record the join in history, so the default group has no history
              // entry to match against a later notification.
              if (!AVUtils.isBlankString(groupId)) {
                history.offer(record);
              }
              PushService.sendData(record);
            } else {
              notifyError(AVOSCloud.applicationContext, SessionGroup.this, e);
            }
          }

          @Override
          public Signature computeSignature() {
            Signature signature = null;
            if (session.signatureFactory != null) {
              // The join signature is requested with an empty peer list and the "join" action.
              signature =
                  session.signatureFactory.createGroupSignature(groupId, sessionId, new LinkedList<String>(),
                      "join");
            }
            return signature;
          }
        });

        task.execute((Void) null);
      } catch (Exception ex) {
        notifyError(AVOSCloud.applicationContext, this, ex);
      }

    }

    public void sendMessage(AVMessage message) {
      // This call sits outside the try, so a closed or paused session throws to the caller instead
      // of reaching notifyError. The size check below also throws to the caller, since only
      // UnsupportedEncodingException is caught.
      ensureOpen(10011, members, null);
      try {
        String messageId = AVUtils.generateMessageId();
        com.avos.avospush.session.MessagePacket conv = new com.avos.avospush.session.MessagePacket();
        conv.setAppId(AVOSCloud.applicationId);
        conv.setPeerId(sessionId);
        conv.setContent(message.getMessage());
        conv.setTransient(message.isTransient());
        conv.setRoomId(groupId);
        conv.setMessageId(messageId);
        byte[] messageContent = conv.toPacketString().getBytes("utf-8");
        if (messageContent.length > 5000) {
          throw new RuntimeException(
              "Message exceeds message length maximum limit");
        }
        PushService.sendData(conv);
        if (!message.isTransient()) {
          // Group messages are queued with the room id and no peers. This is how onAckCommand and
          // onWebSocketClose route them back to the group.
          session.queueMessage(message.getMessage(), null, false,
              groupId, messageId);
        }
      } catch (UnsupportedEncodingException ex) {
        notifyError(AVOSCloud.applicationContext, this, ex);
      }
    }

    public void kick(final List<String> peerIds) {
      try {
        ensureOpen(10012, members, null);
        // get the singature.
        CallbackTask<Void> task = new CallbackTask<Void>(new SignatureCallback() {

          @Override
          public void onSignatureReady(
              Signature signature, AVException e) {
            if (e == null) {
              String messageId = AVUtils.generateMessageId();
              com.avos.avospush.session.GroupControlPacket record =
                  com.avos.avospush.session.GroupControlPacket.genGroupCommand(sessionId, groupId,
                      peerIds, "kick", signature, messageId);
              // The record is kept under messageId so that "invited", "kicked" or "reject"
              // notifications can recover the peer ids through "i".
              history.offer(record);
              PushService.sendData(record);
            } else {
              notifyError(AVOSCloud.applicationContext, SessionGroup.this, e);
            }
          }

          @Override
          public Signature computeSignature() {
            Signature signature = null;
            if (session.signatureFactory != null) {
              signature =
                  session.signatureFactory.createGroupSignature(groupId, sessionId, peerIds, "kick");
            }
            return signature;
          }
        });

        task.execute((Void) null);
      } catch (Exception ex) {
        notifyError(AVOSCloud.applicationContext, this, ex);
      }
    }

    public void invite(final List<String> peerIds) {
      try {
        ensureOpen(10013, members, null);
        // get the singature.
        CallbackTask<Void> task = new CallbackTask<Void>(new SignatureCallback() {

          @Override
          public void onSignatureReady(
              Signature signature, AVException e) {
            if (e == null) {
              String messageId = AVUtils.generateMessageId();
              com.avos.avospush.session.GroupControlPacket record =
                  com.avos.avospush.session.GroupControlPacket.genGroupCommand(sessionId, groupId,
                      peerIds, "invite", signature, messageId);
              history.offer(record);
              PushService.sendData(record);
            } else {
              notifyError(AVOSCloud.applicationContext, SessionGroup.this, e);
            }
          }

          @Override
          public Signature computeSignature() {
            Signature signature = null;
            if (session.signatureFactory != null) {
              signature =
                  session.signatureFactory.createGroupSignature(groupId, sessionId, peerIds, "invite");
            }
            return signature;
          }
        });

        task.execute((Void) null);
      } catch (Exception ex) {
        notifyError(AVOSCloud.applicationContext, this, ex);
      }
    }

    public void leave() {
      try {
        ensureOpen(10014, members, null);
        {

          String messageId = AVUtils.generateMessageId();
          com.avos.avospush.session.GroupControlPacket record =
              com.avos.avospush.session.GroupControlPacket.genGroupCommand(sessionId, groupId, members,
                  "leave", null, messageId);
          history.offer(record);
          PushService.sendData(record);

        }
      } catch (Exception ex) {
        notifyError(AVOSCloud.applicationContext, this, ex);
      }
    }

    private void ensureOpen(int op, List<String> peers,
        String messageId) {
      if (!session.opened.get()) {
        throw new IllegalStateException(
            "Please open session first before Group operation");
      }
      if (session.paused.get()) {
        SessionPausedException ex = new SessionPausedException();
        // These codes come only from the callers in this class. Each maps to the
        // SessionPausedException operation of the calling method. The 10011 path passes a null
        // messageId.
        switch (op) {
          case 10010:
            ex.setOperation(SessionPausedException.Operation.JOIN);
            ex.setPeerIds(peers);
            break;
          case 10014:
            ex.setOperation(SessionPausedException.Operation.QUIT);
            ex.setPeerIds(peers);
            break;
          case 10012:
            ex.setOperation(SessionPausedException.Operation.KICK);
            ex.setPeerIds(peers);
            break;
          case 10013:
            ex.setOperation(SessionPausedException.Operation.INVITE);
            ex.setPeerIds(peers);
            break;
          case 10011:
            ex.setOperation(SessionPausedException.Operation.SEND_MESSAGE);
            ex.setMessage(messageId);
            break;
          default:
            break;
        }
        throw ex;
      }
    }

    @Override
    public String getGroupId() {
      return groupId;
    }

    /**
     * Describes the notification target of this group.
     * 
     * @return session group description json.
     */
    private String d() {
      // The description holds sessionId and, for a named group, groupId. It is the dispatch target
      // and the storage key for every notification of this group.
      Map<String, String> params = new HashMap<String, String>();
      params.put("sessionId", this.sessionId);
      if (!AVUtils.isBlankString(this.groupId)) {
        params.put("groupId", this.groupId);
      }
      return com.alibaba.fastjson.JSON.toJSONString(params);
    }

    public void onNotification(Map<String, Object> data) {
      String op = (String) data.get("op");
      com.avos.avospush.session.GroupControlPacket m = null;
      // m stays null when the notification carries no "i". The invited, kicked and reject branches
      // read from m.
      if (data.containsKey("i")) {
        String messageId = (String) data.get("i");
        m = history.get(messageId);
      }
      if ("joined".equals(op)) {
        String initBy = (String) data.get("byPeerId");
        if (sessionId.equals(initBy)) {
          notifyJoined(AVOSCloud.applicationContext, this);
        } else {
          notifyJoinedBy(AVOSCloud.applicationContext, this, initBy);
        }
      } else if ("invited".equals(op)) {
        notifyInvited(AVOSCloud.applicationContext, this, m.getPeerIds());
      } else if ("kicked".equals(op)) {
        notifyKicked(AVOSCloud.applicationContext, this, m.getPeerIds());
      } else if ("reject".equals(op)) {
        List<String> fromPeerIds = m.getPeerIds();
        String groupOperation = m.getOperation();
        notifyRejected(AVOSCloud.applicationContext, this, groupOperation, fromPeerIds);
      } else if ("left".equals(op)) {
        AVSession.SessionGroup gp = this;
        // After "left", the history is cleared and notifyLeft removes this group from the session
        // map. The next getGroup for the id builds a new instance.
        gp.history.clear();
        gp.notifyLeft(AVOSCloud.applicationContext, gp);
      } else if ("members-joined".equals(op)) {
        List<String> joinedPeerIds =
            (List<String>) data.get("roomPeerIds");
        notifyMembersJoined(AVOSCloud.applicationContext, this, joinedPeerIds);
      } else if ("members-left".equals(op)) {
        List<String> leftPeerIds =
            (List<String>) data.get("roomPeerIds");
        notifyMembersLeft(AVOSCloud.applicationContext, this, leftPeerIds);
      }
    }

    /**
     * Invoked when joined to this group.
     * 
     * @param context All around context information of this system.
     * @param group the group.
     */
    public void notifyJoined(Context context, Group group) {
      com.avos.avospush.push.NotificationDispatcher.dispatch(d(),
          "com.avoscloud.group.action",
          null, 30001);
    }

    /**
     * Invoked when peers were invited into this group.
     * 
     * @param context All around context information of this system.
     * @param group the group.
     * @param invitedPeers the peers are invited to join.
     */
    public void notifyInvited(Context context, Group group,
        List<String> invitedPeers) {

      com.avos.avospush.push.NotificationDispatcher.dispatch(
          d(), "com.avoscloud.group.action",
          com.alibaba.fastjson.JSON.toJSONString(invitedPeers),
          30002);
    }

    /**
     * Invoked when the some peer joins to the group
     * 
     * @param context All around context information of this system.
     * @param group the session group
     */
    public void notifyJoinedBy(Context context,
        Group group, String peerId) {

      com.avos.avospush.push.NotificationDispatcher.dispatch(
          d(), "com.avoscloud.group.action", peerId,
          30013);

    }

    /**
     * Invoked when peers were kicked from the group.
     * 
     * @param context All around context information of this system.
     * @param group the group.
     * @param kickedBy the peers of the kick request
     */
    public void notifyKicked(Context context, Group group,
        List<String> kickedBy) {

      com.avos.avospush.push.NotificationDispatcher.dispatch(d(), "com.avoscloud.group.action",
          com.alibaba.fastjson.JSON.toJSONString(kickedBy), 30003);

    }

    /**
     * Invoked when a message sent to the group was acknowledged.
     * 
     * @param context All around context information of this system.
     * @param group the group.
     * @param message the message.
     */
    public void notifyMessage(Context context,
        Group group, AVMessage message) {

      String session = d();
      String msgId = UUID.randomUUID().toString();
      // The message body goes into storage under a random id, and only that id is dispatched.
      // Receivers read the body back using the key derived from the same description.
      MessageStorage.getInstance().put(AVUtils.toStorageKey(session), msgId,
          com.alibaba.fastjson.JSON.toJSONString(message));

      com.avos.avospush.push.NotificationDispatcher.dispatch(
          session, "com.avoscloud.group.action", msgId,
          30009);

    }

    public void notifyMessageDelivered(Context context,
        Group group, AVMessage message) {

      String session = d();
      String msgId = UUID.randomUUID().toString();
      MessageStorage.getInstance().put(AVUtils.toStorageKey(session), msgId,
          com.alibaba.fastjson.JSON.toJSONString(message));

      com.avos.avospush.push.NotificationDispatcher.dispatch(
          session, "com.avoscloud.group.action", msgId,
          30010);
    }

    public void notifyMessageUpdated(Context context,
        Group group, AVMessage message) {

      String session = d();
      String msgId = UUID.randomUUID().toString();
      MessageStorage.getInstance().put(AVUtils.toStorageKey(session), msgId,
          com.alibaba.fastjson.JSON.toJSONString(message));

      com.avos.avospush.push.NotificationDispatcher.dispatch(
          session, "com.avoscloud.group.action", msgId,
          30005);

    }

    /**
     * Invoked when the peer has left the group.
     * 
     * @param context All around context information of this system.
     * @param group the group.
     */
    public void notifyLeft(Context context, Group group) {

      session.groups.remove(group.getGroupId());
      com.avos.avospush.push.NotificationDispatcher.dispatch(d(),
          "com.avoscloud.group.action", null,
          30004);
    }

    public void notifyRejected(Context context,
        Group group, String groupOperation, List<String> fromPeerIds) {

      Map<String, Object> notificationParams = new HashMap<String, Object>();
      notificationParams.put("groupOperation", groupOperation);
      notificationParams.put("GROUP_PARAM_FROMPEERID", fromPeerIds);
      com.avos.avospush.push.NotificationDispatcher.dispatch(d(),
          "com.avoscloud.group.action",
          com.alibaba.fastjson.JSON.toJSONString(notificationParams),
          30006);
    }

    /**
     * The exception happens.
     * 
     * @param context All around context information of this system.
     * @param group the group.
     * @param e the exception happened.
     */
    public void notifyError(Context context, Group group,
        Throwable e) {

      com.avos.avospush.push.NotificationDispatcher.dispatch(d(),
          "com.avoscloud.group.action", e,
          30008);

    }

    public void notifyMembersJoined(Context context,
        Group group,
        List<String> peerIds) {

      com.avos.avospush.push.NotificationDispatcher.dispatch(d(),
          "com.avoscloud.group.action",
          com.alibaba.fastjson.JSON.toJSONString(peerIds),
          30011);

    }

    public void notifyMembersLeft(Context context, Group group,
        List<String> peerIds) {
      com.avos.avospush.push.NotificationDispatcher.dispatch(d(),
          "com.avoscloud.group.action",
          com.alibaba.fastjson.JSON.toJSONString(peerIds),
          30012);
    }
  }
}
