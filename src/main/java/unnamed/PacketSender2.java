/*
 * Runs a background loop that batches queued chat strings into packets and writes them to one
 * connection's output stream for as long as that connection stays active. Each pass builds a
 * packet from the newest header in ChatApp.mapList, two length bytes and newline-terminated UTF-8
 * messages, then scrambles the length and payload using the shared ChatApp.state generator. Timing
 * uses statics shared with Connection4: lastSendTime paces sends, and lastPacketTime drives a
 * watchdog that retries login before disconnecting.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import calrarel.CalraRel;

public final class PacketSender2 extends Thread {

   private final Connection4 connection;

   static {
      CalraRel.classLoaded("r");
   }

   private PacketSender2(Connection4 connection, byte unused) {
      this.connection = connection;
   }

   public final void run() {
      try {
         while(ChatApp.activeConnection == this.connection && this.connection.output != null) {
            // A pass runs when messages wait or after more than 20 frames without a send, so a
            // header-only packet can go out as a keep-alive.
            if(ChatApp.pendingMessages.size() > 0 || ChatApp.frameCounter - Connection4.lastSendTime > 20) {
               ByteArrayOutputStream stream = new ByteArrayOutputStream();

               // Keeps only the most recently added header; an empty list makes firstElement
               // throw, which ends the loop through the catch block.
               while(ChatApp.mapList.size() > 1) {
                  ChatApp.mapList.removeElementAt(0);
               }

               byte[] header = (byte[])ChatApp.mapList.firstElement();
               stream.write(header);
               // Placeholder for the length, filled in after scrambling; the first six bytes are
               // treated as header plus this slot.
               stream.write(0);
               stream.write(0);
               // Only messages queued when the pass starts are taken; later ones wait.
               int remaining = ChatApp.pendingMessages.size();

               while(remaining > 0 && ChatApp.pendingMessages.size() > 0) {
                  String message = (String)ChatApp.pendingMessages.elementAt(0);
                  byte[] messageBytes = message.getBytes("UTF-8");
                  // A message that would push the packet past 512 bytes stays queued for a later
                  // packet, unless it cannot fit even an empty packet: then it is dropped.
                  if(stream.size() + messageBytes.length > 512) {
                     if(stream.size() > 6) {
                        break;
                     }
                     ChatApp.pendingMessages.removeElementAt(0);
                     --remaining;
                     continue;
                  }

                  stream.write(messageBytes);
                  stream.write(10);
                  CalraRel.out.println(new StringBuffer().append("send: ").append(message).toString());
                  ChatApp.pendingMessages.removeElementAt(0);
                  --remaining;
               }

               byte[] packet = stream.toByteArray();
               stream.close();
               byte[] result;
               // A zero header with no messages is not written, but lastSendTime still resets.
               if(packet.length == 6 && packet[0] == 0 && packet[1] == 0 && packet[2] == 0 && packet[3] == 0 && packet[4] == 0 && packet[5] == 0) {
                  Connection4.lastSendTime = ChatApp.frameCounter;
                  result = null;
               } else {
                  int payloadLength = packet.length - 6;

                  // linear congruential step picks the rotation amount
                  ChatApp.state = (ChatApp.state * 214013 + 2531011);
                  // Bits 16 to 19 of the state give 0 to 15, and the mask keeps rotation in that
                  // range.
                  int randomValue = (ChatApp.state & 983040) >>> 16;
                  int rotation = (randomValue + header[0]) & 15;

                  // rotate the payload length and store it in bytes 4 and 5
                  int combined = (payloadLength << (16 - rotation)) | (payloadLength >>> rotation);
                  packet[4] = (byte)combined;
                  packet[5] = (byte)(combined >> 8);

                  // Each payload byte is XORed with the previous scrambled byte, seeded by byte 4:
                  // seed 0x05 and payload 0x41, 0x42 become 0x44, 0x06.
                  byte xorByte = packet[4];

                  // chained XOR over the payload
                  for(int i = 6; i < packet.length; ++i) {
                     packet[i] ^= xorByte;
                     xorByte = packet[i];
                  }

                  Connection4.lastSendTime = ChatApp.frameCounter;
                  result = packet;
               }

               packet = result;
               if(result != null) {
                  this.connection.output.write(packet);
                  this.connection.output.flush();
                  // Header-only keep-alives do not hold off the watchdog below.
                  if(packet.length > 6) {
                     Connection4.lastPacketTime = ChatApp.frameCounter;
                  }
               }
            }

            // After more than 133 frames without a message packet, login is retried once loading
            // has begun; after five counted retries the next expiry disconnects.
            if(!ChatApp.game.offline && ChatApp.frameCounter - Connection4.lastPacketTime > 133) {
               Connection4.lastPacketTime = ChatApp.frameCounter;
               if(ChatApp.loadProgress > 0) {
                  if(Connection4.retryCount < 5) {
                     ChatApp.loginCountdown = 140;
                     ChatApp.login();
                     ++Connection4.retryCount;
                  } else {
                     this.connection.disconnect();
                  }
               }
            }

            sleep(10L);
         }

         // Reached when another connection became active or output was cleared; nulling the
         // streams makes the loop test above fail for this connection.
         if(this.connection.output != null) {
            this.connection.output.close();
            this.connection.output = null;
         }

         if(this.connection.input != null) {
            this.connection.input.close();
            this.connection.input = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
         this.connection.disconnect();
      }
   }

   public PacketSender2(Connection4 connection) {
      this(connection, (byte) 0);
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("r");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
