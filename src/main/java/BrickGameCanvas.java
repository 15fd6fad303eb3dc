/*
 * Runs a brick-breaking game on a full-screen canvas as a state machine keyed by screenState. A
 * timer task fires every 80 ms and advances the splash, menu, game and transition screens.
 * keyPressed changes state from the key thread, and paint draws whichever screen is current.
 * During play each tick moves falling items, counts down timed item effects, steps up to three
 * balls against walls, map cells and the paddle, and then handles lost balls, lives and stage
 * completion. A level is five stages loaded from ResourceManager's map data, there are seven
 * levels, and RecordManager keeps progress, lives, options and high scores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field here is shared by the timer thread and the key thread. Only the game-tick branch and
 * keyPressed hold the canvas lock, so other screens rely on each step being a single field write.
 */
public class BrickGameCanvas extends FullCanvas {
// ========== 常量定义 ==========
    private static final byte STATE_SPLASH = 0;
    private static final byte STATE_MENU = 1;
    private static final byte STATE_LEVEL_MAP = 2;
    private static final byte STATE_GAME = 3;
    private static final byte STATE_OPTIONS = 4;
    private static final byte STATE_INSTRUCTIONS = 5;
    private static final byte STATE_ABOUT = 6;
    private static final byte STATE_PAUSED = 7;
    private static final byte STATE_LEVEL_COMPLETE = 8;
    private static final byte STATE_SCORE_SUMMARY = 9;
    private static final byte STATE_FINAL_SPLASH = 10;
    private static final byte STATE_GAME_OVER = 11;
    private static final byte STATE_HIGH_SCORES = 12;
    /**
     * Options rows 0 to 2 choose difficulty 0 to 2 and rows 3 and 4 turn sound on and off; only
     * row 0 has a named constant.
     */
    private static final byte OPTION_DIFFICULTY = 0;

    // 资源管理器
    private ResourceManager assets;
    // 状态栏道具提示图标序号，4 表示不显示
    private byte warningLevel;
    /**
     * Slot 0 holds a ball whenever any ball is in play, because tickGame moves the first remaining
     * ball down into it. Item effects, launch and processItems read pieces[0].
     */
    private GameData[] pieces = new GameData[3];
    // 挡板移动方向：0 左，1 右，2 停止
    private short moveDirection;
    /**
     * Starts at 53 and changes by 10 between 33 and 73; drawPaddle picks its image row only for
     * those five values.
     */
    private byte paddleWidth;
    /**
     * Left edge of the paddle inside a play field 154 pixels wide; the screen draws the field 11
     * pixels to the right.
     */
    private int paddleX;
    /**
     * Items released by broken type-4 cells. Their x and y are relative to the map origin, not the
     * field.
     */
    private Vector fallingItems = new Vector<>();
    /**
     * Set by countTargets and decremented as cells clear. After it reaches 0, checkStageEnd keeps
     * lowering it to count the delay before the stage ends.
     */
    private int remainingTargets;
    private MIDlet midlet;
    /**
     * Tick counter shared by every screen for animations and timeouts; each screen change resets
     * it.
     */
    private int frameCounter;
    /**
     * mapStartY as loaded for the stage; paddle hits never move the map above this row.
     */
    private int savedRow;
    private byte difficulty;
    /**
     * Direction of the menu blinker's bounce, flipped by drawBlinker.
     */
    private boolean blinkOn;
    /**
     * Caught items whose effects may still be timed. processItems counts them down and reverts
     * them.
     */
    private Vector hitItems = new Vector<>();
    // 游戏状态
    private short screenState;
    private Timer timer;
    // 实例引用
    private static BrickGameCanvas instance;
    private RecordManager storage;
    // 关卡相关
    private int maxLevel;
    /**
     * Number of wrapped intro-text lines, set while drawing the level map and used by the down key
     * to limit scrollOffset.
     */
    private int lineCount;
    /**
     * Cursor row reused by the main menu (0 to 6), the options screen (0 to 4) and the pause menu
     * (0 to 3).
     */
    private int menuCursor;
    /**
     * Sub-mode of the current screen; 9 means normal input. In the menu, 0 shows the
     * clear-progress prompt and 1 the no-record message. In options, 0 to 4 show the message for
     * the row just chosen.
     */
    private int subState;
    private Random random = new Random(System.currentTimeMillis());
    private TimerTask tickTask;
    // 字体
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Level index 0 to 6; reaching 7 ends the game in nextLevel.
     */
    private int currentLevel;
    /**
     * The game ends when this drops below 0, so 0 still means one more ball.
     */
    private int lives;

    /**
     * Screen that options and help return to: STATE_MENU or STATE_PAUSED.
     */
    private short returnState;
    private boolean soundOn;
    /**
     * Set by item type 1; while true each paddle hit moves the map down one row.
     */
    private boolean mapLowering;
    /**
     * Stage within the current level, 0 to 4.
     */
    private int stage;
    /**
     * On the level map, the first intro line shown; on the help screen, the page index 0 to 3.
     */
    private int scrollOffset;
    private int score;
    /**
     * False from initStage until the launch key; while false the timer only moves the paddle and
     * the resting ball.
     */
    private boolean launched;
    // 构造函数
    public BrickGameCanvas(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        screenState = STATE_SPLASH;
        storage = new RecordManager();
        assets = new ResourceManager();
        storage.initRecords();
        soundOn = storage.isSoundOn();
        difficulty = storage.getDiff();
        assets.loadLogoImages();
        timer = new Timer();

        // The anonymous task reaches the canvas through the static accessors below. Each run
        // handles exactly one tick for the current screen.
        tickTask = new TimerTask() {
            private final BrickGameCanvas outer = BrickGameCanvas.this;

            public void run() {
                switch (getScreenState(outer)) {
                    case STATE_SPLASH: // 闪屏动画
                        // The counter rises before the switch, so the loads happen on ticks 2, 12,
                        // 22 and 32 and fall in the gaps between the logos that drawLoading shows.
                        // The logos are released at 30, after the last one has been drawn.
                        nextFrame(outer);
                        switch (getFrameCounter(outer)) {
                            case 2:
                                getAssets(outer).loadMenuImages();
                                break;
                            case 12:
                                getAssets(outer).loadInfoImages();
                                break;
                            case 22:
                                getAssets(outer).loadLevelImages();
                                break;
                            case 30:
                                getAssets(outer).releaseLogos();
                                break;
                            case 32:
                                getAssets(outer).loadHelpImages();
                                // Sound effects and music are loaded only when sound is on;
                                // toggleOption loads them later through applySoundOption.
                                if (isSoundOn(outer)) {
                                    getAssets(outer).loadSoundEffects();
                                    getAssets(outer).loadBgm();
                                    getAssets(outer).playBgmLoop();
                                }
                                break;
                            // On tick 33 the menu opens with subState 9, so input is live at once.
                            case 33:
                                setScreenState(outer, STATE_MENU);
                                setFrameCounter(outer, 0);
                                setSubState(outer, 9);
                        }

                        outer.repaint();
                        break;

                    case STATE_MENU: // 菜单动画
                        // subState 1 is the no-record message: it stays for 10 ticks and then
                        // returns to 9. In the same tick the subState 9 branch below also runs.
                        if (getSubState(outer) == 1) {
                            nextFrame(outer);
                            if (getFrameCounter(outer) == 10) {
                                setFrameCounter(outer, 0);
                                setSubState(outer, 9);
                                outer.repaint();
                            }
                        }

                        if (getSubState(outer) == 9) {
                            // Adds 2 per tick for drawBlinker, which flips direction and resets
                            // the counter when it reaches 18. One sweep therefore takes 9 ticks.
                            addFrames(outer, 2);
                            outer.repaint();
                        }
                        break;

                    case STATE_GAME: // 游戏主循环

                        // Before launch only the paddle and the resting ball move; after launch
                        // the full game tick runs. Keys arrive on another thread, so the tick
                        // holds the canvas, as keyPressed does, and the back key cannot clear the
                        // board halfway through it.
                        synchronized (outer) {
                            // The stage-end countdown runs on every game tick, including before
                            // launch.
                            checkStageEndFor(outer);
                            if (isLaunched(outer)) {
                                runTick(outer);
                            } else {
                                updatePaddle(outer);
                            }
                        }
                        break;

                    case STATE_OPTIONS: // 选项菜单动画
                        // Each option message stays until the counter reaches 10, then input
                        // returns with subState 9. The counter is checked before it rises, so a
                        // reset on tick 10 starts the next message at 0.
                        if (getSubState(outer) < 5) {
                            if (getFrameCounter(outer) == 10) {
                                setFrameCounter(outer, 0);
                                setSubState(outer, 9);
                                outer.repaint();
                            }

                            nextFrame(outer);
                        }
                        break;

                    case STATE_LEVEL_COMPLETE: // 通关动画
                        // Shows the stage-complete box for 15 ticks, then loads the next stage or
                        // the score summary.
                        if (getFrameCounter(outer) == 15) {
                            advanceSubStageStatic(outer);
                        }

                        nextFrame(outer);
                        break;

                    case STATE_SCORE_SUMMARY: // 得分汇总
                        // The score summary stays for 25 ticks before nextLevel saves progress and
                        // returns to the map.
                        if (getFrameCounter(outer) == 25) {
                            advanceLevel(outer);
                        }

                        nextFrame(outer);
                        break;

                    case STATE_FINAL_SPLASH: // 最终闪屏
                        // After 30 ticks the final splash gives way to the high-score table.
                        if (getFrameCounter(outer) == 30) {
                            setScreenState(outer, STATE_HIGH_SCORES);
                            setFrameCounter(outer, 0);
                            outer.repaint();
                        }

                        nextFrame(outer);
                        break;

                    case STATE_GAME_OVER: // 游戏结束
                        // After 25 ticks of the game-over image the board is cleared and play
                        // returns to the level map with music.
                        if (getFrameCounter(outer) == 25) {
                            setScreenState(outer, STATE_LEVEL_MAP);
                            clearBoardFor(outer);
                            getAssets(outer).playBgmLoop();
                            setFrameCounter(outer, 0);
                            outer.repaint();
                        }

                        nextFrame(outer);
                }
            }
        };
        // Ticks every 80 ms with no first delay; every duration counted in ticks is a multiple of
        // this.
        timer.schedule(tickTask, 0L, 80L);
    }

