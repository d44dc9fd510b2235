/*
 * Reads framed packets from a connection's input stream on its own thread, for as long as that
 * connection is still Game.netThread and has input. Each frame is a six-byte header followed by a
 * payload whose length comes from header bytes 4 and 5. The payload is decoded in place, passed to
 * handlePayload, and the first four header bytes are queued on Game.pendingList. Progress is kept
 * in the connection's packet and received fields. On a normal exit the input and socket are
 * closed; an exception resets the connection instead.
 */
package unnamed;

import calrarel.CalraRel;

public final class StreamReaderThread extends Thread {
    private final Connection3 connection;

    private StreamReaderThread(Connection3 connection, byte b) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        try {
            byte[] header = null;
            this.connection.received = 0;
            // The loop ends once another connection becomes Game.netThread or the input is
            // cleared.
            while (Game.netThread == this.connection && this.connection.input != null) {
                int read;
                if (this.connection.packet == null) {
                    header = new byte[6];
                    // A six-byte header may arrive over several reads. If the stream ends first,
                    // the loop ends, and the socket is then closed.
                    int headerRead = 0;
                    while (headerRead < header.length && (read = this.connection.input.read(header, headerRead, header.length - headerRead)) != -1) {
                        headerRead += read;
                    }
                    if (headerRead != header.length) {
                        CalraRel.out.println("header failed");
                        break;
                    }
                    // An all-zero header carries no payload and is skipped.
                    if (header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 0 && header[4] == 0 && header[5] == 0) {
                        this.connection.received = 0;
                        continue;
                    }
                    // payload length: little-endian 16-bit value xored with 0xA5A5
                    this.connection.packet = new byte[(header[4] & 0xFF) + ((header[5] & 0xFF) << 8) ^ 0xA5A5];
                    this.connection.received = 0;
                }
                if (this.connection.received < this.connection.packet.length) {
                    // Reads until the payload is full or the stream ends; a partial payload is
                    // dropped below, and the next header read then fails.
                    do {
                        if ((read = this.connection.input.read(this.connection.packet, this.connection.received, this.connection.packet.length - this.connection.received)) != -1) {
                            this.connection.received += read;
                            continue;
                        }
                        break;
                    } while (this.connection.received < this.connection.packet.length);
                } 
                if (this.connection.received >= this.connection.packet.length) {
                    // The key is header[4], the low length byte taken before the xor.
                    Game.encodeBytes(this.connection.packet, header[4]);
                    this.connection.handlePayload(this.connection.packet);
                    byte[] packetHeader = new byte[4];
                    System.arraycopy(header, 0, packetHeader, 0, packetHeader.length);
                    Game.pendingList.addElement(packetHeader);
                    // Resets the connection's idle counter and records the frame of the last
                    // packet.
                    Connection3.idleTicks = 0;
                    Connection3.lastPacketFrame = Game.frameCount;
                }
                this.connection.packet = null;
                sleep(10);
            }
            // Reached only when the loop ends normally; an exception goes to reset instead.
            if (this.connection.input != null) {
                this.connection.input.close();
                this.connection.input = null;
            }
            if (this.connection.socket != null) {
                this.connection.socket.close();
                this.connection.socket = null;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            this.connection.reset();
        }
    }

    public StreamReaderThread(Connection3 connection) {
        this(connection, (byte) 0);
    }

    static {
        CalraRel.classLoaded("fb");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("fb");
    }

    public static void staticSuperCleaningRoutine() {}
}
