/*
 * Runs a background loop that batches queued text messages into scrambled packets, writes them to
 * the connection's output stream and re-sends the login when the link goes quiet. It shares
 * MainScreen's outbox, notices, frame counter and flags, and NetworkConnection's timestamps, with
 * other threads without locking. The loop ends when MainScreen switches to another connection or
 * output is cleared, then closes both streams; any exception disconnects.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import calrarel.CalraRel;

public final class PacketSender extends Thread {

	private final NetworkConnection connection;

	public final void run() {
		try {
			while(MainScreen.connection == this.connection && this.connection.output != null) {
				// A round starts when messages wait or more than 20 frames have passed since the
				// last send, so an empty packet also serves as a heartbeat.
				if(MainScreen.outbox.size() > 0 || MainScreen.frameCount - NetworkConnection.lastSend > 20) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					while(MainScreen.notices.size() > 1) MainScreen.notices.removeElementAt(0);
					byte[] header = (byte[])MainScreen.notices.firstElement();
					stream.write(header);
					stream.write(0);
					stream.write(0);
					for(int i = MainScreen.outbox.size(); i > 0; i--) {
						if(MainScreen.outbox.size() <= 0) break;
						String s;
						byte[] bytes = (s = (String)MainScreen.outbox.elementAt(0)).getBytes("UTF-8");
						// The packet is capped at 512 bytes, and a message that would overflow it
						// stays queued for a later round, unless it cannot fit even an empty packet:
						// then it is dropped.
						if(stream.size() + bytes.length > 512) {
							if(stream.size() > 6) break;
							MainScreen.outbox.removeElementAt(0);
							continue;
						}
						stream.write(bytes);
						// Each message ends with a newline byte.
						stream.write(10);
						CalraRel.out.println("send: " + s);
						MainScreen.outbox.removeElementAt(0);
					}
					byte[] packet = stream.toByteArray();
					stream.close();
					byte[] payload;
					// an all-zero 6-byte packet has nothing worth sending
					if(packet.length == 6 && packet[0] == 0 && packet[1] == 0 && packet[2] == 0 && packet[3] == 0 && packet[4] == 0 && packet[5] == 0) 
					{
						payload = null;
						NetworkConnection.lastSend = MainScreen.frameCount;
					} else {
						// rotate the body length by a pseudo-random shift, then chain-XOR the body
						int mask = ((MainScreen.flags = MainScreen.flags * 214013 + 2531011) & 983040) >>> 16;
						int shift = (mask + header[0]) & 0xf;
						int encodedLength = packet.length - 6;
						// Rotates the 16-bit body length right; a length of 10 with shift 2
						// becomes 2 | 0x8000 = 0x8002 in the low 16 bits.
						encodedLength = encodedLength >>> shift | encodedLength << 16 - shift;
						packet[4] = (byte)(encodedLength & 0xff);
						packet[5] = (byte)((encodedLength & 0xff00) >> 8);
						// Each body byte is XORed with the previous encoded byte, starting from
						// the low length byte, so decoding must run in order.
						byte current = packet[4];
						for(int j = 6; j < packet.length; j++) {
							packet[j] ^= current;
							current = packet[j];
						}
						NetworkConnection.lastSend = MainScreen.frameCount;
						payload = packet;
					}
					if(payload != null) {
						this.connection.output.write(payload);
						this.connection.output.flush();
						// Only packets with a body count as activity for the idle check below.
						if(payload.length > 6) NetworkConnection.lastActivity = MainScreen.frameCount;
					}
				}
				// After 133 idle frames while loadState is positive, the login is resent every 133
				// frames up to five times, then the connection is dropped.
				if(!MainScreen.world.paused && MainScreen.frameCount - NetworkConnection.lastActivity > 133) {
					NetworkConnection.lastActivity = MainScreen.frameCount;
					if(MainScreen.loadState > 0) {
						if(NetworkConnection.retries < 5) {
							MainScreen.loginProgress = 140;
							MainScreen.sendLogin();
							NetworkConnection.retries++;
						} else {
							this.connection.disconnect();
						}
					}
				}
				sleep(10L);
			} 
			if(this.connection.output != null) {
				this.connection.output.close();
				this.connection.output = null;
			}
			if(this.connection.input != null) {
				this.connection.input.close();
				this.connection.input = null;
			}
		} catch(Exception e) {
			e.printStackTrace();
			this.connection.disconnect();
		}
	}

	public PacketSender(NetworkConnection connection) {
		this.connection = connection;
	}

//@@ MBEGIN
	static {
		CalraRel.classLoaded("ep");
	}

	@SuppressWarnings("unused")
	private PacketSender(NetworkConnection connection, byte ___clinit___) {
		this.connection = connection;
	}

	/**
	 * Repeats the static initializer's call so it can be run again on demand.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ep");
	}

	public static void staticSuperCleaningRoutine() {
	}

//@@ MEND

}
