/*
 * Runs as a background sender while its link is still GameCanvas.network and has an output stream,
 * polling every 10 ms. When text lines are queued, or a heartbeat is due, it puts the newest
 * event-queue header in front of as many queued lines as fit in 512 bytes, scrambles the result
 * and writes it. It shares lastFlushFrame, lastSendFrame and retryCount with Connection2. When the
 * loop ends it closes the stream and the connection, and any exception disconnects the link.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import calrarel.CalraRel;

public final class SendThread extends Thread {
	private final Connection2 link;

	static {
		CalraRel.classLoaded("dh");
	}

	private SendThread(Connection2 link, byte dummy) {
		this.link = link;
	}

	public final void run() {
		try {
			while (GameCanvas.network == this.link && this.link.output != null) {
				byte[] packet;
				// A packet is built when lines are waiting, or as a heartbeat once more than 20
				// frames have passed since the last flush.
				if (GameCanvas.pending.size() > 0 || GameCanvas.frames - Connection2.lastFlushFrame > 20) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Only the newest header is kept and older ones are discarded. An empty queue
					// makes firstElement throw, which ends in disconnect.
					while (GameCanvas.eventQueue.size() > 1) {
						GameCanvas.eventQueue.removeElementAt(0);
					}
					byte[] first = (packet = (byte[]) GameCanvas.eventQueue.firstElement());
					stream.write(packet);
					stream.write(0);
					stream.write(0);
					// Only lines queued at the start are taken. A line that would pass 512 bytes
					// stays queued, unless it cannot fit even an empty packet: then it is dropped.
					for (int i = GameCanvas.pending.size(); i > 0 && GameCanvas.pending.size() > 0; i--) {
						String line;
						byte[] data = (line = (String) GameCanvas.pending.elementAt(0)).getBytes("UTF-8");
						if (stream.size() + data.length > 512) {
							if (stream.size() > 6) {
								break;
							}
							GameCanvas.pending.removeElementAt(0);
							continue;
						}
						stream.write(data);
						stream.write(10);
						CalraRel.out.println(new StringBuffer().append("send: ").append(line).toString());
						GameCanvas.pending.removeElementAt(0);
					}
					packet = stream.toByteArray();
					stream.close();
					// A bare six-byte, all-zero packet is not written, but it still counts as a
					// flush.
					if (packet.length == 6 && packet[0] == 0 && packet[1] == 0 && packet[2] == 0 && packet[3] == 0 && packet[4] == 0 && packet[5] == 0) {
						Connection2.lastFlushFrame = GameCanvas.frames;
						packet = null;
					} else {
						// rotate the payload length by a pseudo-random amount and chain-XOR the body
						int key = (((GameCanvas.lastError = GameCanvas.lastError * 214013 + 2531011) & 0xF0000) >>> 16) + first[0] & 0xF;
						int size = packet.length - 6;
						// The key is 0 to 15. For size 48 and key 4, 48<<12 | 48>>>4 gives
						// 0x30003, so bytes 4 and 5 become 0x03 and 0x00. With key 0 they hold the
						// plain little-endian size.
						int v = size << 16 - key | size >>> key;
						packet[4] = (byte) v;
						packet[5] = (byte) (v >> 8);
						byte tmp = packet[4];
						// Each body byte is XORed with the previous encoded byte, starting from
						// byte 4.
						for (int i = 6; i < packet.length; i++) {
							packet[i] = (byte) (packet[i] ^ tmp);
							tmp = packet[i];
						}
						Connection2.lastFlushFrame = GameCanvas.frames;
					}
					if (packet != null) {
						this.link.output.write(packet);
						this.link.output.flush();
						if (packet.length > 6) {
							Connection2.lastSendFrame = GameCanvas.frames;
						}
					}
				}
				// If more than 133 frames pass without a non-empty send while loading is under
				// way, the connection is reset up to five times and then dropped.
				if (!GameCanvas.world.paused && GameCanvas.frames - Connection2.lastSendFrame > 133) {
					Connection2.lastSendFrame = GameCanvas.frames;
					if (GameCanvas.loadProgress > 0) {
						if (Connection2.retryCount < 5) {
							GameCanvas.loginTimer = 140;
							GameCanvas.resetConnection();
							Connection2.retryCount++;
						} else {
							this.link.disconnect();
						}
					}
				}
				sleep(10L);
			}
			if (this.link.output != null) {
				this.link.output.close();
				this.link.output = null;
			}
			if (this.link.connection != null) {
				this.link.connection.close();
				this.link.connection = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.link.disconnect();
		}
	}

	public SendThread(Connection2 link) {
		this(link, (byte) 0);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("dh");
	}

	public static void staticSuperCleaningRoutine() {}
}
