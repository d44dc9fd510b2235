package unnamed;

import java.io.ByteArrayOutputStream;

import calrarel.CalraRel;

public final class SendThread2 extends Thread {

    private final Connection3 connection;

    private SendThread2(final Connection3 connection, byte initialPackets) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        try {
            while (GameCanvas3.netThread == connection && connection.output != null) {
                if (GameCanvas3.outbox.size() > 0 || GameCanvas3.frameCount - Connection3.lastSendTick > 20) {

                    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    final byte[] initialPackets;

                    {
                        // Keep only the newest header
                        while (GameCanvas3.pendingList.size() > 0x01) {
                            GameCanvas3.pendingList.removeElementAt(0x0);
                        }
                        initialPackets = (byte[]) GameCanvas3.pendingList.firstElement();
                        outputStream.write(initialPackets);

                        // Placeholder for the scrambled payload length
                        outputStream.write('\u0000');
                        outputStream.write('\u0000');
                    }

                    for (int i = GameCanvas3.outbox.size(); i > 0 && GameCanvas3.outbox.size() > 0; --i) {

                        final String outgoingPacketText;
                        final byte[] sendBytes = (outgoingPacketText = (String) GameCanvas3.outbox.elementAt(0)).getBytes("UTF-8");
                        if (outputStream.size() + sendBytes.length > 512) {
                            if (outputStream.size() > 6) {
                                break;
                            }
                            GameCanvas3.outbox.removeElementAt(0);
                            continue;
                        }

                        outputStream.write(sendBytes);
                        outputStream.write('\n');
                        CalraRel.out.println("send: " + outgoingPacketText);
                        GameCanvas3.outbox.removeElementAt(0);
                    }
                    final byte[] outgoingPacket = outputStream.toByteArray();
                    outputStream.close();
                    final byte[] finalOutgoingPacket;
                    if ((outgoingPacket.length == 0x6 && outgoingPacket[0x0] == 0x0 && outgoingPacket[0x1] == 0x0 && outgoingPacket[0x2] == 0x0) && outgoingPacket[0x3] == 0x0 && outgoingPacket[0x4] == 0x0 && outgoingPacket[0x5] == 0x0) {

                        // An empty packet with a zero header is not sent
                        Connection3.lastSendTick = GameCanvas3.frameCount;
                        finalOutgoingPacket = null;
                    } else {
                        // Packet XOR
                        final int shift = (initialPackets[0x0]
                                + (((GameCanvas3.counter = GameCanvas3.counter * 214013 + 2531011) & 0xf0000) >>> 16) & 0xf);

                        // Length of data, rotated by the shift.
                        final int dataLength = outgoingPacket.length - 0x6;

                        final int mask = dataLength >>> shift | dataLength << 16 - shift;

                        outgoingPacket[0x4] = (byte) mask;
                        outgoingPacket[0x5] = (byte) (mask >> 8);

                        byte previousByte = outgoingPacket[0x4];

                        for (int i = 6; i < outgoingPacket.length; ++i) {
                            outgoingPacket[i] = (byte) (outgoingPacket[i] ^ previousByte);
                            previousByte = outgoingPacket[i];
                        }
                        Connection3.lastSendTick = GameCanvas3.frameCount;
                        finalOutgoingPacket = outgoingPacket;
                    }
                    if (finalOutgoingPacket != null) {

                        connection.output.write(finalOutgoingPacket);
                        connection.output.flush();
                        if (finalOutgoingPacket.length > 0x6) {
                            Connection3.lastPingTick = GameCanvas3.frameCount;
                        }
                    }
                }
                // Nothing sent for too long: retry the session, then reconnect.
                if (!GameCanvas3.world.paused && GameCanvas3.frameCount - Connection3.lastPingTick > 133) {
                    Connection3.lastPingTick = GameCanvas3.frameCount;
                    if (GameCanvas3.progressState > 0) {
                        if (Connection3.retries < 5) {
                            GameCanvas3.loginWait = 140;
                            GameCanvas3.resetSession();
                            ++Connection3.retries;
                        } else {
                            connection.reconnect();
                        }
                    }

                }
                sleep(10L);
            }
            if (connection.output != null) {
                connection.output.close();
                connection.output = null;
            }
            if (connection.input != null) {
                connection.input.close();
                connection.input = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            connection.reconnect();
        }
    }

    public SendThread2(final Connection3 connection3) {
        this(connection3, (byte) 0x0);
    }

    static {
        CalraRel.classLoaded("fx");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("fx");
    }

    public static void staticSuperCleaningRoutine() {}
}
