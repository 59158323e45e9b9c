/*
 * Runs the game on its own thread and passes painting and key events to the GameMidlet. The
 * constructor starts the thread before it builds the splash screen. Each loop pass runs the splash
 * screen until SplashScreen.finished; after that it paints one frame synchronously, waits to pace
 * frames, updates fps and acts on pending music requests. Other code asks for music by setting
 * flags that the loop reads, so MidiPlayer is driven from this thread. hideNotify and showNotify
 * turn an interruption into a pause screen that waits for the # key and may restart music.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 本类为游戏的Canvas
 */

public class GameCanvas extends Canvas implements Runnable {
    public GameMidlet game;
    private Thread thread;
    /**
     * Milliseconds between the starts of the last two frames, narrowed to int.
     */
    private int lastFrameDelta;
    public long frameStart;
    public long frameEnd;
    public int frameCount = 0;
    private long lastFrameTime;
    /**
     * Time the last synchronous paint took; it decides how long the loop waits afterwards.
     */
    private long framePeriod;
    /**
     * Average frames per second since run began, recomputed on every frame pass.
     */
    public static long fps;
    public boolean running = false;
    public static SplashScreen screen = null;
    public boolean pauseRendered = false;
    public boolean inGame = false;
    /**
     * Set by hideNotify and consumed by showNotify, which turns it into isPaused.
     */
    public boolean interrupted = false;
    public boolean isPaused = false;
    /**
     * Copy of GameMidlet.soundOn taken in showNotify; the # key requests music again only when it
     * was true.
     */
    public boolean isResumed = false;

    /**
     * paintCount counts paints up to 5. Keys reach the game only once it is 5, so presses during
     * the first frames are dropped.
     */
    public int paintCount = 0;

    private boolean soundPlayPending = false;
    private boolean soundStopPending = false;
    private int soundTrack;
    private boolean soundResetMode = true;
    /**
     * Public, so other code can raise these directly; run clears both after acting on them.
     */
    public boolean musicPlayPending = false;
    public boolean musicStopPending = false;
    private int musicTrack = 0;
    private boolean musicResetMode = true;

    public GameCanvas(GameMidlet game) {
        super.setFullScreenMode(true);
        this.game = game;
        // running is set before start so the new thread's do-while loop keeps going after its
        // first pass.
        this.thread = new Thread(this);
        this.running = true;
        this.thread.start();
        // run checks screen for null because the thread is already running before this line
        // assigns it; until then a pass takes the frame branch.
        screen = new SplashScreen(game, 240, 320);
        screen.loadImages();
        screen.setKeys(-6, -7);// 手机按键码
        System.out.println("newsplashOK");
    }

