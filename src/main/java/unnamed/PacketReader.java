/*
 * Reads length-prefixed frames from a connection's input on its own thread, for as long as that
 * connection stays ChatApp.connection. Each frame is a 6-byte header followed by a payload. A
 * complete payload is decoded and handed to Connection4.process, and the first four header bytes
 * are queued on ChatApp.mapList. The buffer and position fields on the connection hold the state
 * of a partial frame; leaving the loop closes both streams, and any exception goes to onError.
 */
package unnamed;

import calrarel.CalraRel;

public final class PacketReader extends Thread {
    private final Connection4 connection;

    static {
        CalraRel.classLoaded("ab");
    }

    private PacketReader(Connection4 connection, byte unused) {
        this.connection = connection;
    }

    public final void run() {
        try {
            byte[] header = null;
            this.connection.position = 0;

            int length;
            // Stops when the app switches to another connection or when the input is cleared.
            while(ChatApp.connection == this.connection && this.connection.input != null) {
                // A null buffer means a new frame starts with a 6-byte header. The end of the stream
                // before a whole header ends the loop.
                if (this.connection.buffer == null) {
                    header = new byte[6];
                    int got = 0;
                    while (got < header.length && (length = this.connection.input.read(header, got, header.length - got)) != -1) {
                        got += length;
                    }
                    if (got != header.length) {
                        CalraRel.out.println("header failed");
                        break;
                    }

                    // an all-zero header carries no payload
                    if (header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 0 && header[4] == 0 && header[5] == 0) {
                        this.connection.position = 0;
                        continue;
                    }

                    // The payload length is bytes 4 and 5 read little-endian, then XORed with
                    // 0xa5a5; bytes 0xA7 and 0xA5 give 0xA5A7 ^ 0xA5A5 = 2.
                    length = ((header[4] & 255) + ((header[5] & 255) << 8) ^ 0xa5a5);
                    this.connection.buffer = new byte[length];
                    this.connection.position = 0;
                }

                if (this.connection.position < this.connection.buffer.length) {
                    do {
                        // Reads until the buffer is full or the stream ends.
                        length = this.connection.input.read(this.connection.buffer, this.connection.position, this.connection.buffer.length - this.connection.position);
                        if (length == -1) {
                            break;
                        }

                        this.connection.position += length;
                    } while(this.connection.position < this.connection.buffer.length);
                }

                // Only a complete payload is processed, and header byte 4 serves as the decode
                // key.
                if (this.connection.position >= this.connection.buffer.length) {
                    ChatApp.decode(this.connection.buffer, header[4]);
                    this.connection.process(this.connection.buffer);
                    byte[] prefix = new byte[4];
                    System.arraycopy(header, 0, prefix, 0, prefix.length);
                    ChatApp.mapList.addElement(prefix);
                    // After each frame, resets Connection4.sequence and records the current frame
                    // counter in lastSeen.
                    Connection4.sequence = 0;
                    Connection4.lastSeen = ChatApp.frameCounter;
                }

                // A payload cut short by the end of the stream is dropped here; the next header
                // read then fails and ends the loop.
                this.connection.buffer = null;
                sleep(10L);
            }

            if (this.connection.input != null) {
                this.connection.input.close();
                this.connection.input = null;
            }

            if (this.connection.output != null) {
                this.connection.output.close();
                this.connection.output = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.connection.onError();
        }
    }

    public PacketReader(Connection4 connection) {
        this(connection, (byte)0);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ab");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
