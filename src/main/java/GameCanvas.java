/*
 * Runs a small MIDP game on its own thread. The constructor reads name lists, stat bytes and
 * shared images from /data.pak. After that, run() repeats update, repaint and a 50 ms sleep. Key
 * callbacks only record the latest key and the held game action. update() consumes them under the
 * canvas lock: before the hero is chosen it picks the hero, while a dialog is open it closes the
 * dialog, and otherwise it walks, attacks or talks. Quest progress lives in the static
 * MarkerState: startQuest builds it, collectDrop advances it and talk turns it in.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Animation ids held in a sprite's animId and passed to setAnimation.
     */
    public static final int STAND = 0;
    public static final int WALK = 1;
    public static final int ATTACK = 2;

    public static String[] actorNames;
    public static String[] imageNames;
    public static String[] characterNames;
    public static String[] itemNames;
    public static byte[] stats;
    public static byte[] characterData;
    /**
     * Bytes per record; StartTest expects characterData to hold 2 bytes plus 21 such records.
     */
    public static int recordSize = 30;
    public static ImageArchive coArchive;
    public static ImageArchive pack;
    public static boolean isMan;
    public static Actor[] characters;
    // the enemy image caches, named for the first of /e0.png to /e6.png they hold: enemyImage2 serves e2, e3 and e4
    public static Image enemyImage0;
    public static Image enemyImage1;
    public static Image enemyImage2;
    public static Image enemyImage5;
    public static Image enemyImage6;
    public static MarkerState markerState;
    public static Image doneMarkerSheet;
    public static Image activeMarkerSheet;
    public static Image digitSheet;
    public static Image goldImage;
    public static Image sparkleSheet;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Keyed by entry name alone, so the first archive that supplies a name fixes the image every
     * later lookup of that name returns.
     */
    private static Hashtable imageCache = new Hashtable();

    public static QuestData quest;
    public static CharacterSprite hero;
    public static CharacterSprite[] npcs;
    public static CharacterSprite enemy;
    /**
     * Effects left by defeated enemies. update ages them and tests them against the hero, removing
     * each once finished; paint draws them.
     */
    public static Vector drops = new Vector();
    /**
     * Non-null while a dialog box is open; update then ignores gameplay, and any key press sets
     * this back to null.
     */
    public static String[] dialogLines;
    /**
     * Cleared by GameMIDlet.destroyApp; run() checks it only between ticks.
     */
    public boolean running = true;
    /**
     * Game action of the latest key pressed, cleared only when a key with that same action is
     * released, so the hero keeps moving while it is held.
     */
    private int heldAction;
    /**
     * Holds only the last press since the previous tick, so of two presses within one 50 ms tick
     * only the second acts.
     */
    private int pendingKey;
    private int frameCount;

    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        pack = new ImageArchive("/data.pak");
        // With Integer.MAX_VALUE as the width no line sum can exceed it, so the text splits at
        // line breaks only.
        actorNames = wrapText(pack.getText("/actor.txt"), Integer.MAX_VALUE);
        imageNames = wrapText(pack.getText("/image.txt"), Integer.MAX_VALUE);
        characterNames = wrapText(pack.getText("/character.txt"), Integer.MAX_VALUE);
        itemNames = wrapText(pack.getText("/item.txt"), Integer.MAX_VALUE);
        stats = pack.getUnpackedBytes("/stats.bin");
        characterData = pack.getUnpackedBytes("/chars.bin");
        doneMarkerSheet = getCachedImage(null, "/logo.png");
        activeMarkerSheet = getCachedImage(null, "/background2.png");
        digitSheet = getCachedImage(null, "/digits.png");
        goldImage = getCachedImage(null, "/gold.png");
        sparkleSheet = getCachedImage(null, "/sparkle.png");
        // the scenery Actors, kinds 10 to 14, stand in a row along the top
        characters = new Actor[15];
        // Kinds 0 to 9 are also built, with negative offsets, but paint and update only touch
        // indexes 10 to 14, placed at x 0, 36, 72, 108 and 144.
        for (int i = 0; i < characters.length; i++) {
            characters[i] = new Actor(i, i);
            characters[i].offsetX = (i - 10) * 36;
            characters[i].offsetY = 2;
        }
    }

    /**
     * Big-endian: each byte is masked with 255 to stop sign extension before shifting, e.g. {0, 0,
     * 1, 2} gives 258; b needs at least four bytes.
     */
    public static int bytesToInt(byte[] b) {
        return (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
    }

    /**
     * Prints the error and the path and returns null when the resource cannot be read, so callers
     * must check for null.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append(e).append("  ").append(path).toString());
            return null;
        }
    }

    /**
     * A null archive means the main pack. A null result is not cached, so a missing name is looked
     * up again on every call.
     */
    public static Image getCachedImage(ImageArchive archive, String name) {
        Image image = (Image)imageCache.get(name);
        if (image == null) {
            image = (archive != null ? archive : pack).getImage(name);
            if (image != null) {
                imageCache.put(name, image);
            }
        }
        return image;
    }

    // Splits text at line breaks and wherever a line would grow wider than width
    public static String[] wrapText(String text, int width) {
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int charWidth = font.charWidth(c);
            // A line break ends the line and is dropped. A character that would overflow starts
            // the next line: with 4-pixel characters and width 10, "abc" gives "ab" and then "c".
            // A character wider than width on its own first emits an empty line.
            if (c == '\n' || lineWidth + charWidth > width) {
                lines.addElement(text.substring(start, i));
                start = c == '\n' ? i + 1 : i;
                lineWidth = 0;
            }
            if (c != '\n') {
                lineWidth += charWidth;
            }
        }
        // The remainder is always added, so empty text yields one empty line and a trailing line
        // break yields a trailing empty line.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The sheet holds ten equal cells for 0 to 9. Each character's cell is clipped, and the sheet
     * is shifted left so that digit's cell fills it: with 8-pixel cells, '3' is drawn 24 pixels
     * left of its slot. The text must hold digits only, and the clip is left on the last cell.
     */
    public static void drawDigits(Graphics g, String text, Image sheet, int x, int y) {
        int w = sheet.getWidth() / 10;
        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i) - '0';
            g.setClip(x + i * w, y, w, sheet.getHeight());
            g.drawImage(sheet, x + i * w - digit * w, y, 0);
        }
    }

    public static void collectDrop(byte id) {
        // The id is ignored; current counts up to target and never past it, which talk's equality
        // test relies on.
        if (markerState.current < markerState.target) {
            markerState.current++;
        }
    }

    public static void startQuest(int number) {
        quest = new QuestData(number);
        MarkerState state = new MarkerState();
        // The marker shares the quest's stepFlags array rather than a copy, and current starts at
        // 0.
        state.npcMarked = quest.stepFlags;
        // With no required counts target stays 0, so current already equals it and the flagged NPC
        // turns the quest in on the first talk.
        if (quest.requiredCounts != null) {
            state.target = quest.requiredCounts[0];
        }
        markerState = state;
    }

    private static CharacterSprite spawn(int kind) {
        CharacterSprite sprite = new CharacterSprite(kind, 0);
        // Both the drawn offset and the drag position start at the kind's spawn point.
        sprite.offsetX = sprite.dragX = sprite.spawnX;
        sprite.offsetY = sprite.dragY = sprite.spawnY;
        return sprite;
    }

    // The enemy image caches are shared between kinds: a new kind loads its own
    public static CharacterSprite spawnEnemy(int kind) {
        // All five caches are cleared whatever the kind, so no image of the previous enemy
        // survives in them when the next sprite is built.
        enemyImage0 = null;
        enemyImage1 = null;
        enemyImage2 = null;
        enemyImage5 = null;
        enemyImage6 = null;
        CharacterSprite sprite = spawn(kind);
        // Starts facing right; update turns it toward the hero on the next tick.
        sprite.facing = 1;
        return sprite;
    }

    private void startGame() {
        // Kind 0 is the man and 1 the woman; NPCs take kinds 2 to 11, and kind 12 is the first
        // enemy.
        hero = spawn(isMan ? 0 : 1);
        npcs = new CharacterSprite[10];
        for (int i = 0; i < npcs.length; i++) {
            npcs[i] = spawn(i + 2);
        }
        enemy = spawnEnemy(12);
        startQuest(1);
    }

    /**
     * Synchronized so a press cannot land between update reading pendingKey and clearing it.
     */
    protected synchronized void keyPressed(int keyCode) {
        pendingKey = keyCode;
        heldAction = getGameAction(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Releasing a key whose action was already replaced by a newer press leaves the newer
        // action held.
        if (getGameAction(keyCode) == heldAction) {
            heldAction = 0;
        }
    }

    /**
     * update runs under the canvas lock, and paint takes the same lock. serviceRepaints waits for
     * paint, and the sleep caps the loop at about 20 ticks a second. Interrupts are ignored; only
     * running ends the loop.
     */
    public void run() {
        while (running) {
            synchronized (this) {
                update();
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
        }
    }

    private void update() {
        int key = pendingKey;
        // Taking and clearing the key makes each press act once, however long it is held.
        pendingKey = 0;
        if (hero == null) {
            // Until a hero exists only keys 1 and 2 do anything: 1 picks the man, 2 the woman.
            if (key == KEY_NUM1 || key == KEY_NUM2) {
                isMan = key == KEY_NUM1;
                startGame();
            }
            return;
        }
        if (dialogLines != null) {
            // The key that closes a dialog is used up, and nothing moves on that tick.
            if (key != 0) {
                dialogLines = null;
            }
            return;
        }
        // FIRE acts on the press only; holding it does not repeat.
        if (key != 0 && getGameAction(key) == FIRE) {
            fire();
        }
        // Directions: 1 down, 2 up, 3 right, 4 left, 0 none.
        int dir = 0;
        switch (heldAction) {
            case DOWN:
                dir = 1;
                break;
            case UP:
                dir = 2;
                break;
            case RIGHT:
                dir = 3;
                break;
            case LEFT:
                dir = 4;
                break;
        }
        // The hero flips only when a horizontal key opposes its facing; up and down keep the
        // facing.
        if (dir == 3 && hero.facing < 0 || dir == 4 && hero.facing > 0) {
            hero.flip(dir);
        }
        if (dir != 0) {
            hero.moveWithinBounds(dir, 8, 0, screenWidth - 8, screenHeight, 2);
            // Switching only when not already walking avoids calling setAnimation on every tick
            // the key is held.
            if (hero.animId != WALK) {
                hero.setAnimation(WALK);
            }
        }
        else if (hero.animId == WALK || hero.animId == ATTACK && hero.animDone) {
            hero.setAnimation(STAND);
        }
        hero.updateAnimation();
        // The enemy always faces the hero: a hero to its left gives -1.
        enemy.facing = hero.offsetX < enemy.offsetX ? -1 : 1;
        enemy.updateAnimation();
        // Walks backwards so removeElementAt does not shift the next unvisited drop into the
        // current index.
        for (int i = drops.size() - 1; i >= 0; i--) {
            Effect drop = (Effect)drops.elementAt(i);
            drop.update();
            drop.checkHit(hero);
            if (drop.finished) {
                drops.removeElementAt(i);
            }
        }
        frameCount++;
        for (int i = 10; i < characters.length; i++) {
            // The scenery advances one frame every four ticks: frameCount 9 gives frame 2.
            characters[i].frameIndex = frameCount >> 2;
        }
    }

    // FIRE beside an NPC talks to it; anywhere else it attacks
    private void fire() {
        for (int i = 0; i < npcs.length; i++) {
            CharacterSprite npc = npcs[i];
            // The first NPC in index order wins. It must be in horizontal range, and the two
            // bottom edges (offsetY + height) must be at most 12 pixels apart.
            if (npc.isInRangeX(hero.offsetX, hero.offsetY) && Math.abs(hero.offsetY + hero.height - npc.offsetY - npc.height) <= 12) {
                talk(i);
                return;
            }
        }
        // The attack animation plays even when nothing is hit.
        hero.setAnimation(ATTACK);
        // The test point lies reach pixels ahead of the hero in its facing direction, at hitY
        // below its top.
        if (enemy.isInHitbox(hero.offsetX + hero.facing * hero.reach, hero.offsetY + hero.hitY)) {
            // Armor can only lower a hit to 1: attack 22 against armor 5 deals 17, against armor
            // 1000 it deals 1.
            int damage = Math.max(1, hero.attack - enemy.armor);
            enemy.health -= damage;
            enemy.hitNumber = damage;
            enemy.damageTimer = 20;
            if (enemy.health <= 0) {
                // The gold drop is placed at the defeated enemy's feet and carries its kind.
                drops.addElement(new Effect(goldImage, enemy.offsetX - 10, enemy.offsetY + enemy.height - 16, 0, enemy.kind, 0));
                // Enemies step through kinds 12 to 20 and then wrap: 14 is followed by 15, and 20
                // by 12.
                enemy = spawnEnemy(enemy.kind < 20 ? enemy.kind + 1 : 12);
            }
        }
    }

    // Shows the NPC's line of the current quest; the flagged NPC takes the quest in once its target is met
    private void talk(int npc) {
        // Entry 10 is the fallback line for an NPC with none in this quest.
        String line = quest.dialogs[npc] != null ? quest.dialogs[npc] : quest.dialogs[10];
        // Wrapped to the screen width less 8, to fit the box drawn from x 2 with text at x 4.
        dialogLines = wrapText(line, screenWidth - 8);
        if (markerState.npcMarked[npc] && markerState.current == markerState.target) {
            // Quests 1 to 9 advance to the next one. At quest 10 the marker gets a fresh all-false
            // array, so no NPC can turn in again and the quest stays at 10; quest.stepFlags itself
            // is left unchanged.
            if (quest.questId < 10) {
                startQuest(quest.questId + 1);
            }
            else {
                markerState.npcMarked = new boolean[10];
            }
        }
    }

    /**
     * Holds the lock update uses, so a frame never shows a half-applied tick; drawn back to front:
     * scenery, NPCs, enemy, drops, hero, dialog.
     */
    protected synchronized void paint(Graphics g) {
        // The clip is reset first because drawDigits leaves it narrowed to one cell.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x305828);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // Before the hero is chosen only the choice prompt is drawn.
        if (hero == null) {
            g.drawString("1 - Man", screenWidth / 2, screenHeight / 2 - 20, Graphics.TOP | Graphics.HCENTER);
            g.drawString("2 - Woman", screenWidth / 2, screenHeight / 2 + 4, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        for (int i = 10; i < characters.length; i++) {
            characters[i].draw(g, 0, 0);
        }
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].draw(g, 0, 0);
        }
        enemy.draw(g, 0, 0);
        for (int i = 0; i < drops.size(); i++) {
            ((Effect)drops.elementAt(i)).render(g, 0, 0);
        }
        hero.draw(g, 0, 0);
        if (dialogLines != null) {
            int lineHeight = Font.getDefaultFont().getHeight();
            // The box rises 6 pixels above its lines: two 16-pixel lines put top at screenHeight -
            // 38.
            int top = screenHeight - dialogLines.length * lineHeight - 6;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.fillRect(2, top, screenWidth - 4, screenHeight - top - 2);
            g.setColor(0x000000);
            // drawRect covers width + 1 by height + 1 pixels, so the smaller sizes make the
            // outline meet the filled area's edges.
            g.drawRect(2, top, screenWidth - 5, screenHeight - top - 3);
            for (int i = 0; i < dialogLines.length; i++) {
                g.drawString(dialogLines[i], 4, top + 2 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
