/*
 * Reads framed packets on a background thread for as long as MainScreen.connection is this
 * connection and its input is open. Each frame is a 6-byte header and then a payload whose length
 * comes from header bytes 4 and 5; an all-zero header has no payload. A full payload goes through
 * encodeChain, keyed by header byte 4, then to handlePacket, and the first four header bytes are
 * queued on MainScreen.notices. The partial payload lives in the connection's buffer and offset
 * fields. On exit the input and socket are closed, and any exception disconnects.
 */
package unnamed;

import calrarel.CalraRel;

public final class PacketReader3 extends Thread {
  private final NetworkConnection connection;

  static {
    CalraRel.classLoaded("dt");
  }

  private PacketReader3(NetworkConnection connection, byte _pad) {
    this.connection = connection;
  }

  public PacketReader3(NetworkConnection connection) {
    this(connection, (byte)0);
  }

  public final void run() {
    try {
      byte[] header = null;
      this.connection.offset = 0;
      while (MainScreen.connection == this.connection && this.connection.input != null) {
        // A null buffer means a new frame must start with its header.
        if (this.connection.buffer == null) {
          header = new byte[6];
          // The header may come over several reads; the end of the stream before a whole
          // header ends the loop.
          int got = 0, n;
          while (got < header.length && (n = this.connection.input.read(header, got, header.length - got)) != -1) {
            got += n;
          }
          if (got != header.length) {
            CalraRel.out.println("header failed");
            break;
          } 
          if (header[0] == 0 && header[1] == 0 && header[2] == 0 && 
            header[3] == 0 && header[4] == 0 && header[5] == 0) {
            // An all-zero header is skipped and the next header read.
            this.connection.offset = 0;
            continue;
          } 
          // payload length: little-endian in header bytes 4-5, masked with 0xA5A5
          int size = (header[4] & 0xFF) + ((header[5] & 0xFF) << 8) ^ 0xA5A5;
          // + binds tighter than ^, so the whole 16-bit value is masked: bytes 0x07 and 0xA5 give
          // 0xA507 ^ 0xA5A5 = 0x00A2 = 162.
          this.connection.buffer = new byte[size];
          this.connection.offset = 0;
        } 
        if (this.connection.offset < this.connection.buffer.length) {
          do {
            int read;
            if ((read = this.connection.input
                .read(this.connection.buffer, this.connection.offset, 
                  this.connection.buffer.length - this.connection.offset)
                ) == -1) {
              // End of stream leaves the payload short, so it is not handled.
              break;
            }
            this.connection.offset += read;
          } while (this.connection.offset < this.connection.buffer.length);
        } 
        if (this.connection.offset >= this.connection.buffer.length) {
          MainScreen.encodeChain(this.connection.buffer, header[4]);

          this.connection.handlePacket(this.connection.buffer);

          byte[] id = new byte[4];
          System.arraycopy(header, 0, id, 0, id.length);
          MainScreen.notices.addElement(id);
          // A full packet resets the retry count and the activity time.
          NetworkConnection.retries = 0;
          NetworkConnection.lastActivity = MainScreen.frameCount;
        } 
        // Cleared on every pass, so a short payload is dropped, not resumed; the next header read
        // then hits end of stream and ends the loop.
        this.connection.buffer = null;
        sleep(10L);
      } 
      if (this.connection.input != null) {
        this.connection.input.close();
        this.connection.input = null;
      } 
      if (this.connection.socket != null) {
        this.connection.socket.close();
        this.connection.socket = null;
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
      this.connection.disconnect();
    } 
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("dt");
  }

  public static void staticSuperCleaningRoutine() {}
}
