/*
 * Runs the startup splash: a logo page, a yes/no music prompt, then a frame-by-frame logo
 * animation, after which it hands control to the game and drops its images and music player. run
 * drives the timing on its own thread, asking GameMidlet.canvas to repaint, while paintSplash
 * draws whatever the static state says. handleKey moves state from the prompt to VIEW, using the
 * key codes given to setKeys. state, index and the flags animating, waitingForKey, firstRun and
 * finished are static, so every instance shares them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class SplashScreen {

    public int screenWidth;
    public int screenHeight;
    public MIDlet midlet;
    public static boolean musicOn = false;
    public Image spareImage = null;
    public Image backgroundImage = null;
    public Image logoImage = null;
    public Image bottomImage = null;
    public Image soundImage = null;
    /**
     * Starts at -1, which matches no case in paintSplash, until the constructor sets LOAD_START.
     */
    private static int state = -1;
    private static final int LOAD_START = 0;
    private static final int LOAD = 1;
    private static final int VIEW = 2;
    private static byte fillTimer = 5;
    public String path = "/logo";
    public boolean logoLoaded;
    /**
     * When false, paintSplash skips the music prompt, goes straight to VIEW and drops the logo
     * images.
     */
    private static boolean bluetooth = true;

    public int okKey;

    public int keyCancel;

    public void setState(int newState) {
        if (state != newState) {
            state = newState;
        }
    }

    /**
     * logoLoaded is set before loading, so a failure on either image clears both. paintSplash
     * never draws a half-loaded pair.
     */
    public void loadImages() {
        logoLoaded = true;
        try {
            // Once loaded, the logo is kept across calls, but the bottom image is reloaded on
            // every call.
            if (logoImage == null) {
                logoImage = Image.createImage(path + "/logo.png");
            }
            bottomImage = Image.createImage(path + "/b.png");
        } catch (IOException e) {
            logoImage = null;
            bottomImage = null;

            System.out.println("asd" + e);
            logoLoaded = false;
        }
    }

    /**
     * Returns false when the prompt image cannot be loaded, and paintSplash then falls back to
     * drawing text.
     */
    private boolean loadSoundPrompt() {
        try {
            // Caches the prompt image, because paintSplash calls this method on every LOAD paint.
            if (soundImage == null) {
                soundImage = Image.createImage(path + "/soundAsk.png");
            }
            return true;
        } catch (IOException ex) {
            soundImage = null;
            return false;
        }
    }
    public static boolean animating = true;
    public static boolean firstRun = true;
    public static boolean waitingForKey = false;

    /**
     * The three slot x positions for the animation; paintFrames uses the narrow set when the
     * screen is narrower than 240 px.
     */
    public int[] slotXNarrow = {35, 88, 140};
    public int[] slotXWide = {48, 119, 191};
    /**
     * frameArray reads arrayTitleOffsets and octagon while the object is built, so both must stay
     * declared above it. Instance initializers run in text order, and an array declared later
     * would still be null.
     */
    public int[] arrayTitleOffsets = {16, 14, 5, 1, -3, -2, 2};
    public int[] jump = {16, 12, 2, -8, -12};
    /**
     * In a frame row, the octagon values decide how image 5 is drawn by paintFrames, so they must
     * stay distinct from each other.
     */
    public int[] octagon = {18, 15, -2, 0};
    public int margin = 72;

    public SplashScreen(MIDlet midlet, int width, int height) {
        this.midlet = midlet;
        this.screenWidth = width;
        this.screenHeight = height;

        startSound();
        // The music player is created here at once, but it only starts in run, after the prompt is
        // answered, when the animation is at frame 0.
        setState(LOAD_START);
    }

    public void handleKey(int key) {
        // Keys are ignored unless run is waiting on the prompt. The answer sets both musicOn and
        // GameMidlet.soundOn, and any other key leaves the prompt up.
        if (waitingForKey) {
            if (key == okKey) {
                musicOn = true;
                waitingForKey = false;
                animating = true;
                GameMidlet.soundOn = true;
            } else if (key == keyCancel) {
                musicOn = false;
                waitingForKey = false;
                animating = true;
                GameMidlet.soundOn = false;
            }
            if (key == okKey || key == keyCancel) {
                // Moving to VIEW ends the prompt for paintSplash, and the prompt-stage images are
                // dropped because the animation uses other images.
                setState(VIEW);
                logoImage = null;
                bottomImage = null;
                soundImage = null;
            }
        }
    }

    public void setKeys(int okKey, int keyCancel) {
        this.okKey = okKey;
        this.keyCancel = keyCancel;
    }

    public void paintSplash(Graphics dc) {
        dc.setColor(0x000000);
        dc.fillRect(0, 0, screenWidth, screenHeight);
        switch (state) {
            case LOAD_START:
            case LOAD:
                // If loading failed or never ran, the page stays black and state moves to LOAD so
                // that the prompt still shows.
                if (logoLoaded) {
                    dc.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, screenHeight / 2 - logoImage.getHeight() - 5, 0);

                    dc.drawImage(bottomImage,
                                 120 - (bottomImage.getWidth() >> 1),
                                 160 + bottomImage.getHeight(), 0);

                } else {
                    setState(LOAD);
                }
                if (!bluetooth) {
                    setState(VIEW);
                    logoImage = null;
                    bottomImage = null;
                    return;
                }
                // The prompt appears only in LOAD, which run sets after its first two-second
                // pause; before that only the logo page is shown.
                if (state == LOAD) {
                    if (loadSoundPrompt()) {
                        // Anchored at the bottom-left corner. Without the image, the text fallback
                        // draws the question and the two softkey labels.
                        dc.drawImage(soundImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        dc.setColor(255, 255, 255);
                        dc.drawString("是否开启音乐", screenWidth / 2, screenHeight - 25, Graphics.BOTTOM | Graphics.HCENTER);
                        dc.drawString("是", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                        dc.drawString("否", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                break;
            case VIEW:
                // A failed load stops the animation, which makes run leave its loop and hand over
                // to the game.
                if (!loadBackground()) {
                    animating = false;
                    return;
                }
                if (animating) {
                    paintFrames(dc);
                }
                break;
        }
    }

    public synchronized void release() {
    }

    public void run() {
        try {
            // The first run shows the logo page for two seconds, then opens the prompt and blocks
            // below, repainting every 200 ms until handleKey answers.
            if (firstRun) {
                GameMidlet.canvas.refresh();
                Thread.sleep(2000);
                setState(LOAD);
                firstRun = false;
                waitingForKey = true;
            }
            while (waitingForKey) {
                GameMidlet.canvas.refresh();
                Thread.sleep(200);
            }

            while (animating) {
                // At frame 0 the answer takes effect: the player starts if music was chosen, and
                // is closed otherwise.
                if (index == 0) {
                    updateSound();
                }
                GameMidlet.canvas.refresh();
                // Column 6 of a row is its hold time: 500 ms on the first row, 1000 ms on the
                // last, and minTimer on the rest.
                Thread.sleep(frameArray[index][6]);
                index++;

                // time marks the end of the previous frame. If fewer than minTimer ms have passed
                // since then, the rest is slept, so no frame is shorter than minTimer. Example:
                // with minTimer 40 and 25 ms elapsed, it sleeps 15 ms more.
                if (time == 0) {
                    time = System.currentTimeMillis();
                } else {
                    long elapsed = System.currentTimeMillis() - time;
                    if (elapsed < minTimer) {
                        Thread.sleep(minTimer - elapsed);
                    }
                    time = System.currentTimeMillis();
                }
                if (index >= frameArray.length) {
                    animating = false;
                }
            }
        } catch (Exception ex) {
        } finally {
            // The handover to the game runs only once animating is false, which includes the case
            // of a failed background load.
            if (!animating) {
                release();
                GameMidlet.canvas.game.setStateDelayed(3, true);
                releaseResources();
                finished = true;
            }
        }
    }
    public Image[] logo;
    public Image logo51Image = null;
    public Image logo52Image = null;

    /**
     * Each image is loaded only while its field is still null, so repeated calls during VIEW do no
     * work after the first success. Any exception returns false.
     */
    public boolean loadBackground() {
        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage(path + "/bg.png");
            }
            if (logo == null) {
                // Six frames, logo0.png to logo5.png, indexed by the image numbers in frameArray.
                logo = new Image[6];
                for (int i = 0; i < logo.length; i++) {
                    logo[i] = Image.createImage(path + "/logo" + i + ".png");
                }
            }
            if (logo51Image == null) {
                logo51Image = Image.createImage(path + "/logo51.png");
            }
            if (logo52Image == null) {
                logo52Image = Image.createImage(path + "/logo52.png");
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    public Player player;

    public void startSound() {
        try {
            player = Manager.createPlayer(
                    getClass().getResourceAsStream(path + "/sound1.mid"),
                    "audio/midi");
            player.realize();
            player.setLoopCount(1);
        } catch (Exception ex) {
        }
    }

    public void updateSound() {
        try {
            if (musicOn) {
                if (player != null) {
                    player.start();
                }
            } else {
                // Choosing no music closes the player and drops it, so releaseResources later
                // finds nothing to free.
                player.close();
                player = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * logo is null when loadBackground failed before creating it, and then only the other fields
     * are cleared.
     */
    public void releaseResources() {
        spareImage = null;
        soundImage = null;
        backgroundImage = null;
        logo51Image = null;
        logo52Image = null;
        for (byte i = 0; logo != null && i < logo.length; i++) {
            logo[i] = null;
        }
        if (player != null) {
            player.deallocate();
            player.close();
        }
        player = null;
    }
    private static final int frameSize[][] = {
        {0, 295, 48, 25},
        {192, 295, 48, 25}
    };
    public static boolean finished = false;
    public static int minTimer = 40;
    public long time = 0;

    /**
     * Static, so the frame position is shared between run, which advances it, and paintFrames,
     * which reads it.
     */
    public static int index = 0;
    // per frame: three (image, offset) pairs for the three slots, then the delay in ms
    public int[][] frameArray = {{2, arrayTitleOffsets[6], 0, arrayTitleOffsets[6], 1, arrayTitleOffsets[6], 500},
        {2, arrayTitleOffsets[2], 0, arrayTitleOffsets[2], 1, arrayTitleOffsets[2], minTimer},
        {2, arrayTitleOffsets[1], 0, arrayTitleOffsets[1], 1, arrayTitleOffsets[1], minTimer},
        {2, arrayTitleOffsets[0], 0, arrayTitleOffsets[0], 1, arrayTitleOffsets[0], minTimer, 2},
        {-1, octagon[0], -1, octagon[0], -1, octagon[0], minTimer},
        {-1, octagon[0], 5, octagon[0], -1, octagon[0], minTimer},
        {-1, octagon[0], 5, octagon[1], -1, octagon[0], minTimer},
        {-1, octagon[0], 5, octagon[2], -1, octagon[0], minTimer},
        {-1, octagon[0], 5, octagon[3], -1, octagon[0], minTimer},
        {-1, octagon[0], 5, octagon[0], -1, octagon[0], minTimer},
        {-1, octagon[0], 5, octagon[1], 5, octagon[0], minTimer, 1},
        {-1, octagon[0], 5, octagon[2], 5, octagon[1], minTimer},
        {5, octagon[0], 5, octagon[3], 5, octagon[2], minTimer},
        {5, octagon[1], 5, octagon[0], 5, octagon[3], minTimer},
        {5, octagon[2], 5, octagon[1], 5, octagon[0], minTimer},
        {5, octagon[3], 5, octagon[2], 5, octagon[1], minTimer},
        {5, octagon[0], 5, octagon[3], 5, octagon[2], minTimer},
        {5, octagon[1], 5, octagon[0], 5, octagon[3], minTimer},
        {5, octagon[2], 2, arrayTitleOffsets[0], 5, octagon[0], minTimer},
        {5, octagon[3], 2, arrayTitleOffsets[1], 5, octagon[1], minTimer},
        {5, octagon[0], 2, arrayTitleOffsets[2], 5, octagon[2], minTimer},
        {5, octagon[1], 2, arrayTitleOffsets[3], 5, octagon[3], minTimer},
        {5, octagon[2], 2, arrayTitleOffsets[4], 5, octagon[0], minTimer},
        {5, octagon[3], 2, arrayTitleOffsets[5], 5, octagon[1], minTimer},
        {3, arrayTitleOffsets[0], 2, arrayTitleOffsets[6], 5, octagon[2], minTimer},
        {3, arrayTitleOffsets[1], 2, arrayTitleOffsets[6], 5, octagon[3], minTimer},
        {3, arrayTitleOffsets[2], 2, arrayTitleOffsets[6], 5, octagon[0], minTimer},
        {3, arrayTitleOffsets[3], 2, arrayTitleOffsets[6], 5, octagon[1], minTimer},
        {3, arrayTitleOffsets[4], 2, arrayTitleOffsets[6], 5, octagon[2], minTimer},
        {3, arrayTitleOffsets[5], 2, arrayTitleOffsets[6], 5, octagon[3], minTimer},
        {4, arrayTitleOffsets[0], 2, arrayTitleOffsets[6], 3, arrayTitleOffsets[6], minTimer},
        {4, arrayTitleOffsets[1], 2, arrayTitleOffsets[6], 3, arrayTitleOffsets[6], minTimer},
        {4, arrayTitleOffsets[2], 2, arrayTitleOffsets[6], 3, arrayTitleOffsets[6], minTimer},
        {4, arrayTitleOffsets[6], 2, arrayTitleOffsets[6], 3, arrayTitleOffsets[6], 1000},};

    /**
     * Draws one row of frameArray at the shared index. Slot x positions come from slotXNarrow on
     * screens narrower than 240 px, and from slotXWide otherwise.
     */
    public void paintFrames(Graphics dc) {
        // Resets the clip to the current clip size and fills it white before the background is
        // drawn over it.
        dc.setClip(0, 0, dc.getClipWidth(), dc.getClipHeight());
        dc.setColor(0xffffff);
        dc.fillRect(0, 0, dc.getClipWidth(), dc.getClipHeight());

        dc.drawImage(backgroundImage, 0, 0, 0);

        for (int i = 0; i < 3; i++) {
            // An image number of -1 leaves the slot empty for that frame.
            if (frameArray[index][i * 2] == -1) {
                continue;
            }

            int slotX = screenWidth < 240 ? slotXNarrow[i] : slotXWide[i];
            // Images 3 and 4 are pinned to the left and right slot x, whatever slot they are
            // listed in.
            if (frameArray[index][i * 2] == 3) {
                slotX = screenWidth < 240 ? slotXNarrow[0] : slotXWide[0];
            } else if (frameArray[index][i * 2] == 4) {
                slotX = screenWidth < 240 ? slotXNarrow[2] : slotXWide[2];
            }
            // Image 5 is drawn according to its offset value. octagon[0] gives logo51Image at y
            // 107, octagon[1] gives logo[5] centred at y 134, octagon[2] gives logo52Image at y
            // 106, and octagon[3] draws nothing.
            if (frameArray[index][i * 2] == 5) {
                // Shifts slots 1 and 2 one pixel left, for the logo51Image and logo52Image cases
                // only.
                int offset[] = {0, -1, -1};
                if (frameArray[index][i * 2 + 1] == octagon[0]) {
                    dc.drawImage(logo51Image, slotX + offset[i], 107, Graphics.HCENTER | Graphics.TOP);
                } else if (frameArray[index][i * 2 + 1] == octagon[1]) {
                    dc.drawImage(logo[frameArray[index][i * 2]], slotX, 100 + 34, Graphics.HCENTER | Graphics.VCENTER);
                } else if (frameArray[index][i * 2 + 1] == octagon[2]) {
                    dc.drawImage(logo52Image, slotX + offset[i], 106, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                // Other images are centred at 134 plus the row's offset. The first row draws image
                // 2 with offset 2, so its centre y is 136.
                dc.drawImage(logo[frameArray[index][i * 2]], slotX, frameArray[index][i * 2 + 1] + 100 + 34, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Loads the image that paintExitScreen draws; if loading fails, the error is printed and
     * lastImage stays unset.
     */
    public void init() {
        try {
            lastImage = Image.createImage(path + "/last.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    public Image lastImage;

    public void paintExitScreen(Graphics dc) {
        dc.setColor(0x000000);
        dc.fillRect(0, 0, screenWidth, screenHeight);
        dc.drawImage(lastImage, (screenWidth >> 1), (screenHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
        dc.setColor(0xffffff);
        dc.drawString("确认", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        dc.drawString("退出", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
    public static boolean exitConfirmed = false;

    public void paintExitPrompt(Graphics dc) {
        dc.setColor(0x000000);
        dc.fillRect(0, 0, screenWidth, screenHeight);
        dc.setColor(0xffffff);
        dc.drawString("是否退出", (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.TOP);
        dc.drawString("确认", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        dc.drawString("返回", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
    public boolean platformBusy = false;
    public static String homeUrl = "http://games.example";
    public void onExit() {
        openLink(homeUrl);
    }

    /**
     * platformBusy is cleared whether the request succeeds or throws.
     */
    public void openLink(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            platformBusy = false;
        }
    }
}
