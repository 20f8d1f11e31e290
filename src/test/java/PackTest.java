/*
 * Builds a one-entry pack in memory and checks ImageArchive's name lookup, unpacking and text
 * decoding against it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class PackTest {
    // A pack as ImageArchive reads it: three sizes, the index (the size, then the record: a name and its CR), then the entries
    static ImageArchive pack(String record, byte[] entry) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // For record "t.bin\r" and a 10-byte entry this is 12 + 4 + 6 + 10 = 32.
        out.writeInt(12 + 4 + record.length() + entry.length);
        // The index size: its 4-byte field plus the record's characters.
        out.writeInt(4 + record.length());
        out.writeInt(1);
        out.writeInt(entry.length);
        out.writeBytes(record);
        out.write(entry);
        ImageArchive archive = new ImageArchive("/data.pak");
        archive.load(new ByteArrayInputStream(file.toByteArray()));
        return archive;
    }

    @Test
    public void aPackedEntryIsDecodedThroughItsBackReference() throws Exception {
        // flags 0111: three literals, then a copy of 6 bytes from ring position 4078, where the first literal went
        byte[] packed = {10, 11, 12, 33, 7, 'A', 'B', 'C', (byte) 0xEE, (byte) 0xF3};
        assertEquals("ABCABCABC", new String(pack("t.bin\r", packed).getUnpackedBytes("/t.bin")));
    }

    @Test
    public void anEntryThatIsNotPackedComesBackAsStored() throws Exception {
        // Differs from the packed entry above only in its fourth byte, and must come back byte for
        // byte.
        byte[] stored = {10, 11, 12, 46, 7, 'A'};
        assertArrayEquals(stored, pack("t.bin\r", stored).getUnpackedBytes("/t.bin"));
    }

    @Test
    public void aNameThePackLacksIsNotFound() throws Exception {
        ImageArchive archive = pack("logo.png\r", new byte[] {1, 2, 3});
        // Names must match exactly: the first entry is index 0, and a shortened name gives -1.
        assertEquals(0, archive.findEntry("/logo.png"));
        assertEquals(-1, archive.findEntry("/logo.pn"));
        // Missing names give null from getImage and getText rather than throwing.
        assertNull(archive.getImage("/gold.png"));
        assertNull(archive.getText("/names.txt"));
    }

    @Test
    public void aTextEntryLosesItsByteOrderMarkAndNothingMore() throws Exception {
        // The UTF-8 byte order mark is followed by "a", a line break and one three-byte character;
        // only the mark is dropped.
        byte[] text = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', '\n', (byte) 0xE6, (byte) 0x98, (byte) 0x9F};
        assertEquals("a\n\u661f", pack("t.txt\r", text).getText("/t.txt"));
    }

    @Test
    public void theLastRecordNeedsNoCR() throws Exception {
        assertEquals(0, pack("t.bin", new byte[] {1, 2, 3}).findEntry("/t.bin"));
    }
}
