/*
 * Parses a packed animation resource into one byte slice per tag and draws one time step of a
 * named animation through an attached AnimatedSprite strip. The constructor reads two counts,
 * four-byte tags, little-endian slice offsets and NUL-terminated chunk names, then cuts the data
 * into slices. drawFrame finds the tag, walks to the group for the elapsed step and draws each
 * part, but draws nothing while sprites is unset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class AnimationSet2 {

    private String[] tags;
    private short[] offsets;
    private String[] chunkNames;
    private byte[][] frames;
    public AnimatedSprite sprites;

    public AnimationSet2(byte[] data) {
        // Both counts are single signed bytes, so a value above 127 reads as negative.
        int spriteCount = data[2];
        int anim_count = data[3];
        tags = new String[spriteCount];
        for(int i = 0; i < spriteCount; i++) tags[i] = new String(data, 4 + i * 4, 4).trim();
        offsets = new short[spriteCount];
        // The offsets follow the tags, low byte first; with 3 tags they occupy bytes 16 to 21.
        int offset = 4 + spriteCount * 2 * 2;
        for (int i = 0; i < spriteCount; i++) {
            offsets[i] = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
            offset += 2;
        }
        // Names start after the offsets, with two bytes of padding when the count is odd, so 3
        // tags put the first name at 24 instead of 22.
        offset = 4 + spriteCount * 3 * 2;
        if (spriteCount % 2 == 1) offset += 2;
        chunkNames = new String[anim_count];
        int oldOffset = offset;
        for (int i = 0; i < anim_count; i++) {
            while (data[offset] != 0x00) offset++;
            byte[] chunkNameB = new byte[offset - oldOffset];
            System.arraycopy(data, oldOffset, chunkNameB, 0, offset - oldOffset);
            chunkNames[i] = new String(chunkNameB) + ".ch";
            offset++;
            oldOffset = offset;
        }
        frames = new byte[spriteCount][];
        // Each slice runs up to the next offset, so the offsets must ascend; the last slice runs
        // to the end of data.
        for (int i = 0; i < spriteCount - 1; i++) {
            frames[i] = new byte[offsets[i+1] - offsets[i]];
            System.arraycopy(data, offsets[i], frames[i], 0, frames[i].length);
        }
        frames[spriteCount-1] = new byte[data.length - offsets[spriteCount-1]];
        System.arraycopy(data, offsets[spriteCount-1], frames[spriteCount-1], 0, frames[spriteCount-1].length);
    }

    public final byte drawFrame(Graphics g, String animName, byte facing, int srcX, int srcY, int destX, int destY, int startTime, int totalTime) {
        int timeSum = totalTime - startTime;
        if(timeSum < 0) return -1;
        // A name that matches no tag falls back to slice 5.
        int animID = 5;
        for(int i = 0; i < tags.length; i++) {
            if(animName.equals(tags[i])) {
                animID = i;
                break;
            }
        }
        byte[] anim = frames[animID];
        byte frameCount = anim[0];
        // Returns -1 before the start, 1 once past the last step, and 0 otherwise.
        if(timeSum > frameCount) return 1;
        int x, y;
        if(timeSum == frameCount) {
            x = destX;
            y = destY;
        } else {
            // Moves a 1/(steps left) share of the distance, so srcX 0, destX 12, frameCount 4 and
            // timeSum 1 give 0 + 12 / 3 = 4.
            x = srcX + (destX - srcX) / (frameCount - timeSum);
            y = srcY + (destY - srcY) / (frameCount - timeSum);
        }	
        int offset = 2; // skip frame count and flip flag
        while(timeSum > 0) {
            while(anim[offset] != -1) offset += 4;
            offset++; // skip group terminator
            timeSum--;
        }
        if(offset >= anim.length) return 0;
        while(anim[offset] != -1) {
            int frame, drawX;
            // When facing is 1 and the flip flag is set, the x offset is mirrored and the next
            // frame index is used.
            if(facing == 1 && anim[1] != 0) {
                drawX = x - anim[offset+2];
                frame = anim[offset+1]+1;
            } else {
                drawX = x + anim[offset+2];
                frame = anim[offset+1];
            }
            int drawY = y + anim[offset+3];
            if(this.sprites != null) {
                int clipX = drawX - this.sprites.charWidth / 2;
                // Clips to one cell ending at drawY, then shifts the strip left by the column from
                // alphaTable so only that cell shows; anchor 36 is BOTTOM|LEFT.
                g.setClip(clipX, drawY - this.sprites.charHeight, this.sprites.charWidth, this.sprites.charHeight);
                if(frame < this.sprites.alphaTable.length) {
                    g.drawImage(this.sprites.image, clipX - this.sprites.charWidth * this.sprites.alphaTable[frame], drawY, 36);
                }
            }
            offset += 4;
        }
        return 0;
    }
	
//@@ MBEGIN

	static {
		CalraRel.classLoaded("eq");
	}

	/**
	 * Repeats the static initializer's call so it can be run again on demand.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("eq");
	}

	public static void staticSuperCleaningRoutine() {
	}

//@@ MEND

}
