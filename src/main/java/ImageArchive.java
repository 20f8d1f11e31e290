/*
 * Loads a resource archive fully into memory and serves its entries as images, text or raw bytes.
 * The stream holds three 4-byte header values, then an index of sizes and names, then all entry
 * bytes back to back. load reads them, and parseIndex turns the index into parallel names, sizes
 * and offsets arrays. findEntry maps a name to an index, which getImage, getText and
 * getUnpackedBytes use to slice data. Every method but the constructor returns early unless its
 * guard field equals the matching KeyTable.guardValues entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageArchive {
    public static final byte[] headerPlain;
    public static final byte[] headerPacked;
    
    private byte[][] names;
    private short[] sizes;
    public int[] offsets;
    public byte[] data;
    private int indexSize;
    private int entryCount;
    private int totalSize;
    public boolean loaded;
    public static int decodeGuardA = 50800;
    public static int loadGuardB = 34927;
    
    static {
        // The two headers share their first three bytes and differ only in the fourth, which
        // getUnpackedBytes uses to tell packed entries from plain ones.
        headerPacked = new byte[] {10, 11, 12, 33};
        headerPlain = new byte[] {10, 11, 12, 46};
    }
    
    public ImageArchive(String path) {
        try {
            // The class of a string literal serves only to reach getResourceAsStream. A missing
            // resource or a read error is swallowed, leaving loaded false.
            Class loader = "o".getClass();
            InputStream stream = loader.getResourceAsStream(path);
            load(stream);
            stream.close();
            loader = null;
        } catch (Exception e) {}
    }
    
    public void load(InputStream in) {
        if (decodeGuardA != KeyTable.guardValues[18]) return;
        if (in != null) {
            try {
                DataInputStream din = new DataInputStream(in);
                byte[] size = new byte[4];
                din.readFully(size);
                // The header gives the whole archive's size, the index size and the entry count,
                // each converted through GameCanvas.bytesToInt.
                totalSize = GameCanvas.bytesToInt(size);
                din.readFully(size);
                indexSize = GameCanvas.bytesToInt(size);
                din.readFully(size);
                entryCount = GameCanvas.bytesToInt(size);
                size = new byte[indexSize];
                din.readFully(size);
                parseIndex(size);
                size = null;
                data = new byte[totalSize - indexSize - 12];
                din.readFully(data);
                loaded = true;
            } catch (IOException e) {
                loaded = false;
                System.out.println("readData Error!");
            }
        }
    }
    
    public void release() {
        // After release the arrays are null, so no lookups may follow on this archive.
        if (loadGuardB != KeyTable.guardValues[19]) return;
        names = null;
        sizes = null;
        offsets = null;
        data = null;
        System.gc();
    }
    
    public Image getImage(String name) {
        if (loadGuardB != KeyTable.guardValues[19]) return null;
        Image image = null;
        int index = findEntry(name);
        if (index == -1) return null;
        try {
            int offset = offsets[index];
            int length = sizes[index];
            // The image is decoded straight from the shared data array; a decode failure is
            // printed and null is returned.
            image = Image.createImage(data, offset, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }
    
    public String getText(String name) {
        if (loadGuardB != KeyTable.guardValues[19]) return null;
        int index = findEntry(name);
        if (index == -1) return null;
        return decodeString(data, offsets[index], sizes[index]);
    }
    
    public byte[] getUnpackedBytes(String name) {
        if (loadGuardB != KeyTable.guardValues[19]) return null;
        int index = findEntry(name);
        int length = sizes[index];
        byte[] buffer = new byte[length];
        System.arraycopy(data, offsets[index], buffer, 0, buffer.length);
        // length is reused as a status: 0 for the packed header, 2 for the plain one, 1 for
        // anything else. Only 0 decompresses; otherwise the copied entry is returned with its
        // header.
        length = 0;
        ByteArrayInputStream in = new ByteArrayInputStream(buffer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] header = new byte[4];
            in.read(header);
            for (int i = 2; i >= 0; i--) {
                if (header[i] != headerPacked[i]) {
                    length = 1;
                }
            }
            if (length == 0 && header[3] != headerPacked[3]) {
                if (header[3] == headerPlain[3]) {
                    length = 2;
                } else {
                    length = 1;
                }
            }
            if (length == 0) {
                // The stream is already past the 4-byte header, so decoding starts at the
                // compressed body.
                decompress(in, out, 0, 1);
                buffer = out.toByteArray();
            }
        } catch (Exception e) {}
        return buffer;
    }
    
    // LZSS decoder: 4096-byte ring buffer, matches of up to 18 bytes
    public final int decompress(ByteArrayInputStream in, ByteArrayOutputStream out, int totalSize, int mode) {
        if (decodeGuardA != KeyTable.guardValues[18]) return 0;
        int j = 0;
        int k = 0;
        int temp = 0;
        int written = 0;
        int blockEnd = 0;
        int copyCount = 0;
        int blockStart = 0;
        int bytesRead = 0;
        int N = 4096;
        int F = 18;
        int THRESHOLD = 2;
        byte[] textBuffer = new byte[N + F - 1];
        if (j == 0) {
            // Writing starts at N - F, that is 4078. The zero-filled window supplies zeros to
            // references made before any output exists.
            blockStart = N - F;
            k = 0;
        }
        decode:
        while (true) {
            if (j != 2 || copyCount > blockEnd) {
                // k holds flags. Each step shifts it right, and once the eight ones loaded above a
                // flag byte are used up, bit 8 is clear and a new flag byte is read.
                if (((k >>>= 1) & 256) == 0) {
                    int b;
                    if ((b = in.read()) == -1) break decode;
                    k = 0xff00 | b;
                }
                if ((k & 1) == 1) {
                    int b;
                    if ((b = in.read()) == -1) break decode;
                    textBuffer[blockStart++] = (byte)b;
                    blockStart &= N - 1;
                    out.write((byte)b);
                    ++totalSize;
                    ++bytesRead;
                    j = 1;
                } else {
                    int b0;
                    int b1;
                    if ((b0 = in.read()) == -1 || (b1 = in.read()) == -1) break decode;
                    // A reference packs a 12-bit window position and a 4-bit length. b0 0x10 and
                    // b1 0x25 give position 528 and blockEnd 7, and copying runs while copyCount
                    // is at most 7, so 8 bytes are copied.
                    temp = (b0 | (b1 & 240) << 4);
                    blockEnd = (b1 & 15) + THRESHOLD;
                    copyCount = 0;
                    j = 2;
                }
            } else {
                // Addition binds before the mask, so the source index wraps around the 4096-byte
                // window.
                int c = textBuffer[temp + copyCount & N - 1];
                textBuffer[blockStart++] = (byte)c;
                out.write((byte)c);
                ++totalSize;
                blockStart &= N - 1;
                ++copyCount;
                ++bytesRead;
            }
        }
        // The count of output bytes is returned, or -1 when none were produced.
        if (bytesRead == 0) return -1;
        return bytesRead;
    }
    
    public int findEntry(String name) {
        if (loadGuardB != KeyTable.guardValues[19]) return 0;
        // matchEntry skips the first byte of the lookup name, so "/a.png" matches a stored
        // "a.png". The scan is linear and returns the first match or -1.
        byte[] bytes = name.trim().getBytes();
        for (int i = 0; i < offsets.length; i++) {
            if (matchEntry(i, bytes)) return i;
        }
        return -1;
    }
    
    private boolean matchEntry(int index, byte[] target) {
        if (loadGuardB != KeyTable.guardValues[19]) return false;
        if (target.length - 1 != names[index].length) return false;
        for (int i = 1; i < target.length; i++) {
            if (target[i] != names[index][i - 1]) return false;
        }
        return true;
    }
    
    // Each index record: 4-byte big-endian size followed by the name, separated by CR
    private void parseIndex(byte[] data) {
        if (decodeGuardA != KeyTable.guardValues[18]) return;
        names = new byte[entryCount][];
        offsets = new int[entryCount];
        sizes = new short[entryCount];
        byte[] b = data;
        int idx = 0;
        int entryIdx = 0;
        int offset = 0;
        int cursor = 0;
        for (int i = 0; i < b.length; i++) {
            if (b[i] == 13 || i == b.length - 1) {
                int end = b[i] == 13 ? i : i + 1;
                if (end - idx - 4 <= 0) continue;
                // Only the low 16 bits survive the cast to short, so the last two size bytes
                // decide the size.
                sizes[entryIdx] = (short)((b[idx] << 24) | b[idx + 1] << 16 | b[idx + 2] << 8 | b[idx + 3] & 255);
                // Offsets are running totals in index order, so sizes 100 and 40 give offsets 0
                // and 100.
                offsets[entryIdx] = offset;
                offset += sizes[entryIdx];
                int nameLen = end - idx - 4;
                names[entryIdx] = new byte[nameLen];
                for (int j = 0; j < nameLen; j++) {
                    names[entryIdx][j] = b[idx + 4 + j];
                }
                idx = i + 1;
                ++entryIdx;
            }
        }
    }
    
    public static String decodeString(byte[] buffer, int offset, int length) {
        if (decodeGuardA != KeyTable.guardValues[18]) return null;
        int bUsed = length * 2;
        char[] chars = new char[bUsed];
        int i = 0;
        int charCount = 0;
        while (i < length) {
            try {
                char c;
                // Lead bytes are read as in UTF-8. With bit 5 also set, three bytes give 4, 6 and
                // 6 bits; otherwise two bytes give 5 and 6 bits. So 0xC3 0xA9 gives 233.
                if ((buffer[i + offset] & 128) != 0) {
                    if ((buffer[i + offset] & 32) != 0) {
                        c = (char)((char)((buffer[i + offset] & 15) << 12) + (char)((buffer[i + 1 + offset] & 63) << 6) + (buffer[i + 2 + offset] & 63));
                        i += 3;
                    } else {
                        c = (char)((char)((buffer[i + offset] & 31) << 6) + (buffer[i + 1 + offset] & 63));
                        i += 2;
                    }
                } else {
                    c = (char)buffer[i + offset];
                    i++;
                }
                chars[charCount++] = c;
            } catch (Exception e) {}
        }
        // The first decoded character is left out of the returned string.
        return new String(chars, 1, charCount - 1);
    }
}
