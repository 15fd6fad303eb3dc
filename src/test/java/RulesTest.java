/*
 * Checks the rules that menu and play rest on, calling RecordManager, ResourceManager and
 * BrickGameCanvas directly. It covers how high-score rows are inserted and dropped, how lives are
 * kept per level, how map files are read and padded, how PLTE chunks are recoloured with a valid
 * CRC, how text wraps, how paddle hits set the direction, how cells break, how items change the
 * ball and paddle, and how effects are spaced. Tests that need the emulator's display or record
 * store start through Phone. One map check loads ResourceManager in an isolated class loader so
 * that it reads a different map file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The rules the jobs rest on: the record tables, the map and palette formats, text wrapping,
 * the paddle, the cells, the items and the sound.
 */
public class RulesTest {
    @Test
    public void highScoreTakesFirstSlotItBeatsTiesStayAheadAndLastPairDrops() {
        RecordManager records = Phone.onMenu().records;
        // Nine saves into seven rows. Each score goes just before the first row it strictly beats,
        // so level 4's 100 follows level 3's earlier 100. Once the table is full, 10 beats nothing
        // and never enters, and 60 pushes the last row, 20, out.
        int[][] saves = {{3, 100}, {4, 100}, {5, 200}, {1, 50}, {2, 40}, {6, 30}, {0, 20}, {1, 10}, {2, 60}};
        for (int[] save : saves) records.saveHighScore(save[0], save[1]);
        assertArrayEquals(new int[]{5, 200, 3, 100, 4, 100, 2, 60, 1, 50, 2, 40, 6, 30}, records.getHighScores());
        // 35 beats only the last row's 30, so it takes the seventh slot and 30 drops.
        records.saveHighScore(0, 35);
        assertArrayEquals(new int[]{5, 200, 3, 100, 4, 100, 2, 60, 1, 50, 2, 40, 0, 35}, records.getHighScores());
    }

    @Test
    public void livesAreKeptPerLevelAndUnknownLevelsChangeNothing() {
        RecordManager records = Phone.onMenu().records;
        // Lives are level,lives pairs for levels 0..6, defaulting to 5. Saving for level 9 changes
        // no pair, and reading level 9 gives 0.
        records.saveLife(3, 2);
        records.saveLife(9, 1);
        assertEquals(2, records.getLifeByLevel(3));
        assertEquals(5, records.getLifeByLevel(2));
        assertEquals(0, records.getLifeByLevel(9));
        assertArrayEquals(new int[]{0, 5, 1, 5, 2, 5, 3, 2, 4, 5, 5, 5, 6, 5}, records.getLives());
    }

    @Test
    public void mapsAreFoundByLetterIdsAndShortFileLeavesCellsEmpty() throws Exception {
        ResourceManager maps = new ResourceManager();
        // Level 6 stage 4 holds four rows of five cells, and mapStartX is read along with it.
        maps.loadMap(6, 4);
        assertEquals(4, maps.mapData.length);
        assertArrayEquals(new byte[]{1, 2, 1, 4, 2}, maps.mapData[0]);
        assertEquals(3, maps.mapStartX);

        // A one-line map file is written to a temporary directory.
        Path dir = Files.createTempDirectory("map");
        Files.write(dir.resolve("bricks.map"), ">011001>15223124".getBytes());
        URL[] path = {dir.toUri().toURL(), codeOf(ResourceManager.class), codeOf(Image.class)};
        // The loader has no parent and lists the temporary directory first, so this
        // ResourceManager finds that bricks.map, with the game's and the emulator's classes after
        // it. Stage 1 of the file fills only three cells, and the rest of the 2x5 grid stays 0.
        try (URLClassLoader loader = new URLClassLoader(path, null)) {
            Class<?> type = loader.loadClass("ResourceManager");
            Object shortMaps = type.getConstructor().newInstance();
            type.getMethod("loadMap", int.class, int.class).invoke(shortMaps, 0, 1);
            assertArrayEquals(new byte[][]{{1, 2, 4, 0, 0}, {0, 0, 0, 0, 0}}, (byte[][]) type.getField("mapData").get(shortMaps));
            assertEquals(2, type.getField("mapStartX").get(shortMaps));
        }
    }

