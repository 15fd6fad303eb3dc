/*
 * Drives the game from a fresh start through every main-menu entry by way of Phone, pressing keys
 * and running timer ticks by hand. Each test then checks the screen state, canvas fields read by
 * reflection, the images and players in the asset holder, and what the record store keeps. Most
 * tests begin from Phone.onMenu, whose stopped timer makes tick counts exact. The exit test
 * instead waits on the real timer. Menu entries are reached by counting UP/DOWN presses from
 * cursor 0, so every test depends on the order of the seven entries.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TimerTask;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs reached from the start and the main menu, played through the keys.
 */
public class MenuJobsTest {
    @Test
    public void startShowsLogosThenLoadsEverythingAndOpensMenuWithMusic() {
        // The timer is stopped at once, so the game stays on the splash screen and its three logo
        // images can be seen before any tick releases them.
        Phone phone = new Phone();
        phone.stopTimer();
        ResourceManager assets = phone.assets();
        assertEquals(Phone.SPLASH, phone.state());
        assertNotNull(assets.logoYdImage);
        assertNotNull(assets.logoSinaImage);
        assertNotNull(assets.logoCoImage);

        // Ticking until the menu appears walks through splash and loading. By then the first logo
        // has been released and the menu, play and help images are present; helpImages[3] is the
        // fourth help page, as the help test's offsets 0..3 show.
        phone.tickUntil(() -> phone.state() == Phone.MENU);
        assertNull(assets.logoYdImage);
        for (Object image : new Object[]{assets.indexImage, assets.optionImage, assets.hscoreImage, assets.aboutImage,
                assets.levelImage, assets.pauseImage, assets.helpImages[3], assets.gameOverImage}) {
            assertNotNull(image);
        }
        // On the menu the music plays while every effect waits prefetched.
        assertEquals(Player.STARTED, assets.bgmPlayer.getState());
        for (Player effect : assets.soundEffects) {
            assertEquals(Player.PREFETCHED, effect.getState());
        }
        // 9 is the subState the menu rests in; the other tests see it come back to 9 when a box
        // closes.
        assertEquals(9, phone.num("subState"));
    }

