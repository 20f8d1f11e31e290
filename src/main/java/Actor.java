/*
 * Builds a game actor from one fixed-size record in the shared GameCanvas.stats table and draws it
 * as one cell of a horizontal sprite strip. The constructor pulls the stats out in record order
 * through readStat, whose cursor readPos it shares. It then loads the strip image for kinds 10 to
 * 14 and calls reset. draw picks the cell from frameIndex, or for kinds 12 and 13 from scrollPos,
 * which it advances itself.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
    public int kind;
    public int screenId;
    public String name;
    public int hitPoints;
    public int armor;
    public int maxArmor;
    public int moveSpeed;
    public int moveSpeedMax;
    public int damage;
    public int damageMax;
    public int range;
    public int columns;
    public int cooldown;
    public int reload;
    public int ammo;
    public int limit;
    public String imagePath;
    public boolean needsRedraw;
    public int scrollPos;
    public int tick;
    public int frameIndexB;
    public int frameIndexC;
    public int offsetX;
    public int offsetY;
    public Image[] images;
    public int frameWidth;
    public int frameHeight;
    public int cost;
    public int level;
    public int price;
    public int rarity;
    public int frameIndex;
    public int readPos;
    public boolean visible = true;

    public Actor(int typeIndex, int screenId) {
        this.screenId = screenId;
        this.kind = typeIndex;
        this.name = GameCanvas.actorNames[typeIndex];
        // Records start two bytes into the table. With a recordSize of 30, type 3 begins at offset
        // 2 + 3 * 30 = 92.
        this.readPos = 2 + typeIndex * GameCanvas.recordSize;
        // The first 16-bit value is read only to step past it; without this call every later stat
        // shifts by one field.
        readStat();
        hitPoints = readStat();
        armor = readStat();
        maxArmor = armor;
        moveSpeed = readStat();
        moveSpeedMax = moveSpeed;
        damage = readStat();
        damageMax = damage;
        limit = 100;
        range = readStat();
        columns = readStat();
        cooldown = readStat();
        reload = readStat();
        ammo = readStat();
        cost = readStat();
        level = readStat();
        price = readStat();
        rarity = readStat();
        imagePath = new StringBuffer().append("/").append(GameCanvas.imageNames[typeIndex]).toString();
        ImageArchive archive;
        if (GameCanvas.coArchive != null && GameCanvas.coArchive.findEntry(new StringBuffer().append(imagePath).append(".png").toString()) >= 0) {
            archive = GameCanvas.coArchive;
        }
        else {
            archive = GameCanvas.pack;
        }
        // Only kinds 10 to 14 get an image. Any other kind keeps images null and zero frame sizes,
        // and draw paints nothing for it.
        switch (this.kind) {
            case 14:
            case 13:
            case 12:
            case 11:
            case 10:
                images = new Image[1];
                images[0] = GameCanvas.getCachedImage(null, new StringBuffer().append(imagePath).append(".png").toString());
                // Cells are equal slices of the strip, so a 120-pixel image with columns 4 gives
                // 30-pixel cells. columns must be nonzero here.
                frameWidth = images[0].getWidth() / columns;
                frameHeight = images[0].getHeight();
                if (this.kind == 11) {
                    frameHeight = 20;
                }
                break;
        }
        reset();
    }

    private int readStat() {
        // Two bytes form an unsigned big-endian value: 0x01 then 0x2C gives 300. Masking with 255
        // keeps a negative byte from sign-extending.
        byte a = GameCanvas.stats[readPos++];
        byte b = GameCanvas.stats[readPos++];
        return (a & 255) << 8 | b & 255;
    }

    public void reset() {
        frameIndexC = 0;
        frameIndexB = 0;
        offsetY = 0;
        offsetX = 0;
        needsRedraw = true;
    }

    public void draw(Graphics g, int x, int y) {
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        switch (kind) {
            case 14:
                g.setClip(drawX, drawY, frameWidth, frameHeight);
                // The whole strip is shifted left by cell index times cell width, so the wanted
                // cell falls under the clip. frameIndex 5 with columns 4 shows cell 1. The clip
                // stays set after return.
                g.drawImage(images[0], drawX - frameIndex % columns * frameWidth, drawY, 0);
                break;
            case 13:
                g.setClip(drawX, drawY, frameWidth, frameHeight);
                g.drawImage(images[0], drawX - scrollPos % columns * frameWidth, drawY, 0);
                // tick reaches 3 on the third draw, resets and moves scrollPos one cell, so the
                // strip steps once every three draws.
                ++tick;
                if (tick > 2) {
                    tick = 0;
                    ++scrollPos;
                }
                break;
            case 12:
                g.setClip(drawX, drawY + 11, frameWidth, frameHeight);
                g.drawImage(images[0], drawX - scrollPos % columns * frameWidth, drawY + 11, 0);
                ++tick;
                if (tick > 2) {
                    tick = 0;
                    ++scrollPos;
                }
                break;
            case 11:
                // The clip is 163 pixels tall here, while frameHeight is 20 for this kind.
                g.setClip(drawX, drawY, frameWidth, 163);
                g.drawImage(images[0], drawX - frameIndex % columns * frameWidth, drawY, 0);
                break;
            case 10:
                g.setClip(drawX, drawY, frameWidth, frameHeight);
                g.drawImage(images[0], drawX - frameIndex % columns * frameWidth, drawY, 0);
                break;
        }
    }
}
