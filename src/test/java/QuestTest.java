/*
 * Plays quests as the man by talking to NPCs in the emulated game. One game runs for the whole
 * class, so each test starts the quest it needs and places the hero beside the NPC it talks to.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuestTest {
    @BeforeClass
    public static void startAsMan() throws Exception {
        Game.start(Canvas.KEY_NUM1);
    }

    static int questId() throws Exception {
        // questId is a byte field, so reflection returns it boxed as Byte.
        return ((Byte) Game.get(Game.get("GameCanvas", "quest"), "questId")).intValue();
    }

    static Object marker() throws Exception {
        return Game.get("GameCanvas", "markerState");
    }

    // FIRE beside an NPC: returns the dialog's lines joined, and closes it with the next key
    static String talk() throws Exception {
        Game.press(Game.keyCode(Canvas.FIRE));
        String[] lines = (String[]) Game.get("GameCanvas", "dialogLines");
        // Any key closes the dialog; a second FIRE is used.
        Game.press(Game.keyCode(Canvas.FIRE));
        assertNull(Game.get("GameCanvas", "dialogLines"));
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    static String line(int quest, int npc) throws Exception {
        // Line breaks are removed because talk joins wrapped lines without separators.
        return ((String[]) Game.get(Game.call("QuestData", "<init>", quest), "dialogs"))[npc].replace("\n", "");
    }

    @Test
    public void talkReachTheTargetTurnInAndTheNextQuestIsCurrent() throws Exception {
        Game.placeHero(60, 120, 1);
        // Quest 1 has target 0, so NPC 0 turns it in on the first talk.
        Game.call("GameCanvas", "startQuest", 1);
        assertEquals(0, Game.getInt(marker(), "target"));
        Game.walkUntil(Canvas.LEFT, () -> Game.getInt(Game.hero, "offsetX") <= 17);
        Game.walkUntil(Canvas.UP, () -> Game.getInt(Game.hero, "offsetY") <= 42);
        String quest1 = line(1, 0);
        assertEquals(quest1, talk());
        // Quest 2 needs one drop and flags NPC 9.
        assertEquals(2, questId());
        assertEquals(1, Game.getInt(marker(), "target"));
        assertTrue(((boolean[]) Game.get(marker(), "npcMarked"))[9]);

        Object enemy = Game.get("GameCanvas", "enemy");
        // One hit kills the enemy, and walking left collects its drop, raising current to 1.
        Game.set(enemy, "health", 1);
        CombatTest.strike(enemy);
        Game.walkUntil(Canvas.LEFT, () -> Game.getInt(marker(), "current") == 1);
        Game.placeHero(160, 30, 1);
        assertEquals(line(2, 9), talk());
        assertEquals(3, questId());
        // The new quest starts counting from 0 toward 3, with NPC 4 flagged.
        assertEquals(0, Game.getInt(marker(), "current"));
        assertEquals(3, Game.getInt(marker(), "target"));
        assertTrue(((boolean[]) Game.get(marker(), "npcMarked"))[4]);
    }

    @Test
    public void anNpcWithoutALineOfTheQuestSaysTheFallback() throws Exception {
        Game.call("GameCanvas", "startQuest", 2);
        Game.placeHero(27, 30, 1);
        assertEquals(line(2, 10), talk());
        assertEquals(2, questId());
    }

    @Test
    public void afterQuestTenNoNpcIsFlagged() throws Exception {
        Game.call("GameCanvas", "startQuest", 10);
        // With current at 1 the turn-in runs, which clears every flag instead of starting an
        // eleventh quest.
        Game.set(marker(), "current", 1);
        Game.placeHero(145, 30, 1);
        assertEquals(line(10, 8), talk());
        assertArrayEquals(new boolean[10], (boolean[]) Game.get(marker(), "npcMarked"));
        // With no NPC flagged, a further talk leaves the quest at 10.
        talk();
        assertEquals(10, questId());
    }
}
