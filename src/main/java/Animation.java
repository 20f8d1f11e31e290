/*
 * Loads a binary list of source rectangles cut from one image and the frames that place them, then
 * draws a frame part by part with flips and optional horizontal mirroring. load must run before
 * draw. It fills partBounds with rectangles and frameParts with four-byte placements that index
 * them. draw turns each placement's flags and the mirror argument into a DirectGraphics transform
 * through getTransform. drawPart then shifts the image so the chosen rectangle lands inside the
 * clip.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
    public int sequenceLength;
    public int columns;
    public int rows;
    public boolean looping;
    public int imageCount;
    public byte[][] partData;
    public byte[] partCounts;
    public short[] partOffsets;
    public byte[] partFlags;
    public byte[][] frameParts;
    public byte[] frameAnchorX;
    public byte[] frameAnchorY;
    public short[] partBounds;

    public void load(DataInputStream in) {
        try {
            // The leading unsigned short is skipped; only the stream position it uses matters.
            in.readUnsignedShort();
            imageCount = in.readUnsignedShort();
            int m = in.readUnsignedShort();
            partBounds = new short[m * 4];
            for (int i = 0; i < m; i++) {
                // Each rectangle is four unsigned bytes: source x, y, width and height, in the
                // order draw reads them.
                partBounds[4 * i] = (short)(in.readByte() & 255);
                partBounds[4 * i + 1] = (short)(in.readByte() & 255);
                partBounds[4 * i + 2] = (short)(in.readByte() & 255);
                partBounds[4 * i + 3] = (short)(in.readByte() & 255);
            }
            int n = in.readUnsignedShort();
            frameAnchorX = new byte[n * 4];
            frameAnchorY = new byte[n * 4];
            frameParts = new byte[n][];
            for (int j = 0; j < n; j++) {
                // Each frame has a skipped byte, a placement count and four bytes per placement.
                // Four X and four Y anchor bytes follow, stored at frame index times four.
                in.readUnsignedByte();
                int y = in.readUnsignedByte();
                frameParts[j] = new byte[y * 4];
                in.readFully(frameParts[j], 0, y * 4);
                in.readFully(frameAnchorX, j << 2, 4);
                in.readFully(frameAnchorY, j << 2, 4);
            }
            int p = in.readUnsignedShort();
            partCounts = new byte[p];
            partData = new byte[p][];
            partFlags = new byte[p];
            partOffsets = new short[p * 4];
            for (int k = 0; k < p; k++) {
                int w = in.readUnsignedByte();
                int h = in.readUnsignedByte();
                partCounts[k] = (byte)h;
                partData[k] = new byte[h * 2];
                in.readFully(partData[k], 0, h * 2);
                partFlags[k] = (byte)in.readUnsignedByte();
                // The length byte w becomes the number of 16-bit values left after the count byte,
                // the data pairs and the flag byte. For example, w 10 and h 2 give (10-1-4-1)/2 =
                // 2. Each value keeps only its sign-extended high byte.
                w = (w - 1 - h * 2 - 1) / 2;
                for (int l = 0; l < w; l++) {
                    partOffsets[k * 4 + l] = (short)(in.readShort() >> 8);
                }
            }
            in.close();
            in = null;
        } catch (Exception ex) {
            // On an exception the message is printed, and the arrays keep whatever was read before
            // it.
            System.out.println(new StringBuffer().append(ex).append("  LOAD animation").toString());
        }
    }

    public void draw(Graphics g, Image img, int px, int py, int seqIndex, int mirror) {
        int ni = 0;
        byte[] frame = frameParts[seqIndex];
        for (int i = 0; i < frame.length; i += 4) {
            // Placement bytes are part index, flags, signed x offset and signed y offset. The
            // index times four points into partBounds.
            ni = (frame[i] & 255) << 2;
            int flag = frame[i + 1] & 255;
            short sx = partBounds[ni];
            short sy = partBounds[ni + 1];
            short sw = partBounds[ni + 2];
            short sh = partBounds[ni + 3];
            // Flag bit 0 requests a horizontal flip and bit 1 a vertical flip.
            boolean flipH = false ^ (flag & 1) != 0;
            boolean flipV = false ^ (flag & 2) != 0;
            int cx, cy;
            if (flag == 1) {
                // With mirror 1, (mirror-1)/2 is 0 and the offset is used as is. With mirror -1 it
                // is -1, so in the else branch px 100, offset 5 and width 10 give cx 85. That
                // mirrors the span 105 to 115 onto 85 to 95 around px.
                cx = px + frame[i + 2] * mirror - ((mirror - 1) / 2) * sw;
            }
            else {
                cx = px + frame[i + 2] * mirror + ((mirror - 1) / 2) * sw;
            }
            cy = py + frame[i + 3];
            if (flipH && flipV && mirror == -1) {
                cx += 2 * sw;
            }
            drawPart(g, cx - (flipH ? sw : 0), cy - (flipV ? sh : 0), img, sx, sy, sw, sh, getTransform(flipH, flipV, mirror));
        }
    }

    private void drawPart(Graphics g, int dx, int dy, Image img, int sx, int sy, int sw, int sh, int transform) {
        // Untransformed parts are clipped to the destination, and the whole image is offset by the
        // source corner.
        if (transform == 0) {
            g.setClip(dx, dy, sw, sh);
            g.drawImage(img, dx - sx, dy - sy, 0);
        }
        else {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            switch (transform) {
                case 0x2000:
                    g.setClip(dx, dy, sw, sh);
                    // A transform applies to the whole image, so the offset comes from the
                    // opposite edge. After a horizontal flip the rectangle starts at image width
                    // minus sx minus sw.
                    dx -= img.getWidth() - sx - sw;
                    dy -= sy;
                    break;
                case 0x4000:
                    g.setClip(dx, dy, sw, sh);
                    dx -= sx;
                    dy -= img.getHeight() - sy - sh;
                    break;
                case 90:
                    // Quarter turns swap the clip's width and height, and the rotation handed to
                    // drawImage is exchanged between 90 and 270.
                    transform = 270;
                    g.setClip(dx, dy, sh, sw);
                    dx -= img.getHeight() - sy - sh;
                    dy -= sx;
                    break;
                case 180:
                    g.setClip(dx, dy, sw, sh);
                    dx -= img.getWidth() - sx - sw;
                    dy -= img.getHeight() - sy - sh;
                    break;
                case 270:
                    transform = 90;
                    g.setClip(dx, dy, sh, sw);
                    dx -= sy;
                    dy -= img.getWidth() - sx - sw;
                    break;
            }
            dg.drawImage(img, dx, dy, 0, transform);
        }
    }

    /**
     * 8192 and 16384 are DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL, and both flips together
     * equal ROTATE_180. Mirror -1 adds one horizontal flip. No flag then gives FLIP_HORIZONTAL, a
     * horizontal flag cancels to none, vertical becomes 180, and both become FLIP_VERTICAL.
     */
    private int getTransform(boolean flipH, boolean flipV, int mirror) {
        int result = 0;
        if (mirror == 1) {
            if (!flipH && !flipV) {
                result = 0;
            }
            else if (flipH && !flipV) {
                result = 8192;
            }
            else if (!flipH && flipV) {
                result = 16384;
            }
            else {
                result = 180;
            }
        }
        else if (!flipH && !flipV) {
            result = 8192;
        }
        else if (flipH && !flipV) {
            result = 0;
        }
        else if (!flipH && flipV) {
            result = 180;
        }
        else {
            result = 16384;
        }
        return result;
    }
}