    @Test
    public void menuCursorWrapsBothWaysAndMarkerBobs() {
        Phone phone = Phone.onMenu();
        // From cursor 0, UP wraps to 6, the last of seven entries, and DOWN wraps back to 0.
        phone.press(Phone.UP);
        assertEquals(6, phone.num("menuCursor"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.num("menuCursor"));

        // From here the marker keeps its value for eight ticks and changes on the ninth.
        Object blink = phone.get("blinkOn");
        phone.tick(8);
        assertEquals(blink, phone.get("blinkOn"));
        phone.tick();
        assertNotEquals(blink, phone.get("blinkOn"));
    }

    @Test
    public void newGameOpensMapOrAsksBeforeClearingProgress() {
        Phone phone = Phone.onMenu();
        // With no saved progress, New Game goes straight to the map at level 0, and RIGHT_SOFT
        // leaves it again.
        phone.press(Phone.SELECT);
        assertEquals(Phone.LEVEL_MAP, phone.state());
        assertEquals(0, phone.num("currentLevel"));
        phone.press(Phone.RIGHT_SOFT);

        // Once progress past level 0 exists, New Game stays on the menu with a confirmation box in
        // subState 0. RIGHT_SOFT declines it, and the saved maximum stays 2.
        phone.records.saveMaxLevel(2);
        phone.records.saveLife(2, 1);
        phone.press(Phone.SELECT);
        assertEquals(Phone.MENU, phone.state());
        assertEquals(0, phone.num("subState"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(9, phone.num("subState"));
        assertEquals(2, phone.records.getMaxLevel());

        // The first SELECT reopens the box and the second confirms it. Progress goes back to level
        // 0, and level 2's saved lives return to the default 5.
        phone.press(Phone.SELECT, Phone.SELECT);
        assertEquals(Phone.LEVEL_MAP, phone.state());
        assertEquals(0, phone.num("currentLevel"));
        assertEquals(0, phone.records.getMaxLevel());
        assertEquals(5, phone.records.getLifeByLevel(2));
    }

    @Test
    public void continueShowsNoRecordForTenTicksOrOpensFurthestLevel() {
        Phone phone = Phone.onMenu();
        // Continue is one DOWN from cursor 0. With no record it shows a box in subState 1 for
        // exactly ten ticks: nine ticks still show 1, and the tenth returns to 9.
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(1, phone.num("subState"));
        phone.tick(9);
        assertEquals(1, phone.num("subState"));
        phone.tick();
        assertEquals(9, phone.num("subState"));
        assertEquals(Phone.MENU, phone.state());

        // With a saved maximum of 3, the same entry opens the map at level 3.
        phone.records.saveMaxLevel(3);
        phone.press(Phone.SELECT);
        assertEquals(Phone.LEVEL_MAP, phone.state());
        assertEquals(3, phone.num("currentLevel"));
    }

    @Test
    public void optionsApplyAndSaveDifficultyAndSound() {
        Phone phone = Phone.onMenu();
        ResourceManager assets = phone.assets();
        // Options is two DOWNs from cursor 0. Opening it puts the cursor on row 1 and halts the
        // music, leaving it prefetched.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(Phone.OPTIONS, phone.state());
        assertEquals(1, phone.num("menuCursor"));
        assertEquals(Player.PREFETCHED, assets.bgmPlayer.getState());

        // Row 2 sets difficulty 2, which is saved at once, and shows a box in subState 2.
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(2, phone.num("subState"));
        assertEquals(2, phone.records.getDiff());
        // While the box shows, the cursor still moves on to row 4, which the SELECT after the box
        // then uses. subState stays 2 until eleven ticks have passed.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals("box still shown", 2, phone.num("subState"));
        phone.tick(11);
        assertEquals(9, phone.num("subState"));

        // Row 4 turns sound off. The setting is saved, and the music and effect players are
        // released, so they read null.
        phone.press(Phone.SELECT);
        assertFalse(phone.records.isSoundOn());
        assertNull(assets.bgmPlayer);
        assertNull(assets.soundEffects[0]);
        phone.tick(11);
        // UP to row 3 turns sound on again. The effect players are rebuilt and the difficulty is
        // left as it was.
        phone.press(Phone.UP, Phone.SELECT);
        assertTrue(phone.records.isSoundOn());
        assertEquals(2, phone.records.getDiff());
        assertNotNull(assets.soundEffects[2]);

        // Leaving options returns to the menu with the cursor still on Options (2) and restarts
        // the music.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.MENU, phone.state());
        assertEquals(2, phone.num("menuCursor"));
        assertEquals(Player.STARTED, assets.bgmPlayer.getState());
    }

    @Test
    public void helpTurnsPagesWithinFourAndReturns() {
        Phone phone = Phone.onMenu();
        // Help is four UPs from 0 (6, 5, 4, 3), so it is entry 3.
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals(Phone.HELP, phone.state());
        // Pages stay within 0..3: LEFT on page 0 and the fourth RIGHT on page 3 change nothing.
        phone.press(Phone.LEFT);
        assertEquals(0, phone.num("scrollOffset"));
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, phone.num("scrollOffset"));
        phone.press(Phone.LEFT);
        assertEquals(2, phone.num("scrollOffset"));
        // Going back to the menu resets the page to 0.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.MENU, phone.state());
        assertEquals(0, phone.num("scrollOffset"));
    }

    @Test
    public void highScoresShowStoredRowsBestFirst() {
        Phone phone = Phone.onMenu();
        // Rows are level,score pairs. The two saves put 700 for level 0 ahead of 500 for level 2.
        // The remaining five rows keep their level numbers with zero scores, and the last two
        // default rows drop out.
        phone.records.saveHighScore(2, 500);
        phone.records.saveHighScore(0, 700);
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals(Phone.HIGH_SCORES, phone.state());
        // The pending repaint of the scores screen is run before the table is compared.
        phone.canvas.serviceRepaints();
        assertArrayEquals(new int[]{0, 700, 2, 500, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0}, phone.records.getHighScores());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.MENU, phone.state());
    }

    @Test
    public void aboutOpensAndReturns() {
        Phone phone = Phone.onMenu();
        phone.press(Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals(Phone.ABOUT, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.MENU, phone.state());
    }

    @Test
    public void exitStopsSoundAndTimerAndDestroysMidlet() {
        // The canvas's own timer is left running here. The cancel below can then return false only
        // because exit already cancelled the task, not because the test stopped it.
        Phone phone = new Phone();
        Phone.waitFor(() -> phone.state() == Phone.MENU);
        ResourceManager assets = phone.assets();
        Player music = assets.bgmPlayer;
        Player effect = assets.soundEffects[1];
        // Exit is one UP from cursor 0, the last entry.
        phone.press(Phone.UP, Phone.SELECT);

        // TimerTask.cancel returns false when the task was already cancelled or has already run
        // its one time.
        assertFalse("tick task still scheduled", ((TimerTask) phone.get("tickTask")).cancel());
        assertEquals(Player.CLOSED, music.getState());
        assertEquals(Player.CLOSED, effect.getState());
        assertNull(assets.bgmPlayer);
        // Once destroyed, the midlet no longer has a context in the emulator's bridge.
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }

    @Test
    public void optionsHighScoresLivesAndProgressSurviveRestart() {
        // Picks difficulty 2 in options and waits out its box. Then two DOWNs reach row 4, sound
        // is turned off, and RIGHT_SOFT leaves options.
        Phone phone = Phone.onMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        phone.tick(11);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.RIGHT_SOFT);
        phone.records.saveMaxLevel(1);
        phone.records.saveLife(1, 2);
        phone.records.saveHighScore(0, 300);

        // restart builds a new canvas on the same midlet and record store, so only what was saved
        // can carry over.
        Phone again = phone.restart();
        assertEquals(2, again.num("difficulty"));
        assertEquals(false, again.get("soundOn"));
        assertNull(again.assets().bgmPlayer);
        assertEquals(300, again.records.getHighScores()[1]);
        // Continue opens level 1, the saved maximum, and SELECT starts it with the two lives saved
        // for that level.
        again.press(Phone.DOWN, Phone.SELECT, Phone.SELECT);
        assertEquals(Phone.GAME, again.state());
        assertEquals(1, again.num("currentLevel"));
        assertEquals(2, again.num("lives"));
    }
}
