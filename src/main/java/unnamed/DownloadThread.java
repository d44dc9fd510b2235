/*
 * Reads framed packets from the owner's input stream on its own thread while AppState.network
 * still points at the owner and the input is open. Each frame is a six-byte header and then a
 * payload whose length comes from header bytes 4-5. The payload is unmasked with header[4] and
 * passed to owner.handlePacket, and the first four header bytes go onto AppState.eventQueue.
 * Progress is kept in the owner's packet and received fields. On exit it closes and clears input
 * and connection, and any exception goes to owner.onError.
 */
package unnamed;

import calrarel.CalraRel;

public final class DownloadThread
  extends Thread
{
  private final Connection2 owner;

  static
  {
    CalraRel.classLoaded("cl");
  }

  public DownloadThread(Connection2 owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    try {
      byte[] header = null;

      this.owner.received = 0;
      while ((AppState.network == this.owner) && (this.owner.input != null))
      {
        if (this.owner.packet == null) {
          header = new byte[6];
          int got = 0;
          // read may return fewer bytes than asked, so this loops until all six arrive; a -1 stops
          // it early and the length check below ends the thread.
          while (got < header.length) {
            int n = this.owner.input.read(header, got, header.length - got);
            if (n == -1) break;
            got += n;
          }
          if (got != header.length) {
            CalraRel.out.println("header failed");
            break;
          }

          // an all-zero header carries no payload
          if ((header[0] == 0) && (header[1] == 0) && (header[2] == 0) && (header[3] == 0) && (header[4] == 0) && (header[5] == 0))
          {
            this.owner.received = 0;
            continue;
          }

          // payload length: little-endian bytes 4-5, masked with 0xA5A5
          int i = ((header[4] & 0xFF) + ((header[5] & 0xFF) << 8) ^ 0xA5A5);

          this.owner.packet = new byte[i];
          this.owner.received = 0;
        }
        if (this.owner.received < this.owner.packet.length) {
          do {
            int j = this.owner.input.read(this.owner.packet, this.owner.received, this.owner.packet.length - this.owner.received);
            if (j == -1) break;
            this.owner.received += j;
          } while (this.owner.received < this.owner.packet.length);
        }
        // Reached short only when the stream ended mid-payload; that partial packet is then
        // dropped at the reset below.
        if (this.owner.received >= this.owner.packet.length)
        {
          AppState.xorWithKey(this.owner.packet, header[4]);
          this.owner.handlePacket(this.owner.packet);
          byte[] prefix = new byte[4];
          System.arraycopy(header, 0, prefix, 0, prefix.length);
          AppState.eventQueue.addElement(prefix);
          Connection2.idleCount = 0;
          Connection2.lastReceiveFrame = AppState.frames;
        }
        // Cleared every pass, so each loop reads a fresh header and header is never null at the
        // unmask step.
        this.owner.packet = null;
        sleep(10L);
      }
      if (this.owner.input != null) {
        this.owner.input.close();
        this.owner.input = null;
      }
      if (this.owner.connection != null) {
        this.owner.connection.close();
        this.owner.connection = null;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      this.owner.onError();
    }
  }

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("cl");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
