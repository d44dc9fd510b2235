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
      NetworkConnection conn = this.connection;
      int i = 0;
      NetworkConnection connRef1 = conn;
      conn.offset = 0;
      NetworkConnection conn1;
      while (MainScreen.connection == this.connection && (conn1 = this.connection).input != null) {
        NetworkConnection conn2;
        if ((conn2 = this.connection).buffer == null) {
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
            NetworkConnection conn4 = this.connection;
            int size = 0;
            NetworkConnection connRef2 = conn4;
            conn4.offset = 0;
            continue;
          } 
          // payload length: little-endian in header bytes 4-5, masked with 0xA5A5
          int size = (header[4] & 0xFF) + ((header[5] & 0xFF) << 8) ^ 0xA5A5;
          NetworkConnection conn4 = this.connection;
          byte[] payload = new byte[size];
          NetworkConnection connRef2 = conn4;
          conn4.buffer = payload;
          NetworkConnection conn5 = this.connection;
          int startPos = 0;
          NetworkConnection connRef3 = conn5;
          conn5.offset = 0;
        } 
        NetworkConnection conn3;
        NetworkConnection conn4;
        if ((conn3 = this.connection).offset < (conn4 = this.connection).buffer.length) {
          NetworkConnection conn5;
          NetworkConnection conn6;
          do {
            NetworkConnection conn7; NetworkConnection conn8;
            NetworkConnection conn9; NetworkConnection conn10;
            NetworkConnection conn11; int read;
            if ((read = (conn7 = this.connection).input
                .read((conn8 = this.connection).buffer, (conn9 = this.connection).offset, 
                  (conn10 = this.connection).buffer.length - (conn11 = this.connection).offset)
                ) == -1) {
              break;
            }
            NetworkConnection conn12 = this.connection;
            int count = read;
            NetworkConnection connRef2 = conn12;
            conn12.offset += count;
          } while ((conn5 = this.connection).offset < (conn6 = this.connection).buffer.length);
        } 
        NetworkConnection conn5;
        NetworkConnection conn6;
        if ((conn5 = this
            .connection).offset >= (conn6 = this.connection).buffer.length) {
          NetworkConnection conn7;
          MainScreen.encodeChain((conn7 = this.connection).buffer, header[4]);

          NetworkConnection conn8 = this.connection;
          NetworkConnection conn9; byte[] data = (conn9 = this.connection).buffer;
          NetworkConnection connRef2 = conn8;
          conn8.handlePacket(data);

          byte[] id = new byte[4];
          System.arraycopy(header, 0, id, 0, id.length);
          MainScreen.notices.addElement(id);
          int index = 0;
          NetworkConnection.retries = 0;
          int frame;
          NetworkConnection.lastActivity = frame = MainScreen.frameCount;
        } 
        NetworkConnection conn7 = this.connection;
        byte[] payload = null;
        NetworkConnection connRef2 = conn7;
        conn7.buffer = payload;
        sleep(10L);
      } 
      NetworkConnection conn2;
      if ((conn2 = this.connection).input != null) {
        NetworkConnection conn3;
        (conn3 = this.connection).input.close();
        NetworkConnection conn4 = this.connection; 
        Object placeholder = null;
        NetworkConnection connRef2 = conn4;
        conn4.input = null;
      } 
      NetworkConnection conn3;
      if ((conn3 = this.connection).socket != null) {
        NetworkConnection conn4;
        (conn4 = this.connection).socket.close();
        NetworkConnection conn5 = this.connection; 
        Object placeholder = null;
        NetworkConnection connRef2 = conn5;
        conn5.socket = null;
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
      NetworkConnection conn;
      (conn = this.connection).disconnect();
    } 
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("dt");
  }

  public static void staticSuperCleaningRoutine() {}
}
