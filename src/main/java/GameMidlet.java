/*
 * Runs the whole game as a screen state machine. The integer state picks what paintState draws
 * each frame and how handleKey reacts to keys. Every change goes through setState, which stores
 * the new state and lets changeState load or release that screen's resources and restart the
 * timer. While loading is true, painting shows only the progress screen and keys are dropped.
 * Two-device play goes through a BluetoothSession polled once per frame. The story intro in state
 * 10 advances on the frame counters dhPhase and dhCounter, and the title petals use the static
 * particle arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
	/**
	 * Shared with the rest of the game. updateTime reads canvas.frameStart from it, and the music,
	 * sound and refresh calls all go through it. startApp rebuilds it only when it is null.
	 */
	public static GameCanvas canvas;
	private Display display;
	/**
	 * Current screen id. Write it only through setState, so that changeState runs for every
	 * transition.
	 */
	private int state = 0;
	private boolean transition = false;
	private boolean keepMusic = true;
	/**
	 * While true, paintState draws only the frame, caption image and progress bar, and handleKey
	 * returns at once. enterLoading sets it. loadHeroes and loadDhAnimation clear it once their
	 * synchronous loads finish.
	 */
	public boolean loading = false;
	public static boolean soundOn = true;
	public static boolean musicOn = true;
	/**
	 * Start of the interval that elapsedSeconds and elapsedTenths measure. resetTimer sets it when
	 * a state is entered, and the title screen's key blink sets it again.
	 */
	public long lastTick = 0L;
	/**
	 * Time of the current frame, copied from canvas.frameStart at the start of every paintState
	 * call.
	 */
	public long now = 0L;
	/**
	 * Frames of screen shake left. setShake sets it to 8, and paintState counts it down by one per
	 * frame while shifting the drawing origin.
	 */
	public byte shakeFrames = 0;
	public boolean hasBluetooth = false;
	public boolean needRefresh = true;
	/**
	 * Box effect drawn over the main menu and the intro until isDone reports true. changeState for
	 * state 5 and intro phase 2 reset it.
	 */
	public BoxEffect dialog = null;
	public Image footerImage = null;
	public AnimSprite titleSprite = null;
	public AnimSprite[] flowerSprites = null;
	public Image keyImage = null;
	public Image menuTxt = null;
	public Image menuArrows = null;
	public ListMenu menu;
	/**
	 * First help or about line shown at the top of the scroll window. scrollY is always recomputed
	 * from it as -scrollIndex * 18.
	 */
	public int scrollIndex = 0;
	private AnimSprite[] heroSprites = null;
	/**
	 * Index into heroSprites on the hero pick screens. Key handling clamps it to 0 ..
	 * heroSprites.length - 1, and paintState indexes the array with it directly.
	 */
	public byte heroIndex = 0;
	/**
	 * On the two-player pick screen (state 21), false while player one chooses and true while
	 * player two chooses.
	 */
	public boolean heroSecond = false;
	/**
	 * Set from the index carried by a peer's command-0 message in handleMessage.
	 */
	public int selectedIdx = 0;
	public byte hero1Index = 0;
	public byte hero2Index = 0;
	/**
	 * In state 10, true means the intro plays before any GomokuScene exists. Skipping or finishing
	 * the intro clears it, and a new setState(10) then builds the scene.
	 */
	public boolean waiting = true;
	private AnimSprite mapSprite = null;
	private AnimSprite backSprite = null;
	private AnimSprite butlerSprite = null;
	private AnimSprite cookSprite = null;
	private AnimSprite naSprite = null;
	private AnimSprite hongrounanSprite = null;
	private AnimSprite guangtouSprite = null;
	private AnimSprite hongyinanSprite = null;
	private AnimSprite nabaonanSprite = null;
	private AnimSprite qingyinanSprite = null;
	private AnimSprite honggongziSprite = null;
	private AnimSprite emoteSprite = null;
	private AnimSprite emoteSpriteAlt = null;
	private AnimSprite hero01Sprite = null;
	private AnimSprite hero00Sprite = null;
	private Image yunImage = null;
	private Image skipImage = null;
	public GomokuScene scene = null;
	public Image overImage = null;
	public BluetoothSession session = null;
	/**
	 * Sub-step of the Bluetooth screens. The host (state 8) and the client (state 9) give the same
	 * numbers different meanings, and changeState for state 7 resets it to 0.
	 */
	public byte netPhase = 0;
	public boolean blackTurn;
	/**
	 * Lets state 9 start its discovery search thread only once. changeState for state 9 sets it
	 * again for the next entry.
	 */
	public boolean threadPending = true;
	private int lastIndex = -99;
	public Image background = null;
	private Image headImage = null;
	private Image topBar = null;
	private Image bottomBar = null;
	public Image loadingText = null;
	public AnimSprite loadingSprite = null;
	/**
	 * Progress in percent for the bars. setProgress also forces a repaint, while the network wait
	 * screens step it from 0 to 100 and back to 0 as an endless bar.
	 */
	public int progress = 0;
	private Image timeBar = null;
	private int barX;
	private int barY;
	/**
	 * Filled width in pixels, recomputed from progress each time a bar is drawn.
	 */
	public int barWidth;
	private boolean titleAnimating = false;
	private boolean titleEnabled = true;
	private String peerName;
	private int peerIndex;
	private int pollCount = 0;
	/**
	 * Sideways offset of the hero pick arrows. It climbs while bobUp is true until it passes 4,
	 * then falls until it drops below 0, so it sweeps -1 to 5. changeState restarts it at 0,
	 * climbing.
	 */
	public byte bobOffset = 3;
	public boolean bobUp = true;
	public String[] hostList;
	public Image fontImage = null;
	public byte nameIndex;
	public Image commandImage = null;
	/**
	 * Lines that fit in the scroll window. The clip height is visibleRows * 18, and the scroll
	 * clamp keeps scrollIndex at most lines - visibleRows.
	 */
	public byte visibleRows = 10;
	/**
	 * Vertical pixel offset of the scrolled text. It is always -(scrollIndex * 18), so one key
	 * press moves the text exactly one 18-pixel line.
	 */
	public int scrollY = 0;
	/**
	 * Current intro phase, 0 to 3, or -1 when no intro is loaded. setDhPhase changes it and
	 * restarts dhCounter at 0.
	 */
	private int dhPhase = -1;
	/**
	 * Frames the butler walks left at 1 pixel per frame in phase 0. From the start x of 240 this
	 * leaves it at x 117.
	 */
	private int dhWaitFrames = 123;
	/**
	 * Frame counter of the current intro phase. Each phase compares it against fixed milestones.
	 * At some milestones it holds its value until a key press moves it on.
	 */
	private int dhCounter = 0;
	/**
	 * Frame milestone for phases 1 and 2. Phase 1 splits its crowd entrance at it, and phase 2
	 * walks the character in for dhHalfFrames + 16 frames.
	 */
	private int dhHalfFrames = 60;
	/**
	 * True while an intro text panel is shown and the intro waits for keys to turn its pages.
	 */
	private boolean dhReady = false;
	/**
	 * Page of intro text shown. Phase 0 has pages 0 and 1, and phase 2 has pages 0 to 2.
	 */
	private byte dhLine = 0;
	/**
	 * Frames that phase 3 holds before the first character starts moving.
	 */
	private byte dhStartFrame = 10;
	/**
	 * Per-frame x and y deltas for hongyinanSprite in phase 3, one row per frame, read for
	 * dhCounter 26 to 36.
	 */
	private byte[][] dhOffsets = 
	{{-2, -2}, {-2, -2}, {-2, -2}, {-3, -2}, {-3, -1}, {-3, 3}, {-3, 4}, {-3, 4}, {-3, 4}, {-3, 4}, {-3, 4}};
	/**
	 * Per-frame x and y deltas for naSprite in phase 3, indexed by dhCounter - 72.
	 */
	private byte[][] dhSteps = 
	{{2, -4}, {3, -5}, {3, -6}, {3, -8}, {3, -8}, {3, -8}, {3, -8}, {5, -7}, {5, 7}, {5, 8}, {4, 7}, {4, 8}, {3, 9}};
	/**
	 * Horizontal offset of the two intro cloud images. drawDhAnimation adds 1 per frame until 170,
	 * then wraps to -120, and every key press during the intro also adds 1.
	 */
	private int dhSway = 0;
	private Image panelImage = null;
	private Image bubbleImage = null;
	/**
	 * Side of the square corner tiles in bubbleImage. drawPanel lays out the edges and the fill
	 * around it.
	 */
	public byte bubbleSize = 9;
	public static GameMidlet instance;
	public static ExitDialog exitDialog;
	/**
	 * Per particle x,y, shared between modes. setParticleMode reallocates it to particleCount rows.
	 */
	public static short[][] particlePos;
	/**
	 * Per-particle speed, from MathUtils.randomRange(0, step). It feeds the movement formulas, and
	 * mode 0 also uses it to pick a colour.
	 */
	public static byte[] particleSpeed;
	/**
	 * Colours for mode-0 streaks, indexed by particle speed. Only the non-1 branch of
	 * setParticleMode fills it.
	 */
	public int[] particleColors;
	/**
	 * Number of live particles. setParticleMode sets it, and every particle loop and the petal
	 * sprite array size follow it.
	 */
	public static int particleCount;
	/**
	 * Fixed drift added into both particle movement formulas.
	 */
	public static int particleDrift = 15;
	public int counter = 0;

	/**
	 * Delegates to paintState, which advances the frame's state as well as drawing it.
	 */
	public void paint(Graphics graphics)
	{
	    paintState(graphics);
	}

	public void toggleSound()
	{
	    soundOn = !soundOn;
	}

	public boolean isSoundOn()
	{
	    return soundOn;
	}

	/**
	 * Loads each menu image only while its field is null, so calling this again costs nothing once
	 * they are loaded.
	 */
	public void loadMenuImages()
	{
	    if(background == null)
	    {
	        background = GameUtil.loadImage("/g/lod/Lod_back.png");
	    }
	    if(headImage == null)
	    {
	        headImage = GameUtil.loadImage("/g/head.png");
	    }
	    if(topBar == null)
	    {
	        topBar = GameUtil.loadImage("/g/menu_1.png");
	    }
	    if(bottomBar == null)
	    {
	        bottomBar = GameUtil.loadImage("/g/menu_2.png");
	    }
	    if(menuTxt == null)
	    {
	        menuTxt = GameUtil.loadImage("/g/menu_txt.png");
	    }
	    if(menuArrows == null)
	    {
	        menuArrows = GameUtil.loadImage("/g/menu_Conut.png");
	    }
	}

	/**
	 * Draws nothing until loadMenuImages has loaded menuTxt.
	 */
	public void drawMenuTxt(Graphics graphics, int x, int y, int srcX, int srcY, int w, int h, int flip)
	{
	    if(menuTxt != null)
	    {
	        GameUtil.drawRegion(graphics, menuTxt, x, y, srcX, srcY, w, h, flip);
	    }
	}

	/**
	 * Types 0 and 1 take the 20x15 arrow at source (0,0) and use the type as the transform. Type 0
	 * is shifted left by 20 so it ends at x, and type 1 starts at x. Types 2 and 3 take the 15x21
	 * arrow at source (0,15), with transform 0 or 2. Any other type draws nothing.
	 */
	public void drawMenuArrow(Graphics graphics, int x, int y, int type)
	{
	    if(menuArrows != null)
	    {
	        if(type == 0 || type == 1)
	        {
	            GameUtil.drawRegion(graphics, menuArrows, x - (type != 0 ? 0 : 20), y, 0, 0, 20, 15, type);
	        } else
	        if(type == 2 || type == 3)
	        {
	            if(type == 2)
	            {
	                GameUtil.drawRegion(graphics, menuArrows, x, y, 0, 15, 15, 21, 0);
	            } else
	            {
	                GameUtil.drawRegion(graphics, menuArrows, x, y, 0, 15, 15, 21, 2);
	            }
	        }
	    }
	}

	/**
	 * Linear search of GameUtil.menuLabels. A missing name also yields 0, so a match on the first
	 * label cannot be told from no match. A null name throws NullPointerException.
	 */
	public byte findIndex(String name)
	{
	    for(byte index = 0; index < GameUtil.menuLabels.length; index++)
	    {
	        if(name.equals(GameUtil.menuLabels[index]))
	        {
	            return index;
	        }
	    }
	    return 0;
	}

	/**
	 * Sets loading first so the next paint shows the loading screen. GameUtil.random(3) picks
	 * which Lod_txt0 image to load, but only when no caption is held yet, so the choice changes
	 * only after unloadLoading. setProgress(1) forces a repaint.
	 */
	public void enterLoading()
	{
	    loading = true;
	    int randomIndex = GameUtil.random(3);
	    if(loadingText == null)
	    {
	        loadingText = GameUtil.loadImage((new StringBuffer()).append("/g/lod/Lod_txt0").append(randomIndex).append(".png").toString());
	    }
	    if(timeBar == null)
	    {
	        timeBar = GameUtil.loadImage("/g/timebar.png");
	    }
	    if(loadingSprite == null)
	    {
	        loadingSprite = new AnimSprite("/g/lod/loddh.sprite", "/g/lod/loddh.png");
	    }
	    setProgress(1);
	}

	/**
	 * States 8 and 9 need the bar tiles after unloadLoading has dropped them, so they reload them
	 * here.
	 */
	private void loadTimeBar()
	{
	    if(timeBar == null)
	    {
	        timeBar = GameUtil.loadImage("/g/timebar.png");
	    }
	}

	/**
	 * Drops the caption, the bar tiles and the loading sprite, and clears the GameUtil cache.
	 * drawProgressBar must not run after this until enterLoading loads them again.
	 */
	public void unloadLoading()
	{
	    loadingText = null;
	    timeBar = null;
	    progress = 0;
	    if(loadingSprite != null)
	    {
	        loadingSprite.release();
	    }
	    loadingSprite = null;
	    GameUtil.clearCache();
	}

	/**
	 * The bar is ten tiles wide and centred on x 120, because barX = 120 - 5 * tile width.
	 * barWidth scales progress to the 10 * width pixels. With 16-pixel tiles, 100000 / 160 = 625,
	 * so progress 50 gives 50 * 1000 / 625 = 80 pixels, half of 160. Drawing order: dark track,
	 * the animated sprite above the bar, the filled part, then the tile frames on top.
	 */
	private void drawProgressBar(Graphics graphics)
	{
	    barX = 120 - timeBar.getWidth() - timeBar.getWidth() * 4;
	    barY = 280;
	    barWidth = progress * 1000 / (100000 / (timeBar.getWidth() * 10));
	    graphics.setColor(0x6f4124);
	    graphics.fillRect(barX, barY, timeBar.getWidth() * 10, 8);
	    loadingSprite.drawAt(graphics, 90, barY - 6);
	    loadingSprite.nextFrame();
	    graphics.setColor(0xe78648);
	    graphics.fillRect(barX, barY, barWidth, 8);
	    for(byte index = 0; index < 10; index++)
	    {
	        GameUtil.drawImage(graphics, timeBar, barX + index * timeBar.getWidth(), barY, 0);
	    }
	}

	/**
	 * Same bar as drawProgressBar, but at a position the caller gives and without the loading
	 * sprite. The network wait screens use it.
	 */
	private void drawProgressBarAt(Graphics graphics, int x, int y)
	{
	    barX = x;
	    barY = y;
	    barWidth = progress * 1000 / (100000 / (timeBar.getWidth() * 10));
	    graphics.setColor(0x6f4124);
	    graphics.fillRect(barX, barY, timeBar.getWidth() * 10, 8);
	    graphics.setColor(0xe78648);
	    graphics.fillRect(barX, barY, barWidth, 8);
	    for(byte index = 0; index < 10; index++)
	    {
	        GameUtil.drawImage(graphics, timeBar, barX + index * timeBar.getWidth(), barY, 0);
	    }
	}

	public void drawHead(Graphics graphics)
	{
	    GameUtil.drawRegion(graphics, headImage, 97, 0, 0, 47, 46, 20, 0);
	}

	/**
	 * Stacks horizontal colour bands across the 240-pixel width. Later bands overwrite earlier
	 * ones where rows overlap. Then it adds the side stripes and topBar, unmirrored at the left
	 * and mirrored (transform 1) at the right edge, with the head image last on top.
	 */
	private void drawTopBorder(Graphics graphics)
	{
	    graphics.setColor(0xf2aa46);
	    graphics.fillRect(0, 0, 240, 1);
	    graphics.setColor(0x992603);
	    graphics.fillRect(0, 1, 240, 3);
	    graphics.setColor(0x661e04);
	    graphics.fillRect(0, 2, 240, 1);
	    graphics.setColor(0x821801);
	    graphics.fillRect(0, 4, 240, 1);
	    graphics.setColor(0x740000);
	    graphics.fillRect(0, 5, 240, 16);
	    graphics.setColor(0xa90000);
	    graphics.fillRect(0, 16, 240, 3);
	    graphics.setColor(0x500000);
	    graphics.fillRect(0, 21, 240, 1);
	    graphics.setColor(0);
	    graphics.fillRect(0, 22, 240, 1);
	    drawVerticalStripe(graphics, 0, 0, true);
	    drawVerticalStripe(graphics, 240, 0, false);
	    GameUtil.drawImage(graphics, topBar, 0, 0, 0);
	    GameUtil.drawRegion(graphics, topBar, 240 - topBar.getWidth(), 0, 0, 0, topBar.getWidth(), topBar.getHeight(), 1);
	    drawHead(graphics);
	}

	/**
	 * Draws full-height bands 320 pixels tall. The left variant grows right from x, and the right
	 * variant grows left from x, so both edges mirror each other.
	 */
	private void drawVerticalStripe(Graphics graphics, int x, int y, boolean left)
	{
	    if(left)
	    {
	        graphics.setColor(0x821801);
	        graphics.fillRect(x, y, 1, 320);
	        graphics.setColor(0xf2aa46);
	        graphics.fillRect(x + 1, y, 1, 320);
	        graphics.setColor(0x992603);
	        graphics.fillRect(x + 2, y, 2, 320);
	        graphics.setColor(0x821801);
	        graphics.fillRect(x + 4, y, 1, 320);
	        graphics.setColor(0);
	        graphics.fillRect(x + 5, y, 1, 320);
	    } else
	    {
	        graphics.setColor(0x821801);
	        graphics.fillRect(x - 1, y, 1, 320);
	        graphics.setColor(0xf2aa46);
	        graphics.fillRect(x - 2, y, 1, 320);
	        graphics.setColor(0x992603);
	        graphics.fillRect(x - 4, y, 2, 320);
	        graphics.setColor(0x821801);
	        graphics.fillRect(x - 5, y, 1, 320);
	        graphics.setColor(0);
	        graphics.fillRect(x - 6, y, 1, 320);
	    }
	}

	/**
	 * Bands on rows 315 to 319, then bottomBar at the bottom-left corner and mirrored at the
	 * bottom-right corner.
	 */
	private void drawBottomBorder(Graphics graphics)
	{
	    graphics.setColor(0);
	    graphics.fillRect(0, 315, 240, 1);
	    graphics.setColor(0x821801);
	    graphics.fillRect(0, 316, 240, 1);
	    graphics.setColor(0x992603);
	    graphics.fillRect(0, 317, 240, 1);
	    graphics.setColor(0x661e04);
	    graphics.fillRect(0, 318, 240, 1);
	    graphics.setColor(0xf2aa46);
	    graphics.fillRect(0, 319, 240, 1);
	    GameUtil.drawImage(graphics, bottomBar, 0, 320 - bottomBar.getHeight(), 0);
	    GameUtil.drawRegion(graphics, bottomBar, 240 - bottomBar.getWidth(), 320 - bottomBar.getHeight(), 0, 0, bottomBar.getWidth(), bottomBar.getHeight(), 1);
	}

	/**
	 * Tiles the background over 240x320. Each axis uses size / tile + 1 tiles, so a partial tile
	 * covers the edge: 64-pixel tiles give 240 / 64 + 1 = 4 columns, 256 pixels.
	 * background.getWidth is read before the null check inside the loop.
	 */
	public void drawBackground(Graphics graphics)
	{
	    for(byte col = 0; col < 240 / background.getWidth() + 1; col++)
	    {
	        for(byte row = 0; row < 320 / background.getHeight() + 1; row++)
	        {
	            if(background != null)
	            {
	                GameUtil.drawImage(graphics, background, col * background.getWidth(), row * background.getHeight(), 0);
	            }
	        }

	    }

	}

	/**
	 * Background first, then borders, so the borders stay on top of the tiles.
	 */
	public void paintFrame(Graphics graphics)
	{
	    drawBackground(graphics);
	    drawTopBorder(graphics);
	    drawBottomBorder(graphics);
	}

	public void drawCaption(Graphics graphics, String caption)
	{
	    GameUtil.drawBorderString(graphics, caption, 0xdd7500, 0, 120, 30, Graphics.HCENTER | Graphics.TOP);
	}

	private void setShake()
	{
	    shakeFrames = 8;
	}

	/**
	 * Builds the wire format "first;second;type". For example, joinMessage("2", "", 0) gives
	 * "2;;0", which handleMessage splits back on ";".
	 */
	public String joinMessage(String first, String second, byte type)
	{
	    return (new StringBuffer()).append(first).append(";").append(second).append(";").append(type).toString();
	}

	/**
	 * parts[0] is the command number. 0 carries the peer's name and index. 1 answers with command
	 * "2" and enters networked play (state 11). 2 just enters state 11. Other numbers, including
	 * the "404" keep-alive, are ignored. A non-numeric command throws NumberFormatException.
	 */
	private void handleMessage(String msg)
	{
	    String[] parts = GameUtil.split(msg, ";");
	    if(parts != null)
	    {
	        switch(Integer.parseInt(parts[0]))
	        {
	        case 0:
	            peerName = parts[1];
	            peerIndex = Integer.parseInt(parts[2]);
	            selectedIdx = peerIndex;
	            break;

	        case 1:
	            session.send(joinMessage("2", "", (byte)0));
	            setState(11);
	            break;

	        case 2:
	            setState(11);
	            break;
	        }
	    }
	}

	private void paintState(Graphics graphics)
	{
	    // Must run first, so that elapsed-time checks this frame compare against this frame's
	    // time.
	    updateTime();
	    // Shifts the drawing origin by a small offset that changes direction from one frame to the
	    // next, with 2-pixel shifts in the first four frames and 1-pixel shifts in the last four.
	    if(shakeFrames > 0)
	    {
	        switch(shakeFrames)
	        {
	        case 1:
	            graphics.translate(-1, 1);
	            break;

	        case 2:
	            graphics.translate(1, -1);
	            break;

	        case 3:
	            graphics.translate(-1, 1);
	            break;

	        case 4:
	            graphics.translate(1, -1);
	            break;

	        case 5:
	            graphics.translate(2, 2);
	            break;

	        case 6:
	            graphics.translate(-2, -2);
	            break;

	        case 7:
	            graphics.translate(2, 2);
	            break;

	        case 8:
	            graphics.translate(-2, -2);
	            break;
	        }
	        shakeFrames--;
	    }
	    // Loading takes over the whole frame, and no per-state logic runs while it is set.
	    if(loading)
	    {
	        paintFrame(graphics);
	        GameUtil.drawImage(graphics, loadingText, 120, 160 - loadingText.getHeight() / 2 - 50, Graphics.HCENTER | Graphics.TOP);
	        drawProgressBar(graphics);
	        return;
	    }
	    // Sleeping 50 ms in the paint path slows every frame of state 10, intro and game alike.
	    if(getState() == 10)
	    {
	        try
	        {
	            Thread.sleep(50L);
	        }
	        catch(InterruptedException ex)
	        {
	            ex.printStackTrace();
	        }
	    }
	    switch(getState())
	    {
	    case 0:
	        GameCanvas.screen.paintSplash(graphics);
	        break;

	    // A black screen that waits more than one second after the state was entered, then moves
	    // to state 2.
	    case 1:
	        stopMusic();
	        GameUtil.fillScreen(graphics, 0);
	        if(elapsedSeconds(1))
	        {
	            setState(2);
	        }
	        break;

	    case 2:
	        stopMusic();
	        GameUtil.fillScreen(graphics, 0);
	        GameUtil.drawBorderString(graphics, "\u662F\u5426\u5F00\u542F\u97F3\u4E50?", 0, 0xffffff, 120, 160, Graphics.HCENTER | Graphics.TOP);
	        GameUtil.drawBorderString(graphics, "\u662F", 0, 0xffffff, 2, 300, 0);
	        GameUtil.drawBorderString(graphics, "\u5426", 0, 0xffffff, 238, 300, Graphics.RIGHT | Graphics.TOP);
	        break;

	    // The title sprite stays idle until a GameUtil.random(30) draw returns 0. Then it plays
	    // until its current action is done, switches at random to action 0 or 1, and goes idle
	    // again.
	    case 3:
	        titleSprite.drawAt(graphics, 0, 320);
	        if(GameUtil.random(30) == 0)
	        {
	            titleAnimating = true;
	        }
	        if(titleAnimating)
	        {
	            if(titleSprite.isDone())
	            {
	                if(GameUtil.random(2) == 0)
	                {
	                    titleSprite.setAction(0);
	                } else
	                {
	                    titleSprite.setAction(1);
	                }
	                titleAnimating = false;
	            }
	            titleSprite.nextFrame();
	        }
	        drawFlowers(graphics, 1);
	        // Each time more than 400 ms have passed, the timer restarts and that frame skips the
	        // key image, so the prompt blinks off for one frame.
	        if(elapsedTenths(4))
	        {
	            resetTimer();
	            break;
	        }
	        GameUtil.drawImage(graphics, keyImage, 120, 290, Graphics.HCENTER | Graphics.VCENTER);
	        break;

	    case 5:
	        menu.draw(graphics);
	        // The menu going inactive means an item was confirmed. The selected index then picks
	        // the next state. The sound toggle sets menu.closing to false so the menu stays open.
	        if(!menu.isActive())
	        {
	            if(menu.getSelected() == 0)
	            {
	                setState(15);
	            } else
	            if(menu.getSelected() == 1)
	            {
	                GameCanvas.screen.onExit();
	                exitGame();
	            } else
	            if(menu.getSelected() == 2)
	            {
	                toggleSoundAndPlay();
	                menu.closing = false;
	            } else
	            if(menu.getSelected() == 3)
	            {
	                setState(16);
	            } else
	            if(menu.getSelected() == 4)
	            {
	                setState(17);
	            } else
	            if(menu.getSelected() == 5)
	            {
	                setState(19);
	            }
	        }
	        if(!dialog.isDone())
	        {
	            dialog.draw(graphics);
	        }
	        drawCommandBar(graphics, GameUtil.leftSoft, GameUtil.cmdOk);
	        drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdExit);
	        break;

	    case 6:
	        GameUtil.fillScreen(graphics, 0);
	        menu.draw(graphics);
	        if(!menu.isActive())
	        {
	            if(menu.getSelected() == 0)
	            {
	                // Single-player start. Saved progress above 0 leads to the overwrite prompt
	                // (state 22). Otherwise waiting is set so that state 10 plays the intro first.
	                if(GameUtil.loadProgress() > 0)
	                {
	                    setState(22);
	                    break;
	                }
	                waiting = true;
	                setState(10);
	                break;
	            }
	            if(menu.getSelected() == 1)
	            {
	                setState(12);
	            }
	            break;
	        }
	        drawCommandBar(graphics, GameUtil.leftSoft, GameUtil.cmdOk);
	        drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	        break;

	    case 7:
	        menu.draw(graphics);
	        drawCaption(graphics, "\u84DD\u7259\u6A21\u5F0F");
	        if(!menu.isActive())
	        {
	            if(menu.getSelected() == 0)
	            {
	                setState(8);
	            } else
	            if(menu.getSelected() == 1)
	            {
	                setState(9);
	            }
	        }
	        drawCommandBar(graphics, GameUtil.leftSoft, GameUtil.cmdOk);
	        drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	        break;

	    case 8:
	        // Falls back to the main menu when the host's server is not open.
	        if(!session.serverOpen)
	        {
	            setState(5);
	            return;
	        }
	        paintFrame(graphics);
	        switch(netPhase)
	        {
	        // Host phase 0 waits for a client with an endless progress bar. session.connected
	        // moves it to phase 1.
	        case 0:
	            GameUtil.drawBorderString(graphics, "\u7B49\u5F85\u5BA2\u6237\u7AEF\u8FDE\u63A5", 0xdd7500, 0, 120, 120, Graphics.HCENTER | Graphics.TOP);
	            GameUtil.drawBorderString(graphics, (new StringBuffer()).append("\u4E3B\u673A:").append(session.localName).toString(), 0xdd7500, 0, 120, 150, Graphics.HCENTER | Graphics.TOP);
	            if(session.connected)
	            {
	                netPhase = 1;
	            }
	            if(progress < 100)
	            {
	                progress++;
	            } else
	            {
	                progress = 0;
	            }
	            drawProgressBarAt(graphics, 120 - timeBar.getWidth() - timeBar.getWidth() * 4, 240);
	            drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	            break;

	        case 1:
	            // Phase 1 polls each frame. A null receive while the session is inactive means the
	            // link dropped, and the screen goes to the disconnect screen (state 26). A pending
	            // message is handled from the first received string.
	            hostList = session.receive();
	            if(hostList == null && !session.active)
	            {
	                setState(26);
	                return;
	            }
	            if(session.hasMessage())
	            {
	                session.messageFlag = false;
	                handleMessage(hostList[0]);
	            }
	            pollCount++;
	            // Every tenth frame sends "404;;0" as a keep-alive. A failed send also goes to
	            // state 26. The counter wraps after 10000 so it stays small.
	            if(pollCount % 10 == 0)
	            {
	                if(!session.send(joinMessage("404", "", (byte)0)))
	                {
	                    setState(26);
	                    return;
	                }
	            }
	            if(pollCount > 10000)
	            {
	                pollCount = 0;
	            }
	            GameUtil.drawBorderString(graphics, (new StringBuffer()).append("\u4E3B\u673A:").append(session.localName).toString(), 0xdd7500, 0, 120, 150, Graphics.HCENTER | Graphics.TOP);
	            GameUtil.drawBorderString(graphics, (new StringBuffer()).append("\u5BA2\u6237\u7AEF:").append(peerName).toString(), 0xdd7500, 0, 120, 170, Graphics.HCENTER | Graphics.TOP);
	            GameUtil.drawBorderString(graphics, "\u5F00\u59CB\u6E38\u620F", 0xff0000, 0xffffff, 120, 200, Graphics.HCENTER | Graphics.TOP);
	            drawCommandBar(graphics, GameUtil.leftSoft, GameUtil.cmdOk);
	            break;

	        case 2:
	            // Host phase 2, reached by the left soft key, sends start command "1" once and
	            // moves straight to phase 3.
	            if(!session.send(joinMessage("1", "", (byte)0)))
	            {
	                setState(26);
	                return;
	            }
	            netPhase = 3;
	            GameUtil.drawBorderString(graphics, (new StringBuffer()).append("\u4E3B\u673A:").append(session.localName).toString(), 0xdd7500, 0, 120, 150, Graphics.HCENTER | Graphics.TOP);
	            GameUtil.drawBorderString(graphics, "\u5BA2\u6237\u7AEF:", 0xdd7500, 0, 120, 170, Graphics.HCENTER | Graphics.TOP);
	            GameUtil.drawBorderString(graphics, "\u5F00\u59CB\u6E38\u620F", 0xff0000, 0xffffff, 120, 200, Graphics.HCENTER | Graphics.TOP);
	            drawCommandBar(graphics, GameUtil.leftSoft, GameUtil.cmdOk);
	            break;

	        case 3:
	            // Host phase 3 waits for the client's reply. handleMessage turns a "2" into state
	            // 11.
	            hostList = session.receive();
	            if(hostList == null && !session.active)
	            {
	                setState(26);
	                return;
	            }
	            if(session.hasMessage())
	            {
	                session.messageFlag = false;
	                handleMessage(hostList[0]);
	            }
	            GameUtil.drawBorderString(graphics, (new StringBuffer()).append("\u4E3B\u673A:").append(session.localName).toString(), 0xdd7500, 0, 120, 150, Graphics.HCENTER | Graphics.TOP);
	            GameUtil.drawBorderString(graphics, (new StringBuffer()).append("\u5BA2\u6237\u7AEF:").append(peerName).toString(), 0xdd7500, 0, 120, 170, Graphics.HCENTER | Graphics.TOP);
	            GameUtil.drawBorderString(graphics, "\u5F00\u59CB\u6E38\u620F", 0xff0000, 0xffffff, 120, 200, Graphics.HCENTER | Graphics.TOP);
	            break;
	        }
	        break;

	    case 9:
	        paintFrame(graphics);
	        switch(netPhase)
	        {
	        // Client phase 0: shows one of two status messages depending on whether the session is
	        // ready, and runs the endless bar.
	        case 0:
	            if(!session.ready)
	            {
	                GameUtil.drawBorderString(graphics, "\u8BBE\u5907\u51C6\u5907\u4E2D...", 0xdd7500, 0, 120, 120, Graphics.HCENTER | Graphics.TOP);
	            } else
	            {
	                GameUtil.drawBorderString(graphics, "\u67E5\u627E\u670D\u52A1\uFF0C\u8BF7\u7B49\u5F85", 0xdd7500, 0, 120, 120, Graphics.HCENTER | Graphics.TOP);
	            }
	            GameUtil.drawBorderString(graphics, (new StringBuffer()).append("\u5BA2\u6237\u7AEF:").append(session.localName).toString(), 0xdd7500, 0, 120, 170, Graphics.HCENTER | Graphics.TOP);
	            if(progress < 100)
	            {
	                progress++;
	            } else
	            {
	                progress = 0;
	            }
	            drawProgressBarAt(graphics, 120 - timeBar.getWidth() - timeBar.getWidth() * 4, 240);
	            if(session.ready)
	            {
	                drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	            }
	            // Clearing the flag after moving on lets phase 3 watch the same flag again for its
	            // own step.
	            if(session.connected)
	            {
	                netPhase = 1;
	                session.connected = false;
	            }
	            // A failed discovery leads to the no-response screen, phase 4.
	            if(session.discovery.failed)
	            {
	                netPhase = 4;
	            }
	            // The search blocks, so it runs on its own thread, started at most once per entry
	            // to state 9. Its exceptions are dropped, and the failed flag carries the outcome.
	            if(threadPending)
	            {
	                threadPending = false;
	                (new Thread() {

	                    public void run()
	                    {
	                        try
	                        {
	                            session.discovery.search();
	                        }
	                        catch(Exception exception) { }
	                    }
	                }).start();
	            }
	            break;

	        case 1:
	            // Lists the found host names 20 pixels apart, with the selected one in red.
	            GameUtil.drawBorderString(graphics, (new StringBuffer()).append("\u627E\u5230\u4E3B\u673A(").append(session.discovery.hostNames.length).append(")\u53F0").toString(), 0xdd7500, 0, 120, 40, Graphics.HCENTER | Graphics.TOP);
	            for(byte index2 = 0; index2 < session.discovery.hostNames.length; index2++)
	            {
	                if(session.discovery.selectedIndex == index2)
	                {
	                    graphics.setColor(0xff0000);
	                } else
	                {
	                    graphics.setColor(0xffffff);
	                }
	                graphics.drawString(session.discovery.hostNames[index2], 120, 80 + index2 * 20, Graphics.HCENTER | Graphics.TOP);
	            }

	            // OK is offered only when at least one host was found, matching the key handler's
	            // length check.
	            if(session.discovery.hostNames.length > 0)
	            {
	                drawCommandBar(graphics, GameUtil.leftSoft, GameUtil.cmdOk);
	            }
	            drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	            break;

	        case 2:
	            // Client phase 2 polls and sends keep-alives like the host's phase 1. A "1" from
	            // the host makes handleMessage reply "2" and enter state 11.
	            hostList = session.receive();
	            if(hostList == null && !session.active)
	            {
	                setState(26);
	                return;
	            }
	            if(session.hasMessage())
	            {
	                session.messageFlag = false;
	                handleMessage(hostList[0]);
	            }
	            pollCount++;
	            if(pollCount % 10 == 0)
	            {
	                if(!session.send(joinMessage("404", "", (byte)0)))
	                {
	                    setState(26);
	                    return;
	                }
	            }
	            if(pollCount > 10000)
	            {
	                pollCount = 0;
	            }
	            GameUtil.drawBorderString(graphics, (new StringBuffer()).append("\u4E3B\u673A:").append(peerName).toString(), 0xdd7500, 0, 120, 150, Graphics.HCENTER | Graphics.TOP);
	            GameUtil.drawBorderString(graphics, (new StringBuffer()).append("\u5BA2\u6237\u7AEF:").append(session.localName).toString(), 0xdd7500, 0, 120, 170, Graphics.HCENTER | Graphics.TOP);
	            drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	            break;

	        // After connectSelected the list stays up until session.connected is true, then phase
	        // 2 starts.
	        case 3:
	            GameUtil.drawBorderString(graphics, (new StringBuffer()).append("\u627E\u5230\u4E3B\u673A(").append(session.discovery.hostNames.length).append(")\u53F0").toString(), 0xdd7500, 0, 120, 40, Graphics.HCENTER | Graphics.TOP);
	            for(byte index2 = 0; index2 < session.discovery.hostNames.length; index2++)
	            {
	                if(session.discovery.selectedIndex == index2)
	                {
	                    graphics.setColor(0xff0000);
	                } else
	                {
	                    graphics.setColor(0xffffff);
	                }
	                graphics.drawString(session.discovery.hostNames[index2], 120, 80 + index2 * 20, Graphics.HCENTER | Graphics.TOP);
	            }

	            if(session.connected)
	            {
	                netPhase = 2;
	                break;
	            }
	            drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	            break;

	        case 4:
	            GameUtil.drawBorderString(graphics, "\u8BBE\u5907\u65E0\u54CD\u5E94", 0xdd7500, 0, 120, 120, Graphics.HCENTER | Graphics.TOP);
	            drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	            break;
	        }
	        break;

	    case 10:
	    case 12:
	    case 13:
	    case 14:
	        // Only state 10 with the intro still running draws the intro. Once the intro ends, or
	        // in the other game states, the scene draws.
	        if(waiting && scene == null && getState() == 10)
	        {
	            drawDhAnimation(graphics);
	            return;
	        }
	        scene.paint(graphics);
	        break;

	    case 11:
	        scene.paint(graphics);
	        break;

	    case 15:
	        GameUtil.fillScreen(graphics, 0);
	        menu.draw(graphics);
	        if(!menu.isActive())
	        {
	            if(menu.getSelected() == 0)
	            {
	                setState(20);
	            } else
	            if(menu.getSelected() == 1)
	            {
	                setState(6);
	            } else
	            if(menu.getSelected() == 2)
	            {
	                if(hasBluetooth)
	                {
	                    setState(25);
	                } else
	                {
	                    menu.closing = false;
	                }
	            } else
	            if(menu.getSelected() == 3)
	            {
	                setState(21);
	            }
	        }
	        drawCommandBar(graphics, GameUtil.leftSoft, GameUtil.cmdOk);
	        drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	        break;

	    case 16:
	        drawScrollList(graphics, GameUtil.helpText, 0, 80, scrollIndex);
	        drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	        break;

	    case 17:
	        drawScrollList(graphics, GameUtil.aboutText, 0, 80, scrollIndex);
	        drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	        break;

	    case 19:
	        // Silences music while the exit prompt is up when the music flag and the sound flag
	        // agree.
	        if(MidiPlayer.musicEnabled && soundOn)
	        {
	            canvas.stopMusic();
	            MidiPlayer.musicEnabled = false;
	            soundOn = false;
	        } else
	        if(!MidiPlayer.musicEnabled && !soundOn)
	        {
	            canvas.stopMusic();
	            MidiPlayer.musicEnabled = false;
	            soundOn = false;
	        }
	        GameUtil.fillScreen(graphics, 0);
	        GameCanvas.screen.paintExitPrompt(graphics);
	        break;

	    // States 20 and 25 share one pick screen and differ only in caption. Index 0 shows a fixed
	    // label. Index i shows GameUtil.playerNames[i - 1].
	    case 20:
	    case 25:
	        paintFrame(graphics);
	        if(20 == getState())
	        {
	            drawCaption(graphics, "\u9009\u62E9\u5BF9\u624B");
	        } else
	        {
	            drawCaption(graphics, "\u89D2\u8272\u9009\u62E9");
	        }
	        drawDialogFrame(graphics, 120, 140, 110);
	        heroSprites[heroIndex].drawAt(graphics, 96, 160);
	        if(heroIndex == 0)
	        {
	            GameUtil.drawBorderString(graphics, "\u4E66\u751F", 0, 0xffffff, 120, 165, Graphics.HCENTER | Graphics.TOP);
	        } else
	        {
	            GameUtil.drawBorderString(graphics, GameUtil.playerNames[heroIndex - 1], 0, 0xffffff, 120, 165, Graphics.HCENTER | Graphics.TOP);
	        }
	        // Bobs the arrows one pixel per frame between -1 and 5. The left arrow is hidden at
	        // index 0 and the right arrow at the last index, so the arrows show which way the
	        // index can still move.
	        if(bobUp)
	        {
	            bobOffset++;
	            if(bobOffset > 4)
	            {
	                bobUp = false;
	            }
	        } else
	        {
	            bobOffset--;
	            if(bobOffset < 0)
	            {
	                bobUp = true;
	            }
	        }
	        if(heroIndex != 0)
	        {
	            drawMenuArrow(graphics, 100 - bobOffset - 18, 130, 0);
	        }
	        if(heroIndex < heroSprites.length - 1)
	        {
	            drawMenuArrow(graphics, 140 + bobOffset + 18, 130, 1);
	        }
	        drawCommandBar(graphics, GameUtil.leftSoft, GameUtil.cmdOk);
	        drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	        break;

	    case 21:
	        paintFrame(graphics);
	        // Two-player pick. The caption and the label follow heroSecond, whichever hero is
	        // shown.
	        if(!heroSecond)
	        {
	            drawCaption(graphics, "\u89D2\u8272\u4E00\u9009\u62E9");
	        } else
	        {
	            drawCaption(graphics, "\u89D2\u8272\u4E8C\u9009\u62E9");
	        }
	        drawDialogFrame(graphics, 120, 140, 110);
	        heroSprites[heroIndex].drawAt(graphics, 96, 160);
	        if(heroIndex == 0)
	        {
	            if(!heroSecond)
	            {
	                GameUtil.drawBorderString(graphics, "\u73A9\u5BB61", 0, 0xffffff, 120, 165, Graphics.HCENTER | Graphics.TOP);
	            } else
	            {
	                GameUtil.drawBorderString(graphics, "\u73A9\u5BB62", 0, 0xffffff, 120, 165, Graphics.HCENTER | Graphics.TOP);
	            }
	        } else
	        if(!heroSecond)
	        {
	            GameUtil.drawBorderString(graphics, "\u73A9\u5BB61", 0, 0xffffff, 120, 165, Graphics.HCENTER | Graphics.TOP);
	        } else
	        {
	            GameUtil.drawBorderString(graphics, "\u73A9\u5BB62", 0, 0xffffff, 120, 165, Graphics.HCENTER | Graphics.TOP);
	        }
	        if(bobUp)
	        {
	            bobOffset++;
	            if(bobOffset > 4)
	            {
	                bobUp = false;
	            }
	        } else
	        {
	            bobOffset--;
	            if(bobOffset < 0)
	            {
	                bobUp = true;
	            }
	        }
	        if(heroIndex != 0)
	        {
	            drawMenuArrow(graphics, 100 - bobOffset - 18, 130, 0);
	        }
	        if(heroIndex < heroSprites.length - 1)
	        {
	            drawMenuArrow(graphics, 140 + bobOffset + 18, 130, 1);
	        }
	        drawCommandBar(graphics, GameUtil.leftSoft, GameUtil.cmdOk);
	        drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	        break;

	    case 22:
	        paintFrame(graphics);
	        drawCaption(graphics, "\u8986\u76D6\u8BB0\u5F55");
	        GameUtil.drawBorderString(graphics, "\u662F\u5426\u8986\u76D6\u8BB0\u5F55", 0xdd7500, 0, 120, 160, Graphics.HCENTER | Graphics.TOP);
	        drawCommandBar(graphics, GameUtil.leftSoft, GameUtil.cmdOk);
	        drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	        break;

	    case 23:
	        paintFrame(graphics);
	        // The over image sits with its bottom edge on y 160, and the GameUtil.overLines text
	        // starts at y 160, 18 pixels per line.
	        GameUtil.drawImage(graphics, overImage, 120, 160 - overImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
	        for(byte index2 = 0; index2 < GameUtil.overLines.length; index2++)
	        {
	            graphics.drawString(GameUtil.overLines[index2], 120, 160 + index2 * 18, Graphics.HCENTER | Graphics.TOP);
	        }

	        drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	        break;

	    case 24:
	        paintFrame(graphics);
	        GameUtil.drawBorderString(graphics, "\u8BF7\u68C0\u67E5\u84DD\u7259\u662F\u5426\u5F00\u542F\uFF1F", 0xdd7500, 0, 120, 160, Graphics.HCENTER | Graphics.TOP);
	        drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	        break;

	    case 26:
	        paintFrame(graphics);
	        drawDialogFrame(graphics, 120, 125, 36);
	        GameUtil.drawString(graphics, "\u8FDE\u63A5\u4E2D\u65AD\u4E86\uFF01", 120, 115, Graphics.HCENTER | Graphics.TOP);
	        drawCommandBar(graphics, GameUtil.rightSoft, GameUtil.cmdBack);
	        break;

	    case 100:
	        GameUtil.fillScreen(graphics, 0);
	        GameCanvas.screen.paintExitScreen(graphics);
	        break;
	    }
	}

	/**
	 * Uses the canvas frame start rather than reading the clock again, so every check in one frame
	 * sees the same time.
	 */
	public long updateTime()
	{
	    now = canvas.frameStart;
	    return now;
	}

	/**
	 * Routes a raw key code by state. Negative codes are the device's soft and direction keys; the
	 * number keys and '*' come as Canvas.KEY_NUM2 and the like. All keys are ignored while loading.
	 */
	public void handleKey(int key)
	{
	    if(loading)
	    {
	        return;
	    }
	    switch(getState())
	    {
	    case 0:
	        // The splash screen handles its own soft keys.
	        if(-6 == key)
	        {
	            GameCanvas.screen.handleKey(-6);
	        } else
	        if(-7 == key)
	        {
	            GameCanvas.screen.handleKey(-7);
	        }
	        break;

	    case 3:
	        // Fire or '5' leaves the title for the main menu and keeps the music playing.
	        if(Canvas.KEY_NUM5 == key || -5 == key)
	        {
	            setStateDelayed(5, true);
	        }
	        break;

	    case 5:
	    case 6:
	    case 7:
	    case 15:
	        // Shared menu keys: up/2 and down/8 move, and fire/5/left soft confirm. The confirmed
	        // choice is acted on in the next paint, when the menu reports it is inactive.
	        if(-1 == key || Canvas.KEY_NUM2 == key)
	        {
	            menu.move(true);
	        } else
	        if(-2 == key || Canvas.KEY_NUM8 == key)
	        {
	            menu.move(false);
	        } else
	        if(-5 == key || Canvas.KEY_NUM5 == key || -6 == key)
	        {
	            menu.select(true);
	        }
	        if(getState() == 15)
	        {
	            // Equivalent to key == -7. Back from the start menu returns to the main menu.
	            if(-6 != key && -7 == key)
	            {
	                setState(5);
	            }
	            break;
	        }
	        if(getState() == 6 || getState() == 7)
	        {
	            if(-7 == key)
	            {
	                // Entering state 7 stopped the music, so going back from it restarts the
	                // music.
	                if(getState() == 7)
	                {
	                    playMusic();
	                }
	                setState(15);
	            }
	            break;
	        }
	        if(getState() == 5 && -7 == key)
	        {
	            setState(19);
	        }
	        break;

	    case 8:
	        // Back works only in phase 0, and it disconnects before returning to the Bluetooth
	        // menu. The left soft key in phase 1 starts the game by moving to phase 2.
	        if(-7 == key)
	        {
	            if(netPhase == 0)
	            {
	                session.disconnect();
	                setState(7);
	            }
	            break;
	        }
	        if(-6 == key && netPhase == 1)
	        {
	            netPhase = 2;
	        }
	        break;

	    case 9:
	        // In the host list: up and down move the selection, confirm connects to the selected
	        // host and waits in phase 3, and back returns to the Bluetooth menu.
	        if(netPhase == 1)
	        {
	            if(-1 == key || Canvas.KEY_NUM2 == key)
	            {
	                session.discovery.selectPrevious();
	            } else
	            if(-2 == key || Canvas.KEY_NUM8 == key)
	            {
	                session.discovery.selectNext();
	            } else
	            if(-5 == key || Canvas.KEY_NUM5 == key || -6 == key)
	            {
	                if(session.discovery.hostNames.length > 0)
	                {
	                    session.discovery.connectSelected();
	                    netPhase = 3;
	                }
	            } else
	            if(-7 == key)
	            {
	                setState(7);
	                netPhase = 0;
	            }
	            break;
	        }
	        if(netPhase == 0)
	        {
	            // Back during search is accepted only once the session is ready. It flags the
	            // session cancelled and cancels discovery before leaving.
	            if(-7 == key)
	            {
	                if(session.ready)
	                {
	                    session.cancelled = true;
	                    session.discovery.cancel(true);
	                    setState(7);
	                }
	            }
	            break;
	        }
	        if(netPhase == 3)
	        {
	            // Back while waiting to connect is ignored once session.connected is true.
	            if(!session.connected)
	            {
	                if(-7 == key)
	                {
	                    setState(7);
	                }
	            }
	            break;
	        }
	        if(netPhase == 2)
	        {
	            if(-7 == key)
	            {
	                setState(7);
	            }
	            break;
	        }
	        if(netPhase == 4)
	        {
	            if(-7 == key)
	            {
	                setState(7);
	            }
	            break;
	        }
	        break;

	    case 10:
	    case 11:
	    case 12:
	    case 13:
	    case 14:
	        // While the intro runs, every key nudges the clouds. Only state 10 reacts further, and
	        // it always returns before the game controls.
	        if(waiting && scene == null)
	        {
	            dhSway++;
	            GameUtil.log((new StringBuffer()).append("yunimg_x=").append(dhSway).toString());
	            if(getState() == 10)
	            {
	                // Right soft skips the intro. Clearing waiting before setState(10) makes
	                // changeState build the scene instead of reloading the intro.
	                if(-7 == key)
	                {
	                    waiting = false;
	                    setState(10);
	                    return;
	                }
	                if(dhPhase == 0 && dhReady)
	                {
	                    // Phase 0 has two text pages. Once dhReady shows them, any key turns the
	                    // page. The extra dhCounter++ moves the scene past its hold frame.
	                    if(dhLine == 0)
	                    {
	                        dhLine = 1;
	                    } else
	                    if(dhLine == 1)
	                    {
	                        if(dhReady)
	                        {
	                            dhLine = 0;
	                            dhReady = false;
	                            butlerSprite.setAction(3);
	                            dhCounter++;
	                        }
	                    }
	                } else
	                if(dhPhase == 2 && dhReady && (-5 == key || Canvas.KEY_NUM5 == key))
	                {
	                    // Phase 2 has three pages and, once they show, reacts only to fire or '5'.
	                    if(dhLine == 0)
	                    {
	                        dhLine = 1;
	                    } else
	                    if(dhLine == 1)
	                    {
	                        dhLine = 2;
	                    } else
	                    if(dhLine == 2)
	                    {
	                        if(dhReady)
	                        {
	                            dhLine = 0;
	                            emoteSprite.setAction(5);
	                            dhReady = false;
	                            dhCounter++;
	                        }
	                    }
	                }
	                return;
	            }
	        }
	        // Game controls: arrows or 2/4/6/8 move, fire or '5' act, the soft keys and '*' go to
	        // the scene.
	        if(-1 == key || Canvas.KEY_NUM2 == key)
	        {
	            scene.moveUp();
	        } else
	        if(-2 == key || Canvas.KEY_NUM8 == key)
	        {
	            scene.moveDown();
	        } else
	        if(-3 == key || Canvas.KEY_NUM4 == key)
	        {
	            scene.moveLeft();
	        } else
	        if(-4 == key || Canvas.KEY_NUM6 == key)
	        {
	            scene.moveRight();
	        } else
	        if(-5 == key || Canvas.KEY_NUM5 == key)
	        {
	            scene.fire();
	        } else
	        if(-6 == key)
	        {
	            scene.leftSoftKey();
	        } else
	        if(-7 == key)
	        {
	            scene.rightSoftKey();
	        } else
	        if(Canvas.KEY_STAR == key)
	        {
	            scene.starKey();
	        }
	        break;

	    case 16:
	        // The left soft key is ignored on the help screen. Back returns to the main menu, and
	        // up and down scroll one line.
	        if(-6 != key)
	        {
	            if(-7 == key)
	            {
	                setState(5);
	                break;
	            }
	            if(-2 == key)
	            {
	                scrollIndex++;
	                // Clamps so the last window still shows lines. For example, 20 lines with 10
	                // visible rows caps the index at 10.
	                if(scrollIndex > GameUtil.helpText.length - visibleRows)
	                {
	                    scrollIndex = GameUtil.helpText.length - visibleRows;
	                }
	                scrollY = -(scrollIndex * 18);
	                break;
	            }
	            if(-1 == key)
	            {
	                scrollIndex--;
	                if(scrollIndex < 0)
	                {
	                    scrollIndex = 0;
	                }
	                scrollY = -(scrollIndex * 18);
	            }
	        }
	        break;

	    case 17:
	        // Same scrolling as the help screen, clamped against the about text length.
	        if(-6 != key)
	        {
	            if(-7 == key)
	            {
	                setState(5);
	                break;
	            }
	            if(-2 == key)
	            {
	                scrollIndex++;
	                if(scrollIndex > GameUtil.aboutText.length - visibleRows)
	                {
	                    scrollIndex = GameUtil.aboutText.length - visibleRows;
	                }
	                scrollY = -(scrollIndex * 18);
	                break;
	            }
	            if(-1 == key)
	            {
	                scrollIndex--;
	                if(scrollIndex < 0)
	                {
	                    scrollIndex = 0;
	                }
	                scrollY = -(scrollIndex * 18);
	            }
	        }
	        break;

	    case 19:
	        System.out.println(" \u9000\u51FA\u6309\u952E");
	        // Left soft or fire moves to the final exit screen (state 100). Back returns to the
	        // main menu.
	        if(-6 == key || -5 == key)
	        {
	            setState(100);
	            break;
	        }
	        if(-7 == key)
	        {
	            if(!MidiPlayer.musicEnabled && !soundOn)
	            {
	                canvas.stopMusic();
	                MidiPlayer.musicEnabled = false;
	                soundOn = false;
	            }
	            if(!MidiPlayer.musicEnabled && !soundOn)
	            {
	                canvas.stopMusic();
	                MidiPlayer.musicEnabled = true;
	                soundOn = true;
	            }
	            setState(5);
	        }
	        break;

	    case 20:
	        // Left/4 and right/6 step the index within the sprite range. Fire or left soft starts
	        // single play against the chosen opponent (state 14), and back returns to the start
	        // menu.
	        if(-3 != key && Canvas.KEY_NUM4 != key)
	            if(-4 != key && Canvas.KEY_NUM6 != key)
	            {
	                if(-5 == key || -6 == key)
	                {
	                    setState(14);
	                } else
	                if(-7 == key)
	                {
	                    setState(15);
	                }
	            } else
	            {
	                heroIndex++;
	                if(heroIndex > heroSprites.length - 1)
	                {
	                    heroIndex = (byte)(heroSprites.length - 1);
	                }
	            }
	        else
	        {
	            heroIndex--;
	            if(heroIndex < 0)
	            {
	                heroIndex = 0;
	            }
	        }
	        GameUtil.log(String.valueOf(heroIndex));
	        break;

	    case 21:
	        if(-3 == key || Canvas.KEY_NUM4 == key)
	        {
	            heroIndex--;
	            if(heroIndex < 0)
	            {
	                heroIndex = 0;
	            }
	        } else
	        if(-4 == key || Canvas.KEY_NUM6 == key)
	        {
	            heroIndex++;
	            if(heroIndex > heroSprites.length - 1)
	            {
	                heroIndex = (byte)(heroSprites.length - 1);
	            }
	        } else
	        if(-5 == key || -6 == key)
	        {
	            // The first confirm stores player one's pick and restarts the index for player
	            // two. The second stores player two's pick and starts the two-player game (state
	            // 13).
	            if(!heroSecond)
	            {
	                hero1Index = heroIndex;
	                heroIndex = 0;
	                heroSecond = true;
	            } else
	            {
	                hero2Index = heroIndex;
	                heroSecond = false;
	                setState(13);
	            }
	        } else
	        if(-7 == key)
	        {
	            setState(15);
	        }
	        break;

	    case 22:
	        // Left soft accepts overwriting the saved record and starts a new game with the intro.
	        // Back returns to the single-player menu.
	        if(-6 == key)
	        {
	            waiting = true;
	            setState(10);
	            break;
	        }
	        if(-7 == key)
	        {
	            setState(6);
	        }
	        break;

	    case 23:
	        if(-7 == key)
	        {
	            // Leaving the over screen drops its image, which changeState for state 23 loads
	            // again.
	            setState(5);
	            overImage = null;
	        }
	        break;

	    case 24:
	        if(-7 == key)
	        {
	            setState(5);
	        }
	        break;

	    case 25:
	        // Same picking as state 20, but confirm goes on to the Bluetooth menu (state 7).
	        if(-3 != key && Canvas.KEY_NUM4 != key)
	            if(-4 != key && Canvas.KEY_NUM6 != key)
	            {
	                if(-5 == key || -6 == key)
	                {
	                    setState(7);
	                } else
	                if(-7 == key)
	                {
	                    setState(15);
	                }
	            } else
	            {
	                heroIndex++;
	                if(heroIndex > heroSprites.length - 1)
	                {
	                    heroIndex = (byte)(heroSprites.length - 1);
	                }
	            }
	        else
	        {
	            heroIndex--;
	            if(heroIndex < 0)
	            {
	                heroIndex = 0;
	            }
	        }
	        GameUtil.log(String.valueOf(heroIndex));
	        break;

	    case 26:
	        if(-7 == key)
	        {
	            setState(7);
	        }
	        break;

	    case 100:
	        // Confirming sets SplashScreen.exitConfirmed and notifies the screen before quitting.
	        // Back quits without either.
	        if(-6 == key || -5 == key)
	        {
	            SplashScreen.exitConfirmed = true;
	            GameCanvas.screen.onExit();
	            exitGame();
	        } else
	        if(-7 == key)
	        {
	            exitGame();
	        }
	        break;
	    }
	}

	public void onKeyHook(int keyCode)
	{
	}

	/**
	 * Runs right after state is stored, so getState already returns the new state. A nested
	 * setState inside a case, such as state 7 falling to 24, runs its own changeState first. The
	 * outer resetTimer at the end then runs again.
	 */
	private void changeState()
	{
	    switch(getState())
	    {
	    case 2:
	        stopMusic();
	        break;

	    case 3:
	        // setParticleMode must come before the sprite array, because it sets particleCount.
	        titleSprite = new AnimSprite("/g/title.sprite", "/g/title.png");
	        setParticleMode(1);
	        // One sprite per particle. Only the first loads from the files, the rest are built
	        // from it. setParticleMode must have set particleCount first.
	        flowerSprites = new AnimSprite[particleCount];
	        for(byte index = 0; index < particleCount; index++)
	        {
	            if(index == 0)
	            {
	                flowerSprites[index] = new AnimSprite("/g/huaban.sprite", "/g/huaban.png");
	            } else
	            {
	                flowerSprites[index] = new AnimSprite(flowerSprites[0]);
	            }
	        }

	        keyImage = GameUtil.loadImage("/g/a5key.png");
	        onRelease();
	        playMusic();
	        resetTimer();
	        break;

	    case 5:
	        // The main menu releases the title and petal sprites and drops any finished scene. It
	        // creates the box effect and the menu only once, then reuses them.
	        if(flowerSprites != null)
	        {
	            for(byte index = 0; index < particleCount; index++)
	            {
	                flowerSprites[index].release();
	            }

	            flowerSprites = null;
	        }
	        if(scene != null)
	        {
	            scene = null;
	        }
	        if(dialog == null)
	        {
	            dialog = new BoxEffect();
	        }
	        footerImage = null;
	        if(titleSprite != null)
	        {
	            titleSprite.release();
	        }
	        titleSprite = null;
	        dialog.reset(true);
	        if(menu == null)
	        {
	            menu = new ListMenu(this, 240, 320);
	            menu.init();
	        }
	        // Music restarts only when MidiPlayer.currentTrack is not 0.
	        if(MidiPlayer.currentTrack != 0)
	        {
	            playMusic();
	        }
	        menu.setItems(GameUtil.mainMenuItems);
	        GameUtil.clearCache();
	        break;

	    case 6:
	        menu.setItems(GameUtil.singleMenuItems);
	        break;

	    case 7:
	        menu.setItems(GameUtil.bluetoothMenuItems);
	        stopMusic();
	        needRefresh = true;
	        // Without Bluetooth only the menu items change. With Bluetooth any old session is
	        // closed and the object reused. A failed open shows the check-Bluetooth screen (state
	        // 24).
	        if(hasBluetooth)
	        {
	            if(session != null)
	            {
	                session.close();
	            }
	            if(session == null)
	            {
	                session = new BluetoothSession("509bd5200dee11db83140810210c9a66", this);
	            }
	            if(!session.open())
	            {
	                setState(24);
	            }
	            netPhase = 0;
	        }
	        break;

	    case 8:
	        loadTimeBar();
	        // The host disconnects any earlier link before starting its server, and sets blackTurn
	        // to true. The client sets it to false.
	        session.disconnect();
	        session.startServer();
	        blackTurn = true;
	        break;

	    case 9:
	        // Closing the session and setting threadPending again lets the client screen start a
	        // fresh search thread.
	        session.close();
	        threadPending = true;
	        loadTimeBar();
	        session.startClient();
	        blackTurn = false;
	        break;

	    case 10:
	    case 12:
	    case 13:
	    case 14:
	        // Music is stopped only when a new scene is being built. Hero sprites are released,
	        // but the chosen indices in hero1Index and hero2Index stay.
	        if(scene == null)
	        {
	            stopAll();
	        }
	        unloadHeroes();
	        enterLoading();
	        blackTurn = true;
	        // Picks the scene mode by state: 10 gives mode 0 with the last argument true, 13 gives
	        // mode 2, 14 gives mode 3, and 12 gives mode 0 with false. An existing scene is
	        // reloaded instead.
	        if(scene == null)
	        {
	            if(10 == getState())
	            {
	                // With waiting set, state 10 loads and plays the intro and defers the scene.
	                // The intro's end calls setState(10) again with waiting cleared, which
	                // releases the intro and builds the scene.
	                if(waiting)
	                {
	                    loadDhAnimation();
	                    playMusicAlt();
	                    break;
	                }
	                releaseDh();
	                playMusic();
	                scene = new GomokuScene(this, 0, 0, (byte)0, true);
	                break;
	            }
	            if(13 == getState())
	            {
	                playMusic();
	                scene = new GomokuScene(this, 0, 0, (byte)2, false);
	                break;
	            }
	            if(14 == getState())
	            {
	                playMusic();
	                scene = new GomokuScene(this, 0, 0, (byte)3, false);
	                break;
	            }
	            playMusic();
	            scene = new GomokuScene(this, 0, 0, (byte)0, false);
	            break;
	        }
	        scene.reload();
	        break;

	    case 11:
	        // Networked play uses scene mode 1 and keeps an existing scene.
	        enterLoading();
	        if(scene == null)
	        {
	            scene = new GomokuScene(this, 0, 0, (byte)1, false);
	        }
	        break;

	    case 15:
	        unloadHeroes();
	        menu.setItems(GameUtil.startMenuItems);
	        break;

	    case 16:
	    case 17:
	        scrollIndex = 0;
	        scrollY = 0;
	        break;

	    case 20:
	    case 21:
	    case 25:
	        // The pick screens restart the arrow bobbing and load the six hero sprites
	        // synchronously behind the loading screen.
	        bobUp = true;
	        bobOffset = 0;
	        enterLoading();
	        loadHeroes();
	        break;

	    case 23:
	        overImage = GameUtil.loadImage("/g/over.png");
	        break;
	    }
	    resetTimer();
	}

	/**
	 * Loads hero00 to hero05 by appending the index after "hero0", each set to action 1. Progress
	 * goes 10, then index * 15, which is 0 for the first sprite and 75 for the last. The 700 ms
	 * sleep keeps the bar on screen. Then the bar jumps to 100, loading ends and the loading
	 * assets are released.
	 */
	private void loadHeroes()
	{
	    setProgress(10);
	    heroSprites = new AnimSprite[6];
	    for(byte index = 0; index < heroSprites.length; index++)
	    {
	        heroSprites[index] = new AnimSprite((new StringBuffer()).append("/g/face/hero0").append(index).append(".sprite").toString(), (new StringBuffer()).append("/g/face/hero0").append(index).append(".png").toString());
	        heroSprites[index].setAction(1);
	        setProgress(index * 15);
	    }

	    try
	    {
	        Thread.sleep(700L);
	    }
	    catch(InterruptedException ex)
	    {
	        ex.printStackTrace();
	    }
	    setProgress(100);
	    loading = false;
	    unloadLoading();
	}

	/**
	 * Releases and nulls every slot. It does nothing when no heroes are loaded.
	 */
	private void unloadHeroes()
	{
	    if(heroSprites != null)
	    {
	        for(byte index = 0; index < heroSprites.length; index++)
	        {
	            heroSprites[index].release();
	            heroSprites[index] = null;
	        }

	        heroSprites = null;
	    }
	}

	public void resetTimer()
	{
	    // Elapsed checks compare the frame time in now against this value.
	    lastTick = currentTime();
	}

	public void setState(int state)
	{
	    this.state = state;
	    changeState();
	}

	/**
	 * Records the transition and keep-music flags before the state change, so changeState can see
	 * them.
	 */
	public void setStateDelayed(int state, boolean keep)
	{
	    transition = true;
	    keepMusic = keep;
	    setState(state);
	}

	public long currentTime()
	{
	    return System.currentTimeMillis();
	}

	/**
	 * The comparison is strict. With 1 second, it turns true once now - lastTick reaches 1001 ms.
	 */
	public boolean elapsedSeconds(int seconds)
	{
	    if(now - lastTick > seconds * 1000)
	    {
	        return true;
	    } else
	    {
	        return false;
	    }
	}

	/**
	 * Tenths of a second: 4 means more than 400 ms.
	 */
	public boolean elapsedTenths(int tenths)
	{
	    if(now - lastTick > tenths * 100)
	    {
	        return true;
	    } else
	    {
	        return false;
	    }
	}

	public int getState()
	{
	    return state;
	}

	/**
	 * Side 0 draws the soft-key cap pieces at the left and side 1 at the right, the right piece
	 * mirrored each time. The label comes from the font image region in GameUtil.softLabelRects,
	 * found by matching name against GameUtil.buttonLabels 0 to 6. An unmatched name keeps the
	 * previous nameIndex. The label is centred on x 30 or 210 by subtracting half its width.
	 */
	public void drawName(Graphics graphics, String name, int side)
	{
	    if(side == 0)
	    {
	        GameUtil.drawRegion(graphics, fontImage, 1, 306, 0, 0, 14, 13, 0);
	        GameUtil.drawRegion(graphics, fontImage, 47, 306, 0, 0, 14, 13, 1);
	        if(name.equals(GameUtil.buttonLabels[0]))
	            nameIndex = 0;
	        else
	        if(name.equals(GameUtil.buttonLabels[1]))
	            nameIndex = 1;
	        else
	        if(name.equals(GameUtil.buttonLabels[2]))
	            nameIndex = 2;
	        else
	        if(name.equals(GameUtil.buttonLabels[3]))
	            nameIndex = 3;
	        else
	        if(name.equals(GameUtil.buttonLabels[4]))
	            nameIndex = 4;
	        else
	        if(name.equals(GameUtil.buttonLabels[5]))
	            nameIndex = 5;
	        else
	        if(name.equals(GameUtil.buttonLabels[6]))
	            nameIndex = 6;
	        GameUtil.drawRegion(graphics, fontImage, 30 - GameUtil.softLabelRects[nameIndex][2] / 2, 306, GameUtil.softLabelRects[nameIndex][0], GameUtil.softLabelRects[nameIndex][1], GameUtil.softLabelRects[nameIndex][2], GameUtil.softLabelRects[nameIndex][3], 0);
	    } else
	    if(side == 1)
	    {
	        GameUtil.drawRegion(graphics, fontImage, 180, 306, 0, 0, 14, 13, 0);
	        GameUtil.drawRegion(graphics, fontImage, 227, 306, 0, 0, 14, 13, 1);
	        if(name.equals(GameUtil.buttonLabels[0]))
	            nameIndex = 0;
	        else
	        if(name.equals(GameUtil.buttonLabels[1]))
	            nameIndex = 1;
	        else
	        if(name.equals(GameUtil.buttonLabels[2]))
	            nameIndex = 2;
	        else
	        if(name.equals(GameUtil.buttonLabels[3]))
	            nameIndex = 3;
	        else
	        if(name.equals(GameUtil.buttonLabels[4]))
	            nameIndex = 4;
	        else
	        if(name.equals(GameUtil.buttonLabels[5]))
	            nameIndex = 5;
	        else
	        if(name.equals(GameUtil.buttonLabels[6]))
	            nameIndex = 6;
	        GameUtil.drawRegion(graphics, fontImage, 210 - GameUtil.softLabelRects[nameIndex][2] / 2, 306, GameUtil.softLabelRects[nameIndex][0], GameUtil.softLabelRects[nameIndex][1], GameUtil.softLabelRects[nameIndex][2], GameUtil.softLabelRects[nameIndex][3], 0);
	    }
	}

	/**
	 * Tab 0 draws the 56x23 key plate at the bottom left and tab 1 at the bottom right. Then sel
	 * picks the label region from commandImage. An unknown sel leaves the plate bare.
	 */
	public void drawCommandBar(Graphics graphics, int tab, byte sel)
	{
	    if(tab == 0)
	    {
	        GameUtil.drawRegion(graphics, commandImage, 7, 289, 0, 0, 56, 23, 0);
	        if(sel == GameUtil.cmdOk)
	            GameUtil.drawRegion(graphics, commandImage, 17, 292, 87, 0, 32, 16, 0);
	        else
	        if(sel == GameUtil.cmdBack)
	            GameUtil.drawRegion(graphics, commandImage, 17, 292, 56, 0, 31, 16, 0);
	        else
	        if(sel == GameUtil.cmdRound)
	            GameUtil.drawRegion(graphics, commandImage, 17, 292, 56, 16, 17, 17, 0);
	        else
	        if(sel == GameUtil.cmdNarrow)
	            GameUtil.drawRegion(graphics, commandImage, 17, 292, 73, 16, 14, 16, 0);
	        else
	        if(sel == GameUtil.cmdExit)
	            GameUtil.drawRegion(graphics, commandImage, 17, 292, 120, 0, 29, 17, 0);
	    } else
	    if(tab == 1)
	    {
	        GameUtil.drawRegion(graphics, commandImage, 177, 289, 0, 0, 56, 23, 0);
	        if(sel == GameUtil.cmdOk)
	            GameUtil.drawRegion(graphics, commandImage, 188, 292, 87, 0, 32, 16, 0);
	        else
	        if(sel == GameUtil.cmdBack)
	            GameUtil.drawRegion(graphics, commandImage, 188, 292, 56, 0, 31, 16, 0);
	        else
	        if(sel == GameUtil.cmdRound)
	            GameUtil.drawRegion(graphics, commandImage, 188, 292, 56, 16, 17, 17, 0);
	        else
	        if(sel == GameUtil.cmdNarrow)
	            GameUtil.drawRegion(graphics, commandImage, 188, 292, 73, 16, 14, 16, 0);
	        else
	        if(sel == GameUtil.cmdExit)
	            GameUtil.drawRegion(graphics, commandImage, 188, 292, 120, 0, 29, 17, 0);
	    }
	}

	/**
	 * Clips to the window of visibleRows lines from y, then draws each line twice: black one pixel
	 * lower as a shadow, then orange. scrollY shifts every line. The full 240x320 clip is restored
	 * before the arrows are drawn below and above the window.
	 */
	public void drawScrollList(Graphics graphics, String[] lines, int x, int y, int extra)
	{
	    paintFrame(graphics);
	    graphics.setClip(x, y, 240, visibleRows * 18);
	    for(byte index = 0; index < lines.length; index++)
	    {
	        graphics.setColor(0);
	        GameUtil.drawString(graphics, lines[index], x + 120, y + index * 18 + scrollY + 1, Graphics.HCENTER | Graphics.TOP);
	        graphics.setColor(0xdd7500);
	        GameUtil.drawString(graphics, lines[index], x + 120, y + index * 18 + scrollY, Graphics.HCENTER | Graphics.TOP);
	    }

	    graphics.setClip(0, 0, 240, 320);
	    drawMenuArrow(graphics, 111, 270, 2);
	    drawMenuArrow(graphics, 111, 50, 3);
	}

	/**
	 * Loads every intro sprite with progress steps in between, so the bar moves during the
	 * synchronous load. The butler starts at x 240, the right edge, and the other actors start at
	 * or just past the screen edges. The free-memory difference is only logged.
	 */
	private void loadDhAnimation()
	{
	    setProgress(3);
	    dhLine = 0;
	    long memBefore = Runtime.getRuntime().freeMemory();
	    mapSprite = new AnimSprite("/g/dh/map.sprite", "/g/dh/map.png");
	    mapSprite.setAction(1);
	    mapSprite.setPosition(30, 170);
	    setProgress(30);
	    backSprite = new AnimSprite("/g/dh/back.sprite", "/g/dh/back.png");
	    backSprite.setPosition(23, 170);
	    setProgress(40);
	    butlerSprite = new AnimSprite("/g/dh/guanjia.sprite", "/g/dh/guanjia.png");
	    butlerSprite.setAction(1);
	    butlerSprite.setPosition(240, 153);
	    setProgress(50);
	    cookSprite = new AnimSprite("/g/dh/gaoshi.sprite", "/g/dh/gaoshi.png");
	    cookSprite.setPosition(31, 170);
	    naSprite = new AnimSprite("/g/dh/na1hao.sprite", "/g/dh/na1hao.png");
	    naSprite.setAction(1);
	    naSprite.setPosition(0, 153);
	    setProgress(60);
	    nabaonanSprite = new AnimSprite("/g/dh/nabaonan.sprite", "/g/dh/nabaonan.png");
	    nabaonanSprite.setAction(0);
	    nabaonanSprite.setPosition(230, 153);
	    guangtouSprite = new AnimSprite("/g/dh/guangtou.sprite", "/g/dh/guangtou.png");
	    guangtouSprite.setAction(1);
	    guangtouSprite.setPosition(-10, 153);
	    setProgress(70);
	    hongrounanSprite = new AnimSprite("/g/dh/hongrounan.sprite", "/g/dh/hongrounan.png");
	    hongrounanSprite.setAction(1);
	    hongrounanSprite.setPosition(-10, 153);
	    setProgress(75);
	    hongyinanSprite = new AnimSprite("/g/dh/hongyinan.sprite", "/g/dh/hongyinan.png");
	    hongyinanSprite.setAction(1);
	    hongyinanSprite.setPosition(-18, 153);
	    setProgress(80);
	    qingyinanSprite = new AnimSprite("/g/dh/qingyinan.sprite", "/g/dh/qingyinan.png");
	    qingyinanSprite.setAction(0);
	    qingyinanSprite.setPosition(230, 153);
	    setProgress(85);
	    honggongziSprite = new AnimSprite("/g/dh/honggongzi.sprite", "/g/dh/honggongzi.png");
	    honggongziSprite.setAction(0);
	    honggongziSprite.setPosition(240, 153);
	    setProgress(90);
	    yunImage = GameUtil.loadImage("/g/dh/yunimg.png");
	    skipImage = GameUtil.loadImage("/g/dh/tiaoguo.png");
	    emoteSprite = new AnimSprite("/g/dh/biaoqing.sprite", "/g/dh/biaoqing.png");
	    emoteSprite.setAction(3);
	    setProgress(95);
	    emoteSpriteAlt = new AnimSprite(emoteSprite);
	    emoteSpriteAlt.setAction(6);
	    hero01Sprite = new AnimSprite("/g/face/hero01.sprite", "/g/face/hero01.png");
	    hero01Sprite.setAction(1);
	    hero01Sprite.setPosition(150, 230);
	    hero00Sprite = new AnimSprite("/g/face/hero00.sprite", "/g/face/hero00.png");
	    hero00Sprite.setAction(1);
	    hero00Sprite.setPosition(150, 230);
	    long memAfter = Runtime.getRuntime().freeMemory();
	    GameUtil.log((new StringBuffer()).append("\u8F7D\u5165\u52A8\u753B\u6240\u9700\u5185\u5B58=").append(memBefore - memAfter).toString());
	    setProgress(100);
	    resetTimer();
	    // Phase 0 starts at counter 0 with the timer reset. Only then is loading cleared, so the
	    // first intro frame finds every sprite ready.
	    setDhPhase(0);
	    loading = false;
	    unloadLoading();
	}

	private void drawDhAnimation(Graphics graphics)
	{
	    // Each frame: sky fill, two clouds shifted by dhSway, the map, the phase's actors, then
	    // the foreground back sprite, the box effect, the text panel when dhReady, and the skip
	    // label last.
	    GameUtil.fillScreen(graphics, 0x297aff);
	    GameUtil.drawImage(graphics, yunImage, 137 - dhSway, 65, Graphics.RIGHT | Graphics.BOTTOM);
	    GameUtil.drawImage(graphics, yunImage, 202 - dhSway, 46, Graphics.RIGHT | Graphics.BOTTOM);
	    if(dhSway < 170)
	    {
	        dhSway++;
	    } else
	    {
	        dhSway = -120;
	    }
	    mapSprite.draw(graphics);
	    switch(dhPhase)
	    {
	    case 0:
	        // Phase 0 timeline with dhWaitFrames 123: counts 0 to 122 walk the butler in, 123
	        // switches its action, 124 waits until that action is done, 125 starts the cook, and
	        // 126 holds a frame. At 127 the counter stops and dhReady shows the text. After the
	        // key handler advances it, the butler walks right until x 240, then phase 1 starts.
	        if(dhCounter < dhWaitFrames)
	        {
	            butlerSprite.draw(graphics);
	            butlerSprite.setX(butlerSprite.getX() - 1);
	            butlerSprite.nextFrame();
	            dhCounter++;
	        } else
	        if(dhCounter == dhWaitFrames)
	        {
	            butlerSprite.draw(graphics);
	            butlerSprite.setAction(2);
	            dhCounter++;
	        } else
	        if(dhCounter < dhWaitFrames + 2)
	        {
	            butlerSprite.draw(graphics);
	            butlerSprite.nextFrame();
	            if(butlerSprite.isDone())
	            {
	                dhCounter++;
	            }
	        } else
	        if(dhCounter == dhWaitFrames + 2)
	        {
	            cookSprite.setAction(1);
	            cookSprite.draw(graphics);
	            butlerSprite.draw(graphics);
	            dhCounter++;
	        } else
	        if(dhCounter == dhWaitFrames + 3)
	        {
	            cookSprite.draw(graphics);
	            butlerSprite.draw(graphics);
	            dhCounter++;
	        } else
	        if(dhCounter == dhWaitFrames + 4)
	        {
	            cookSprite.setAction(0);
	            cookSprite.draw(graphics);
	            butlerSprite.draw(graphics);
	            emoteSprite.drawAt(graphics, butlerSprite.getX(), butlerSprite.getY());
	            dhReady = true;
	        } else
	        {
	            cookSprite.draw(graphics);
	            if(butlerSprite.getX() < 240)
	            {
	                butlerSprite.draw(graphics);
	                butlerSprite.nextFrame();
	                butlerSprite.setX(butlerSprite.getX() + 1);
	            } else
	            {
	                emoteSprite.setAction(0);
	                setDhPhase(1);
	            }
	        }
	        break;

	    case 1:
	        cookSprite.draw(graphics);
	        naSprite.draw(graphics);
	        guangtouSprite.draw(graphics);
	        hongrounanSprite.draw(graphics);
	        hongyinanSprite.draw(graphics);
	        qingyinanSprite.draw(graphics);
	        nabaonanSprite.draw(graphics);
	        honggongziSprite.draw(graphics);
	        // Phase 1 with dhHalfFrames 60: after frame 16 the crowd walks in 3 pixels per frame
	        // from both sides. The character walks right until frame 35, then shakes and changes
	        // action. Frames 61 and 62 move the crowd, 63 switches them to action 2, 64 to 89 show
	        // emotes, and 90 resets actions. From 91 the crowd leaves left, with a second shake at
	        // 105. After 140, phase 2 starts.
	        if(dhCounter < dhHalfFrames)
	        {
	            if(dhCounter > 16)
	            {
	                guangtouSprite.nextFrame();
	                guangtouSprite.setX(guangtouSprite.getX() + 3);
	                hongrounanSprite.nextFrame();
	                hongrounanSprite.setX(hongrounanSprite.getX() + 3);
	                hongyinanSprite.nextFrame();
	                hongyinanSprite.setX(hongyinanSprite.getX() + 3);
	                nabaonanSprite.nextFrame();
	                nabaonanSprite.setX(nabaonanSprite.getX() - 3);
	                qingyinanSprite.nextFrame();
	                qingyinanSprite.setX(qingyinanSprite.getX() - 3);
	                honggongziSprite.nextFrame();
	                honggongziSprite.setX(honggongziSprite.getX() - 3);
	                emoteSpriteAlt.setFrame(6);
	                emoteSpriteAlt.drawAt(graphics, hongyinanSprite.getX(), hongyinanSprite.getY());
	                emoteSpriteAlt.drawAt(graphics, hongrounanSprite.getX(), hongrounanSprite.getY());
	                emoteSpriteAlt.drawAt(graphics, guangtouSprite.getX(), guangtouSprite.getY());
	                emoteSpriteAlt.setFrame(7);
	                emoteSpriteAlt.drawAt(graphics, nabaonanSprite.getX(), nabaonanSprite.getY());
	                emoteSpriteAlt.drawAt(graphics, qingyinanSprite.getX(), qingyinanSprite.getY());
	                emoteSpriteAlt.drawAt(graphics, honggongziSprite.getX(), honggongziSprite.getY());
	                emoteSpriteAlt.nextFrame();
	            }
	            naSprite.nextFrame();
	            emoteSprite.drawAt(graphics, naSprite.getX(), naSprite.getY());
	            dhCounter++;
	            if(dhCounter >= 35)
	            {
	                if(dhCounter == 35)
	                {
	                    setShake();
	                    emoteSprite.setAction(4);
	                }
	                naSprite.setAction(3);
	                naSprite.setSpeed(2);
	            } else
	            {
	                naSprite.setX(naSprite.getX() + 1);
	            }
	            GameUtil.log((new StringBuffer()).append("guanjiaCount=").append(dhCounter).toString());
	        } else
	        if(dhCounter == dhHalfFrames)
	        {
	            dhCounter++;
	            nabaonanSprite.nextFrame();
	            nabaonanSprite.setX(nabaonanSprite.getX() - 2);
	        } else
	        if(dhCounter < 120 - dhHalfFrames - 7 + 10)
	        {
	            hongrounanSprite.nextFrame();
	            hongrounanSprite.setX(hongrounanSprite.getX() + 2);
	            guangtouSprite.nextFrame();
	            guangtouSprite.setX(guangtouSprite.getX() + 5);
	            if(dhCounter < 120 - dhHalfFrames - 9 + 10)
	            {
	                hongyinanSprite.nextFrame();
	                hongyinanSprite.setX(hongyinanSprite.getX() + 6);
	            }
	            nabaonanSprite.nextFrame();
	            nabaonanSprite.setX(nabaonanSprite.getX() - 4);
	            qingyinanSprite.nextFrame();
	            qingyinanSprite.setX(qingyinanSprite.getX() - 3);
	            honggongziSprite.nextFrame();
	            honggongziSprite.setX(honggongziSprite.getX() - 3);
	            emoteSprite.drawAt(graphics, naSprite.getX(), naSprite.getY());
	            emoteSprite.nextFrame();
	            dhCounter++;
	        } else
	        if(dhCounter == 120 - dhHalfFrames - 7 + 10)
	        {
	            honggongziSprite.setAction(2);
	            qingyinanSprite.setAction(2);
	            hongyinanSprite.setAction(2);
	            hongrounanSprite.setAction(2);
	            guangtouSprite.setAction(2);
	            nabaonanSprite.setAction(2);
	            dhCounter++;
	        } else
	        if(dhCounter < 120 - dhHalfFrames + 10 + 20)
	        {
	            emoteSprite.setFrame(4);
	            emoteSprite.drawAt(graphics, naSprite.getX(), naSprite.getY());
	            emoteSprite.setFrame(2);
	            emoteSprite.drawAt(graphics, guangtouSprite.getX(), guangtouSprite.getY());
	            emoteSprite.setFrame(5);
	            emoteSprite.drawAt(graphics, hongyinanSprite.getX(), hongyinanSprite.getY());
	            emoteSprite.nextFrame();
	            dhCounter++;
	        } else
	        if(dhCounter == 120 - dhHalfFrames + 10 + 20)
	        {
	            naSprite.setAction(1);
	            hongrounanSprite.setAction(0);
	            guangtouSprite.setAction(0);
	            hongyinanSprite.setAction(0);
	            nabaonanSprite.setAction(0);
	            qingyinanSprite.setAction(0);
	            honggongziSprite.setAction(0);
	            emoteSprite.setAction(1);
	            emoteSprite.setLoop(1);
	            dhCounter++;
	        } else
	        {
	            emoteSprite.drawAt(graphics, naSprite.getX(), naSprite.getY());
	            emoteSpriteAlt.setFrame(7);
	            emoteSpriteAlt.drawAt(graphics, hongyinanSprite.getX(), hongyinanSprite.getY());
	            emoteSpriteAlt.drawAt(graphics, hongrounanSprite.getX(), hongrounanSprite.getY());
	            emoteSpriteAlt.drawAt(graphics, guangtouSprite.getX(), guangtouSprite.getY());
	            emoteSpriteAlt.drawAt(graphics, nabaonanSprite.getX(), nabaonanSprite.getY());
	            emoteSpriteAlt.drawAt(graphics, qingyinanSprite.getX(), qingyinanSprite.getY());
	            emoteSpriteAlt.drawAt(graphics, honggongziSprite.getX(), honggongziSprite.getY());
	            emoteSpriteAlt.nextFrame();
	            if(hongrounanSprite.getX() > 0)
	            {
	                hongrounanSprite.nextFrame();
	                hongrounanSprite.draw(graphics);
	                hongrounanSprite.setX(hongrounanSprite.getX() - 5);
	            }
	            if(guangtouSprite.getX() > 0)
	            {
	                guangtouSprite.nextFrame();
	                guangtouSprite.draw(graphics);
	                guangtouSprite.setX(hongrounanSprite.getX() - 6);
	            }
	            if(hongyinanSprite.getX() > 0)
	            {
	                hongyinanSprite.nextFrame();
	                hongyinanSprite.draw(graphics);
	                hongyinanSprite.setX(hongrounanSprite.getX() - 5);
	            }
	            if(nabaonanSprite.getX() > 0)
	            {
	                nabaonanSprite.nextFrame();
	                nabaonanSprite.draw(graphics);
	                nabaonanSprite.setX(hongrounanSprite.getX() - 6);
	            }
	            if(qingyinanSprite.getX() > 0)
	            {
	                qingyinanSprite.nextFrame();
	                qingyinanSprite.draw(graphics);
	                qingyinanSprite.setX(hongrounanSprite.getX() - 5);
	            }
	            if(honggongziSprite.getX() > 0)
	            {
	                honggongziSprite.nextFrame();
	                honggongziSprite.draw(graphics);
	                honggongziSprite.setX(hongrounanSprite.getX() - 7);
	            }
	            if(105 == dhCounter)
	            {
	                setShake();
	                naSprite.setAction(3);
	                naSprite.setY(naSprite.getY() - 10);
	                naSprite.setSpeed(1);
	                emoteSprite.setAction(4);
	            }
	            dhCounter++;
	            if(dhCounter > 140)
	            {
	                naSprite.setAction(1);
	                naSprite.setY(naSprite.getY() + 10);
	                emoteSprite.setAction(1);
	                setDhPhase(2);
	            }
	        }
	        break;

	    case 2:
	        cookSprite.draw(graphics);
	        naSprite.draw(graphics);
	        emoteSprite.drawAt(graphics, naSprite.getX(), naSprite.getY());
	        emoteSprite.nextFrame();
	        // Phase 2: the character walks right for dhHalfFrames + 16 = 76 frames. At 76 it holds
	        // with dhReady until three text pages are read. At 77 it changes action. Then it walks
	        // left until x is 5 or less, resets the box effect and starts phase 3.
	        if(dhCounter < dhHalfFrames + 16)
	        {
	            naSprite.nextFrame();
	            naSprite.setX(naSprite.getX() + 1);
	            dhCounter++;
	        } else
	        if(dhCounter == dhHalfFrames + 16)
	        {
	            naSprite.setAction(2);
	            dhReady = true;
	        } else
	        if(dhCounter == dhHalfFrames + 16 + 1)
	        {
	            naSprite.setAction(0);
	            dhCounter++;
	        } else
	        {
	            naSprite.nextFrame();
	            if(naSprite.getX() > 5)
	            {
	                naSprite.setX(naSprite.getX() - 1);
	            } else
	            {
	                transition = true;
	                dialog.reset(true);
	                setDhPhase(3);
	            }
	        }
	        break;

	    case 3:
	        butlerSprite.draw(graphics);
	        naSprite.draw(graphics);
	        hongyinanSprite.draw(graphics);
	        hongrounanSprite.draw(graphics);
	        guangtouSprite.draw(graphics);
	        honggongziSprite.draw(graphics);
	        nabaonanSprite.draw(graphics);
	        // Phase 3 milestones with dhStartFrame 10: up to 10 only emotes, 11 to 25 walk
	        // hongyinan left, 26 to 36 apply dhOffsets, 38 to 71 walk left again, 72 starts the
	        // alternate emote, 73 to 84 apply dhSteps, 85 shakes, and 86 to 104 show the final
	        // emote. At 105 the intro ends.
	        if(dhCounter < dhStartFrame)
	        {
	            dhCounter++;
	            emoteSprite.setAction(4);
	            emoteSprite.drawAt(graphics, hongyinanSprite.getX(), hongyinanSprite.getY());
	            emoteSprite.setAction(3);
	            emoteSprite.drawAt(graphics, butlerSprite.getX(), butlerSprite.getY());
	        } else
	        if(dhStartFrame == dhCounter)
	        {
	            emoteSprite.setAction(4);
	            emoteSprite.drawAt(graphics, hongyinanSprite.getX(), hongyinanSprite.getY());
	            emoteSprite.setAction(3);
	            emoteSprite.drawAt(graphics, butlerSprite.getX(), butlerSprite.getY());
	            dhCounter++;
	        } else
	        if(dhCounter < dhStartFrame + 16)
	        {
	            emoteSprite.setAction(4);
	            emoteSprite.drawAt(graphics, hongyinanSprite.getX(), hongyinanSprite.getY());
	            emoteSprite.setAction(3);
	            emoteSprite.drawAt(graphics, butlerSprite.getX(), butlerSprite.getY());
	            hongyinanSprite.nextFrame();
	            hongyinanSprite.setX(hongyinanSprite.getX() - 1);
	            dhCounter++;
	        } else
	        if(dhCounter < dhStartFrame + 16 + dhOffsets.length)
	        {
	            // Subtracting the phase start from dhCounter turns it into a row index of
	            // dhOffsets, running 0 to 10.
	            GameUtil.log((new StringBuffer()).append("guanjiaCount-GAMEDH3_Xwid+16=").append(dhCounter - (dhStartFrame + 16)).toString());
	            hongyinanSprite.setX(hongyinanSprite.getX() + dhOffsets[dhCounter - (dhStartFrame + 16)][0]);
	            hongyinanSprite.setY(hongyinanSprite.getY() + dhOffsets[dhCounter - (dhStartFrame + 16)][1]);
	            dhCounter++;
	            emoteSprite.setAction(4);
	            emoteSprite.drawAt(graphics, hongyinanSprite.getX(), hongyinanSprite.getY());
	        } else
	        if(dhCounter == dhStartFrame + 16 + dhOffsets.length)
	        {
	            dhCounter++;
	        } else
	        if(dhCounter < dhStartFrame + 16 + dhOffsets.length + 35)
	        {
	            hongyinanSprite.nextFrame();
	            hongyinanSprite.setX(hongyinanSprite.getX() - 1);
	            dhCounter++;
	        } else
	        if(dhCounter == dhStartFrame + 16 + dhOffsets.length + 35)
	        {
	            dhCounter++;
	            emoteSpriteAlt.setAction(8);
	            emoteSpriteAlt.setLoop(1);
	            emoteSpriteAlt.drawAt(graphics, naSprite.getX(), naSprite.getY());
	            emoteSpriteAlt.nextFrame();
	        } else
	        if(dhCounter < dhStartFrame + 16 + dhOffsets.length + 35 + dhSteps.length)
	        {
	            naSprite.setX(naSprite.getX() + dhSteps[dhCounter - (dhStartFrame + 16 + dhOffsets.length + 35)][0]);
	            naSprite.setY(naSprite.getY() + dhSteps[dhCounter - (dhStartFrame + 16 + dhOffsets.length + 35)][1]);
	            dhCounter++;
	        } else
	        if(dhCounter == dhStartFrame + 16 + dhOffsets.length + 35 + dhSteps.length)
	        {
	            setShake();
	            dhCounter++;
	        } else
	        if(dhCounter < dhStartFrame + 16 + dhOffsets.length + 35 + dhSteps.length + 20)
	        {
	            dhCounter++;
	            emoteSprite.setFrame(9);
	            emoteSprite.drawAt(graphics, butlerSprite.getX(), butlerSprite.getY());
	            emoteSprite.nextFrame();
	        } else
	        {
	            // Clearing waiting before setState(10) makes changeState release the intro and
	            // build the game scene. The return skips the rest of this frame's drawing.
	            waiting = false;
	            setState(10);
	            return;
	        }
	        break;
	    }
	    backSprite.draw(graphics);
	    if(!dialog.isDone())
	    {
	        dialog.draw(graphics);
	    }
	    if(dhReady)
	    {
	        switch(dhPhase)
	        {
	        case 0:
	            hero01Sprite.draw(graphics);
	            drawPanel(graphics, hero01Sprite.getX() - 135, hero01Sprite.getY() - 5, 200, 40, 0);
	            if(dhLine == 0)
	            {
	                graphics.drawString("\u5458\u5916\u5BB6\u8C8C\u7F8E\u5982\u82B1\u7684\u5343\u91D1", (hero01Sprite.getX() - 135) + 5, hero01Sprite.getY() + 5 + 0, 0);
	                graphics.drawString("\u5C0F\u59D0\u5728\u57CE\u4E1C\u6446\u4E94\u5B50\u64C2\u53F0", (hero01Sprite.getX() - 135) + 5, hero01Sprite.getY() + 5 + 18, 0);
	            } else
	            if(dhLine == 1)
	            {
	                graphics.drawString("\u62DB\u4EB2\uFF0C\u6CA1\u6709\u8001\u5A46\u7684\u90FD\u8FC7", (hero01Sprite.getX() - 135) + 5, hero01Sprite.getY() + 5 + 0, 0);
	                graphics.drawString("\u6765\u770B\u770B\u5566\uFF01\uFF01\uFF01", (hero01Sprite.getX() - 135) + 5, hero01Sprite.getY() + 5 + 18, 0);
	            }
	            break;

	        case 2:
	            hero00Sprite.draw(graphics);
	            if(dhLine == 0)
	            {
	                drawPanel(graphics, hero00Sprite.getX() - 135, hero00Sprite.getY() - 5, 200, 40, 0);
	                graphics.drawString("\"......\u4E0E\u5458\u5916\u5BB6\u4E94\u4EBA\u5BF9", (hero00Sprite.getX() - 135) + 5, hero00Sprite.getY() + 5 + 0, 0);
	                graphics.drawString("\u5BF9\u5F08\uFF0C\u5168\u80DC\u8005\u53EF\u4E0E\u5C0F\u5973", (hero00Sprite.getX() - 135) + 5, hero00Sprite.getY() + 5 + 18, 0);
	                graphics.drawString("", (hero00Sprite.getX() - 135) + 5, hero00Sprite.getY() + 5 + 36, 0);
	            } else
	            if(dhLine == 1)
	            {
	                drawPanel(graphics, hero00Sprite.getX() - 135, hero00Sprite.getY() - 5, 200, 40, 0);
	                graphics.drawString("\u5171\u7ED3\u8FDE\u7406\uFF01\"", (hero00Sprite.getX() - 135) + 5, hero00Sprite.getY() + 5 + 0, 0);
	            } else
	            if(dhLine == 2)
	            {
	                drawPanel(graphics, hero00Sprite.getX() - 135, hero00Sprite.getY() - 5, 200, 40, 0);
	                graphics.drawString("......\u7ADF\u7136\u6709\u8FD9\u79CD\u597D\u4E8B\uFF0C", (hero00Sprite.getX() - 135) + 5, hero00Sprite.getY() + 5 + 0, 0);
	                graphics.drawString("\u6211\u5F97\u8D76\u7D27\u770B\u770B\u53BB\uFF01", (hero00Sprite.getX() - 135) + 5, hero00Sprite.getY() + 5 + 18, 0);
	            }
	            break;
	        }
	    }
	    // The skip label sits in the right soft-key slot, matching the -7 skip in handleKey.
	    GameUtil.drawRegion(graphics, commandImage, 177, 289, 0, 0, 56, 23, 0);
	    GameUtil.drawImage(graphics, skipImage, 188, 292, 0);
	}

	/**
	 * Every phase change restarts the counter. Phase 3 also moves the actors into a fixed layout
	 * around (120, 160) and sets their actions.
	 */
	private void setDhPhase(int phase)
	{
	    dhPhase = phase;
	    dhCounter = 0;
	    if(dhPhase == 3)
	    {
	        mapSprite.setAction(0);
	        int x = 120;
	        int y = 160;
	        butlerSprite.setAction(4);
	        butlerSprite.setPosition(x + 11, y - 19);
	        naSprite.setAction(1);
	        naSprite.setLoop(1);
	        naSprite.setPosition(x - 87, y - 8);
	        hongrounanSprite.setAction(2);
	        hongrounanSprite.setPosition(x + 59, y - 8);
	        guangtouSprite.setAction(2);
	        guangtouSprite.setPosition(x + 80, y - 4);
	        honggongziSprite.setAction(2);
	        honggongziSprite.setPosition(x + 69, y - 4);
	        hongyinanSprite.setAction(0);
	        hongyinanSprite.setPosition(x - 34, y - 20);
	        nabaonanSprite.setAction(2);
	        nabaonanSprite.setPosition(x + 53, y - 4);
	    }
	}

	/**
	 * Also marks the intro as gone (dhPhase -1, waiting false). It releases the intro sprites it
	 * holds and drops the cloud image.
	 */
	public void releaseDh()
	{
	    dhPhase = -1;
	    waiting = false;
	    if(mapSprite != null)
	    {
	        mapSprite.release();
	    }
	    mapSprite = null;
	    if(backSprite != null)
	    {
	        backSprite.release();
	    }
	    backSprite = null;
	    if(butlerSprite != null)
	    {
	        butlerSprite.release();
	    }
	    butlerSprite = null;
	    if(cookSprite != null)
	    {
	        cookSprite.release();
	    }
	    cookSprite = null;
	    if(naSprite != null)
	    {
	        naSprite.release();
	    }
	    naSprite = null;
	    if(hongrounanSprite != null)
	    {
	        hongrounanSprite.release();
	    }
	    hongrounanSprite = null;
	    if(guangtouSprite != null)
	    {
	        guangtouSprite.release();
	    }
	    guangtouSprite = null;
	    if(hongyinanSprite != null)
	    {
	        hongyinanSprite.release();
	    }
	    hongyinanSprite = null;
	    if(nabaonanSprite != null)
	    {
	        nabaonanSprite.release();
	    }
	    nabaonanSprite = null;
	    if(qingyinanSprite != null)
	    {
	        qingyinanSprite.release();
	    }
	    qingyinanSprite = null;
	    if(honggongziSprite != null)
	    {
	        honggongziSprite.release();
	    }
	    honggongziSprite = null;
	    if(emoteSprite != null)
	    {
	        emoteSprite.release();
	    }
	    emoteSprite = null;
	    if(emoteSpriteAlt != null)
	    {
	        emoteSpriteAlt.release();
	    }
	    emoteSpriteAlt = null;
	    if(hero01Sprite != null)
	    {
	        hero01Sprite.release();
	    }
	    hero01Sprite = null;
	    yunImage = null;
	}

	/**
	 * Flips the sound flag first, then starts track 0 looping or stops music to match the new
	 * value.
	 */
	private void toggleSoundAndPlay()
	{
	    toggleSound();
	    if(isSoundOn())
	    {
	        canvas.playMusic(0, true);
	    } else
	    {
	        canvas.stopMusic();
	    }
	}

	/**
	 * Starts track 0 looping without checking soundOn, unlike playTrack.
	 */
	public void playMusic()
	{
	    canvas.playMusic(0, true);
	}

	private void stopMusic()
	{
	    canvas.stopMusic();
	}

	/**
	 * Plays the track only while sound is on. Otherwise it stops any music.
	 */
	public void playTrack(byte track, boolean loop)
	{
	    if(isSoundOn())
	    {
	        canvas.playMusic(track, loop);
	    } else
	    {
	        canvas.stopMusic();
	    }
	}

	public void stopAll()
	{
	    canvas.stopMusic();
	}

	/**
	 * Track 4, looping. The intro and the over screen use it.
	 */
	public void playMusicAlt()
	{
	    canvas.playMusic(4, true);
	}

	/**
	 * Plays the sound only while sound is on. Otherwise it stops any playing sound.
	 */
	public void playEffect(byte sound, boolean loop)
	{
	    if(isSoundOn())
	    {
	        canvas.playSound(sound, loop);
	    } else
	    {
	        canvas.stopSound();
	    }
	}

	public void onRelease()
	{
	}

	public void resetMenu()
	{
	}

	/**
	 * Draws a framed box centred on cx with inner height h, and only once panelImage has loaded.
	 * The corner pieces are 93 pixels wide, the right ones mirrored. For h 110 at cy 140, the top
	 * pieces start at 140 - 19 - 55 = 66.
	 */
	public void drawDialogFrame(Graphics graphics, int cx, int cy, int h)
	{
	    if(panelImage != null)
	    {
	        graphics.setColor(0);
	        graphics.drawRect((cx - 92) + 4, (cy - 19) + 11 - h / 2, 176, 8 + h - 1);
	        graphics.setColor(0xfcf49d);
	        graphics.fillRect((cx - 92) + 5, (cy - 19) + 12 - h / 2, 175, 12 + h);
	        graphics.setColor(0x512508);
	        graphics.fillRect((cx - 92) + 6, cy - h / 2, 1, h);
	        graphics.fillRect((cx + 92) - 6, cy - h / 2, 1, h);
	        GameUtil.drawRegion(graphics, panelImage, cx - 92, cy - 19 - h / 2, 0, 0, 93, 19, 0);
	        GameUtil.drawRegion(graphics, panelImage, cx - 1 + 1, cy - 19 - h / 2, 0, 0, 93, 19, 1);
	        GameUtil.drawRegion(graphics, panelImage, cx - 93, cy + h / 2, 0, 19, 94, 16, 0);
	        GameUtil.drawRegion(graphics, panelImage, cx + 1, cy + h / 2, 0, 19, 93, 16, 1);
	        GameUtil.drawRegion(graphics, panelImage, (cx - 93) + 8, cy + h / 2 + 7, 94, 0, 9, 35, 0);
	        GameUtil.drawRegion(graphics, panelImage, (cx + 93) - 16, cy + h / 2 + 7, 94, 0, 9, 35, 0);
	        GameUtil.drawRegion(graphics, panelImage, cx - 8, cy + h / 2 + 16, 0, 35, 17, 17, 0);
	        GameUtil.drawRegion(graphics, panelImage, (cx - 8) + 4, cy + h / 2 + 16 + 17, 94, 0, 9, 35, 0);
	    }
	}

	/**
	 * Rounded box: bubbleSize corner tiles, mirrored on the right, with 1-pixel edge bands and a
	 * white fill between them. The body spans height pixels below the top corners. Flag 2 adds a
	 * tail piece near the bottom right.
	 */
	public void drawPanel(Graphics graphics, int x, int y, int width, int height, int flag)
	{
	    if(bubbleImage != null)
	    {
	        GameUtil.drawRegion(graphics, bubbleImage, x, y, 0, 0, bubbleSize, bubbleSize, 0);
	        GameUtil.drawRegion(graphics, bubbleImage, x + width, y, 0, 0, bubbleSize, bubbleSize, 1);
	        graphics.setColor(0x64bfff);
	        graphics.fillRect(x + bubbleSize, y, width - bubbleSize, 1);
	        graphics.setColor(0xd0dfff);
	        graphics.fillRect(x + bubbleSize, y + 1, width - bubbleSize, 1);
	        graphics.setColor(0xffffff);
	        graphics.fillRect(x + bubbleSize, y + 2, width - bubbleSize, bubbleSize - 2);
	        graphics.setColor(0x64bfff);
	        graphics.fillRect(x, y + bubbleSize, 1, height);
	        graphics.setColor(0xd0dfff);
	        graphics.fillRect(x + 1, y + bubbleSize, 1, height);
	        graphics.setColor(0xffffff);
	        graphics.fillRect(x + 2, y + bubbleSize, (width + bubbleSize) - 4, height);
	        graphics.setColor(0xd0dfff);
	        graphics.fillRect((x + 2 + width + bubbleSize) - 4, y + bubbleSize, 1, height);
	        graphics.setColor(0x64bfff);
	        graphics.fillRect(((x + 2 + width + bubbleSize) - 4) + 1, y + bubbleSize, 1, height);
	        GameUtil.drawRegion(graphics, bubbleImage, x, (y + height) + bubbleSize, 0, bubbleSize, bubbleSize, bubbleSize, 0);
	        GameUtil.drawRegion(graphics, bubbleImage, x + width, (y + height) + bubbleSize, 0, bubbleSize, bubbleSize, bubbleSize, 1);
	        graphics.setColor(0xffffff);
	        graphics.fillRect(x + bubbleSize, (y + height) + bubbleSize, width - bubbleSize, bubbleSize - 2);
	        graphics.setColor(0xd0dfff);
	        graphics.fillRect(x + bubbleSize, ((y + height) + bubbleSize + bubbleSize) - 2, width - bubbleSize, 1);
	        graphics.setColor(0x1a8fe1);
	        graphics.fillRect(x + bubbleSize, (((y + height) + bubbleSize + bubbleSize) - 2) + 1, width - bubbleSize, 1);
	        if(flag == 2)
	        {
	            GameUtil.drawRegion(graphics, bubbleImage, (x + width) - 30, (((y + height) + bubbleSize + bubbleSize) - 2) + 1, 0, 0x12, 7, 12, 1);
	        }
	    }
	}

	public void setProgress(int value)
	{
	    progress = value;
	    // The refresh lets long synchronous loads show each progress step.
	    canvas.refresh();
	}

	/**
	 * Centres the decimal digits on x. Value 123 with spacing 10 is 3 digits, so they start at x -
	 * 15 and fall at x - 15, x - 5 and x + 5. Each digit takes the region at digit * width in the
	 * strip. A negative value fails in parseInt on the "-" sign.
	 */
	public void drawNumber(Graphics graphics, Image image, int value, int x, int y, int spacing)
	{
	    for(byte index = 0; index < String.valueOf(value).length(); index++)
	    {
	        drawDigit(graphics, image, Integer.parseInt(String.valueOf(value).substring(index, index + 1)), (x - (String.valueOf(value).length() * spacing) / 2) + index * spacing, y, spacing);
	    }

	}

	private void drawDigit(Graphics graphics, Image image, int digit, int x, int y, int width)
	{
	    GameUtil.drawRegion(graphics, image, x, y, digit * width, 0, width, image.getHeight(), 0);
	}

	public GameMidlet()
	{
	    // The canvas is created before the display is fetched and Launcher and the screen are
	    // initialised. The shared images load next, so later screens find them ready.
	    canvas = new GameCanvas(this);
	    display = Display.getDisplay(this);
	    Launcher.init(null, display);
	    GameCanvas.screen.init();
	    GameUtil.log("HttpConnection.POST=POST");
	    panelImage = GameUtil.loadImage("/g/menubak.png");
	    bubbleImage = GameUtil.loadImage("/g/duihuabak.png");
	    commandImage = GameUtil.loadImage("/g/Command.png");
	    exitDialog = new ExitDialog(this);
	    try
	    {
	        // Bluetooth support is detected by probing for the JSR-82 API class
	        Class.forName("javax.bluetooth.LocalDevice");
	        hasBluetooth = true;
	    }
	    catch(Exception ex)
	    {
	        hasBluetooth = false;
	        GameUtil.log("\u624B\u673A\u4E0D\u652F\u6301\u84DD\u7259");
	    }
	    // setState(0) runs before instance is assigned, so code reached from it cannot use
	    // instance yet.
	    setState(0);
	    instance = this;
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
	}

	/**
	 * The platform pausing the app hides the game's screen, so showing it again brings the pause
	 * screen.
	 */
	public void pauseApp()
	{
	    canvas.hideNotify();
	}

	public void startApp() throws MIDletStateChangeException
	{
	    // Shows the existing canvas and creates a new one only when it is null.
	    if(canvas == null)
	    {
	        canvas = new GameCanvas(this);
	        display.setCurrent(canvas);
	    } else
	    {
	        display.setCurrent(canvas);
	    }
	}

	public void exitGame()
	{
	    // Clears the canvas running flag before destroying, so the game loop can stop.
	    // notifyDestroyed then tells the platform the app has ended.
	    canvas.running = false;
	    try
	    {
	        destroyApp(true);
	    }
	    catch(MIDletStateChangeException ex) { }
	    notifyDestroyed();
	}

	public void onPause()
	{
	    canvas.stopMusic();
	    // Network screens keep their session untouched. In game states the scene is paused, except
	    // while the intro runs, when only the music stops.
	    switch(getState())
	    {
	    case 7:
	    case 8:
	    case 9:
	        break;

	    case 10:
	    case 11:
	    case 12:
	    case 13:
	    case 14:
	        if(waiting && getState() == 10)
	        {
	            stopAll();
	            return;
	        }
	        scene.pause();
	        break;

	    case 23:
	        stopAll();
	        break;

	    default:
	        stopAll();
	        break;
	    }
	}

	public void onShow()
	{
	    // Switch labels match by value, so the default branch written before case 10 does not
	    // catch states 10 to 14. Splash states keep silence, network states change nothing, and a
	    // running intro resumes its own track.
	    switch(getState())
	    {
	    case 0:
	    case 1:
	    case 2:
	        stopAll();
	        break;

	    case 7:
	    case 8:
	    case 9:
	        break;

	    default:
	        playMusic();
	        break;

	    case 10:
	    case 11:
	    case 12:
	    case 13:
	    case 14:
	        if(waiting && getState() == 10)
	        {
	            playMusicAlt();
	            return;
	        }
	        scene.resume();
	        break;

	    case 23:
	        playMusicAlt();
	        break;
	    }
	}

	/**
	 * Mode 1 uses 35 particles with speeds from randomRange(0, 3). Other modes use 50 particles
	 * with speeds up to 5 and fill particleColors. Every particle starts at x 10 to 400 and just
	 * above the top edge.
	 */
	public void setParticleMode(int mode)
	{
	    int step;
	    if(mode == 1)
	    {
	        step = 3;
	        particleCount = 35;
	    } else
	    {
	        step = 5;
	        particleCount = 50;
	        particleColors = (new int[] {
	            11965573, 10584435, 10713704, 9595480, 9068364, 9068364
	        });
	    }
	    particlePos = new short[particleCount][2];
	    particleSpeed = new byte[particleCount];
	    for(int index = 0; index < particleCount; index++)
	    {
	        particlePos[index][0] = (short)MathUtils.randomRange(10, 400);
	        particlePos[index][1] = (short)-MathUtils.randomRange(0, 20);
	        particleSpeed[index] = (byte)MathUtils.randomRange(0, step);
	    }

	}

	/**
	 * Mode 0 moves each particle by delta = drift - 2 * speed: speed 2 with drift 15 gives 11, so
	 * x drops 11 and y grows 22. Mode 1 uses 4 * speed - drift / 2, less 2 at speed 3: speed 3
	 * gives 12 - 7 - 2 = 3. Past y 320 or 350 a particle respawns higher up and further right.
	 */
	public void updateFlowers(int mode)
	{
	    for(int flower = 0; flower < particleCount; flower++)
	    {
	        switch(mode)
	        {
	        case 0:
	            int delta = particleSpeed[flower] + particleDrift - 3 * particleSpeed[flower];
	            particlePos[flower][0] -= delta;
	            particlePos[flower][1] += delta * 2;
	            if(particlePos[flower][1] > 320)
	            {
	                particlePos[flower][0] = (short)MathUtils.randomRange(10, 400);
	                particlePos[flower][1] = (short)-MathUtils.randomRange(0, 20);
	            }
	            break;

	        case 1:
	            delta = particleSpeed[flower] - particleDrift / 2 + 3 * particleSpeed[flower] + (particleSpeed[flower] == 3 ? -2 : 0);
	            particlePos[flower][0] -= delta;
	            particlePos[flower][1] += delta * 2;
	            if(particlePos[flower][1] > 350)
	            {
	                particlePos[flower][0] = (short)MathUtils.randomRange(160, 400);
	                particlePos[flower][1] = (short)-MathUtils.randomRange(0, 320);
	            }
	            break;
	        }
	    }

	}

	/**
	 * Moves the particles before drawing, so each call advances them one frame. Mode 0 draws
	 * coloured streaks. Mode 1 draws and animates a petal sprite only when MathUtils.intersects
	 * accepts the particle's 4x4 box.
	 */
	public void drawFlowers(Graphics graphics, int mode)
	{
	    updateFlowers(mode);
	    for(int flower = 0; flower < particleCount; flower++)
	    {
	        switch(mode)
	        {
	        case 0:
	            byte speed = particleSpeed[flower];
	            short x = particlePos[flower][0];
	            short y = particlePos[flower][1];
	            graphics.setColor(particleColors[speed]);
	            graphics.setClip(0, 0, 240, 320);
	            graphics.drawLine(x, y, x + particleSpeed[flower] + particleDrift, (y - particleSpeed[flower] * 2 - particleDrift * 2) - particleSpeed[flower]);
	            break;

	        case 1:
	            speed = particleSpeed[flower];
	            x = particlePos[flower][0];
	            y = particlePos[flower][1];
	            if(MathUtils.intersects(x, y, 4, 4, 0, 320, 240, 320))
	            {
	                flowerSprites[flower].drawAt(graphics, x, y);
	                if(GameUtil.random(1) == 0)
	                    ;
	                flowerSprites[flower].nextFrame();
	            }
	            break;
	        }
	    }

	}

}
