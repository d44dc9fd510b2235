/*
 * Reads framed packets from a Connection's input stream on its own thread until
 * RpgCanvas.networkThread no longer points at that connection. Each frame is a 6-byte header,
 * whose bytes 4 and 5 give the body length, followed by the body. The body is XOR-decoded and
 * passed to Connection.dispatch, and the first four header bytes are then queued on
 * RpgCanvas.queue. Connection.buffer and Connection.pos hold the frame being filled between loop
 * passes.
 */
package unnamed;

import calrarel.CalraRel;

public final class PacketReader2 extends Thread
{

    private PacketReader2(final Connection connection, final byte b)
    {
        this.connection = connection;
    }

    public final void run()
    {
        try
        {
            byte[] hdr = null;
            connection.pos = 0;
            do
            {
                // The loop ends once another connection becomes the network thread or the input
                // stream has been cleared; the streams are then closed below.
                if(RpgCanvas.networkThread != connection || connection.in == null)
                    break;
                if(connection.buffer == null)
                {
                    hdr = new byte[6];
                    int got = 0, n;
                    // read may return fewer bytes than asked for, so reading repeats until all six
                    // header bytes arrive or the stream ends.
                    while(got < hdr.length && (n = connection.in.read(hdr, got, hdr.length - got)) != -1)
                        got += n;
                    if(got != hdr.length)
                    {
                        calrarel.CalraRel.out.println("header failed");
                        break;
                    }
                    // An all-zero header carries no body and is skipped.
                    if(hdr[0] == 0 && hdr[1] == 0 && hdr[2] == 0 && hdr[3] == 0 && hdr[4] == 0 && hdr[5] == 0)
                    {
                        connection.pos = 0;
                        continue;
                    }
                    // The length is little-endian and XORed with 0xa5a5; for example, bytes 0x0A
                    // and 0xA5 give 0xA50A ^ 0xA5A5 = 0x00AF, a 175-byte body.
                    final int len = ((hdr[4] & 0xff) + ((hdr[5] & 0xff) << 8)) ^ 0xa5a5;
                    connection.buffer = new byte[len];
                    connection.pos = 0;
                }
                if(connection.pos < connection.buffer.length)
                {
                    int read;
                    // If the stream ends before the body is full, pos stays short, nothing is
                    // dispatched and the buffer is dropped below.
                    while((read = connection.in.read(connection.buffer, connection.pos, connection.buffer.length - connection.pos)) != -1)
                    {
                        connection.pos += read;
                        if(connection.pos >= connection.buffer.length)
                            break;
                    }
                }
                if(connection.pos >= connection.buffer.length)
                {
                    // The raw low length byte is the XOR key, so hdr must still hold this frame's
                    // header at this point.
                    RpgCanvas.xorDecode(connection.buffer, hdr[4]);
                    connection.dispatch(connection.buffer);
                    final byte sig[] = new byte[4];
                    System.arraycopy(hdr, 0, sig, 0, sig.length);
                    RpgCanvas.queue.addElement(sig);
                    // Zeroes Connection.count and stamps the current frame number each time a full
                    // frame arrives.
                    Connection.count = 0;
                    Connection.lastFrame = RpgCanvas.frameCount;
                }
                connection.buffer = null;
                Thread.sleep(10L);
            } while(true);
            if(connection.in != null)
            {
                connection.in.close();
                connection.in = null;
            }
            if(connection.out != null)
            {
                connection.out.close();
                connection.out = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // On any exception the whole connection is closed, not just its streams.
            connection.close();
        }
    }

    public PacketReader2(final Connection connection)
    {
        this(connection, (byte)0);
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("bd");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    private final Connection connection;

    static 
    {
        calrarel.CalraRel.classLoaded("bd");
    }
}
