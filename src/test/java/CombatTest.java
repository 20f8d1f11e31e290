/*
 * Plays combat in the emulated game as the woman hero, moving her and reading or writing fields
 * through Game's reflection helpers. One game runs for the whole class, so the enemy, drops and
 * hero position left by one test carry into the next, and each test sets what it depends on.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class CombatTest {
    @BeforeClass
    public static void startAsWoman() throws Exception {
        Game.start(Canvas.KEY_NUM2);
    }

    static Object enemy() throws Exception {
        return Game.get("GameCanvas", "enemy");
    }

    // Puts the hero right of the enemy, facing it with the enemy in reach, and presses FIRE
    static void strike(Object enemy) throws Exception {
        // press holds FIRE for 120 ms, spanning several ticks, but fire still acts once since
        // update clears the pending key.
        Game.placeHero(Game.getInt(enemy, "offsetX") + 24, Game.getInt(enemy, "offsetY") - 40, -1);
        Game.press(Game.keyCode(Canvas.FIRE));
    }

    @Test
    public void theHeroWalksToTheEdgeTurnsAndStops() throws Exception {
        Game.placeHero(60, 120, 1);
        Game.walkUntil(Canvas.RIGHT, () -> Game.getInt(Game.hero, "offsetX") > 140);
        assertEquals(1, Game.getInt(Game.hero, "facing"));
        // A long hold reaches the right bound; a further 300 ms moves nothing, and after release
        // the hero stands (animId 0).
        Game.hold(Game.keyCode(Canvas.RIGHT), 1500);
        int edge = Game.getInt(Game.hero, "offsetX");
        Game.hold(Game.keyCode(Canvas.RIGHT), 300);
        assertEquals(edge, Game.getInt(Game.hero, "offsetX"));
        assertTrue(edge + 10 <= 176);
        assertEquals(0, Game.getInt(Game.hero, "animId"));

        // LEFT is pressed while the hero faces right, so the hero flips and walks (animId 1).
        Game.display().keyPressed(Game.keyCode(Canvas.LEFT));
        Game.waitFor(() -> Game.getInt(Game.hero, "offsetX") < edge);
        assertEquals(-1, Game.getInt(Game.hero, "facing"));
        assertEquals(1, Game.getInt(Game.hero, "animId"));
        // a key pressed while another is held walks on once the other is let go
        int y = Game.getInt(Game.hero, "offsetY");
        Game.display().keyPressed(Game.keyCode(Canvas.DOWN));
        Game.display().keyReleased(Game.keyCode(Canvas.LEFT));
        Game.waitFor(() -> Game.getInt(Game.hero, "offsetY") > y + 4);
        Game.display().keyReleased(Game.keyCode(Canvas.DOWN));
    }

    @Test
    public void enemiesFallToHitsAndLeaveADropToPickUp() throws Exception {
        Game.set("GameCanvas", "enemy", Game.call("GameCanvas", "spawnEnemy", 12));
        Object enemy = enemy();
        int health = Game.getInt(enemy, "health");
        strike(enemy);
        assertEquals(2, Game.getInt(Game.hero, "animId"));
        // 22 - 5 is this hero's attack less the kind-12 enemy's armor, as fire computes it.
        assertEquals(22 - 5, Game.getInt(enemy, "hitNumber"));
        assertEquals(health - 17, Game.getInt(enemy, "health"));
        assertTrue(Game.getInt(enemy, "damageTimer") > 0);
        // The enemy turned toward the hero, who stands on its right.
        assertEquals(1, Game.getInt(enemy, "facing"));
        // Strikes until the enemy is replaced, at most ten times; kind 12 is followed by 13.
        for (int i = 0; i < 10 && enemy() == enemy; i++) {
            strike(enemy);
        }
        assertEquals(13, Game.getInt(enemy(), "kind"));
        Vector drops = (Vector) Game.get("GameCanvas", "drops");
        assertEquals(1, drops.size());
        Object drop = drops.elementAt(0);
        // Walking left passes over the drop until it is picked up; the removed drop's first
        // particle must still be alive.
        Game.walkUntil(Canvas.LEFT, () -> drops.isEmpty());
        Object particle = ((Object[]) Game.get(drop, "particles"))[0];
        assertTrue(Game.getInt(particle, "age") < Game.getInt(particle, "lifetime"));
    }

    @Test
    public void aHitTakesAtLeastOne() throws Exception {
        Object enemy = enemy();
        // Armor far above attack leaves the minimum hit of 1.
        Game.set(enemy, "armor", 1000);
        int health = Game.getInt(enemy, "health");
        strike(enemy);
        assertEquals(health - 1, Game.getInt(enemy, "health"));
        assertEquals(1, Game.getInt(enemy, "hitNumber"));
    }

    @Test
    public void aNewKindLoadsItsOwnImage() throws Exception {
        // Killing kind 14 brings kind 15; the old sprite keeps its 50-pixel-high image while the
        // new one gets its own 44-pixel image.
        Game.set("GameCanvas", "enemy", Game.call("GameCanvas", "spawnEnemy", 14));
        Object enemy = enemy();
        Game.set(enemy, "health", 1);
        strike(enemy);
        assertEquals(15, Game.getInt(enemy(), "kind"));
        assertEquals(50, ((Image) Game.get(enemy, "image")).getHeight());
        assertEquals(44, ((Image) Game.get(enemy(), "image")).getHeight());
    }

    @Test
    public void kind20TakesTheImageOfItsLevel() throws Exception {
        // Scenery entry 2 carries the level field the test varies. Each level is paired with the
        // image kind 20 must show, or null for none, and the level is restored to 35 at the end.
        Object stats = ((Object[]) Game.get("GameCanvas", "characters"))[2];
        int[] levels = {35, 38, 41, 42, 43, 44, 36};
        String[] images = {"/e6.png", "/e6_1.png", "/e6_2.png", "/e6.png", "/e6_1.png", "/e6_2.png", null};
        for (int i = 0; i < levels.length; i++) {
            Game.set(stats, "level", levels[i]);
            Image image = (Image) Game.get(Game.call("GameCanvas", "spawnEnemy", 20), "image");
            if (images[i] == null) {
                assertNull(image);
            }
            else {
                Image expected = Image.createImage(CombatTest.class.getResourceAsStream(images[i]));
                assertEquals(images[i], StartTest.rgb(expected, 0, 0), StartTest.rgb(image, 0, 0));
            }
        }
        Game.set(stats, "level", 35);
    }

    @Test
    public void aSecondEnemyOfAKindGetsTheBonusOfItsLevelToo() throws Exception {
        Object first = Game.call("GameCanvas", "spawnEnemy", 19);
        // Built directly with second argument 1 instead of spawnEnemy's 0, yet it must get the
        // same attack and health.
        Object second = Game.loader.loadClass("CharacterSprite").getConstructor(int.class, int.class).newInstance(19, 1);
        assertEquals(Game.getInt(first, "attack"), Game.getInt(second, "attack"));
        assertEquals(Game.getInt(first, "health"), Game.getInt(second, "health"));
    }
}
