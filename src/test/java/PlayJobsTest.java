/*
 * Plays the level map and the game screen through Phone: choosing levels, moving the paddle,
 * launching the ball, catching items, losing balls and lives, clearing stages and levels, pausing
 * and quitting, and the sounds of hits. Most tests start from Phone.inPlay and press FIRE. They
 * then set fields such as score, lives, stage or remainingTargets by reflection and count ticks to
 * the moment the game reacts, so the tick counts in the asserts are exact delays. Maps are
 * compared against a fresh ResourceManager that loads the same level and stage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The jobs of the level map and of play, through the keys and the game's own tick.
 */
public class PlayJobsTest {
    /**
     * Loads the given level and stage into its own ResourceManager, giving the map the game should
     * show.
     */
    private static byte[][] map(int level, int stage) {
        ResourceManager maps = new ResourceManager();
        maps.loadMap(level, stage);
        return maps.mapData;
    }

    @Test
    public void levelMapChoosesUnlockedLevelsScrollsTextAndStartsLevel() {
        Phone phone = Phone.onMenu();
        // With level 2 unlocked, Continue opens the map at level 2, and RIGHT cannot go past it.
        phone.records.saveMaxLevel(2);
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(Phone.LEVEL_MAP, phone.state());
        phone.press(Phone.RIGHT);
        assertEquals(2, phone.num("currentLevel"));
        // Each DOWN scrolls the intro by one line. The offset stops at lineCount - 2, and never
        // goes below 0. For example, 5 lines allow min(2, 3) = 2, 3 lines allow 1, and 1 line
        // gives max(0, -1) = 0.
        phone.press(Phone.LEFT, Phone.DOWN, Phone.DOWN);
        assertEquals(1, phone.num("currentLevel"));
        // Two lines show at once; how many the intro wraps to depends on the machine's fonts.
        assertEquals(Math.max(0, Math.min(2, phone.num("lineCount") - 2)), phone.num("scrollOffset"));
        // UP scrolls back one line. Changing level resets the scroll to 0, and LEFT stops at level
        // 0.
        phone.press(Phone.UP, Phone.LEFT, Phone.LEFT);
        assertEquals(0, phone.num("currentLevel"));
        assertEquals(0, phone.num("scrollOffset"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.MENU, phone.state());

        // Continue lands on level 2 again, LEFT moves to level 1, and SELECT starts it on stage 0.
        phone.press(Phone.DOWN, Phone.SELECT, Phone.LEFT, Phone.SELECT);
        assertEquals(Phone.GAME, phone.state());
        assertArrayEquals(map(1, 0), phone.assets().mapData);
    }

    @Test
    public void paddleMovesWhileHeldAndLaunchedBallBreaksCellsOnRecolouredField() {
        Phone phone = Phone.inPlay();
        assertEquals("level 1 turns the dark blue field red", 0xFF800000, pixel(phone));
        // Two ticks with RIGHT held bring the paddle to 64. The ball stays centred on it: 64 +
        // 53/2 - 9/2 = 86, using the default paddle width 53 and ball size 9 seen in the other
        // tests.
        phone.canvas.keyPressed(Phone.RIGHT);
        phone.tick(2);
        assertEquals(64, phone.num("paddleX"));
        assertEquals("ball rides on the paddle", 64 + 26 - 4, phone.ball().x);
        // Once released, a further tick leaves the paddle where it stopped.
        phone.canvas.keyReleased(Phone.RIGHT);
        phone.tick();
        assertEquals(64, phone.num("paddleX"));

        // Launching gives the ball 6 steps, the base speed that speed items revert to.
        phone.press(Phone.FIRE);
        assertEquals(6, phone.ball().steps);
        int targets = phone.num("remainingTargets");
        // The first cell broken adds 66 and leaves one target fewer.
        phone.tickUntil(() -> phone.num("score") > 0);
        assertEquals(66, phone.num("score"));
        assertEquals(targets - 1, phone.num("remainingTargets"));
    }

    /**
     * Reads the ARGB pixel at (0, 0) of the background image. A 1x1 region with scan length 1
     * fills exactly one int.
     */
    private static int pixel(Phone phone) {
        int[] rgb = new int[1];
        phone.assets().backgroundImage.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    @Test
    public void caughtItemScoresAndTimedEffectWarnsThenReverts() {
        Phone phone = Phone.inPlay();
        // Zero steps holds the launched ball still. spawnItem then drops type 6 at (20, 130), and
        // the next tick catches it on the paddle.
        phone.press(Phone.FIRE);
        phone.ball().steps = 0;
        phone.call("spawnItem", 20, 130, (byte) 6);
        phone.tick();
        // The catch scores 88 and widens the paddle from 53 to 63.
        assertEquals(88, phone.num("score"));
        assertEquals(63, phone.num("paddleWidth"));
        // Counting the catching tick as 1, the warning level drops from 4 to 2 on tick 333. The
        // width returns to 53 on tick 370, 37 ticks later, and the warning level goes back to 4.
        phone.tick(331);
        assertEquals(4, phone.num("warningLevel"));
        phone.tick();
        assertEquals(2, phone.num("warningLevel"));
        phone.tick(36);
        assertEquals(63, phone.num("paddleWidth"));
        phone.tick();
        assertEquals(53, phone.num("paddleWidth"));
        assertEquals(4, phone.num("warningLevel"));
    }

    @Test
    public void lostBallCostsLifeFiveTicksLaterAndRestartsOnPaddle() {
        Phone phone = Phone.inPlay();
        phone.press(Phone.FIRE);
        // From (140, 158) in direction 8, the falling direction the paddle tests use, the ball
        // leaves on the next tick and slot 0 empties.
        phone.placeBall(140, 158, 8);
        phone.tick();
        assertNull(phone.ball());
        // Counting the tick that loses the ball as 1, the life is taken on tick 5. The new ball
        // sits unlaunched on the paddle at y 150.
        phone.tick(3);
        assertEquals(5, phone.num("lives"));
        phone.tick();
        assertEquals(4, phone.num("lives"));
        assertEquals(150, phone.ball().y);
        assertFalse((Boolean) phone.get("launched"));
        assertEquals(Phone.GAME, phone.state());
    }

    @Test
    public void clearedStageShowsMessageThenNextStageKeepingScoreAndLives() {
        Phone phone = Phone.inPlay();
        phone.press(Phone.FIRE);
        // With the ball frozen and no targets left, five ticks still show GAME, and the sixth
        // shows STAGE_CLEAR.
        phone.ball().steps = 0;
        phone.set("score", 500);
        phone.set("lives", 3);
        phone.set("remainingTargets", 0);
        phone.tick(5);
        assertEquals(Phone.GAME, phone.state());
        phone.tick();
        assertEquals(Phone.STAGE_CLEAR, phone.state());
        // The message lasts sixteen ticks. On the sixteenth, level 0's stage 1 map loads, with
        // score and lives carried over.
        phone.tick(15);
        assertEquals(Phone.STAGE_CLEAR, phone.state());
        phone.tick();
        assertEquals(Phone.GAME, phone.state());
        assertEquals(1, phone.num("stage"));
        assertArrayEquals(map(0, 1), phone.assets().mapData);
        assertEquals(500, phone.num("score"));
        assertEquals(3, phone.num("lives"));
    }

    @Test
    public void clearedLevelSavesScoreUnlocksNextWithLivesAndLastLevelEndsGame() {
        Phone phone = Phone.inPlay();
        // Stage 4 is the last one, so clearing it ends level 0. By the time the summary shows, 900
        // is already saved as level 0's row.
        clearLevel(phone, 900, 3);
        phone.tickUntil(() -> phone.state() == Phone.SUMMARY);
        int[] scores = phone.records.getHighScores();
        assertEquals(0, scores[0]);
        assertEquals(900, scores[1]);
        // After the summary the map opens at level 1. It is now unlocked and saved with the 3
        // lives the level ended with, and starting it uses them.
        phone.tickUntil(() -> phone.state() == Phone.LEVEL_MAP);
        assertEquals(1, phone.num("currentLevel"));
        assertEquals(1, phone.records.getMaxLevel());
        assertEquals(3, phone.records.getLifeByLevel(1));
        phone.press(Phone.SELECT);
        assertEquals(3, phone.num("lives"));

        // Leaving the map and forcing level 6 before starting it means the cleared last stage
        // leads to FINAL rather than SUMMARY.
        phone.press(Phone.RIGHT_SOFT);
        phone.set("currentLevel", 6);
        phone.press(Phone.SELECT);
        clearLevel(phone, 100, 1);
        phone.tickUntil(() -> phone.state() != Phone.GAME && phone.state() != Phone.STAGE_CLEAR && phone.state() != Phone.SUMMARY);
        assertEquals(Phone.FINAL, phone.state());
        phone.tickUntil(() -> phone.state() != Phone.FINAL);
        // FINAL passes to the high scores. Row 1's level slot holding 6 shows that 100 was stored
        // under level 6, below level 0's 900.
        assertEquals(Phone.HIGH_SCORES, phone.state());
        phone.canvas.serviceRepaints();
        assertEquals(6, phone.records.getHighScores()[2]);
    }

    /**
     * Launches the ball, freezes it, and sets the counters, so the following ticks clear the
     * level's last stage with the given score and lives.
     */
    private static void clearLevel(Phone phone, int score, int lives) {
        phone.press(Phone.FIRE);
        phone.ball().steps = 0;
        phone.set("stage", 4);
        phone.set("score", score);
        phone.set("lives", lives);
        phone.set("remainingTargets", 0);
    }

    @Test
    public void pauseMenuResumesOpensOptionsAndHelpAndQuitsToMenu() {
        Phone phone = Phone.inPlay();
        // In play SELECT pauses, and RIGHT_SOFT resumes.
        phone.press(Phone.SELECT);
        assertEquals(Phone.PAUSED, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.GAME, phone.state());
        // LEFT_SOFT also pauses. Pause row 1 opens options, and leaving options returns to PAUSED,
        // not the main menu. Row 2 opens help in the same way.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.SELECT);
        assertEquals(Phone.OPTIONS, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.PAUSED, phone.state());
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(Phone.HELP, phone.state());
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals(Phone.GAME, phone.state());

        // hideNotify during play pauses the game and leaves sound on.
        phone.canvas.hideNotify();
        assertEquals(Phone.PAUSED, phone.state());
        assertTrue(phone.records.isSoundOn());
        phone.press(Phone.UP, Phone.SELECT);
        assertEquals(Phone.MENU, phone.state());
        assertNull(phone.assets().mapData);
        assertEquals(Player.STARTED, phone.assets().bgmPlayer.getState());
        // On the main menu, hideNotify instead records sound as off and releases the music player.
        phone.canvas.hideNotify();
        assertFalse(phone.records.isSoundOn());
        assertNull(phone.assets().bgmPlayer);
    }

    @Test
    public void quittingLevelClearsBoardAndPlaysMenuMusic() {
        Phone phone = Phone.inPlay();
        // In play the music is only prefetched. RIGHT_SOFT after launch quits to the map, clearing
        // the board and the ball and starting the music.
        assertEquals(Player.PREFETCHED, phone.assets().bgmPlayer.getState());
        phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals(Phone.LEVEL_MAP, phone.state());
        assertNull(phone.assets().mapData);
        assertNull(phone.ball());
        assertEquals(Player.STARTED, phone.assets().bgmPlayer.getState());
    }

    @Test
    public void lastLifeLostSavesScoreShowsGameOverThenLevelMap() {
        Phone phone = Phone.inPlay();
        phone.press(Phone.FIRE);
        // With 0 lives, losing the ball ends the game. Its score is saved as level 0's row before
        // GAME_OVER shows.
        phone.set("lives", 0);
        phone.set("score", 1234);
        phone.placeBall(140, 158, 8);
        phone.tickUntil(() -> phone.state() != Phone.GAME);
        assertEquals(Phone.GAME_OVER, phone.state());
        assertEquals(1234, phone.records.getHighScores()[1]);
        // Game over lasts 26 ticks; then the map opens with the board cleared.
        phone.tick(25);
        assertEquals(Phone.GAME_OVER, phone.state());
        phone.tick();
        assertEquals(Phone.LEVEL_MAP, phone.state());
        assertNull(phone.assets().mapData);
    }

    @Test
    public void hitsSoundOneEffectAndNothingWhenSoundIsOff() {
        Phone phone = Phone.inPlay();
        phone.press(Phone.FIRE);
        // From (70, 40) in direction 2, the ball reaches a cell on the next tick, scoring 66.
        phone.placeBall(70, 40, 2);
        phone.tick();
        assertEquals(66, phone.num("score"));
        // That hit starts exactly one effect player.
        int playing = 0;
        for (Player effect : phone.assets().soundEffects) {
            if (effect.getState() == Player.STARTED) playing++;
        }
        assertEquals(1, playing);

        // Pause, then row 1 for options. Options opens on row 1, so three DOWNs reach row 4, which
        // turns sound off and releases the effects.
        phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertNull(phone.assets().soundEffects[1]);
        // Once the box has closed, RIGHT_SOFT twice goes back through the pause menu into play.
        // The next hit still scores, but no effect player is rebuilt.
        phone.tick(11);
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(Phone.GAME, phone.state());
        int score = phone.num("score");
        phone.tickUntil(() -> phone.num("score") > score);
        assertNull(phone.assets().soundEffects[1]);
    }
}