    /**
     * The jar or directory a class was loaded from, used to rebuild a class path for the isolated
     * loader.
     */
    private static URL codeOf(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    @Test
    public void paletteRewriteChangesOnlyEntriesWithZeroChannelAndKeepsCrcValid() {
        // The CRC table is built before any patch, so that the rewritten CRC can be computed.
        ResourceManager assets = new ResourceManager();
        assets.initCrcTable();
        // Each row is a mode followed by the expected first entry; the input first entry is (0, 0,
        // 128). For example, mode 6 gives (84, 0, 128), and mode 9 leaves it unchanged. The second
        // entry, (10, 20, 30), has no zero channel and stays as it is.
        int[][] expected = {{0, 128, 0, 0}, {6, 84, 0, 128}, {9, 0, 0, 128}};
        for (int[] mode : expected) {
            byte[] chunk = {0, 0, 0, 6, 'P', 'L', 'T', 'E', 0, 0, (byte) 128, 10, 20, 30, 0, 0, 0, 0};
            assets.patchPngData(mode[0], chunk);
            assertEquals(mode[1], chunk[8] & 0xFF);
            assertEquals(mode[2], chunk[9] & 0xFF);
            assertEquals(mode[3], chunk[10] & 0xFF);
            assertArrayEquals(new byte[]{10, 20, 30}, new byte[]{chunk[11], chunk[12], chunk[13]});
            // The CRC covers the type and the data, 4 + 6 = 10 bytes from offset 4, and is stored
            // big-endian right after them.
            CRC32 crc = new CRC32();
            crc.update(chunk, 4, 10);
            assertEquals(crc.getValue(), ((chunk[14] & 0xFFL) << 24) | ((chunk[15] & 0xFF) << 16) | ((chunk[16] & 0xFF) << 8) | (chunk[17] & 0xFF));
        }
        // 128 entries: the length 384 takes two bytes, and its low byte 0x80 is negative as a byte.
        byte[] big = new byte[396];
        // The length 0x0180 is 384 bytes, that is 128 entries of 3. The last entry is at 389..391,
        // and the CRC spans 4 + 384 = 388 bytes from offset 4 and sits at 392..395.
        System.arraycopy(new byte[]{0, 0, 1, (byte) 128, 'P', 'L', 'T', 'E'}, 0, big, 0, 8);
        big[391] = (byte) 128;
        assets.patchPngData(0, big);
        assertEquals(128, big[389] & 0xFF);
        CRC32 crc = new CRC32();
        crc.update(big, 4, 388);
        assertEquals(crc.getValue(), ByteBuffer.wrap(big, 392, 4).getInt() & 0xFFFFFFFFL);
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndWidth() {
        // Starting the phone gives Font.getFont a device to measure on.
        Phone.onMenu();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int three = font.stringWidth("aaa");
        // At a width of three 'a's, five wrap into 3 + 2. CR LF and LF each end a line, the blank
        // line between them is kept, and the trailing LF adds none. A width of 1 still puts one
        // character on each line, and empty text gives no lines.
        assertArrayEquals(new String[]{"aaa", "aa"}, BrickGameCanvas.wrapText("aaaaa", font, three));
        assertArrayEquals(new String[]{"ab", "", "cd"}, BrickGameCanvas.wrapText("ab\r\n\ncd\n", font, three));
        assertArrayEquals(new String[]{"a", "b"}, BrickGameCanvas.wrapText("ab", font, 1));
        assertEquals(0, BrickGameCanvas.wrapText("", font, three).length);
    }

    @Test
    public void paddleZonesSendBallOutwardAndLoweringHitsLowerTheMap() {
        Phone phone = Phone.inPlay();
        // Each pair gives the ball's centre offset from the paddle at x 50 and the direction the
        // ball leaves in. With a ball 9 wide, its x is 50 + offset - 4. The left edge gives 5, the
        // directions count down across the paddle, and offsets from 45 onward give 0.
        int[][] centreToDirection = {{5, 5}, {15, 4}, {22, 3}, {28, 2}, {35, 1}, {45, 0}, {52, 0}};
        for (int[] c : centreToDirection) {
            phone.placeBall(50 + c[0] - 4, 152, 8);
            assertEquals(1, ((Number) phone.call("checkPaddleHit", phone.ball(), (byte) 2)).intValue());
            assertEquals("centre " + c[0], c[1], phone.ball().direction);
        }
        // At x 120 the ball lies past the paddle's right edge at 50 + 53, so the call returns 0
        // and no hit is made.
        phone.placeBall(120, 152, 8);
        assertEquals(0, ((Number) phone.call("checkPaddleHit", phone.ball(), (byte) 2)).intValue());

        // While mapLowering is true, a paddle hit moves mapStartY down by one. With it false, two
        // more hits bring mapStartY back to where it started.
        int top = phone.assets().mapStartY;
        phone.set("mapLowering", true);
        phone.placeBall(70, 152, 8);
        phone.call("checkPaddleHit", phone.ball(), (byte) 2);
        assertEquals(top + 1, phone.assets().mapStartY);
        phone.set("mapLowering", false);
        phone.call("checkPaddleHit", phone.ball(), (byte) 2);
        phone.call("checkPaddleHit", phone.ball(), (byte) 2);
        assertEquals(top, phone.assets().mapStartY);
    }

    @Test
    public void cellsBreakByKindAndStageWaitsForFallingItems() {
        Phone phone = Phone.inPlay();
        phone.press(Phone.FIRE);
        phone.ball().steps = 0;
        // Of the kinds 1..4 in a one-row map, three count as targets. Kind 3, which never changes
        // below, is the one left out.
        phone.assets().mapData = new byte[][]{{1, 2, 3, 4}};
        phone.set("remainingTargets", phone.call("countTargets"));
        assertEquals(3, phone.num("remainingTargets"));
        // Kind 2 takes three hits, showing 5, then 6, then 0, while kind 3 stays 3 every time.
        for (int shown : new int[]{5, 6, 0}) {
            phone.call("breakCell", 0, 1);
            phone.call("breakCell", 0, 2);
            phone.tick();
            assertEquals(shown, phone.assets().mapData[0][1]);
            assertEquals(3, phone.assets().mapData[0][2]);
        }
        assertEquals(2, phone.num("remainingTargets"));
        // The paddle moves to 0, away from the cells, so the item dropped by a break keeps falling
        // in fallingItems.
        phone.set("paddleX", 0);
        phone.call("breakCell", 0, 0);
        phone.call("breakCell", 0, 3);
        phone.tick();
        assertEquals(0, phone.assets().mapData[0][0]);
        assertEquals(1, ((Vector<?>) phone.get("fallingItems")).size());
        assertEquals(8 * 3 + 66 * 5, phone.num("score"));
        assertEquals(0, phone.num("remainingTargets"));
        // No targets remain, yet the stage waits while an item falls, and clears only once it has
        // gone.
        phone.tick(20);
        assertEquals("stage waits while an item falls", Phone.GAME, phone.state());
        phone.tickUntil(() -> phone.state() != Phone.GAME);
        assertEquals(Phone.STAGE_CLEAR, phone.state());
    }

    @Test
    public void itemEffectsStayWithinLimitsAndRevertToDifficultyBase() {
        Phone phone = Phone.inPlay();
        phone.press(Phone.FIRE);
        GameData ball = phone.ball();
        // Two grow items stop the size at 12, moving x left by 1 to keep the ball centred. One
        // revert goes straight back to the base size 9 and the first x.
        int x = ball.x;
        item(phone, 2, true);
        item(phone, 2, true);
        assertEquals(12, ball.size);
        assertEquals("centre kept", x - 1, ball.x);
        item(phone, 2, false);
        assertEquals(9, ball.size);
        assertEquals(x, ball.x);
        // A slow item floors steps at 2 and a fast item lifts them to 12; each revert restores the
        // base 6.
        item(phone, 8, true);
        assertEquals("floor at difficulty 1", 2, ball.steps);
        item(phone, 8, false);
        assertEquals(6, ball.steps);
        item(phone, 9, true);
        assertEquals(12, ball.steps);
        item(phone, 9, false);
        assertEquals(6, ball.steps);

        // Widening at paddleX 101 moves the paddle to 91, so its right edge stays at 154 (101 + 53
        // = 91 + 63).
        phone.set("paddleX", 101);
        item(phone, 6, true);
        assertEquals(91, phone.num("paddleX"));
        assertEquals(63, phone.num("paddleWidth"));
        // Three shrinks take the width from 63 to 33, 10 each time. A revert adds 10 back rather
        // than resetting.
        item(phone, 7, true);
        item(phone, 7, true);
        item(phone, 7, true);
        assertEquals(33, phone.num("paddleWidth"));
        item(phone, 7, false);
        assertEquals(43, phone.num("paddleWidth"));
        // A life item at 99 lives leaves them at 99.
        phone.set("lives", 99);
        item(phone, 0, true);
        assertEquals(99, phone.num("lives"));

        // A multi-ball item fills slot 2 with a ball at the base speed 6 and size 9.
        item(phone, 10, true);
        GameData[] balls = (GameData[]) phone.get("pieces");
        assertEquals(6, balls[2].steps);
        assertEquals(9, balls[2].size);
        // Item 5 empties slots 0 and 1. Lives still read 99 right away, because the loss comes
        // later from the countdown on the empty slot.
        item(phone, 5, true);
        assertNull(balls[0]);
        assertNull(balls[1]);
        assertEquals("the empty-slot countdown takes the life", 99, phone.num("lives"));
    }

    /**
     * Builds a bare Sprite of the given type and applies or reverts its effect directly, with no
     * catch or timer involved.
     */
    private static void item(Phone phone, int type, boolean caught) {
        Sprite item = new Sprite();
        item.type = (byte) type;
        phone.call(caught ? "applyItemEffect" : "revertItemEffect", item);
    }

    @Test
    public void effectsSoundOneAtATimeAtLeast160MsApart() throws Exception {
        ResourceManager assets = Phone.onMenu().assets();
        Player[] effects = assets.soundEffects;
        Field last = ResourceManager.class.getDeclaredField("lastSoundTime");
        last.setAccessible(true);
        assets.playSound(0);
        // lastSoundTime is moved back by hand to set the gap. At 150 ms the request for effect 1
        // is ignored and effect 0 keeps playing.
        last.setLong(assets, System.currentTimeMillis() - 150);
        assets.playSound(1);
        assertEquals(Player.STARTED, effects[0].getState());
        assertEquals(Player.PREFETCHED, effects[1].getState());
        // At 161 ms, effect 1 starts and effect 0 is stopped back to prefetched.
        last.setLong(assets, System.currentTimeMillis() - 161);
        assets.playSound(1);
        assertEquals(Player.PREFETCHED, effects[0].getState());
        assertEquals(Player.STARTED, effects[1].getState());
        // Slot 2 is emptied to check that a missing effect player does not stop another effect
        // from playing.
        effects[2] = null;
        last.setLong(assets, System.currentTimeMillis() - 161);
        assets.playSound(0);
        assertEquals("an effect that failed to load is passed over", Player.STARTED, effects[0].getState());
    }
}