    // 接到道具后应用其效果
    private void applyItemEffect(Sprite sprite) {
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] != null) {
                byte size = pieces[i].size;
                int destroy = 0;
                switch (sprite.type) {
                    case 0: // 额外生命
                        if (lives < 99) lives++;
                        return;
                    case 1: // 挡板击球时砖块下移
                        mapLowering = true;
                        return;
                    case 2: // 放大小球
                        // Sizes stay among 6, 9 and 12: they start at 9 and change only in steps
                        // of 3 inside these bounds.
                        if (size < 12) size += 3;
                        break;
                    case 3: // 缩小小球
                        if (size > 6) size -= 3;
                        break;
                    case 4: // 直接过关
                        remainingTargets = 0;
                        return;
                    case 5: // 失去所有小球并扣一条命
                        // Removes every ball. With all slots empty, tickGame's empty-slot
                        // countdown takes the life on the following ticks.
                        destroy = 1;
                        break;
                    case 6: // 加长挡板
                        // Example: x 50, width 53. Since 50 + 53 + 10 = 113 is at most 154 and 45
                        // is above 0, the paddle becomes x 45, width 63. It shifts 10 instead when
                        // the wider right edge would pass the field's edge.
                        if (paddleWidth < 73) {
                            if (paddleX + paddleWidth + 10 > 154)
                                paddleX -= 10;
                            else if (paddleX - 5 > 0)
                                paddleX -= 5;
                            paddleWidth += 10;
                        }
                        return;
                    case 7: // 缩短挡板
                        if (paddleWidth > 33) {
                            // Shrinking by 10 and moving right by 5 keeps the paddle centred.
                            paddleX += 5;
                            paddleWidth -= 10;
                        }
                        return;
                    case 8: // 球速减慢
                        switch (difficulty) {
                            case 0:
                                // Each difficulty takes away its base speed, so from the base the
                                // result is 0 and the floor below applies. Slowing therefore gives
                                // 2, 2 and 4 steps for difficulty 0, 1 and 2.
                                if (pieces[i].steps > 1) pieces[i].steps -= 4;
                                break;
                            case 1:
                                if (pieces[i].steps > 1) pieces[i].steps -= 6;
                                break;
                            case 2:
                                if (pieces[i].steps > 1) pieces[i].steps -= 8;
                        }
                        if (pieces[i].steps < 2) {
                            switch (difficulty) {
                                case 0:
                                case 1:
                                    pieces[i].steps = 2;
                                    break;
                                case 2:
                                    pieces[i].steps = 4;
                            }
                        }
                        break;
                    case 9: // 球速加快
                        switch (difficulty) {
                            case 0:
                                // A slowed ball returns to base speed and any other ball doubles
                                // it. For difficulty 0, steps 2 become 4 and steps 4 become 8.
                                if (pieces[i].steps < 4) pieces[i].steps = 4;
                                else pieces[i].steps = 8;
                                break;
                            case 1:
                                if (pieces[i].steps < 6) pieces[i].steps = 6;
                                else pieces[i].steps = 12;
                                break;
                            case 2:
                                if (pieces[i].steps < 8) pieces[i].steps = 8;
                                else pieces[i].steps = 16;
                        }
                        break;
                    case 10: {// 增加两个小球
                        byte temp;
                        // The new directions come from |pieces[0].direction - 11| and then that
                        // value's distance from 5; direction 8 gives 3 and then 2. Both new balls
                        // copy the first ball's steps and size.
                        if ((temp = (byte) (pieces[0].direction - 11)) < 0) temp = (byte) -temp;
                        pieces[1] = createSprite(pieces[i].x, pieces[i].y, temp);
                        temp -= 5;
                        if (temp < 0) temp = (byte) -temp;
                        pieces[2] = createSprite(pieces[i].x, pieces[i].y, temp);
                        pieces[1].steps = pieces[2].steps = pieces[0].steps;
                        pieces[1].size = pieces[2].size = pieces[0].size;
                        break;
                    }
                }
                // Return here so the size adjustment below never touches the slots just cleared.
                if (destroy != 0) {
                    for (int j = 0; j < pieces.length; j++) {
                        pieces[j] = null;
                    }
                    return;
                }
                // Moves the ball by half the size change to keep its centre. Growing from 9 to 12
                // gives (9 - 12) / 2 = -1, since Java division truncates toward zero, so the ball
                // moves up and left by 1.
                int delta = (pieces[i].size - size) / 2;
                pieces[i].size = size;
                pieces[i].x += delta;
                pieces[i].y += delta;
                pieces[i].startX += delta;
                pieces[i].startY += delta;
            }
        }
    }

    // 绘制关于画面
    private void drawAbout(Graphics g) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4); every drawImage and drawString here
        // uses it.
        g.drawImage(assets.aboutImage, 0, 0, 20);
    }

    /**
     * These static accessors let the anonymous TimerTask read and change the canvas's private
     * state.
     */
    public static short getScreenState(BrickGameCanvas canvas) {
        return canvas.screenState;
    }

    public static short setScreenState(BrickGameCanvas canvas, short screenState) {
        return canvas.screenState = screenState;
    }

    public static int getFrameCounter(BrickGameCanvas canvas) {
        return canvas.frameCounter;
    }

    public static void advanceLevel(BrickGameCanvas canvas) {
        canvas.nextLevel();
    }

    public static int setFrameCounter(BrickGameCanvas canvas, int frameCounter) {
        return canvas.frameCounter = frameCounter;
    }

    /**
     * Returns the value from before the increment; the timer ignores the result.
     */
    public static int nextFrame(BrickGameCanvas canvas) {
        return canvas.frameCounter++;
    }

    public static void clearBoardFor(BrickGameCanvas canvas) {
        canvas.clearBoard();
    }

    public static int addFrames(BrickGameCanvas canvas, int increment) {
        return canvas.frameCounter += increment;
    }

    public static ResourceManager getAssets(BrickGameCanvas canvas) {
        return canvas.assets;
    }

    public static boolean isSoundOn(BrickGameCanvas canvas) {
        return canvas.soundOn;
    }

    public static int getSubState(BrickGameCanvas canvas) {
        return canvas.subState;
    }

    public static int setSubState(BrickGameCanvas canvas, int subState) {
        return canvas.subState = subState;
    }

    public static void checkStageEndFor(BrickGameCanvas canvas) {
        canvas.checkStageEnd();
    }

    public static boolean isLaunched(BrickGameCanvas canvas) {
        return canvas.launched;
    }

    public static void runTick(BrickGameCanvas canvas) {
        canvas.tickGame();
    }

    public static void updatePaddle(BrickGameCanvas canvas) {
        canvas.movePaddle();
    }

    public static void advanceSubStageStatic(BrickGameCanvas canvas) {
        canvas.advanceSubStage();
    }

    /**
     * Position is recomputed from the segment start (startX, startY) and elapsedTime rather than
     * added up step by step, so integer truncation does not build up. The ratios are a direction
     * scaled by 100. For example, elapsedTime 10 with xRatio 87 gives start + 8.
     */
    private void setSpriteOffset(int xRatio, int yRatio, GameData piece) {
        piece.x = piece.startX + piece.elapsedTime * xRatio / 100;
        piece.y = piece.startY + piece.elapsedTime * yRatio / 100;
        // Early in a segment both products can truncate to 0. For example, elapsedTime 1 with
        // ratios 50 and -87 gives 0 and 0, so x is nudged to startX + 1 and the ball always leaves
        // its start point.
        if (piece.x == piece.startX && piece.y == piece.startY) piece.x++;
    }

    /**
     * Picks an item type with fixed odds out of 99: 0 takes 5, 1 takes 8, 2, 6 and 8 take 10 each,
     * 3, 7 and 9 take 14 each, 4 takes 1, 5 takes 4 and 10 takes 9. For example, roll 40 gives
     * type 5.
     */
    private byte rollRandomType() {
        byte type;
        // nextInt() % 99 lies in -98..98; negating a negative value gives 0..98, and the last
        // range covers 90 to 98.
        int roll = random.nextInt() % 99;
        if (roll < 0) roll = -roll;
        if (roll >= 0 && roll < 5) type = 0;
        else if (roll >= 5 && roll < 13) type = 1;
        else if (roll >= 13 && roll < 23) type = 2;
        else if (roll >= 23 && roll < 37) type = 3;
        else if (roll >= 37 && roll < 38) type = 4;
        else if (roll >= 38 && roll < 42) type = 5;
        else if (roll >= 42 && roll < 52) type = 6;
        else if (roll >= 52 && roll < 66) type = 7;
        else if (roll >= 66 && roll < 76) type = 8;
        else if (roll >= 76 && roll < 90) type = 9;
        else if (roll >= 90 && roll <= 99) type = 10;
        else type = 0;
        return type;
    }

    /**
     * Cells 7 to 10 are hit states shown for one paint. drawGrid calls this after drawing, so 7
     * becomes empty and 8, 9 and 10 become 5, 3 and 6.
     */
    private void settleCell(int row, int col) {
        switch (assets.mapData[row][col]) {
            case 7:
                assets.mapData[row][col] = 0;
                return;
            case 8:
                assets.mapData[row][col] = 5;
                return;
            case 9:
                assets.mapData[row][col] = 3;
                return;
            case 10:
                assets.mapData[row][col] = 6;
                return;
        }
    }

    // 检测与挡板碰撞
    private byte checkPaddleHit(GameData piece, byte idx) {
        // A ball whose top is at y 164 or lower has passed the paddle line at 159, and -1 makes
        // stepSprite drop it.
        if (piece.y >= 164) return -1;
        // The ball touches the paddle when its bottom edge is at or below 159, its middle is still
        // at or above 159, and it overlaps the paddle horizontally.
        if (piece.y + piece.size >= 159 && piece.y + piece.size / 2 <= 159 && piece.x + piece.size >= paddleX && piece.x <= paddleX + paddleWidth) {
            piece.startX = piece.x;
            piece.startY = piece.y;
            piece.elapsedTime = 0;
            int slot;
            // The paddle is split into fifths by the ball's centre. With width 53 each fifth is 53
            // / 5 = 10, so a centre at paddleX + 25 gives slot 2. Because 25 < 26 it bounces as
            // direction 3, otherwise as 2. Centres outside the paddle fall into the default and
            // take the shallowest angles.
            switch (slot = (piece.x + piece.size / 2 - paddleX) / (paddleWidth / 5)) {
                case 0:
                    piece.direction = 5;
                    break;
                case 1:
                    piece.direction = 4;
                    break;
                case 2:
                    if (piece.x + piece.size / 2 < paddleX + paddleWidth / 2) piece.direction = 3;
                    else piece.direction = 2;
                    break;
                case 3:
                    piece.direction = 1;
                    break;
                case 4:
                    piece.direction = 0;
                    break;
                default:
                    if (slot < 0) piece.direction = 5;
                    else piece.direction = 0;
                    break;
            }
            assets.playSound(1);
            // With mapLowering set, each paddle hit lowers the map one row until the map's bottom
            // would reach row 22. Without it, each hit moves the map back up toward savedRow.
            if (mapLowering) {
                // mapData.length rows below mapStartY marks the map's bottom row; lowering stops
                // before that reaches row 22.
                if (assets.mapStartY + assets.mapData.length < 22)
                    assets.mapStartY++;
            } else {
                if (assets.mapStartY > savedRow)
                    assets.mapStartY--;
            }
            return 1;
        }
        return hitCell(piece, idx);
    }

    // 处理左侧墙碰撞
    private void handleLeftWall(GameData piece, byte idx) {
        // At the wall the ball bounces; otherwise the cell under its left probe point decides.
        if (piece.x <= 0) resetSprite(piece, idx);
        else hitCellLeft(piece, idx);
    }

    private void handleRightWall(GameData piece, byte idx) {
        if (piece.x + piece.size >= 154) resetSprite(piece, idx);
        else hitCellRight(piece, idx);
    }

    private byte handleTopWall(GameData piece, byte idx) {
        // Returns 1 after any bounce, from the wall or a cell, so stepSprite skips the side-wall
        // test for that step.
        if (piece.y <= 0) {
            resetSprite(piece, idx);
            return 1;
        }
        return hitCellAbove(piece, idx);
    }

    /**
     * mapData is set to null, so resetLevel or reloadLevel must load a map before the game screen
     * is ticked or drawn again.
     */
    private void clearBoard() {
        assets.mapData = null;
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] != null) pieces[i] = null;
        }
        fallingItems.removeAllElements();
        hitItems.removeAllElements();
    }

    private void confirmMenu() {
        // Rows follow the menu labels in drawMainMenu, 0 to 6.
        switch (menuCursor) {
            case 0:
                // With saved progress, a new game first shows the clear-progress prompt (subState
                // 0), which keyPressed confirms. With none it opens the map at level 0.
                if (storage.getMaxLevel() > 0) {
                    subState = 0;
                } else {
                    screenState = STATE_LEVEL_MAP;
                    scrollOffset = 0;
                    frameCounter = 0;
                    menuCursor = 0;
                    maxLevel = storage.getMaxLevel();
                    currentLevel = maxLevel;
                }
                repaint();
                break;
            case 1:

                // Continue opens the map at the furthest unlocked level. Without progress it shows
                // the no-record message, which the timer clears after 10 ticks.
                if ((maxLevel = storage.getMaxLevel()) > 0) {
                    screenState = STATE_LEVEL_MAP;
                    scrollOffset = 0;
                    frameCounter = 0;
                    menuCursor = 0;
                    subState = 9;
                    maxLevel = storage.getMaxLevel();
                    currentLevel = maxLevel;
                } else {
                    subState = 1;
                    frameCounter = 0;
                }
                repaint();
                break;
            case 2:
                screenState = STATE_OPTIONS;
                frameCounter = 0;
                subState = 9;
                // Music is paused on the options screen; leaving back to the menu restarts it.
                assets.pauseBgm();
                returnState = STATE_MENU;
                // The options cursor starts on the current difficulty row; returnState makes the
                // back key return to the menu.
                menuCursor = difficulty;
                repaint();
                break;
            case 3:
                screenState = STATE_INSTRUCTIONS;
                returnState = STATE_MENU;
                repaint();
                break;
            case 4:
                // The high-score and about screens set no returnState, because the back key always
                // returns them to the menu.
                screenState = STATE_HIGH_SCORES;
                repaint();
                break;
            case 5:
                screenState = STATE_ABOUT;
                repaint();
                break;
            case 6:
                exitGame();
                break;
        }
        repaint();
    }

    private void toggleOption() {

        switch (menuCursor) {
            case OPTION_DIFFICULTY:
                // subState takes the row number so drawOptions shows the matching message, and the
                // timer clears it after 10 ticks. Both settings are saved after every choice.
                difficulty = 0;
                subState = 0;
                break;
            case 1:
                difficulty = 1;
                subState = 1;
                break;
            case 2:
                difficulty = 2;
                subState = 2;
                break;
            case 3:
                soundOn = true;
                subState = 3;
                break;
            case 4:
                soundOn = false;
                subState = 4;
                break;
        }
        // Loads or stops sound and music to match soundOn.
        applySoundOption();
        storage.saveOption(difficulty, soundOn);
        repaint();
    }

    /**
     * Pause menu rows: 0 resumes, 1 opens options, 2 opens help, 3 quits to the main menu.
     * returnState makes options and help come back to the pause menu.
     */
    private void confirmPause() {
        switch (menuCursor) {
            case 0:
                screenState = STATE_GAME;
                break;
            case 1:
                screenState = STATE_OPTIONS;
                returnState = STATE_PAUSED;
                menuCursor = difficulty;
                break;
            case 2:
                screenState = STATE_INSTRUCTIONS;
                returnState = STATE_PAUSED;
                break;
            case 3:
                // Quitting clears the board and restarts music; score and lives for the level in
                // play are not saved here.
                screenState = STATE_MENU;
                assets.playBgmLoop();
                clearBoard();
                frameCounter = 0;
                menuCursor = 0;
                subState = 9;
                break;
        }

        repaint();
    }

    // 检测与砖块碰撞
    private byte hitCell(GameData piece, byte idx) {
        // Probes a point on the ball given by GameData.positions[1] as percentages of its size,
        // then converts it to map pixels. The map origin is mapStartX * 14 and mapStartY * 7, and
        // cells are 14 by 7. For example, with mapStartY 2 a probe at y 30 lies in row (30 - 14) /
        // 7 = 2.
        int y = piece.y + piece.size * GameData.positions[1][1] / 100 - assets.mapStartY * 7;
        int x = piece.x + piece.size * GameData.positions[1][0] / 100 - assets.mapStartX * 14;
        // The non-negative test matters because -3 / 7 truncates to row 0. Points above or left of
        // the map, or past its last row or column, count as empty.
        if (y >= 0 && x >= 0) {
            int row = y / 7;
            int col = x / 14;
            if (row < assets.mapData.length && col < assets.mapData[0].length) {
                if (assets.mapData[row][col] == 0) return 0;
                else {
                    // The cell changes first, then the ball starts a new segment in direction idx.
                    breakCell(row, col);
                    resetSprite(piece, idx);
                    return 1;
                }
            }
            return 0;
        }
        return 0;
    }

    private void drawStatusBar(Graphics g) {
        // warningLevel 0 to 3 picks an 11-pixel-tall row of icons in the image strip, and 4 draws
        // nothing.
        if (warningLevel != 4) {
            g.setClip(54, 4, 47, 11);
            g.drawImage(assets.gameUpImage, -64, -19 - warningLevel * 11, 20);
            return;
        }
    }

    // 绘制小球
    private void drawSprites(Graphics g) {
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] == null) continue;
            int offsetX = 0;
            // Each ball size 6, 9 or 12 has its own column in the strip; the field's top-left is
            // at (11, 23) on screen.
            switch (pieces[i].size) {
                case 6:
                    offsetX = 63;
                    break;
                case 9:
                    offsetX = 69;
                    break;
                case 12:
                    offsetX = 78;
                    break;
            }
            int x = 11 + pieces[i].x;
            int y = 23 + pieces[i].y;
            g.setClip(x, y, pieces[i].size, pieces[i].size);
            g.drawImage(assets.gameUpImage, x - offsetX, y - 23, 20);
        }
    }

    private void drawPaddle(Graphics g) {
        int y = 0;
        switch (paddleWidth) {
            case 33:
                y = 23;
                break;
            case 43:
                y = 33;
                break;
            case 53:
                y = 43;
                break;
            case 63:
                y = 53;
                break;
            case 73:
                y = 63;
                break;
        }
        g.setClip(11 + paddleX, 182, paddleWidth, 10);
        g.drawImage(assets.gameUpImage, 11 + paddleX - 26, 182 - y, 20);
    }

    private void drawFallingItems(Graphics g) {
        for (int i = 0; i < fallingItems.size(); i++) {
            Sprite sprite = (Sprite) fallingItems.elementAt(i);
            int offsetY = 0;
            // Item type n uses the 15-pixel row at 23 + 15n in the strip, matching the item size
            // of 15.
            switch (sprite.type) {
                case 0:
                    offsetY = 23;
                    break;
                case 1:
                    offsetY = 38;
                    break;
                case 2:
                    offsetY = 53;
                    break;
                case 3:
                    offsetY = 68;
                    break;
                case 4:
                    offsetY = 83;
                    break;
                case 5:
                    offsetY = 98;
                    break;
                case 6:
                    offsetY = 113;
                    break;
                case 7:
                    offsetY = 128;
                    break;
                case 8:
                    offsetY = 143;
                    break;
                case 9:
                    offsetY = 158;
                    break;
                case 10:
                    offsetY = 173;
                    break;
            }
            // Items are stored relative to the map, so the map origin is added back before
            // drawing.
            int x = assets.mapStartX * 14 + 11 + sprite.x;
            int y = assets.mapStartY * 7 + 23 + sprite.y;
            g.setClip(x, y, sprite.size, sprite.size);
            g.drawImage(assets.gameUpImage, x - 11, y - offsetY, 20);
        }
    }

    /**
     * Types 7 to 10 are one-paint hit states and share one flash image; 0 draws nothing.
     */
    private void drawCell(Graphics g, byte type, int x, int y) {

        switch (type) {

            case 1:
                g.drawImage(assets.gameUpImage, x - 26, y - 91, 20);
                break;
            case 2:
                g.drawImage(assets.gameUpImage, x - 26, y - 84, 20);
                break;
            case 3:
                g.drawImage(assets.gameUpImage, x - 26, y - 105, 20);
                break;
            case 4:
                g.drawImage(assets.gameUpImage, x - 26, y - 98, 20);
                break;
            case 5:
                g.drawImage(assets.gameUpImage, x - 40, y - 84, 20);
                break;
            case 6:
                g.drawImage(assets.gameUpImage, x - 54, y - 84, 20);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                g.drawImage(assets.gameUpImage, x - 26, y - 112, 20);
                break;
        }
    }

    /**
     * Draws a box with a dark shadow along its right and bottom edges. Callers clip to (33, 90,
     * 112, 30) first so the shadow shows.
     */
    private void drawMessageBox(Graphics g, String text) {
        g.setColor(0x9966CC);
        g.fillRect(33, 90, 110, 28);
        g.setColor(0xffff00);
        g.drawRect(33, 90, 110, 28);
        g.setFont(font);
        g.drawString(text, 62, 98, 20);
        g.setColor(0);
        g.drawLine(34, 119, 144, 119);
        g.drawLine(144, 91, 144, 119);
    }

    /**
     * Moves the icon down over 20 pixels while blinkOn is set and up otherwise, using frameCounter
     * mod 20. At 18 it flips direction and restarts the counter.
     */
    private void drawBlinker(Graphics g) {
        if (blinkOn) {
            g.setColor(0x333333);
            g.setClip(103, 79 + frameCounter % 20, 20, 20);
            g.fillArc(103, 79 + frameCounter % 20, 20, 20, 0, 360);
            g.setClip(111, 82 + frameCounter % 20, 20, 20);
            g.drawImage(assets.indexImage, 111, 82 + frameCounter % 20, 20);
        } else {
            g.setColor(0x333333);
            g.setClip(103, 99 - frameCounter % 20, 20, 20);
            g.fillArc(103, 99 - frameCounter % 20, 20, 20, 0, 360);
            g.setClip(111, 102 - frameCounter % 20, 20, 20);
            g.drawImage(assets.indexImage, 111, 102 - frameCounter % 20, 20);
        }
        if (frameCounter % 20 == 18) {
            blinkOn = !blinkOn;
            frameCounter = 0;
            return;
        }
    }

    /**
     * Drawing and settling happen in the same pass, so a hit cell shows its flash image for
     * exactly one paint before its next state.
     */
    private void drawGrid(Graphics g) {
        for (int r = 0; r < assets.mapData.length; r++) {
            for (int c = 0; c < assets.mapData[r].length; c++) {
                if (assets.mapData[r][c] != 0) {
                    int x = assets.mapStartX * 14 + 11 + 14 * c;
                    int y = assets.mapStartY * 7 + 23 + 7 * r;
                    g.setClip(x, y, 14, 7);
                    drawCell(g, assets.mapData[r][c], x, y);
                    settleCell(r, c);
                }
            }
        }
    }

    /**
     * Draws value right-aligned with the last digit at x = right, each digit 7 by 11 pixels. Digit
     * d lies 7d pixels right of (x, y) in the image. For 42 with right 155, the 2 is clipped at
     * 155 and the 4 at 148.
     */
    private void drawNumber(Graphics g, Image img, int value, int x, int y, int right, int bottom) {
        StringBuffer buf = new StringBuffer();
        buf.append(value);
        for (int i = buf.length() - 1; i >= 0; i--) {
            g.setClip(right - (buf.length() - 1 - i) * 7, bottom, 7, 11);
            // Only the characters 0 to 9 map to glyphs here, which is why drawGame draws lives
            // only while it is not negative.
            int digit = buf.charAt(i) - 48;
            g.drawImage(img, right - (buf.length() - 1 - i + digit) * 7 - x, bottom - y, 20);
        }
    }

    private void exitGame() {
        assets.stopSoundEffects();

        assets.stopBgm();
        // Cancelling the task stops all further ticks before the midlet is destroyed.
        tickTask.cancel();
        midlet.notifyDestroyed();
    }

    /**
     * Breaks text at each '\n', dropping a '\r' just before it, and wherever the next character
     * would pass width. It breaks by character, not by word. A line holds at least one character
     * even if that character is wider than width. If every character is 12 pixels wide and width
     * is 163, a line holds 13 characters, since 14 would need 168.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector<>();
        int lineStart = 0, widthSum = 0;
        int len = text.length();

        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                if (i > 0 && text.charAt(i - 1) == '\r')
                    lines.addElement(text.substring(lineStart, i - 1));
                else
                    lines.addElement(text.substring(lineStart, i));
                lineStart = i + 1;
                widthSum = 0;
                continue;
            }
            int w = font.charWidth(c);
            if (widthSum != 0 && widthSum + w > width) {
                lines.addElement(text.substring(lineStart, i));
                lineStart = i;
                widthSum = w;
                continue;
            }
            widthSum += w;
        }
        // Text after the last break is added only if it has width, so a trailing newline adds no
        // empty line and empty text gives an empty array.
        if (widthSum > 0) lines.addElement(text.substring(lineStart));

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void tickGame() {
        // Catches come first so new effects exist before processItems counts them, and both run
        // before the balls move.
        updateFallingItems();
        processItems();
        for (int i = 0; i < 3; i++) {
            if (pieces[i] != null) {
                // A ball that passed the paddle leaves its slot, and the counter restarts for the
                // countdown below.
                if (!stepSprite(pieces[i])) {
                    pieces[i] = null;
                    frameCounter = 0;
                }
            }
        }
        byte empty = 0;
        for (int j = 0; j < 3; j++) {
            if (pieces[j] == null) empty++;
        }
        // When all slots are empty, the life is lost on the fifth tick counting the tick the last
        // ball fell: the counter goes 1, 2, 3, 4 and then 5. initStage then puts a new ball on the
        // paddle.
        if (empty == 3) {
            frameCounter++;
            if (frameCounter >= 5) {
                lives--;
                initStage();
                frameCounter = 0;
            }
        } else if (pieces[0] == null) {
            for (int k = 1; k < 3; k++) {
                if (pieces[k] != null) {
                    pieces[0] = pieces[k];
                    pieces[k] = null;
                    break;
                }
            }
        }
        // lives becomes negative only through the decrement above; the level's high score is saved
        // before the game-over screen.
        if (lives < 0) {
            screenState = STATE_GAME_OVER;
            storage.saveHighScore(currentLevel, score);
            scrollOffset = 0;
            frameCounter = 0;
            repaint();
            return;
        }
        // The paddle moves 7 pixels a tick and stays inside the 154-pixel field. With width 53 at
        // x 96, 96 + 53 = 149 is not below 148, so x becomes 154 - 53 = 101.
        switch (moveDirection) {
            case 0:
                if (paddleX > 6) paddleX -= 7;
                else paddleX = 0;
                break;
            case 1:
                if (paddleX + paddleWidth < 148) paddleX += 7;
                else paddleX = 154 - paddleWidth;
                break;
        }
        repaint();
    }

    private void drawGame(Graphics g) {
        // Drawn back to front: frame, background at the field origin, counters, warning icon,
        // cells, items, balls and finally the paddle on top.
        g.drawImage(assets.gameUpImage, 0, 0, 20);
        g.drawImage(assets.backgroundImage, 11, 23, 20);
        if (lives >= 0) drawNumber(g, assets.gameUpImage, lives, 26, 73, 34, 4);
        drawNumber(g, assets.gameUpImage, score, 26, 73, 155, 4);
        drawStatusBar(g);
        drawGrid(g);
        drawFallingItems(g);
        drawSprites(g);
        drawPaddle(g);
    }

    private void drawGameOver(Graphics g) {
        g.drawImage(assets.gameOverImage, 23, 38, 20);
    }

    /**
     * Base steps per tick: difficulty 0, 1 and 2 give 4, 6 and 8. The timed speed items raise and
     * restore steps around these values.
     */
    private byte computeSpeed() {
        return (byte) (4 + difficulty * 2);
    }

    /**
     * Types 1, 2 and 4 are the cells a stage needs cleared. Type 3 never breaks, and 5 and 6 are
     * later states of 2, so a type-2 cell counts once.
     */
    private int countTargets() {
        int result = 0;
        for (int r = 0; r < assets.mapData.length; r++) {
            for (int c1 = 0; c1 < assets.mapData[0].length; c1++) {
                if (assets.mapData[r][c1] == 1 || assets.mapData[r][c1] == 2 || assets.mapData[r][c1] == 4)
                    result++;
            }
        }
        return result;
    }

    /**
     * Gives the intro text for levels 0 to 6 and null for any other level.
     */
    private String getIntroText(int level) {
        String text = null;
        switch (level) {
            case 0:
                text = "欢迎来到劲爆砖块-环球争霸，我们将从北美洲出发，这里你将迎接最初的挑战。";
                break;
            case 1:
                text = "你来到了美丽的南美洲，火爆的足球、美丽的蝴蝶、香浓的咖啡、巨大的蜥蜴，南美风情尽在其中。";
                break;
            case 2:
                text = "恭喜你来到欧洲，迎接你的，有宽阔的球场、大西洋的章鱼、精良的汽车，通过凯旋门后欧洲大陆尽收眼底。";
                break;
            case 3:
                text = "你已经进入了神秘的非洲，首先迎接你的是狮身人面像，晶莹的钻石、可爱的大象、非洲土著人随后将进入你的视野。";
                break;
            case 4:
                text = "你的衣服够厚吗？没错，这里是南极洲，让我们先滚个大雪球，瞧！企鹅也来了，冰山在漂移，神秘的冰屋等待你的参观。";
                break;
            case 5:
                text = "漂亮的太阳花，大洋州美丽的风景，袋鼠从你身旁跳过，海豚跃起欢迎你的到来，在白色帆船上享受大洋州的海风。";
                break;
            case 6:
                text = "来到了这个熟悉的大陆，雄伟的长城、喜庆的汉字、憨厚的熊猫，亚洲是你环球最后一站，努力吧，你即将成功！";
                break;
        }
        return text;
    }

    private void drawInstructions(Graphics g) {
        // scrollOffset is the page index, which the left and right keys keep within 0 to 3.
        g.drawImage(assets.helpImages[scrollOffset], 0, 0, 20);
    }

    /**
     * Called when the canvas leaves the screen. During play the game pauses. On other screens
     * except pause, sound is switched off and that choice is saved.
     */
    public void hideNotify() {
        if (screenState == STATE_GAME) {
            screenState = STATE_PAUSED;
            menuCursor = 0;
            frameCounter = 0;
        } else if (screenState != STATE_PAUSED) {
            assets.pauseBgm();
            soundOn = false;
            applySoundOption();
            storage.saveOption(difficulty, soundOn);
        }
    }

    private void breakCell(int row, int col) {
        // Scoring uses the value before the change: 8 for the unbreakable type 3, 66 for any other
        // cell.
        if (assets.mapData[row][col] == 3) score += 8;
        else score += 66;
        // Type 1 goes to 7 and clears. Type 2 takes three hits, 2 to 8 then 5, 5 to 10 then 6, and
        // 6 to 7, and it counts as cleared only on the last. Type 3 flashes as 9 and returns to 3.
        // Type 4 clears at once and drops an item at the cell's top-left.
        switch (assets.mapData[row][col]) {
            case 1:
                assets.mapData[row][col] = 7;
                remainingTargets--;
                assets.playSound(1);
                break;
            case 2:
                assets.mapData[row][col] = 8;
                assets.playSound(0);
                break;
            case 3:
                assets.mapData[row][col] = 9;
                assets.playSound(2);
                break;
            case 4:
                assets.mapData[row][col] = 0;
                spawnItem(14 * col, 7 * row, rollRandomType());
                remainingTargets--;
                assets.playSound(0);
                break;
            case 5:
                assets.mapData[row][col] = 10;
                assets.playSound(0);
                break;
            case 6:
                assets.mapData[row][col] = 7;
                remainingTargets--;
                assets.playSound(0);
                break;
        }
    }

    private void drawHighScores(Graphics g) {
        g.drawImage(assets.hscoreImage, 0, 0, 20);
        g.setColor(0xCCCC99);
        g.fillRect(2, 176, 71, 11);
        // Scores come as pairs: even entries hold a level index shown 1-based, odd ones the score.
        // Each pair gets a row 18 pixels lower, so entries 2 and 3 draw at y 71.
        int[] scores = storage.getHighScores();
        for (int i = 0; i < scores.length; i += 2) {
            drawNumber(g, assets.hscoreImage, scores[i] + 1, 2, 176, 61, 53 + i / 2 * 18);
            drawNumber(g, assets.hscoreImage, scores[i + 1], 2, 176, 142, 53 + i / 2 * 18);
        }
    }

    private void drawMainMenu(Graphics g) {
        g.drawImage(assets.indexImage, 0, 0, 20);
        g.setColor(0x2255BB);
        g.fillRect(0, 0, 20, 20);

        // Order must match the cases of confirmMenu.
        String[] items = new String[]{
                "开始游戏", "读取进度", "游戏设置", "游戏帮助", "高分排行", "关于游戏", "退出游戏"
        };
        g.setFont(font);
        g.setColor(0);
        // Drawn black and then white one pixel lower-right, to give the label a shadow.
        g.drawString(items[menuCursor], 108, 149, 20);
        g.setColor(0xffffff);
        g.drawString(items[menuCursor], 109, 150, 20);
        if (subState == 9) {
            drawBlinker(g);
        }
        g.setClip(33, 90, 112, 30);
        if (subState == 1) {
            drawMessageBox(g, "没有记录");
        }
        if (subState == 0) {
            drawMessageBox(g, "清除进度？");
        } else {
            g.setColor(0x888888);
            g.setClip(0, 198, 12, 10);
            g.fillRect(0, 198, 12, 10);
            g.setClip(164, 198, 12, 10);
            g.fillRect(164, 198, 12, 10);
        }
    }

    /**
     * Synchronized like the game-tick branch, so a key never changes the board in the middle of a
     * tick. Each key group is a separate if, and a code matches at most one of them.
     */
    public synchronized void keyPressed(int keyCode) {

        // Codes -5 and -6 confirm on the current screen.
        if (keyCode == -5 || keyCode == -6) {
            switch (screenState) {
                case STATE_MENU:
                    // Confirming the prompt resets stored progress and lives. It leaves subState
                    // at 9, so confirmMenu also runs in the same key press with menuCursor 0.
                    if (subState == 0) {
                        screenState = STATE_LEVEL_MAP;
                        scrollOffset = 0;
                        frameCounter = 0;
                        menuCursor = 0;
                        subState = 9;
                        storage.initMaxLevel();
                        storage.initLives();
                        maxLevel = storage.getMaxLevel();
                        currentLevel = maxLevel;
                    }
                    if (subState == 9) {
                        confirmMenu();
                    }
                    break;
                case STATE_LEVEL_MAP:
                    // The level is fully loaded before screenState becomes STATE_GAME, so the
                    // timer never ticks the game without a map.
                    assets.pauseBgm();
                    assets.loadGameImages();
                    resetLevel();
                    screenState = STATE_GAME;
                    repaint();
                    break;
                case STATE_GAME:
                    screenState = STATE_PAUSED;
                    menuCursor = 0;
                    frameCounter = 0;
                    repaint();
                    break;
                case STATE_OPTIONS:
                    if (subState == 9) {
                        toggleOption();
                    }
                    break;
                case STATE_PAUSED:
                    if (subState == 9) {
                        confirmPause();
                    }
                    break;
            }
        }
        // Code -7 goes back one screen.
        if (keyCode == -7) {

            switch (screenState) {
                case STATE_MENU:
                    if (subState == 0) {
                        subState = 9;
                        repaint();
                    }
                    break;
                case STATE_LEVEL_MAP:
                    screenState = STATE_MENU;
                    scrollOffset = 0;
                    frameCounter = 0;
                    repaint();
                    break;
                case STATE_GAME:
                    // Leaving a game clears the board and returns to the map without saving score
                    // or lives.
                    screenState = STATE_LEVEL_MAP;
                    clearBoard();
                    assets.playBgmLoop();
                    scrollOffset = 0;
                    frameCounter = 0;
                    repaint();
                    break;
                case STATE_OPTIONS:
                    if (returnState == STATE_MENU) {
                        screenState = STATE_MENU;
                        frameCounter = 0;
                        menuCursor = 2;
                        subState = 9;
                        assets.playBgmLoop();
                    }
                    if (returnState == STATE_PAUSED) {
                        screenState = STATE_PAUSED;
                        menuCursor = 1;
                        subState = 9;
                    }
                    repaint();
                    break;
                case STATE_INSTRUCTIONS:
                    if (returnState == STATE_MENU) {
                        screenState = STATE_MENU;
                    }
                    if (returnState == STATE_PAUSED) {
                        screenState = STATE_PAUSED;
                    }
                    scrollOffset = 0;
                    repaint();
                    break;
                case STATE_ABOUT:
                    screenState = STATE_MENU;
                    repaint();
                    break;
                case STATE_PAUSED:
                    screenState = STATE_GAME;
                    repaint();
                    break;
                case STATE_HIGH_SCORES:
                    screenState = STATE_MENU;
                    repaint();
                    break;
            }
        }
        // Key 5 launches the ball once per stage; only initStage clears launched.
        if (keyCode == 53 && !launched) {
            launched = true;
            if (pieces[0] != null) {
                // The ball gets its base speed only here, at launch.
                pieces[0].steps = computeSpeed();
            }
        }
        // -1 or 50, the digit-2 key code, moves the cursor up. The menu and pause lists wrap
        // around; the options list stops at its ends.
        if (keyCode == -1 || keyCode == 50) {

            switch (screenState) {
                case STATE_MENU:
                    if (menuCursor > 0) menuCursor--;
                    else menuCursor = 6;
                    repaint();
                    break;
                case STATE_LEVEL_MAP:
                    if (scrollOffset > 0) scrollOffset--;
                    repaint();
                    break;
                case STATE_OPTIONS:
                    if (menuCursor > 0) menuCursor--;
                    repaint();
                    break;
                case STATE_PAUSED:
                    if (menuCursor > 0) menuCursor--;
                    else menuCursor = 3;
                    repaint();
                    break;
            }
        }
        // -2 or 56, the digit-8 key code, moves down. Two intro lines show at once, so scrolling
        // stops at lineCount - 2.
        if (keyCode == -2 || keyCode == 56) {

            switch (screenState) {
                case STATE_MENU:
                    if (menuCursor < 6) menuCursor++;
                    else menuCursor = 0;
                    repaint();
                    break;
                case STATE_LEVEL_MAP:
                    if (scrollOffset < lineCount - 2) scrollOffset++;
                    repaint();
                    break;
                case STATE_OPTIONS:
                    if (menuCursor < 4) menuCursor++;
                    repaint();
                    break;
                case STATE_PAUSED:
                    if (menuCursor < 3) menuCursor++;
                    else menuCursor = 0;
                    repaint();
                    break;
            }
        }
        // -3 or 52, the digit-4 key code, goes left. In play it only sets the direction; the timer
        // moves the paddle.
        if (keyCode == -3 || keyCode == 52) {

            switch (screenState) {
                case STATE_LEVEL_MAP:
                    if (currentLevel > 0) {
                        currentLevel--;
                        scrollOffset = 0;
                    }
                    repaint();
                    break;
                case STATE_GAME:
                    moveDirection = 0;
                    break;
                case STATE_INSTRUCTIONS:
                    if (scrollOffset > 0) scrollOffset--;
                    repaint();
                    break;
            }
        }
        // -4 or 54, the digit-6 key code, goes right.
        if (keyCode == -4 || keyCode == 54) {

            switch (screenState) {
                case STATE_LEVEL_MAP:
                    // Only levels up to the furthest unlocked one (maxLevel) can be selected.
                    if (currentLevel < maxLevel) {
                        currentLevel++;
                        scrollOffset = 0;
                    }
                    repaint();
                    break;
                case STATE_GAME:
                    moveDirection = 1;
                    break;
                case STATE_INSTRUCTIONS:
                    // The help screen has four pages, indexed 0 to 3.
                    if (scrollOffset < 3) scrollOffset++;
                    repaint();
                    break;
            }
        }
    }

    public void keyReleased(int keyCode) {

        // Any key release during play stops the paddle, even a release of a different key.
        if (screenState == STATE_GAME) {
            moveDirection = 2;
        }
    }

    private byte hitCellLeft(GameData piece, byte idx) {
        // Same test as hitCell but with probe point GameData.positions[2], used for leftward
        // moves.
        int x = piece.x - assets.mapStartX * 14 + piece.size * GameData.positions[2][0] / 100;
        int y = piece.y - assets.mapStartY * 7 + piece.size * GameData.positions[2][1] / 100;
        if (y >= 0 && x >= 0) {
            int row = y / 7;
            int col = x / 14;
            if (row < assets.mapData.length && col < assets.mapData[0].length) {
                if (assets.mapData[row][col] == 0) return 0;
                else {
                    breakCell(row, col);
                    resetSprite(piece, idx);
                    return 1;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Level icons are drawn for levels 0..maxLevel, with the current level taken from a
     * different column of the strip. Two text lines starting at scrollOffset fill the box, with
     * arrows when more text lies above or below.
     */
    private void drawLevelMap(Graphics g) {

        g.drawImage(assets.levelImage, 0, 0, 20);
        g.setColor(0x9966CC);
        g.fillRect(124, 0, 52, 24);
        int[][] positions = {
                {55, 8},
                {34, 40},
                {104, 35},
                {73, 63},
                {46, 110},
                {115, 105},
                {135, 60}
        };

        // positions has seven entries, one per level, so maxLevel must stay at 6 or below.
        for (int i = 0; i <= maxLevel; i++) {
            if (i == currentLevel) {
                g.setClip(positions[i][0], positions[i][1], 23, 24);
                // The current level's icon comes from a column of the strip 23 pixels further
                // right than the other icons.
                g.drawImage(assets.levelImage, positions[i][0] - 176 + 46, positions[i][1], 20);
            } else {
                g.setClip(positions[i][0], positions[i][1], 23, 24);
                g.drawImage(assets.levelImage, positions[i][0] - 176 + 23, positions[i][1], 20);
                continue;
            }
        }
        String text = getIntroText(currentLevel);
        String[] linesText = wrapText(text, font, 163);
        // lineCount is updated on every paint, so the down key always limits scrolling by the text
        // of the level shown.
        lineCount = linesText.length;
        if (scrollOffset > 0) {
            g.setClip(173 - 3, 159 - 1, 3, 2);
            g.drawImage(assets.levelImage, 46, 159 - 1, 20);
        }
        if (scrollOffset < lineCount - 2) {
            g.setClip(173 - 3, 193 - 1, 3, 2);
            g.drawImage(assets.levelImage, 46 - 3, 193 - 1, 20);
        }
        g.setClip(3, 158, 164, 39);
        g.setColor(0);
        g.setFont(font);
        for (int i = scrollOffset; i < 2 + scrollOffset; i++) {
            g.drawString(linesText[i], 3, 162 + 18 * (i - scrollOffset), 20);
        }
    }

    private void drawLoading(Graphics g) {

        // Each logo shows over about ten splash ticks, and the loading message shows on ticks 31
        // and 32.
        if (frameCounter < 10) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(assets.logoYdImage, 30, 61, 20);
        }
        if (frameCounter > 10 && frameCounter < 20) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(assets.logoSinaImage, 6, 6, 20);
        }
        if (frameCounter > 20 && frameCounter < 30) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(assets.logoCoImage, 30, 71, 20);
        }
        if (frameCounter > 30 && frameCounter < 33) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            drawMessageBox(g, "数据载入…");
        }
    }

    /**
     * Moves a ball steps times per tick, roughly one pixel per step. direction holds the direction
     * index 0..11. Directions 0..5 move upward and are tested against the top wall and cells
     * first, then a side wall. Directions 6..11 move downward and are tested against the paddle
     * first. Each idx argument is the direction after the bounce: 0 becomes 6 at the top and 5 at
     * the right wall. Returns false only when the ball has dropped past the paddle.
     */
    private boolean stepSprite(GameData piece) {
        for (int i = 0; i < piece.steps; i++) {
            // elapsedTime advances one per step, and setSpriteOffset recomputes the position from
            // it.
            piece.elapsedTime++;
            switch (piece.direction) {
                case 0:
                    setSpriteOffset(87, -50, piece);
                    if (handleTopWall(piece, (byte) 6) == 0) handleRightWall(piece, (byte) 5);
                    break;
                case 1:
                    setSpriteOffset(50, -87, piece);
                    if (handleTopWall(piece, (byte) 7) == 0) handleRightWall(piece, (byte) 4);
                    break;
                case 2:
                    setSpriteOffset(20, -100, piece);
                    if (handleTopWall(piece, (byte) 8) == 0) handleRightWall(piece, (byte) 3);
                    break;
                case 3:
                    setSpriteOffset(-20, -100, piece);
                    if (handleTopWall(piece, (byte) 9) == 0) handleLeftWall(piece, (byte) 2);
                    break;
                case 4:
                    setSpriteOffset(-50, -98, piece);
                    if (handleTopWall(piece, (byte) 10) == 0) handleLeftWall(piece, (byte) 1);
                    break;
                case 5:
                    setSpriteOffset(-98, -50, piece);
                    if (handleTopWall(piece, (byte) 11) == 0) handleLeftWall(piece, (byte) 0);
                    break;
                case 6:
                    setSpriteOffset(98, 50, piece);
                    byte code = checkPaddleHit(piece, (byte) 0);
                    // A ball that passed the paddle returns false at once, so the rest of its
                    // steps are skipped.
                    if (code == -1) return false;
                    if (code == 0) handleRightWall(piece, (byte) 11);
                    break;
                case 7:
                    setSpriteOffset(50, 98, piece);
                    code = checkPaddleHit(piece, (byte) 1);
                    if (code == -1) return false;
                    if (code == 0) handleRightWall(piece, (byte) 10);
                    break;
                case 8:
                    setSpriteOffset(11, 100, piece);
                    code = checkPaddleHit(piece, (byte) 2);
                    if (code == -1) return false;
                    if (code == 0) handleRightWall(piece, (byte) 9);
                    break;
                case 9:
                    setSpriteOffset(-11, 100, piece);
                    code = checkPaddleHit(piece, (byte) 3);
                    if (code == -1) return false;
                    if (code == 0) handleLeftWall(piece, (byte) 8);
                    break;
                case 10:
                    setSpriteOffset(-50, 87, piece);
                    code = checkPaddleHit(piece, (byte) 4);
                    if (code == -1) return false;
                    if (code == 0) handleLeftWall(piece, (byte) 7);
                    break;
                case 11:
                    setSpriteOffset(-87, 50, piece);
                    code = checkPaddleHit(piece, (byte) 5);
                    if (code == -1) return false;
                    if (code == 0) {
                        handleLeftWall(piece, (byte) 6);
                        continue;
                    }
                    break;
            }
        }
        return true;
    }

    private void updateFallingItems() {
        for (int i = 0; i < fallingItems.size(); i++) {
            Sprite sprite = (Sprite) fallingItems.elementAt(i);
            sprite.y += 4;
            if (assets.mapStartY * 7 + sprite.y >= 159) {
                fallingItems.removeElementAt(i);
                i--;
            } else if (assets.mapStartY * 7 + sprite.y + sprite.size * 4 / 5 >= 159 && assets.mapStartY * 7 + sprite.y + sprite.size <= 169 && assets.mapStartX * 14 + sprite.x + sprite.size >= paddleX && assets.mapStartX * 14 + sprite.x <= paddleX + paddleWidth) {
                hitItems.addElement(sprite);
                applyItemEffect(sprite);

                // Points by type: 66 for types 0, 4, 8 and 10, 88 for 2 and 6, 158 for 1, 3, 7 and
                // 9, and 518 for type 5, which costs a life.
                if (sprite.type == 0 || sprite.type == 4 || sprite.type == 8 || sprite.type == 10)
                    score += 66;
                else if (sprite.type == 2 || sprite.type == 6) score += 88;
                else if (sprite.type == 1 || sprite.type == 3 || sprite.type == 7 || sprite.type == 9)
                    score += 158;
                else if (sprite.type == 5) score += 518;
                // Stepping i back after removeElementAt keeps the next item from being skipped.
                fallingItems.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Builds a ball whose start and current point are (frameCount, comb) and whose direction is
     * lives, with elapsedTime 0. size and steps are left for the caller to set.
     */
    private GameData createSprite(int frameCount, int comb, byte lives) {
        GameData data = new GameData();
        data.startX = frameCount;
        data.x = frameCount;
        data.startY = comb;
        data.y = comb;
        data.elapsedTime = 0;
        data.direction = lives;
        return data;
    }

    /**
     * x and y hold the item's offset from the map origin, size its square size in pixels, and
     * ticksLeft the number of ticks its effect lasts. 370 ticks at 80 ms each is about 29.6
     * seconds.
     */
    private Sprite spawnItem(int x, int y, byte type) {
        Sprite item = new Sprite();
        item.x = x;
        item.y = y;
        item.type = type;
        item.size = 15;
        item.ticksLeft = 370;
        fallingItems.addElement(item);
        return item;
    }

    /**
     * Starts a level fresh: stage 0, score 0, and lives as stored for that level. savedRow records
     * the map's starting row, which is the limit that other paddle hits move the map back up
     * to.
     */
    private void resetLevel() {
        stage = 0;
        score = 0;
        lives = storage.getLifeByLevel(currentLevel);
        difficulty = storage.getDiff();
        assets.loadBackground(currentLevel);
        assets.loadMap(currentLevel, stage);
        remainingTargets = countTargets();
        savedRow = assets.mapStartY;
        initStage();
    }

    /**
     * Loads the next stage of the same level. Score, lives and difficulty carry over, and only the
     * map and the per-life state are reset.
     */
    private void reloadLevel() {
        assets.loadMap(currentLevel, stage);
        remainingTargets = countTargets();
        savedRow = assets.mapStartY;
        initStage();
    }

    private void drawOptions(Graphics g) {
        g.drawImage(assets.optionImage, 0, 0, 20);
        g.setColor(0xCCCC99);
        g.fillRect(2, 28, 8, 8);
        g.setColor(0x99FF);
        // The chosen difficulty is boxed in its row, 18 pixels apart from y 52, and the sound
        // choice is boxed at y 142 for on or 160 for off.
        g.drawRect(55, 52 + difficulty * 18, 65, 14);
        if (soundOn) g.drawRect(55, 142, 65, 14);
        else g.drawRect(55, 160, 65, 14);
        int y;
        // Rows 3 and 4 sit below a gap, at 92 + 18n. Row 3 gives y 146, not 110.
        if (menuCursor < 3) y = 56 + menuCursor * 18;
        else y = 92 + menuCursor * 18;
        g.setClip(64, y, 8, 8);
        g.drawImage(assets.optionImage, 62, y - 28, 20);

        switch (subState) {
            case 0:
                g.setClip(33, 90, 112, 30);
                drawMessageBox(g, "难  度  低");
                break;
            case 1:
                g.setClip(33, 90, 112, 30);
                drawMessageBox(g, "难  度  中");
                break;
            case 2:
                g.setClip(33, 90, 112, 30);
                drawMessageBox(g, "难  度  高");
                break;
            case 3:
                g.setClip(33, 90, 112, 30);
                drawMessageBox(g, "音效打开");
                break;
            case 4:
                g.setClip(33, 90, 112, 30);
                drawMessageBox(g, "音效关闭");
                break;
        }
    }

    public void paint(Graphics g) {
        // Only draws; all state changes happen in the timer task and the key handlers, apart from
        // drawGrid settling cells and drawBlinker resetting its counter.
        switch (screenState) {
            case STATE_SPLASH:
                drawLoading(g);
                return;
            case STATE_MENU:
                drawMainMenu(g);
                return;
            case STATE_LEVEL_MAP:
                drawLevelMap(g);
                return;
            case STATE_GAME:
                drawGame(g);
                return;
            case STATE_OPTIONS:
                drawOptions(g);
                return;
            case STATE_INSTRUCTIONS:
                drawInstructions(g);
                return;
            case STATE_ABOUT:
                drawAbout(g);
                return;
            case STATE_PAUSED:
                drawPauseMenu(g);
                return;
            case STATE_LEVEL_COMPLETE:
                drawStageComplete(g);
                return;
            case STATE_SCORE_SUMMARY:
                drawScoreBoard(g);
                return;
            case STATE_FINAL_SPLASH:
                drawSplash(g);
                return;
            case STATE_GAME_OVER:
                drawGameOver(g);
                return;
            case STATE_HIGH_SCORES:
                drawHighScores(g);
                return;
            default:
                return;
        }
    }

    private void nextLevel() {
        currentLevel++;
        // Levels are 0 to 6, so 7 means the last level is done and the final splash follows.
        if (currentLevel == 7) {
            screenState = STATE_FINAL_SPLASH;
            frameCounter = 0;
            repaint();
            return;
        }
        // Progress is saved only when this level goes past the stored maximum, while lives for the
        // next level are always saved.
        if (maxLevel < currentLevel) storage.saveMaxLevel(currentLevel);

        storage.saveLife(currentLevel, lives);
        screenState = STATE_LEVEL_MAP;
        assets.playBgmLoop();
        maxLevel = storage.getMaxLevel();
        // The map cursor jumps to the furthest unlocked level, even after replaying an earlier
        // one.
        currentLevel = maxLevel;
        frameCounter = 0;
        repaint();
    }

    private void drawSplash(Graphics g) {
        g.setColor(0xCCCC99);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(assets.passGameImage, 21, 22, 20);
    }

    private void advanceSubStage() {
        stage++;
        // A level has five stages, 0 to 4. After the fifth the board is cleared and the level's
        // score saved before the summary.
        if (stage == 5) {
            screenState = STATE_SCORE_SUMMARY;
            clearBoard();
            frameCounter = 0;
            storage.saveHighScore(currentLevel, score);
        } else {
            screenState = STATE_GAME;
            reloadLevel();
            frameCounter = 0;
        }
        repaint();
    }

    private void drawScoreBoard(Graphics g) {

        g.setColor(0x9966CC);
        g.fillRect(23, 38, 128, 128);
        g.setColor(0xffff00);
        g.drawRect(23, 38, 128, 128);
        g.setColor(0);
        g.drawLine(24, 167, 152, 167);
        g.drawLine(152, 39, 152, 167);
        g.setFont(font);
        // Each line is drawn black and then yellow one pixel up-left, to give it a shadow; the
        // level is shown 1-based.
        g.drawString("第 " + (currentLevel + 1) + " 关", 69, 79, 20);
        g.drawString("得分：" + score, 55, 106, 20);
        g.setColor(0xffff00);
        g.drawString("第 " + (currentLevel + 1) + " 关", 68, 78, 20);
        g.drawString("得分：" + score, 54, 105, 20);
    }

    private void checkStageEnd() {
        // Waits until no item is still falling. The counter then goes 0, -1 and so on, and
        // reaching -6 ends the stage, so play continues six more ticks after the last target
        // clears or item type 4 sets it to 0.
        if (remainingTargets <= 0 && fallingItems.isEmpty()) {
            remainingTargets--;
            if (remainingTargets <= -6) {
                screenState = STATE_LEVEL_COMPLETE;
                frameCounter = 0;
            }
        }
    }

    private void drawStageComplete(Graphics g) {
        g.setColor(0x9966CC);
        g.fillRect(23, 38, 128, 128);
        g.setColor(0xffff00);
        g.drawRect(23, 38, 128, 128);
        g.setColor(0);
        g.drawLine(24, 167, 152, 167);
        g.drawLine(152, 39, 152, 167);
        g.setFont(font);
        // The stage is shown 1-based.
        g.drawString("第 " + (stage + 1) + " 小关", 63, 78, 20);
        g.drawString("恭喜通过！", 63, 106, 20);
        g.setColor(0xffff00);
        g.drawString("第 " + (stage + 1) + " 小关", 62, 77, 20);
        g.drawString("恭喜通过！", 62, 105, 20);
    }

    private void drawPauseMenu(Graphics g) {
        g.drawImage(assets.pauseImage, 0, 0, 20);
        g.setColor(0xCCCC99);
        g.fillRect(2, 66, 61, 75);
        // Clips to the cursor row, 20 pixels per row from y 66, and draws a shifted copy of the
        // image so its highlighted version shows through.
        g.setClip(58, 66 + menuCursor * 20, 61, 15);
        g.drawImage(assets.pauseImage, 56, 0, 20);
    }

    // 移除已失效的道具，返回调整后的下标
    private int removeItem(Sprite sprite, int index) {

        // Clears the icon only if this item was inside its final 37 ticks, and returns index - 1
        // so the caller's i++ reaches the element that moved into this index.
        if (sprite.ticksLeft <= 37) warningLevel = 4;
        hitItems.removeElementAt(index);
        return index - 1;
    }

    /**
     * Handles timed items only. If an item's effect has already returned to the default (size 9,
     * width 53, not lowering, base steps), the item is dropped without reverting. Instant types 0,
     * 4, 5 and 10 are dropped at once. Other items count ticksLeft down by one per tick and are
     * reverted when it reaches 0.
     */
    private void processItems() {
        // With no ball in slot 0, as during the life-loss countdown, timers stop counting.
        if (pieces[0] == null) return;
        for (int i = 0; i < hitItems.size(); i++) {
            Sprite sprite = (Sprite) hitItems.elementAt(i);
            if (pieces[0].size == 9 && (sprite.type == 2 || sprite.type == 3)) i = removeItem(sprite, i);
            else if (paddleWidth == 53 && (sprite.type == 6 || sprite.type == 7)) i = removeItem(sprite, i);
            else if (!mapLowering && sprite.type == 1) i = removeItem(sprite, i);
            else if (difficulty == 0 && pieces[0].steps == 4 && (sprite.type == 9 || sprite.type == 8))
                i = removeItem(sprite, i);
            else if (difficulty == 1 && pieces[0].steps == 6 && (sprite.type == 9 || sprite.type == 8))
                i = removeItem(sprite, i);
            else if (difficulty == 2 && pieces[0].steps == 8 && (sprite.type == 9 || sprite.type == 8))
                i = removeItem(sprite, i);
            else if (sprite.type == 0 || sprite.type == 5 || sprite.type == 4 || sprite.type == 10) {
                hitItems.removeElementAt(i);
                i--;
            } else {
                sprite.ticksLeft--;
                if (sprite.ticksLeft <= 0) {
                    warningLevel = 4;
                    revertItemEffect(sprite);
                    hitItems.removeElementAt(i);
                    i--;
                    continue;
                }
                // The final 37 ticks, about 3 seconds, show a warning icon for the effect group: 0
                // for speed, 1 for ball size, 2 for paddle width and 3 for map lowering.
                if (sprite.ticksLeft <= 37) {
                    switch (sprite.type) {
                        case 6:
                        case 7:
                            warningLevel = 2;
                            break;
                        case 1:
                            warningLevel = 3;
                            break;
                        case 2:
                        case 3:
                            warningLevel = 1;
                            break;
                        case 8:
                        case 9:
                            warningLevel = 0;

                    }
                }
            }
        }
    }

    /**
     * Starts a new straight segment from the current point in direction idx. setSpriteOffset
     * measures from startX and startY, so these must change together with elapsedTime.
     */
    private void resetSprite(GameData piece, byte idx) {
        piece.direction = idx;
        piece.startX = piece.x;
        piece.startY = piece.y;
        piece.elapsedTime = 0;
    }

    /**
     * Per-life reset. The paddle starts centred at (154 - 53) / 2 = 50. The ball is built at the
     * paddle centre, then shifted left by half its size and up by its full size, giving (72, 150)
     * with direction 1. launched false keeps the ball on the paddle until the launch key is
     * pressed.
     */
    private void initStage() {
        warningLevel = 4;
        mapLowering = false;
        // Items caught in the previous life are dropped without reverting, because width and
        // mapLowering are reset directly here and every new ball is built at size 9.
        hitItems.removeAllElements();
        fallingItems.removeAllElements();
        moveDirection = 2;
        paddleWidth = 53;
        paddleX = (154 - paddleWidth) / 2;
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = null;
        }
        // Builds the ball at the paddle centre and then moves it up and left by its size, so it
        // rests on the paddle.
        pieces[0] = createSprite(paddleX + paddleWidth / 2, 159, (byte) 1);
        pieces[0].size = 9;
        pieces[0].startX = pieces[0].x = pieces[0].startX - pieces[0].size / 2;
        pieces[0].startY = pieces[0].y = pieces[0].startY - pieces[0].size;
        launched = false;
    }

    // 道具时效结束后撤销其效果
    private void revertItemEffect(Sprite sprite) {
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] != null) {
                byte size = pieces[i].size;
                switch (sprite.type) {

                    case 1:
                        mapLowering = false;
                        return;
                    case 2:
                        if (size > 9) size -= 3;
                        break;
                    case 3:
                        if (size < 9) size += 3;
                        break;
                    case 6:
                        if (paddleWidth > 53) {
                            paddleX += 5;
                            paddleWidth -= 10;
                        }
                        return;
                    case 7:
                        if (paddleWidth < 53) {
                            if (paddleX + paddleWidth + 10 > 154) paddleX -= 10;
                            else if (paddleX - 5 > 0) paddleX -= 5;
                            paddleWidth += 10;
                        }
                        return;
                    case 8:
                        switch (difficulty) {
                            case 0:
                                if (pieces[i].steps < 4) pieces[i].steps = 4;
                                break;
                            case 1:
                                if (pieces[i].steps < 6) pieces[i].steps = 6;
                                break;
                            case 2:
                                if (pieces[i].steps < 8) pieces[i].steps = 8;
                        }
                        break;
                    case 9:
                        switch (difficulty) {
                            case 0:
                                if (pieces[i].steps > 4) pieces[i].steps = 4;
                                break;
                            case 1:
                                if (pieces[i].steps > 6) pieces[i].steps = 6;
                                break;
                            case 2:
                                if (pieces[i].steps > 8) pieces[i].steps = 8;
                        }
                        break;
                }
                // Shrinking from 12 to 9 gives (12 - 9) / 2 = 1, moving the ball down and right by
                // 1 to keep its centre.
                int delta = (pieces[i].size - size) / 2;
                pieces[i].size = size;
                pieces[i].x += delta;
                pieces[i].y += delta;
                pieces[i].startX += delta;
                pieces[i].startY += delta;
            }
        }

    }

    private byte hitCellRight(GameData piece, byte idx) {
        // Same test as hitCell but with probe point GameData.positions[3], used for rightward
        // moves.
        int x = piece.x - assets.mapStartX * 14 + piece.size * GameData.positions[3][0] / 100;
        int y = piece.y - assets.mapStartY * 7 + piece.size * GameData.positions[3][1] / 100;
        if (x >= 0 && y >= 0) {
            int col = x / 14;
            int row = y / 7;
            if (row < assets.mapData.length && col < assets.mapData[0].length) {
                if (assets.mapData[row][col] == 0) return 0;
                else {
                    breakCell(row, col);
                    resetSprite(piece, idx);
                    return 1;
                }
            }
            return 0;
        }
        return 0;
    }

    private void applySoundOption() {
        if (soundOn) {
            assets.loadSoundEffects();
            assets.loadBgm();
        } else {
            assets.stopBgm();
            assets.stopSoundEffects();
        }
    }

    /**
     * Runs instead of tickGame before launch. pieces[0] must be set, which initStage guarantees.
     */
    private void movePaddle() {

        switch (moveDirection) {
            case 0:
                if (paddleX > 6) paddleX -= 7;
                else paddleX = 0;
                break;
            case 1:
                if (paddleX + paddleWidth < 148) paddleX += 7;
                else paddleX = 154 - paddleWidth;
                break;
        }
        // The ball rides centred on the paddle top. startX and startY move with it so the launch
        // segment begins where the ball rests.
        pieces[0].startX = pieces[0].x = paddleX + paddleWidth / 2 - pieces[0].size / 2;
        pieces[0].startY = pieces[0].y = 159 - pieces[0].size;
        repaint();
    }

    private byte hitCellAbove(GameData piece, byte idx) {
        // Same test as hitCell but with probe point GameData.positions[0], used for upward moves.
        int x = piece.x - assets.mapStartX * 14 + piece.size * GameData.positions[0][0] / 100;
        int y = piece.y - assets.mapStartY * 7 + piece.size * GameData.positions[0][1] / 100;
        if (y >= 0 && x >= 0) {
            int col = x / 14;
            int row = y / 7;
            if (row < assets.mapData.length && col < assets.mapData[0].length) {
                if (assets.mapData[row][col] == 0) return 0;
                else {
                    breakCell(row, col);
                    resetSprite(piece, idx);
                    return 1;
                }
            }
            return 0;
        }
        return 0;
    }


}
