/*
 * Checks the state right after the man is chosen: lists and bytes read from the pack, starting
 * positions, quest 1's marker, and a painted frame sampled pixel by pixel. Animation is also drawn
 * facing both ways to check that its mirrored frame is placed correctly.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void startAsMan() throws Exception {
        Game.start(Canvas.KEY_NUM1);
    }

    /**
     * Reads one pixel and drops its alpha byte.
     */
    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void choosingTheManShowsTheTownReadFromThePack() throws Exception {
        assertEquals(Boolean.TRUE, Game.get("GameCanvas", "isMan"));
        assertEquals("\u836f\u5242\u5e08", ((String[]) Game.get("GameCanvas", "characterNames"))[2]);
        Object pack = Game.get("GameCanvas", "pack");
        // Finds the stored bytes of /chars.bin through findEntry and offsets. They begin 10, 11,
        // 12, 33, the same lead as PackTest's packed entry, while the unpacked data below has 2 +
        // 21 * 30 bytes.
        int entry = ((Integer) pack.getClass().getMethod("findEntry", String.class).invoke(pack, "/chars.bin")).intValue();
        int offset = ((int[]) Game.get(pack, "offsets"))[entry];
        byte[] data = (byte[]) Game.get(pack, "data");
        assertArrayEquals(new byte[] {10, 11, 12, 33}, new byte[] {data[offset], data[offset + 1], data[offset + 2], data[offset + 3]});
        assertEquals(2 + 21 * 30, ((byte[]) Game.get("GameCanvas", "characterData")).length);

        Object hero = Game.hero;
        assertEquals(25, Game.getInt(hero, "attack"));
        Object[] npcs = (Object[]) Game.get("GameCanvas", "npcs");
        assertEquals(156, Game.getInt(npcs[9], "offsetX"));
        Object enemy = Game.get("GameCanvas", "enemy");
        assertEquals(12, Game.getInt(enemy, "kind"));
        assertEquals(-1, Game.getInt(enemy, "facing"));
        Object marker = Game.get("GameCanvas", "markerState");
        // Quest 1 needs no drops and flags NPC 0.
        assertEquals(0, Game.getInt(marker, "target"));
        assertTrue(((boolean[]) Game.get(marker, "npcMarked"))[0]);

        Object canvas = Game.display().getCurrent();
        // paint is protected, so it is called by reflection into a 176 by 220 image.
        Image screen = Image.createImage(176, 220);
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, screen.getGraphics());
        Object[] scenery = (Object[]) Game.get("GameCanvas", "characters");
        assertEquals(rgb(((Image[]) Game.get(scenery[10], "images"))[0], 0, 0), rgb(screen, 10, 12));
        for (int i = 0; i < npcs.length; i++) {
            // NPC i's image corner appears at x 10 + 17 * i, y 65.
            assertEquals(rgb((Image) Game.get(npcs[i], "image"), 0, 0), rgb(screen, 10 + 17 * i, 65));
        }
        assertEquals(rgb((Image) Game.get("GameCanvas", "doneMarkerSheet"), 0, 0), rgb(screen, 10, 35));
        assertEquals(rgb((Image) Game.get(hero, "image"), 0, 0), rgb(screen, 60, 150));
        assertEquals(rgb((Image) Game.get(enemy, "image"), 0, 0), rgb(screen, 130, 180));
    }

    @Test
    public void aMirroredFrameIsDrawnThroughTheStandIn() throws Exception {
        Animation animation = new Animation();
        animation.load(new DataInputStream(StartTest.class.getResourceAsStream("/m.dat")));
        // Red left half and blue right half, so a mirrored draw shows up as swapped colours.
        Image body = Image.createImage(16, 38);
        Graphics g = body.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 16, 38);
        g.setColor(0xff0000);
        g.fillRect(0, 0, 8, 38);
        Image facingRight = Image.createImage(60, 60);
        Image facingLeft = Image.createImage(60, 60);
        // the attack frame: the body and, ahead of it, the weapon
        animation.draw(facingRight.getGraphics(), body, 30, 50, 2, 1);
        animation.draw(facingLeft.getGraphics(), body, 30, 50, 2, -1);
        // Facing right, red falls at x 32 and blue at x 42, with the weapon's red at x 50 and
        // white background at x 5.
        assertEquals(0xff0000, rgb(facingRight, 32, 40));
        assertEquals(0x0000ff, rgb(facingRight, 42, 40));
        assertEquals(0xff0000, rgb(facingRight, 50, 27));
        assertEquals(0xffffff, rgb(facingRight, 5, 27));
        // Facing left, the halves swap sides around x 30 and the weapon moves to x 10.
        assertEquals(0x0000ff, rgb(facingLeft, 16, 40));
        assertEquals(0xff0000, rgb(facingLeft, 26, 40));
        assertEquals(0xff0000, rgb(facingLeft, 10, 27));
        assertEquals(0xffffff, rgb(facingLeft, 50, 27));
    }
}
