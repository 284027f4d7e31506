/*
 * Drives one AVSession through open, send, watch, an incoming message and close, with no network.
 * A PushService sink stands in for the connection: it parses every outgoing packet into JSON in
 * `sent` and records listener removal in `events`. The Recorder callback turns each session
 * callback into a string in the same `events` list. Server replies are faked by calling the
 * session's push listener with maps built by `command`. Open and watch are awaited by packet
 * count, so each later reply must come after its request packet.
 */
package com.avos.avoscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.avos.avospush.session.CommandPacket;
import com.evrovan.health.testing.Waits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An IM session opens, sends, watches peers and closes by handing packets to PushService. */
@RunWith(RobolectricTestRunner.class)
public class AVSessionTest {

    /**
     * Synchronized because the sink may be called off the test thread while `Waits.until` polls
     * `sent.size()` from the test thread.
     */
    private final List<JSONObject> sent = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void tearDown() {
        // Clears the static sink so a later test cannot write into this test's lists.
        PushService.setSink(null);
    }

    private JSONObject lastSent() {
        // Throws IndexOutOfBoundsException when nothing has been sent, since the index would be
        // -1.
        return sent.get(sent.size() - 1);
    }

    /**
     * Pairs alternate key and value, e.g. command("op", "opened") gives {op=opened}. An odd count
     * fails at `pairs[i + 1]`, a non-String key fails the cast, and a repeated key keeps its last
     * value.
     */
    private static HashMap<String, Object> command(Object... pairs) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    @Test
    public void openSendWatchAndClose() {
        // The static context and application id are set before the session is built.
        AVOSCloud.applicationContext = RuntimeEnvironment.getApplication();
        AVOSCloud.applicationId = "health-app";
        PushService.setSink(new PushService.Sink() {
            @Override
            public void send(CommandPacket packet) {
                sent.add(JSON.parseObject(packet.toPacketString()));
            }

            @Override
            public void resetConnection() {
            }

            @Override
            public void removeSessionListener(String peerId) {
                events.add("removed " + peerId);
            }
        });
        AVSession session = new AVSession("reader-1", new Recorder());

        session.open(Arrays.asList("doctor-1", "doctor-2"));
        // Exactly one packet, the open request, is expected at this point.
        Waits.until("open packet", () -> sent.size() == 1);
        JSONObject open = lastSent();
        assertEquals("session", open.getString("cmd"));
        assertEquals("open", open.getString("op"));
        assertEquals("reader-1", open.getString("peerId"));
        // Compared as sets so the order of the peer ids in the packet does not matter.
        assertEquals(new HashSet<Object>(Arrays.asList("doctor-1", "doctor-2")), new HashSet<Object>(open.getJSONArray("sessionPeerIds")));
        // Fakes the server's "opened" reply with doctor-1 online. The list's toString gives
        // "online [doctor-1]", recorded right after "open".
        session.getPushListener().onSessionCommand(command("op", "opened", "onlineSessionPeerIds", Arrays.asList("doctor-1")));
        assertEquals(Arrays.asList("open", "online [doctor-1]"), events);

        // only members of the session receive the message
        session.sendMessage(new AVMessage("医生您好", Arrays.asList("doctor-1", "stranger"), false));
        JSONObject message = lastSent();
        assertEquals("direct", message.getString("cmd"));
        assertEquals("医生您好", message.getString("msg"));
        // "stranger" is not a peer of the session, so only doctor-1 remains in `toPeerIds`.
        assertEquals(Arrays.asList("doctor-1"), message.getJSONArray("toPeerIds"));
        // The ack's "i" carries the sent message's id, which lets the session match it and report
        // the message as sent.
        session.getPushListener().onAckCommand(command("i", message.getString("id"), "t", 1700000000000L, "uid", "u1"));
        assertEquals("sent 医生您好", events.get(events.size() - 1));

        session.watch(Arrays.asList("doctor-3"));
        // Three packets by now: open, the direct message and this add.
        Waits.until("add packet", () -> sent.size() == 3);
        JSONObject add = lastSent();
        assertEquals("add", add.getString("op"));
        assertEquals(Arrays.asList("doctor-3"), add.getJSONArray("sessionPeerIds"));
        // The reply echoes the add packet's "i" so the session can pair it with its request; no
        // watched peer is online.
        session.getPushListener().onSessionCommand(command("op", "added", "i", add.getInteger("i"),
                "onlineSessionPeerIds", new ArrayList<String>()));
        assertTrue(events.contains("watched [doctor-3]"));
        assertTrue(session.getAllPeers().contains("doctor-3"));

        // a message from a peer is acknowledged and passed on once
        HashMap<String, Object> direct = command("msg", "注意休息", "fromPeerId", "doctor-3", "timestamp", 1700000001000L, "id", "m-77");
        // The same command is delivered twice. The last packet must be an ack for "m-77", and the
        // callback must see the message only once.
        session.getPushListener().onDirectCommand(direct);
        session.getPushListener().onDirectCommand(direct);
        assertEquals("ack", lastSent().getString("cmd"));
        assertEquals("m-77", lastSent().getString("ids"));
        assertEquals(1, Collections.frequency(events, "message doctor-3 注意休息"));

        // Close sends a "close" packet and asks the sink to drop the listener registered for the
        // session's own peer id.
        session.close();
        assertEquals("close", lastSent().getString("op"));
        assertTrue(events.contains("removed reader-1"));
    }

    /**
     * Each callback becomes one line in `events`, so the test can check order and counts.
     */
    private class Recorder implements SessionCallback {
        @Override
        public void onSessionOpen(Context context, Session session) {
            events.add("open");
        }

        @Override
        public void onSessionPaused(Context context, Session session) {
            events.add("paused");
        }

        @Override
        public void onSessionResumed(Context context, Session session) {
            events.add("resumed");
        }

        @Override
        public void onMessage(Context context, Session session, AVMessage message) {
            events.add("message " + message.getFromPeerId() + " " + message.getMessage());
        }

        @Override
        public void onMessageSent(Context context, Session session, AVMessage message) {
            events.add("sent " + message.getMessage());
        }

        @Override
        public void onMessageFailure(Context context, Session session, AVMessage message) {
            events.add("failed " + message.getMessage());
        }

        @Override
        public void onMessageDelivered(Context context, Session session, AVMessage message) {
            events.add("delivered " + message.getMessage());
        }

        @Override
        public void onStatusOnline(Context context, Session session, List<String> peerIds) {
            events.add("online " + peerIds);
        }

        @Override
        public void onStatusOffline(Context context, Session session, List<String> peerIds) {
            events.add("offline " + peerIds);
        }

        @Override
        public void onPeersWatched(Context context, Session session, List<String> peerIds) {
            events.add("watched " + peerIds);
        }

        @Override
        public void onPeersUnwatched(Context context, Session session, List<String> peerIds) {
            events.add("unwatched " + peerIds);
        }

        @Override
        public void onError(Context context, Session session, Throwable e) {
            events.add("error " + e);
        }
    }
}
