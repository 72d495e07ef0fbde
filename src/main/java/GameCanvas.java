/*
 * Drives a full-screen MIDP game as a state machine. A loop on its own thread applies any pending
 * screen switch, running that screen's setup, then advances the current screen's logic and
 * requests a repaint. The loop calls Main.sleep(100) between passes, except on the loading screen.
 * Shared static fields carry the state: screen and nextScreen control switching, stage and
 * frameTick time each screen's sub-steps and animation, and keyAction and releasedAction pass the
 * latest translated key code to the per-screen handlers. A switch is requested only by setting
 * nextScreen; it takes effect at the start of the next pass, and tick and paint do nothing while
 * the two values differ. Images sit in a 26-slot array that the loading screen fills one file per
 * pass.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private Main                   game;                                                      // 游戏类实例
    private Display display; // 显示类实例
    public static  boolean        active              = true;                               // 是否激活画面
    /**
     * paintBuffered draws into backBuffer, which the constructor creates only if this flag is
     * already true at that point.
     */
    public static  boolean        useBuffer           = false;                              // 是否使用后备缓存来绘图
    /**
     * Counts filled pixel columns, not items: loadStep rescales it from the loaded count, and
     * paintLoading draws one 1-pixel column per unit.
     */
    private static int          barWidth;                                        // 进度条的宽度（进度）
    private static byte         barInset;                                          // 进度条被遮住部分的大小
    private static byte         barMarginX;                                         // 进度条的X边界大小
    private static byte         barMarginBottom;                                            // 进度条的底部边界大小
    private static byte         barHeight;                                         // 进度条的高度
    public static  boolean        running;                               // 循环标记
    public static volatile boolean paused;                               // 暂停标记
    /**
     * The constructor sets this to -1 so the first applyScreenChange sees it differ from
     * nextScreen 0 and runs the splash setup.
     */
    public static  byte           screen;                                         // 当前所处的画面（0 - 闪屏；1 - 游戏资源载入；2 - 游戏介绍；3 - 主菜单；4 - 玩家列表；5 - 帮助；6 - 游戏；7 - 退出；8 - 关于；9 - 输入名字）
    public static  byte         nextScreen;                               // 下次的显示画面（见当前画面）
    /**
     * The loading screen reads this to choose its resource list and sets nextScreen to it when the
     * list is exhausted.
     */
    public static  byte           returnScreen;                                       // 画面返回标识
    /**
     * -1 means nothing pending; 100 to 104 are up, down, left, right and confirm, 105 and 106 the
     * left and right soft keys, and 110 to 119 the numeric keys named by their last digit.
     */
    public static  int          keyAction;                                   // 按键状态
    public static int releasedAction;                                                       // 释放按键状态
    /**
     * Incremented once per tick and wrapped to 0 after 0xFFFF; screens reset it to time their
     * stages and to blink or animate sprites.
     */
    public static int frameTick;                                                   // 动画帧
    /**
     * Reset to 0 on every screen switch; its meaning depends on the screen: splash step, loading
     * index, intro frame, menu or level picker, or help page.
     */
    public static int stage;                                                   // 当前画面内的阶段
    public static  int          loadTotal;                                             // 要载入的资源总数
    public static  int          screenWidth;                   // 画面的宽度
    public static  int          screenHeight;                  // 画面的高度
    public static int maxLevel;
    public static int score;
    public static Image[]         images;                   // 缓存用图片
    public static Image loadingSprite;                                               // 载入画面的动画图片
    public static String[]        texts;                                    // 游戏中显示的文字列表
    /**
     * Shared by the top list and the about text; it is the index of the first visible row and
     * stays between 0 and itemCount - pageSize.
     */
    public static int scrollOffset;                                                      // 列表中向上/向下滚动时，列表中文本行的偏移量
    public static int itemCount;                                                     // 列表中所有要显示文本的行数
    public static int pageSize;                                                   // 列表中一页可以显示的行数
    public static String[] menuItems;                                               // 主菜单里菜单项的名称
    /**
     * Also reused as the chosen level index while the menu is in its level-select stage.
     */
    public static byte       menuIndex;                                     // 当前在主菜单里选中的菜单项
    public static byte menuSize;                                                    // 菜单项个数
    public static final Font smallFont                 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font; // 当前使用的字体
    public static byte fontSize;                                                      // 当前使用的字体的大小
    public static byte lineGap;                                                    // 当前使用的字体的行高
    /**
     * Parallel to imageTypes: entry i names the image slot and the "/n.png" file number for load
     * step i.
     */
    private static int[] imageIndexes;                                 // 资源序号列表
    /**
     * Only type 0 entries are turned into images by loadStep; other types still count toward
     * loadTotal and the progress bar.
     */
    private static int[] imageTypes;                                    // 资源类型列表
    /**
     * Full-screen off-screen image; paintBuffered draws the frame here first and then copies it to
     * the device in one drawImage.
     */
    private        Image          backBuffer;                                                // 后备缓存
    private        Graphics backGraphics;                                                                  // 后备缓存的图形
    /**
     * 15 names kept parallel to scores, so sortScores must move both arrays together.
     */
    public static String [] scoreNames;
    public static int[]scores;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Resets every static field, so each new instance starts again from the splash screen with
     * empty images and a blank high-score table.
     */
    public GameCanvas(Main midlet,Display display) {
        game = midlet;
        this.display = display;
        barWidth = 0;
        barInset = 2;
        barMarginX = 20;
        barMarginBottom = 20;
        barHeight = 6;
        running = true;
        paused = false;
        screen = -1;
        nextScreen = 0;
        // 26 slots, matching the files "/0.png" to "/25.png" that the loading list covers.
        images = new Image[26];
        texts = new String[5];
        screenWidth = getWidth();
        screenHeight = getHeight();
        maxLevel=0;
        score=0;
        font = smallFont;
        fontSize = 12;
        lineGap = 12;
        scoreNames=new String[15];
        scores=new int[15];
        // Placeholder names for all 15 rows until Main.loadScores fills the table.
        for (int i = 0; i < 15; i++) {
            scoreNames[i] = "---";
        }
        
        // backGraphics stays null unless this branch runs, which is why paint only takes the
        // buffered path when useBuffer is set.
        if (useBuffer) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
        }
    } // end constructor

    /**
     * Runs until running becomes false. While paused, each pass skips both the switch and the tick
     * and does not sleep.
     */
    public final void run() {
        while (running) {
            if (paused) {
                /*
                 * 什么都不做...
                 */
            } else {
                // Applying the switch before tick means a nextScreen set by a key handler or by
                // the previous tick gets its setup before any update of the new screen.
                applyScreenChange();
                // The loading screen skips the delay, so its one-file-per-pass loading runs as
                // fast as the device allows.
                if (screen != 1) {
                    Main.sleep(100L);
                }
                tick();
            }
        }
    } // end run

    /**
     * Runs each pass; it does nothing unless nextScreen differs from screen, apart from the
     * game-screen hook below.
     */
    private void applyScreenChange() {
        // This check comes before the switch test, so while the game screen is current,
        // Main.controller.enterScreen runs on every pass, not just on entry.
        if (screen == 6 && Main.controller != null) {
            Main.controller.enterScreen();
        }
        if (screen == nextScreen) {
            return;
        }

        // Every switch restarts the new screen's timer and stage and clears pending key codes, so
        // a key that triggered the switch is not handled again by the next screen.
        frameTick = 0;
        stage = 0;
        loadTotal = 0;
        keyAction = -1;
        releasedAction = -1;

        // Help (5) has no setup case; the stage reset above makes it open on page 0.
        switch (nextScreen) {
        case 0: // 闪屏
            loadSplashImages();
            break;
        case 1: // 资源载入
            initLoading();
            break;
        case 2: // 游戏介绍
            initIntro();
            break;
        case 3: // 主菜单
            initMenu();
            break;
        case 4: // 玩家列表
            initTopList();
            break;
        case 6: // 游戏
            initGame();
            break;
        case 7: // 退出
            exitApp();
            break;
        case 8: // 关于
            initAbout();
            break;
        case 9: // 输入名字
            showNameInput();
            break;
        default:
            break;
        }
        // Set only after the setup call, so paint and tick, which both require screen ==
        // nextScreen, stay idle while the setup is still running.
        screen = nextScreen;
    }

    /**
     * Only splash, loading and game have per-pass logic here; the intro advances its stage inside
     * paintIntro, and the other screens change only on keys.
     */
    private void tick() {
        if (screen != nextScreen) {
            return;
        }

        // Example: 0xFFFE becomes 0xFFFF, and the next pass wraps it to 0.
        frameTick = (frameTick < 0xFFFF ? frameTick + 1 : 0);

        switch (screen) {
        case 0:
            updateSplash();
            break;
        case 1:
            loadStep();
            break;
        case 6:
            tickGame();
            break;
        default:
            break;
        }
        repaint();
    }

    /**
     * Returns without drawing while a switch is pending, so no screen is painted before its setup
     * has finished.
     */
    public final void paint(Graphics g) {
        if (screen != nextScreen) {
            return;
        }

        if (!useBuffer) {
            paintScreen(g);
        } else {
            paintBuffered(g);
        }
    }

    /**
     * Screen 9 has no painter because name input is shown on a separate form. A garbage collection
     * is requested after every frame.
     */
    private void paintScreen(Graphics g) {
        switch (screen) {
        case 0:
            paintSplash(g);
            break;
        case 1:
            paintLoading(g);
            break;
        case 2:
            paintIntro(g);
            break;
        case 3:
            paintMenu(g);
            break;
        case 4:
            paintScoresScreen(g);
            break;
        case 5:
            paintHelp(g);
            break;
        case 6:
            paintGame(g);
            break;
        case 7:
            paintBlank(g);
            break;
        case 8:
            paintAbout(g);
            break;
        default:
            ;
        }
        System.gc();
    }

    /**
     * Same dispatch as paintScreen, but every painter targets backGraphics.
     */
    private void paintBuffered(Graphics g) {
        switch (screen) {
        case 0:
            paintSplash(backGraphics);
            break;
        case 1:
            paintLoading(backGraphics);
            break;
        case 2:
            paintIntro(backGraphics);
            break;
        case 3:
            paintMenu(backGraphics);
            break;
        case 4:
            paintScoresScreen(backGraphics);
            break;
        case 5:
            paintHelp(backGraphics);
            break;
        case 6:
            paintGame(backGraphics);
            break;
        case 7:
            paintBlank(backGraphics);
            break;
        case 8:
            paintAbout(backGraphics);
            break;
        default:
            ;
        }

        // Painters leave a narrowed clip on the target, so the full-screen clip is restored before
        // the buffer is copied.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        System.gc();
    } // end paintBuffered

    /**
     * Two passes map a key: first the game action, so navigation and fire keys get 100 to 104,
     * then the raw key code, which overrides the first pass for the soft keys (-6 and -7) and the
     * numeric keys 0, 1, 3, 7 and 9. Any other action value is left as getGameAction returned it,
     * and the screen handlers ignore it in their default cases.
     */
    public final void keyPressed(int key) {
        keyAction = getGameAction(key);
        switch (keyAction) {
        case UP:
        case KEY_NUM2:
            keyAction = 100; // 上
            break;
        case LEFT:
        case KEY_NUM4:
            keyAction = 102; // 左
            break;
        case RIGHT:
        case KEY_NUM6:
            keyAction = 103; // 右
            break;
        case DOWN:
        case KEY_NUM8:
            keyAction = 101; // 下
            break;
        case FIRE:
        case KEY_NUM5:
            // Falls through into the empty default; the result is the same as a break.
            keyAction = 104; // 确认
        default:
        }

        switch (key) {
        case -7:
            keyAction = 106; // 右软键
            break;
        case -6:
            keyAction = 105; // 左软键
            break;
        case KEY_NUM0:
            keyAction = 110;
            break;
        case KEY_NUM1:
            keyAction = 111;
            break;
        case KEY_NUM3:
            keyAction = 113;
            break;
        case KEY_NUM7:
            keyAction = 117;
            break;
        case KEY_NUM9:
            keyAction = 119;
            break;
        default:
        }
        if (keyAction == -1) {
            return;
        }
        // Dispatch by the current screen. The main menu does nothing on press because it acts in
        // keyReleased, using the keyAction stored here.
        switch (screen) {
        case 0:
            // Any translated key on the splash jumps to its last step.
            skipSplash();
            break;
        case 1:
            /*
             * 在进入游戏之前不需要任何按键...
             */
            break;
        case 2:
            goToMenu();
            break;
        case 3:
            break;
        case 4:
            updateTopList();
            break;
        case 5:
            updateHelp();
            break;
        case 6:
            handleGameKey();
            break;
        case 8:
            updateAbout();
            break;
        default:
            ;
        }
    } // end keyPressed

    /**
     * Translates keys into the same codes as keyPressed, but checks the raw code first. The
     * reversed order gives the same result, because none of the codes 105 to 119 equals any of the
     * UP, LEFT, RIGHT, DOWN, FIRE or KEY_NUM constants tested afterwards.
     */
    public final void keyReleased(int key) {
        releasedAction = getGameAction(key);

        switch (key) {
        case -7:
            releasedAction = 106;
            break;
        case -6:
            releasedAction = 105;
            break;
        case KEY_NUM0:
            releasedAction = 110;
            break;
        case KEY_NUM1:
            releasedAction = 111;
            break;
        case KEY_NUM3:
            releasedAction = 113;
            break;
        case KEY_NUM7:
            releasedAction = 117;
            break;
        case KEY_NUM9:
            releasedAction = 119;
            break;
        default:
            ;
        }

        switch (releasedAction) {
        case UP:
        case KEY_NUM2:
            releasedAction = 100;
            break;
        case LEFT:
        case KEY_NUM4:
            releasedAction = 102;
            break;
        case RIGHT:
        case KEY_NUM6:
            releasedAction = 103;
            break;
        case DOWN:
        case KEY_NUM8:
            releasedAction = 101;
            break;
        case FIRE:
        case KEY_NUM5:
            releasedAction = 104;
            break;
        default:
            ;
        }

        if (releasedAction == -1) {
            return;
        }

        // Only the menu and the game act on release. The menu handlers read keyAction, not
        // releasedAction, so a menu move happens once per press-and-release.
        switch (screen) {
        case 3:
            handleMenuRelease();
            break;
        case 6:
            releaseGame();
            break;
        default:
            ;
        }

        // Cleared after dispatch so the same release is not reported again.
        releasedAction = -1;
    } // end keyReleased

    /**
     * Only sets the flag; the run loop keeps looping, but does no switching, ticking or repainting
     * until showNotify clears it.
     */
    public final void hideNotify() {
        paused = true;
    } // end hideNotify

    /**
     * The first show creates and starts the loop thread. Later shows unpause and, if
     * GameScreen.currentScreen is 1, store it in GameScreen.returnScreen and set
     * GameScreen.nextScreen to 6.
     */
    public final void showNotify() {
        if (Main.gameThread == null) {           
            Main.gameThread = new Thread(this);
            this.display.setCurrent(this);
            Main.gameThread.start();
        } else {
            paused = false;
            switch (GameScreen.currentScreen) {
            case 1:
                GameScreen.returnScreen = GameScreen.currentScreen;
                GameScreen.nextScreen = 6;
                break;
            }
        }
    } // end showNotify

    /**
     * Frees every slot first. A failed load is swallowed and leaves its slot null; paintSplash
     * then draws nothing for that step, but the step still times out.
     */
    private static void loadSplashImages() {

        releaseImages();

        try {
            images[0] = Image.createImage("/legal.png");
            images[1] = Image.createImage("/box.png");
        } catch (Exception e) {
        }
    } // end loadSplashImages

    /**
     * Each step lasts until frameTick passes 10, that is 11 passes. After the second step the
     * splash images are dropped and loading is requested with returnScreen 2, which selects the
     * intro resource list.
     */
    private static void updateSplash() {
        switch (stage) {
        case 0:
            if (frameTick > 10) {
                Main.collectGarbage(images[0]);
                frameTick = 0;
                stage++;
            }
            break;
        case 1:
            if (frameTick > 10) {
                images[0] = null;
                images[1] = null;
                returnScreen = 2;
                nextScreen = 1;
            }
            break;
        default:
        } // end switch
    } // end updateSplash

    /**
     * Centres the step's image on a white background; >> 1 halves the leftover space. Example:
     * screen width 176, image width 120 gives x = 28.
     */
    private static void paintSplash(Graphics g) {
        switch (stage) {
        case 0:
            if (images[0] != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(images[0], (screenWidth - images[0].getWidth()) >> 1, (screenHeight - images[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            }
            break;
        case 1:
            if (images[1] != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(images[1], (screenWidth - images[1].getWidth()) >> 1, (screenHeight - images[1].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            }

            break;
        default:
        }
    } // end paintSplash

    /**
     * Forces the second step with frameTick 10; the next tick raises it to 11, which exceeds 10
     * and ends the splash at once.
     */
    private static void skipSplash() {
        if (keyAction != -1) {
            stage = 1;
            frameTick = 10;
        }
    } // end skipSplash

    /**
     * Clears the old resources, loads the three-frame spinner, and builds the load list for
     * returnScreen. For any value other than 2, loadTotal stays 0, so the first loadStep moves
     * straight on to returnScreen.
     */
    private static void initLoading() {
        clearResources();
        try {
            loadingSprite = Image.createImage("/6.png");
        } catch (Exception exception) {
        }
        switch (returnScreen) {
        case 2: {
            // 30 steps: entries 0 to 25 load images[i] from "/i.png" as type 0; entries 26 to 29
            // carry indexes 0 to 3 as type 3, which loadStep does not load, so they only advance
            // the bar.
            loadTotal = 30;
            imageIndexes = new int[loadTotal];
            imageTypes = new int[loadTotal];
            for (int iCount = 0; iCount < loadTotal; iCount++) {
                if (iCount < 26) {
                    imageIndexes[iCount] = iCount;
                    imageTypes[iCount] = 0;
                } else if (iCount < 30) {
                    imageIndexes[iCount] = (iCount - 26);
                    imageTypes[iCount] = 3;
                }
            }
        }
            break;
        default:
            break;
        } // end switch

    } // end initLoading

    /**
     * Handles one list entry per pass and uses stage as the cursor. A failed load is swallowed but
     * stage still advances, so loading reaches the end even when files are missing, leaving those
     * slots null.
     */
    private static void loadStep() {
        if (stage < loadTotal) {
            try {
                switch (imageTypes[stage]) {
                case 0:
                    images[imageIndexes[stage]] = Image.createImage("/" + imageIndexes[stage] + ".png");
                    break;
                default:
                    break;
                }
            } catch (Exception exception) {
            }
            stage++;
            // Multiplying before dividing keeps integer precision. Example: width 176, inset 2,
            // margin 20 gives an inner width of 176 - 44 = 132, and at stage 15 of 30 the bar is
            // 15 * 132 / 30 = 66 columns.
            barWidth = (stage * (screenWidth - ((barInset + barMarginX) << 1)) / loadTotal);
        } else {
            // Once every entry is done, the list and spinner are released and control passes to
            // the screen stored in returnScreen.
            loadingSprite = null;
            imageIndexes = null;
            imageTypes = null;
            nextScreen = returnScreen;
        }
    } // end loadStep

    private static void paintLoading(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The bar sits barMarginBottom pixels above the bottom edge.
        int barY = (screenHeight - barHeight - barMarginBottom);

        g.setColor(0xCCCCCC);
        g.fillRect(barMarginX, barY, screenWidth - (barMarginX << 1), barHeight);

        // Columns start inside the border at barMarginX + barInset, with a height of barHeight - 2
        // * barInset = 2 pixels.
        for (int iCount = 0; iCount < barWidth; iCount++) {
            g.setColor(0x666666);
            g.fillRect(barMarginX + barInset + iCount, barY + barInset, 1, (barHeight - (barInset << 1)));
        }

        // The spinner is a horizontal strip of 36 by 22 frames. The clip shows one frame, and the
        // image is shifted left by frameTick % 3 frames; example: frameTick 5 selects frame 2 at
        // an offset of -72.
        if (loadingSprite != null) {
            int frameWidth = 36;
            int frameHeight = 22;
            int x = (screenWidth - frameWidth) >> 1;
            int y = (screenHeight - frameHeight) >> 1;
            g.setClip(x, y, frameWidth, frameHeight);
            g.drawImage(loadingSprite, x - ((frameTick % 3) * frameWidth), y, Graphics.TOP | Graphics.LEFT);
        }
    } // end paintLoading

    private static void initIntro() {
        GameScreen.resetProgress();
    } // end initIntro

    /**
     * Draws the intro background and animates it through stages 0 to 15, which then loop back to
     * 0. The stage advances here in paint, timed by frameTick from tick. Each stage picks a clip
     * window and an offset into the images[16] sheet; the defaults below serve stages 0 to 2 and
     * match stage 15.
     */
    private static void paintIntro(Graphics g) {
        int dialogWidth = 24;
        int dialogHeight = 24;
        int dialogX = 72;
        int dialogY = 147;
        int textX = 0;
        int textY = -90;
        String text = null;
        g.setClip(0, 0, screenWidth, screenHeight);

        if (images[2] != null) {
            g.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        switch (stage) {
        case 0:
            if (frameTick > 1) {
                frameTick = 0;
                stage = 1;
            }

            break;

        case 1:
            if (frameTick > 10) {
                frameTick = 0;
                stage = 2;
            } else if (images[14] != null) {
                int dx = 73;
                int dy = 109;
                int bgWidth = 70;
                int bgHeight = 44;
                g.setClip(dx, dy, bgWidth, bgHeight);
                g.drawImage(images[14], dx, dy, Graphics.TOP | Graphics.LEFT);
                text = "1 + 1 = ?";
                dx += (bgWidth - font.stringWidth(text)) >> 1;
                dy += ((bgHeight - font.getHeight()) >> 1) - 4;
                g.setFont(font);
                g.setColor(0);
                g.drawString(text, dx, dy, Graphics.TOP | Graphics.LEFT);
            }

            break;

        case 2:
            if (frameTick > 10) {
                frameTick = 0;
                stage = 3;
            } else if (images[14] != null) {
                int dx = 12;
                int dy = 134;
                int bgWidth = 70;
                int bgHeight = 44;
                g.setClip(dx, dy, bgWidth, bgHeight);
                // The image is placed 70 pixels left of the clip origin (12 - 70 = -58), so this
                // bubble shows a different region of the same image from stage 1.
                g.drawImage(images[14], -58, 134, Graphics.TOP | Graphics.LEFT);
                text = "11 ?";
                dx += (bgWidth - font.stringWidth(text)) >> 1;
                dy += ((bgHeight - font.getHeight()) >> 1) + 6;
                g.setFont(font);
                g.setColor(0);
                g.drawString(text, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
            
            break;

        case 3:
            dialogWidth = 26;
            dialogHeight = 22;
            dialogX = 95;
            dialogY = 166;
            textX = 0;
            textY = 0;

            if (frameTick > 2) {
                frameTick = 0;
                stage++;
            }
            
            break;

        // A negative text offset picks a sheet region. Example: the image is drawn at (44, 82)
        // with the clip at (68, 179), which shows the 25 by 18 area starting at (24, 97) of
        // images[16].
        case 4:
            dialogWidth = 25;
            dialogHeight = 18;            
            dialogX = 68;
            dialogY = 179;
            textX = -24;
            textY = -97;

            if (frameTick > 2) {
                frameTick = 0;
                stage++;
            }
            
            break;

        case 5:
            dialogWidth = 32;
            dialogHeight = 21;
            dialogX = 48;
            dialogY = 172;
            textX = -26;
            textY = 0;

            if (frameTick > 2) {
                frameTick = 0;
                stage++;
            }
            
            break;

        case 6:
            dialogWidth = 33;
            dialogHeight = 29;            
            dialogX = 30;
            dialogY = 168;
            textX = -58;
            textY = 0;

            if (frameTick > 2) {
                frameTick = 0;
                stage++;
            }
            
            break;

        // Stages 7 to 14 share one 46 by 34 window and cycle four sheet regions, advancing on
        // every pass after the stage starts.
        case 7:
            dialogWidth = 46;
            dialogHeight = 34;
            dialogX = 20;
            dialogY = 163;            
            textX = -46;
            textY = -29;

            if (frameTick > 0) {
                frameTick = 0;
                stage++;
            }
            
            break;

        case 8:
            dialogWidth = 46;
            dialogHeight = 34;
            dialogX = 20;
            dialogY = 163;
            textX = 0;
            textY = -56;

            if (frameTick > 0) {
                frameTick = 0;
                stage++;
            }
            
            break;

        case 9:
            dialogWidth = 46;
            dialogHeight = 34;
            dialogX = 20;
            dialogY = 163;
            textX = -46;
            textY = -63;

            if (frameTick > 0) {
                frameTick = 0;
                stage++;
            }
            
            break;

        case 10:
            dialogWidth = 46;
            dialogHeight = 34;
            dialogX = 20;
            dialogY = 163;
            textX = 0;
            textY = -22;

            if (frameTick > 0) {
                frameTick = 0;
                stage++;
            }
            
            break;

        case 11:
            dialogWidth = 46;
            dialogHeight = 34;
            dialogX = 20;
            dialogY = 163;
            textX = -46;
            textY = -29;

            if (frameTick > 0) {
                frameTick = 0;
                stage++;
            }
            
            break;

        case 12:
            dialogWidth = 46;
            dialogHeight = 34;
            dialogX = 20;
            dialogY = 163;
            textX = 0;
            textY = -56;

            if (frameTick > 0) {
                frameTick = 0;
                stage++;
            }
            
            break;

        case 13:
            dialogWidth = 46;
            dialogHeight = 34;
            dialogX = 20;
            dialogY = 163;
            textX = -46;
            textY = -63;

            if (frameTick > 0) {
                frameTick = 0;
                stage++;
            }
            
            break;

        case 14:
            dialogWidth = 46;
            dialogHeight = 34;
            dialogX = 20;
            dialogY = 163;
            textX = 0;
            textY = -22;

            if (frameTick > 0) {
                frameTick = 0;
                stage++;
            }
            
            break;

        case 15:
            dialogWidth = 24;
            dialogHeight = 24;
            dialogX = 72;
            dialogY = 147;
            textX = 0;
            textY = -90;

            // Stage 15 holds for more than 50 passes before the whole animation restarts at stage
            // 0.
            if (frameTick > 50) {
                frameTick = 0;
                stage = 0;
            }
            
            break;
        }

        g.setClip(dialogX, dialogY, dialogWidth, dialogHeight);
        g.drawImage(images[16], dialogX + textX, dialogY + textY, Graphics.TOP | Graphics.LEFT);        

        // The prompt is drawn on 3 of every 4 frameTick values, which makes it blink.
        if ((frameTick & 3) != 0) {
            text = ("请按任意键继续");
            textX = (screenWidth - font.stringWidth(text)) >> 1;
            textY = ((screenHeight - font.getHeight()) >> 1) - 5;
            g.setFont(font);
            Main.drawOutlinedText(g, font, text, 0x733D00, 0xFFFFFF, textX, textY);
        }
    } // end paintIntro

    /**
     * Any translated key on the intro opens the main menu.
     */
    private static void goToMenu() {
        nextScreen = 3;
    } // end goToMenu

    /**
     * Builds the five fixed menu entries and selects the first. The key resets repeat those done
     * by applyScreenChange.
     */
    private static void initMenu() {
        keyAction = (-1);
        releasedAction = (-1);
        menuIndex = 0;
        menuSize = 5;
        menuItems = new String[menuSize];
        menuItems[0] = ("开始游戏");
        menuItems[1] = ("帮助");
        menuItems[2] = ("关于");
        menuItems[3] = ("排行榜");
        menuItems[4] = ("退出");
    } // end initMenu

    /**
     * Stage 0 draws the main menu dialog and stage 1 the level picker. The images[16] draw through
     * the 24 by 24 clip shows the same sheet region as intro stage 15, at (0, 90).
     */
    private static void paintMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        if (images[2] != null) {
            g.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (images[16] != null) {
            g.setClip(72, 147, 24, 24);
            g.drawImage(images[16], 72, 57, Graphics.TOP | Graphics.LEFT);
        }

        switch (stage) {
        case 0:
            paintMenuDialog(g);
            Main.drawLabels(g, font, 0xFFFFFF, -1, (byte) 2, "确认", " ");
            break;

        case 1:
            paintLevelDialog(g);
            Main.drawLabels(g, font, 0xFFFFFF, -1, (byte) 2, "确认", "返回");
            break;

        default:
        }
    } // end paintMenu

    private void handleMenuRelease() {
        switch (stage) {
        case 0:
            updateMenu();
            break;

        case 1:
            updateLevelSelect();
            break;

        default:
        }
    } // end handleMenuRelease

    /**
     * Up/left and down/right move the selection with wrap-around; example: index 0 moved up
     * becomes menuSize - 1 = 4. Confirm or the left soft key acts on the selection; the right soft
     * key is ignored.
     */
    private static void updateMenu() {
        switch (keyAction) {
        case 100:
        case 102:
            menuIndex = (byte) (menuIndex > 0 ? menuIndex - 1 : menuSize - 1);
            break;

        case 101:
        case 103:
            menuIndex = (byte) (menuIndex < menuSize - 1 ? menuIndex + 1 : 0);
            break;

        case 104:
        case 105:
            switch (menuIndex) {
            case 0:
                // Only entry 0 leads here, so menuIndex is still 0 when the level picker opens.
                GameScreen.loadProgress();
                stage = 1;
                break;

            case 1:
                keyAction = (-1);
                nextScreen = 5;
                break;

            case 2:
                keyAction = (-1);
                nextScreen = 8;
                break;
            case 3:
                keyAction = (-1);
                nextScreen = 4;
                break;
            case 4:
                keyAction = (-1);
                nextScreen = 7;
                break;

            default:
                break;
            }
            break;

        case 106:
            return;
        default:
            break;
        } // end switch
    } // end updateMenu

    /**
     * Moves menuIndex over 0 to maxLevel with wrap-around; example: with maxLevel 2, index 0 moved
     * up becomes 2. Confirm stores the chosen index into maxLevel, sets the GameScreen fields and
     * requests the game screen; the right soft key returns to the main menu.
     */
    private static void updateLevelSelect() {
        switch (keyAction) {
        case 100:
        case 102:
            menuIndex = (byte) (menuIndex > 0 ? menuIndex - 1 : maxLevel);
            break;

        case 101:
        case 103:
            menuIndex = (byte) (menuIndex < maxLevel ? menuIndex + 1 : 0);
            break;

        case 104:
        case 105:
            maxLevel = menuIndex;
            keyAction = (-1);
            GameScreen.firstRun = true;
            GameScreen.nextScreen = 0;
            nextScreen = 6;
            break;
        case 106:
            menuIndex = 0;
            stage = 0;
            break;

        default:
            break;
        } // end switch
    } // end updateLevelSelect

    /**
     * Example: screen height 208 gives (208 - 30) / 14 = 12 rows, minus 1, so pageSize is 11.
     */
    private static void initTopList() {
        Main.loadScores(scoreNames,scores);

        scrollOffset = 0;
        itemCount = 15;
        pageSize = (((screenHeight - 30) / 14)) - 1;        
    } // end initTopList

    private static void paintScoresScreen(Graphics g) {
        paintTopList(g);
    } // end paintScoresScreen

    /**
     * Rows start at y 30 with 14 pixels each. The clip stops 14 pixels above the bottom edge, so
     * rows are cut off before the last strip of the screen.
     */
    private static void paintTopList(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        
        int offY = 14;
         // 画标题
        g.setClip(0, 0,screenWidth, screenHeight-offY);
        g.setFont(font);
        g.drawString("Top List", (screenWidth-font.stringWidth("Top List"))>>1,2,Graphics.TOP|Graphics.LEFT);
        
        for (int iCount = 0; iCount < pageSize; iCount++) {
            if ((iCount + scrollOffset) >= itemCount) {
                break;
            }
            // Ranks 1 to 9 get two spaces of padding and later ranks one, so the names roughly
            // line up.
            g.drawString(""+(iCount+scrollOffset+1 )+"."+((iCount+scrollOffset)<9?"  ":" ")+scoreNames[iCount+scrollOffset],10,30 + (iCount * 14),Graphics.TOP|Graphics.LEFT);
            // The score is right-aligned 10 pixels from the right edge.
            g.drawString(""+scores[iCount+scrollOffset]+"",screenWidth-font.stringWidth(""+scores[iCount+scrollOffset]+"")-10,30 + (iCount * 14) ,Graphics.TOP|Graphics.LEFT);
        }
        
        Main.drawLabels(g, font, 0xFFFFFF, -1, (byte) 2, " ", "返回");
    } // end paintTopList

    private static void updateTopList() {
        switch (keyAction) {
        case 100:
            // At the top, up wraps to the last page. Example: 15 items and pageSize 11 give a
            // maximum offset of 4, so up at offset 0 jumps to 4; if every row fits, the offset
            // stays 0.
            scrollOffset = scrollOffset > 0 ? (byte) (scrollOffset -  1) : itemCount  > pageSize ? (byte) (itemCount   - pageSize) : 0;            
            break;

        case 102:
            scrollOffset = scrollOffset > 0 ? (byte) (scrollOffset - 1) : itemCount  > pageSize ? (byte) (itemCount   - pageSize) : 0;
            break;

        case 103:
            // At the last page, down wraps back to 0; example: offset 4 of a maximum 4 becomes 0.
            scrollOffset = scrollOffset < itemCount  - pageSize ? (itemCount  > pageSize ? (byte) (scrollOffset + 1) : 0) : 0;
            break;

        case 101:
            scrollOffset = scrollOffset < itemCount  - pageSize ? (itemCount  > pageSize ? (byte) (scrollOffset + 1) : 0) : 0;
            break;

        case 106:
            texts[4] = null;
            nextScreen = 3;
            break;

        default:
            break;
        }
    }

    /**
     * Bubble sort in descending order, swapping names with their scores. The strict < leaves
     * entries with equal scores in their existing order. Returns quietly if either array is null.
     */
    public static void sortScores()
    {
        if((scoreNames==null)||(scores==null))return;        
        for (byte pass = 0; pass < 15;pass++){
            for (byte index=0;index<(14-pass);index++){
            if(scores[index]<scores[index+1]){
                int score_temp=scores[index];
                scores[index]=scores[index+1];
                scores[index+1]=score_temp;
                String name_temp=scoreNames[index];
                scoreNames[index]=scoreNames[index+1];
                scoreNames[index+1]=name_temp;
            }
        }
        }
    }
    
    /**
     * images[17] holds four 156 by 164 help pages side by side. stage picks one by shifting the
     * image left; example: stage 2 shifts it by 312 pixels, and the frame is centred on screen.
     */
    private static void paintHelp(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (images[17] != null) {
            int frameWidth = 156;
            int frameHeight = 164;
            int x = (screenWidth - frameWidth) >> 1;
            int y = (screenHeight - frameHeight) >> 1;
            g.setClip(x, y, frameWidth, frameHeight);
            g.drawImage(images[17], x - (stage  * frameWidth), y, Graphics.TOP | Graphics.LEFT);
        }

        if (stage < 3) {
            Main.drawLabels(g, font, 0xFFFFFF, -1, (byte) 2, "下一页", "返回");
        } else {
            Main.drawLabels(g, font, 0xFFFFFF, -1, (byte) 2, " ", "返回");
        }
    }

    /**
     * Confirm pages forward, stopping at page 3. The right soft key goes back to the main menu
     * when GameScreen.screenLoaded is set; otherwise it restores GameScreen.nextScreen from
     * GameScreen.returnScreen and reopens the game screen.
     */
    private static void updateHelp() {
        switch (keyAction) {
        case 104:
        case 105:
            if (stage < 3) {
                stage++;
            }
            break;

        case 106:
            if (GameScreen.screenLoaded) {
                nextScreen = 3;
            } else {
                GameScreen.nextScreen = GameScreen.returnScreen;
                nextScreen = 6;
            }
            break;

        default:
            break;
        }

    } // end updateHelp

    /**
     * The game screen's setup, update, drawing and key handling are all done by Main.controller;
     * these wrappers hook it into the loop and input dispatch.
     */
    private static void initGame() {
        Main.controller.enterScreen();
    } // end initGame

    private static void tickGame() {
        Main.controller.update();
    } // end tickGame

    private static void paintGame(Graphics g) {
        Main.controller.paint(g);
    } // end paintGame

    private static void handleGameKey() {
        Main.controller.handleKeyPressed();
    } // end handleGameKey

    private static void releaseGame() {
        Main.controller.handleKeyReleased();
    } // end releaseGame
    
    
    /**
     * Frees the image slots before asking the MIDlet to shut down.
     */
    private void exitApp() {
        releaseImages();
        game.destroyApp(true);
    } // end exitApp

    private static void paintBlank(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    } // end paintBlank
    
   /**
    * Loads text resource 1, counts its lines for scrolling, and fits as many 14-pixel rows as the
    * full height allows; example: 208 / 14 = 14.
    */
   private static void initAbout() {

        texts[1] = Main.readTextResource(1);
        scrollOffset = 0;
        itemCount = Main.countLines(texts[1]);
        pageSize = screenHeight / 14;
    } // end initAbout

    private static void paintAbout(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        paintTextLines(g, texts[1], 0xFFFFFF);
        Main.drawLabels(g, font, 0xFFFFFF,  - 1, (byte) 2, " ", "返回");

    } // end paintAbout

    /**
     * Scrolls with the same wrap-around rules as the top list. The right soft key drops the loaded
     * text, then returns either to the main menu or to the game screen, on the same
     * GameScreen.screenLoaded test as help.
     */
    private static void updateAbout() {
        switch (keyAction) {
        case 100:
            scrollOffset = scrollOffset > 0 ? (byte) (scrollOffset -  1) : itemCount > pageSize ? (byte) (itemCount   - pageSize) : 0;
            break;
        case 102:
            scrollOffset = scrollOffset > 0 ? (byte) (scrollOffset - 1) : itemCount > pageSize ? (byte) (itemCount   - pageSize) : 0;
            break;
        case 103:
            scrollOffset = scrollOffset < itemCount    - pageSize ? (itemCount> pageSize ? (byte) (scrollOffset + 1) : 0) : 0;
            break;
        case 101:
            scrollOffset = scrollOffset < itemCount  - pageSize ? (itemCount> pageSize ? (byte) (scrollOffset + 1) : 0) : 0;
            break;
        case 106:
            if (GameScreen.screenLoaded) {
                texts[1] = null;
                nextScreen = 3;
            } else {
                texts[1] = null;
                GameScreen.nextScreen = GameScreen.returnScreen;
                nextScreen = 6;
            }
            break;

        default:
            ;
        }
    } // end updateAbout
    
    /**
     * Loads the score table, then gives the display to a NameInputForm. This canvas has no painter
     * or key handler for screen 9.
     */
    private void showNameInput()
    {
        Main.loadScores(scoreNames,scores);
        NameInputForm nameForm=new NameInputForm(display,this, 9, "Please input your name", 2, -1);
        display.setCurrent(nameForm);
    }
    
    /**
     * images[1] is cut into a 6-pixel left end, a 64-pixel middle and a 6-pixel right end by
     * clipping: the middle is drawn with the image shifted 6 pixels left, and each end is clipped
     * just outside the middle box.
     */
    public static void paintMenuDialog(Graphics g) {
        if (images[1] == null) {
            return;
        }
        final int marginWidth = 6;
        int width = 64;
        int height = 36;
        int x = (screenWidth - width) >> 1;
        int y = ((screenHeight - height) >> 1) - 2;
        // 画自定义对话框中间的部分
        g.setClip(x, y, width, height);
        g.drawImage(images[1], x  - marginWidth, y, Graphics.TOP | Graphics.LEFT);
        // 画对话框两端的箭头
        int offsetX = ((frameTick & 3) < 2 && menuSize > 1) ? 2 : 0;
        g.setClip(x - marginWidth - offsetX, y, marginWidth, height);
        g.drawImage(images[1], x - marginWidth - offsetX, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + width + offsetX, y, marginWidth, height);
        // The image is placed so that the 6 pixels after the middle section (columns 70 to 75)
        // fall inside this clip.
        g.drawImage(images[1], x - marginWidth + offsetX, y, Graphics.TOP | Graphics.LEFT);
        
        // 画对话框上字符串
        String text = menuItems[menuIndex];
        x = (screenWidth - font.stringWidth(text)) >> 1;
        // Centres the label vertically in the 36-pixel box; the + 2 below moves it slightly lower.
        y += (height - font.getHeight()) >> 1;
        Main.drawOutlinedText(g, font, menuItems[menuIndex], 0x733D00, 0xFFFFFF, x, y + 2);
    } // end paintMenuDialog
    
    
    /**
     * Uses the same images[1] layout as paintMenuDialog. The arrows pulse only when maxLevel is
     * above 0, that is when more than one level can be chosen, and the label numbers levels from
     * 1.
     */
    private static void paintLevelDialog(Graphics g) {
        if (images[1] == null) {
            return;
        }
        final int marginWidth = 6;
        int width = 64;
        int height = 36;
        int x = (screenWidth - width) >> 1;
        int y = ((screenHeight - height) >> 1) - 2;
        // 画自定义对话框中间的部分
        g.setClip(x, y, width, height);
        g.drawImage(images[1], x  - marginWidth, y, Graphics.TOP | Graphics.LEFT);
        // 画对话框两端的箭头
        int offsetX = ((frameTick & 3) < 2 && maxLevel > 0) ? 2 : 0;
        g.setClip(x - marginWidth - offsetX, y, marginWidth, height);
        g.drawImage(images[1], x - marginWidth - offsetX, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + width + offsetX, y, marginWidth, height);
        g.drawImage(images[1], x - marginWidth + offsetX, y, Graphics.TOP | Graphics.LEFT);
        
        
        String text = ("关卡 ") + (menuIndex+1);
        x = (screenWidth - font.stringWidth(text)) >> 1;
        y += (height - font.getHeight()) >> 1;
        Main.drawOutlinedText(g, font, text, 0x733D00, 0xFFFFFF, x, y + 2);
    }
    
    /**
     * For each visible row, Main.lineOffset gives the start of line scrollOffset + row, and the
     * text runs up to the next "\n". A line with no following newline ends the loop, so the text
     * is expected to end with one.
     */
    private static void paintTextLines(Graphics g, String text, int color) {
        if (text == null) {
            return;
        }
        g.setColor(color);
        g.setFont(font);
        for (int iCount = 0; iCount < pageSize; iCount++) {
            if ((iCount + scrollOffset) >= itemCount) {
                break;
            }
            int os = Main.lineOffset(text, iCount + scrollOffset);
            int lineEnd;
            int len;
            if ((lineEnd = text.indexOf("\n", os)) == -1) {
                break;
            }
            String line;
            // charAt(lineEnd) is the "\n" found by indexOf, so the first branch is taken and cuts
            // one character before it, which for CRLF text is the carriage return.
            if ((len = text.charAt(lineEnd)) == 0x0A || len == 0x0D) {
                line = text.substring(os, lineEnd - 1);
            } else {
                line = text.substring(os, lineEnd);
            }
            int x = (screenWidth - font.stringWidth(line)) >> 1;
            // Rows are drawn from the top edge at 14-pixel spacing and centred horizontally.
            int y = (iCount * 14);
            g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
        } // end for
    } // end paintTextLines
    
    /**
     * Same line splitting as paintTextLines, but rows are placed from startY, so a caller can
     * scroll the text by pixels.
     */
    public static void paintTextPage(Graphics g, String text, int color, int startY) {
        if (text == null) {
            return;
        }
        g.setColor(color);
        g.setFont(font);

        for (int iCount = 0; iCount < pageSize; iCount++) {
            if ((iCount + scrollOffset) >= itemCount) {
                break;
            }
            int os = Main.lineOffset(text, iCount + scrollOffset);
            int lineEnd;
            int len;
            if ((lineEnd = text.indexOf("\n", os)) == -1) {
                break;
            }
            String line;
            if ((len = text.charAt(lineEnd)) == 0x0A || len == 0x0D) {
                line = text.substring(os, lineEnd - 1);
            } else {
                line = text.substring(os, lineEnd);
            }
            int x = (screenWidth - font.stringWidth(line)) >> 1;
            int y;
            // Rows lying wholly above the screen (y at or below -lineGap) or starting at or below
            // the bottom edge are skipped. Example: startY -20 with lineGap 12 skips row 0 at -20
            // and draws row 1 at -6.
            if ((y = (startY + iCount * 14)) > (-lineGap)) {
                if (y < screenHeight) {
                    g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    /**
     * Drops all 26 image slots and the spinner, requests a garbage collection, and then waits via
     * Main.sleep(20).
     */
    private static void releaseImages() {
        for (byte index = 0; index < 26; index++) {
            images[index] = null;
        }
        loadingSprite = null;
        System.gc();
        Main.sleep(20L);
    } // end releaseImages

    /**
     * Each array is checked for null first. Menu items are cleared only up to menuSize; the
     * loadingSprite is not touched here, and initLoading reloads it right after this call.
     */
    private static void clearResources() {
        if (images != null) {
            for (byte index = 0; index < 26; index++) {
                images[index] = null;
            }
        }

        if (texts != null) {

            for (byte index = 0; index < 5; index++) {
                texts[index] = null;
            }
        }
        if (menuItems != null) {
            for (byte index = 0; index < menuSize; index++) {
                menuItems[index] = null;
            }
        }
    }

   
}
