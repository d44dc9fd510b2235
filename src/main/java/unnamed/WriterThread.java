/*
 * Background sender that runs while its connection is still GameState's current one and has an
 * open output. It batches queued strings into packets of at most 512 bytes behind a 6-byte prefix,
 * then encodes and writes them. It also raises retry events or reconnects when pings lapse, and
 * closes both streams when it stops.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import calrarel.CalraRel;

public final class WriterThread extends Thread
{
    private final Connection link;

    static
    {
        CalraRel.classLoaded("bz");
    }
    
    private WriterThread(Connection connection, byte unused)
    {
        link = connection;
    }
    
    public WriterThread(Connection connection)
    {
        this(connection, (byte) 0);
    }
    
    public final void run()
    {
        try
        {
            while (GameState.connection == link && link.output != null) 
            {
                // A round runs when messages are waiting or more than 20 ticks have passed since
                // the last send, so idle links still get a keepalive packet.
                if(GameState.outbox.size() > 0 || GameState.tick - Connection.lastSend > 20)
                {
                    ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
                    // Only the newest header is kept and sent; older ones are discarded.
                    while(GameState.headers.size() > 1) {
                        GameState.headers.removeElementAt(0);
                    }
                    byte header[] = (byte[])GameState.headers.firstElement();
                    outputstream.write(header);
                    // Two placeholder bytes for the encoded length; the checks against 6 below
                    // treat header plus these as an empty packet.
                    outputstream.write(0);
                    outputstream.write(0);
                    // Only messages queued when the round began are taken, so ones added meanwhile
                    // wait for the next round.
                    int xyz = GameState.outbox.size();
                    do  {
                        if(xyz <= 0 || GameState.outbox.size() <= 0)
                            break;
                        String abc = (String)GameState.outbox.elementAt(0);
                        byte messageBytes[] = abc.getBytes("UTF-8");
                        // Packets are capped at 512 bytes. A message that does not fit stays
                        // queued for the next round, unless it cannot fit even an empty packet,
                        // in which case it is dropped.
                        if(outputstream.size() + messageBytes.length > 512)
                        {
                            if(outputstream.size() > 6)
                                break;
                            GameState.outbox.removeElementAt(0);
                            xyz--;
                            continue;
                        }
                        outputstream.write(messageBytes);
                        outputstream.write(10);
                        CalraRel.out.println("send: " + abc);
                        GameState.outbox.removeElementAt(0);
                        xyz--;
                    } while(true);
                    byte packet[] = outputstream.toByteArray();
                    outputstream.close();
                    // An empty packet whose six prefix bytes are all zero is not written, but
                    // lastSend is still updated so the keepalive interval restarts.
                    if(packet.length == 6 && packet[0] == 0 && packet[1] == 0 && packet[2] == 0 && packet[3] == 0 && packet[4] == 0 && packet[5] == 0)
                    {
                        packet = null;
                        Connection.lastSend = GameState.tick;
                    } else
                    {
                        // Rotated payload length goes into bytes 4-5, then the payload is chained-XOR encoded
                        GameState.seed = GameState.seed * 214013 + 2531011;
                        // The + binds before &, so the shift is (seed bits 16-19 + header[0]) &
                        // 15: 3 and 14 give 17 & 15 = 1.
                        int shift = ((GameState.seed & 0xf0000) >>> 16) + header[0] & 0xf;
                        int payloadLength = packet.length - 6;
                        // Rotates the length right within 16 bits: length 10 with shift 1 gives 5.
                        int lengthField = payloadLength >>> shift | payloadLength << 16 - shift;
                        packet[4] = (byte)lengthField;
                        packet[5] = (byte)(lengthField >> 8);
                        // Each payload byte is XORed with the previous encoded byte, starting from
                        // length byte 4.
                        byte previous = packet[4];
                        for(int i = 6; i < packet.length; i++)
                        {
                            packet[i] ^= previous;
                            previous = packet[i];
                        }
    
                        Connection.lastSend = GameState.tick;
                    }
                    if(packet != null)
                    {
                        link.output.write(packet);
                        link.output.flush();
                        if(packet.length > 6)
                            Connection.lastPing = GameState.tick;
                    }
                }
                if(!GameState.status.suspended)
                {
                    // After 133 ticks without a ping in an active session, event 140 is raised up
                    // to 5 times before the link reconnects.
                    if(GameState.tick - Connection.lastPing > 133)
                    {
                        Connection.lastPing = GameState.tick;
                        if (GameState.session > 0) {
                            if (Connection.retries < 5) {
                                GameState.pendingEvent = 140;
                                GameState.processEvent();
                                Connection.retries++;
                            } else {
                                link.reconnect();
                            }
                        }
                    }
                }
                sleep(10L);
            }
            // Normal exit closes and clears both streams; any exception instead reconnects.
            if(link.output != null)
            {
                link.output.close();
                link.output = null;
            }
            if(link.input != null)
            {
                link.input.close();
                link.input = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            link.reconnect();
        }
        return;
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("bz");
    }

    public static void staticSuperCleaningRoutine() {}
}