    public void paint(Graphics g) {
        paintCount++;
        if (paintCount > 5) {
            paintCount = 5;
        }

        // While paused the game is not painted; each paint draws the prompt and files a stop
        // request, which the loop carries out on a later pass.
        if (isPaused) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            GameUtil.drawBorderString(g, "按#键返回", 0xff0000, 0x000000, 120, 120, Graphics.TOP | Graphics.HCENTER);
            stopMusic();
            System.out.println("_.TFSOUND-paint " + GameMidlet.soundOn);
            System.out.println("isplay-paint " + GameMidlet.soundOn);
            return;
        }
        g.setFont(GameUtil.smallFont);
        game.paint(g);
    }

    public void keyPressed(int keyCode) {
        if (isPaused) {
            // Only '#' leaves the pause; every other key is swallowed, and none of them reaches
            // the game.
            switch (keyCode) {
                case '#':
                    isPaused = false;
                    // The loop then plays musicTrack with the musicResetMode last stored by
                    // playMusic.
                    if (isResumed) {
                        GameMidlet.soundOn = true;
                        musicPlayPending = true;
                        musicStopPending = false;
                    }
                    return;
            }
            return;
        }
        if (paintCount == 5)
            game.handleKey(keyCode);
    }

    public void keyReleased(int keyCode) {
        // Releases are forwarded even while paused or before paintCount reaches 5.
        game.onKeyHook(keyCode);
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    public void hideNotify() {
        game.onPause();
        interrupted = true;
    }

    public void showNotify() {
        if (interrupted) {
            interrupted = false;
            isPaused = true;
            // Raising paintCount past 5 makes keyPressed's equality check fail until the next
            // paint clamps it back to 5.
            paintCount++;
        }
        game.onShow();
        // Read after game.onShow, so any change onShow makes to soundOn is captured.
        isResumed = GameMidlet.soundOn;
    }

    // Repaint and wait until the frame has been painted
    public void refresh() {
        // serviceRepaints blocks until paint has run, so the time run measures around refresh
        // covers the whole frame.
        repaint();
        serviceRepaints();
    }

    /**
     * 核心循环部分,只用来提供一个独立的timer.绘制部分完全由自身把握.
     */

    public void run() {
        // The loop ends when run is executing on any thread other than this.thread.
        Thread curThread = Thread.currentThread();
        // Start time for the fps average.
        long lastTime = game.currentTime();
        this.lastFrameTime = lastTime;
        Thread.yield();
        // Only the flags change here; the stop is carried out in the frame branch, after the
        // splash screen has finished.
        stopMusic();
        do {
            // While the splash screen runs, none of the pacing, fps or music steps happen.
            if (screen != null && !SplashScreen.finished) {
                screen.run();
            } else {
                // Sound requests are cleared here without being played.
                if (soundPlayPending) {
                    soundPlayPending = false;
                    soundStopPending = false;
                }
                if (soundStopPending) {
                    soundPlayPending = false;
                    soundStopPending = false;
                }
                if (curThread != this.thread) {
                    break;
                }
                this.frameStart = game.currentTime();
                this.lastFrameDelta = (int) (this.frameStart - this.lastFrameTime);
                this.lastFrameTime = this.frameStart;

                refresh(); // paint one frame synchronously

                this.frameCount++;
                this.frameEnd = game.currentTime();
                this.framePeriod = this.frameEnd - this.frameStart;

                // Paints under 10 ms are padded: states 10 to 14 aim at 10 ms per frame, others at
                // 40 ms. Example: a 4 ms paint waits 6 ms in state 12 but 36 ms in state 3; a
                // paint of 10 ms or more only yields.
                if (this.framePeriod < 10L) {
                    try {
                        switch (game.getState()) {
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                // wait needs the canvas monitor, hence the synchronized blocks; an
                                // interruption is swallowed by the catch and the loop goes on.
                                synchronized (this) {
                                    this.wait(10L - this.framePeriod);
                                }
                                break;
                            default:
                                synchronized (this) {
                                    this.wait(40L - this.framePeriod);
                                }
                                break;
                        }
                    } catch (Exception e) {
                    }
                } else {
                    Thread.yield();
                    // Resets frameCount once it wraps negative; this check runs only on slow
                    // frames.
                    if (this.frameCount < 0) {
                        this.frameCount = 0;
                    }
                }

                // The +1 keeps the divisor above zero. Example: 250 frames over 9999 ms gives
                // 250000 / 10000 = 25.
                fps = this.frameCount * 1000 / (this.frameEnd - lastTime + 1L);

                // Music is started and stopped on this thread. If both flags are set, the track
                // plays and the stop is dropped, because playing clears both flags. They are
                // cleared before the track loads, so a request made meanwhile waits for the next
                // frame.
                if (this.musicPlayPending) {
                    this.musicPlayPending = false;
                    this.musicStopPending = false;
                    MidiPlayer.playTrack(this.musicTrack, this.musicResetMode);
                }
                if (this.musicStopPending) {
                    MidiPlayer.stop();
                    this.musicPlayPending = false;
                    this.musicStopPending = false;
                }
            }
        } while (this.running);
    }

    /**
     * Gated by GameMidlet.musicOn; when that is off, the call becomes a stop request.
     */
    public void playSound(int trackIndex, boolean resetMode) {
        if (GameMidlet.musicOn) {
            this.soundPlayPending = true;
            this.soundStopPending = false;
            this.soundTrack = trackIndex;
            this.soundResetMode = resetMode;
        } else {
            stopSound();
        }
    }

    public void stopSound() {
        this.soundPlayPending = false;
        this.soundStopPending = true;
    }

    // the track is started later by the run() loop
    public void playMusic(int songId, boolean resetMode) {
        // Gated by GameMidlet.soundOn. Only the last track and mode set before the loop's next
        // frame pass are played.
        if (GameMidlet.soundOn) {
            this.musicPlayPending = true;
            this.musicStopPending = false;
            this.musicTrack = songId;
            this.musicResetMode = resetMode;
        } else {
            stopMusic();
        }
    }

    /**
     * Also clears a pending play, so a stop issued after a play in the same frame wins.
     */
    public void stopMusic() {
        this.musicPlayPending = false;
        this.musicStopPending = true;
    }
}
