// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: the connection to the IM server. Packets go to a replaceable sink (setSink), which stands for the server side;
// the default sink only logs them.
package com.avos.avoscloud;

import android.util.Log;

import com.avos.avospush.session.CommandPacket;

public class PushService {

    /** Where the packets go. */
    public interface Sink {
        void send(CommandPacket packet);

        void resetConnection();

        void removeSessionListener(String peerId);
    }

    private static final Sink LOG_SINK = new Sink() {
        @Override
        public void send(CommandPacket packet) {
            Log.d("AVOS", "send " + packet.toPacketString());
        }

        @Override
        public void resetConnection() {
            Log.d("AVOS", "reset connection");
        }

        @Override
        public void removeSessionListener(String peerId) {
            Log.d("AVOS", "remove session listener " + peerId);
        }
    };

    private static volatile Sink sink = LOG_SINK;

    public static void setSink(Sink newSink) {
        sink = newSink == null ? LOG_SINK : newSink;
    }

    public static void sendData(CommandPacket packet) {
        sink.send(packet);
    }

    public static void resetConnection() {
        sink.resetConnection();
    }

    public static void removeSessionListener(String peerId) {
        sink.removeSessionListener(peerId);
    }
}
