/*
 * Runs one gomoku match on a 15×15 board in four modes: a campaign against AI opponents with intro
 * and end dialogs (mode 0), a match against a peer over app.session (mode 1), two players taking
 * turns on one device (mode 2), and an AI opponent picked through app.heroIndex (mode 3). The
 * constructor sets up both sides and loads every asset through layoutBoard. paint() is the frame
 * loop: each call runs the win check, the AI or the network poll, then draws the board and the
 * overlay for the byte state, while the key methods move the cursor and change state. Every stone
 * goes through placePiece, which writes board and the move history, flips playerTurn and, in mode
 * 1, sends the move. evaluatePosition scores an empty cell from the runs of stones around it, and
 * the AI, the hint skill and the end check all read its result and the fields it sets: openThrees,
 * fourThreat, targetX, targetY and lineDirection.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene for one gomoku match: board, turn order, skills, dialogs and the network exchange.
 * paint() is called once per frame, and it both draws and advances the state machine held in
 * state.
 */
public class GomokuScene {
   /**
    * First visible row of the help or about list; moveUp keeps it at or above 0, moveDown caps it
    * by list length minus app.visibleRows, and setState resets it to 0 whenever state 12 or 13 is
    * entered.
    */
   private byte dialogScroll = 0;
   /**
    * Opponent index used for the dialog arrays, dialogY, timeLimits and GameUtil.playerNames; in
    * the campaign setState raises it by one after each hero win, stopping at 5.
    */
   private byte level = 0;
   /**
    * Page within the current intro or end dialog; advanceIntroDialog and advanceDialog step it and
    * set it back to 0 after the last page, so the next dialog starts on its first page.
    */
   private int dialogIndex = 0;
   /**
    * Blink counter: drawPanelFrames increments it every frame, state 5 also increments it while
    * the winning line is highlighted, and it is reset to 0 once the result panel is shown.
    */
   public int frameCount = 0;
   /**
    * True only while state 5 highlights the winning line: setState clears it for every state and
    * sets it for state 5, and handleConfirm ignores key presses while it is set.
    */
   private boolean transitioning = false;
   /**
    * Indexed by level: the AI opponent's starting score pool, passed to its PlayerStats, and in
    * updateTimers the number of ticks during which the hero's score keeps draining.
    */
   private final int[] timeLimits = {5000, 4000, 3000, 2000, 1000};
   /**
    * Each dialog array holds pages of two lines for drawDialogLines; introDialogN opens a campaign
    * match against opponent N, winDialogN is shown when playerTurn is true at the end and
    * loseDialogN when it is false.
    */
   private final String[][] introDialog0 = {{"管家：", "就你那穷酸相，也想"}, {"娶我们家小姐！", "别癞蛤蟆想吃天鹅"}, {"肉了！", ""}};
   private final String[][] winDialog0 = {{"管家：", "哈哈！果然是个臭棋"}, {"篓子，多少把我都能", "赢你，不服气再来"}, {"一盘啊！", ""}};
   private final String[][] loseDialog0 = {{"管家：", "我竟然会输给你！"}, {"不过你一定赢不了", "小姐的丫鬟！"}};
   private final String[][] introDialog1 = {{"丫鬟：", "看这模样倒是俊俏，"}, {"可别是个绣花枕头", "中看不中用的！"}};
   private final String[][] winDialog1 = {{"丫鬟：", "果然中看不中用，"}, {"可惜了这么帅的脸，", "真想再多看一会。"}, {"不如再给你次机会", "吧。"}};
   private final String[][] loseDialog1 = {{"丫鬟：", "我输了！还是你棋高"}, {"一筹，接下来你要", "过老夫人那一关"}, {"了，想取我们家小", "姐可没那么轻松，"}, {"加油吧，别让我们", "家小姐等太久哦。"}};
   private final String[][] introDialog2 = {{"夫人：", "那么多达官贵人想"}, {"取我女儿，可她偏", "偏要下五子棋擂台"}, {"招亲，万一碰见个", "穷光蛋一辈子就完"}, {"了！我绝对不能让", "你过关！"}};
   private final String[][] winDialog2 = {{"夫人：", "还是我棋高一筹哦，"}, {"你输了！如果你是", "富贵人家的孩子，"}, {"可以考虑再和你下", "一盘，要继续吗？"}};
   private final String[][] loseDialog2 = {{"夫人：", "我输了，你小子人"}, {"长的好棋下的也不", "错，和我女儿也算"}, {"般配，接下来该我", "家老头子了，再接"}, {"再厉好自为之吧。", ""}};
   private final String[][] introDialog3 = {{"员外：", "竟然能闯到这关来，"}, {"应该是有点本事的，", "老夫可不会让你的！"}, {"公子请!", ""}};
   private final String[][] winDialog3 = {{"员外：", "险些输给你，与老"}, {"与老夫棋逢对手，", "难得难得！"}, {"再来一把谁输谁赢", "也不得知，既然有"}, {"缘老夫就与你", "再下一把！"}};
   private final String[][] loseDialog3 = {{"员外：", "公子好棋艺，老夫"}, {"自叹不如，我家女", "儿正在后堂等你，"}, {"公子请，希望你能", "是老夫的乘龙快"}, {"婿！", ""}};
   private final String[][] introDialog4 = {{"小姐：", "灵儿见过公子，"}, {"大家都说公子棋艺", "高超，我却不信，"}, {"大家在此一见高下，", "如公子赢了，小女"}, {"子便愿赌服输，嫁", "于公子。"}};
   private final String[][] winDialog4 = {{"小姐：", "看来公子徒有虚名"}, {"啊，今日败在小女", "子手下，服是不服？"}};
   private final String[][] loseDialog4 = {{"小姐：", "呀，我竟然输了，"}, {"羞死人了。", ""}, {"既然与君有缘，", "我愿与君执手偕老。"}};
   /**
    * Screen y for each level (row) and page (column) of the dialog panel; drawIntroDialog and
    * drawEndDialog subtract 35, so 210 puts the panel top at 175. Each row has four entries, for
    * pages 0 to 3.
    */
   private int[][] dialogY = {{210, 215, 210, 215}, {210, 215, 210, 215}, {210, 215, 210, 215}, {210, 215, 210, 215}, {210, 215, 210, 215}};
   /**
    * One row per skill index 0..2 (undo, hint, block): a name, a description and an empty third
    * line, shown by drawSkillPanel while menuActive is true.
    */
   private String[][] menuItems;
   /**
    * Two-line notice drawSkillPanel shows instead of the skill text once a skill has been used
    * this turn.
    */
   private String[] menuHints = new String[2];
   /**
    * Allows one skill per turn: buying a skill in fire clears it, and it is set again by the AI's
    * move in doAiMove, by every local move in modes 1 and 2, and by restartGame.
    */
   private boolean menuActive = true;
   private Image numberImage;
   private Image resultImage;
   /**
    * Side 1, which moves first. In modes 0 and 3 its MP is the hero's score: updateTimers drains
    * it, skills paid with app.blackTurn true spend it, and a campaign win stores it as the next
    * base score.
    */
   public PlayerStats heroSide;
   /**
    * Side 2; for AI opponents its max MP is also the size of the time pool that the time bar
    * shows.
    */
   public PlayerStats opponentSide;
   private int panelY;
   private int panelX;
   /**
    * True while side 1 is to move. placePiece flips it after every stone, so when a game ends it
    * names the side that did not make the final move; checkGameEnd forces it true for a full
    * board.
    */
   public boolean playerTurn = true;
   /**
    * Scene state read by paint and every key method: 0 play, 1 pause menu, 2 timeout, 3 skill
    * panel, 4 skill running, 5 result, 6 the 3-3 notice, 7 the long-line notice, 8 intro dialog, 9
    * end dialog, 10 and 11 the rematch handshake, 12 help, 13 about, 14 leaving, 15 waiting for
    * the peer, 16 connection lost, 100 exit confirmation.
    */
   private byte state = 0;
   private Image blockImage = null;
   /**
    * Frame counter for mode 1: every tenth frame outside states 14 and 16 sends a "404" message,
    * and the counter goes back to 0 after passing 10000.
    */
   public int tickCount = 0;
   /**
    * Eight piece images; a history entry of type t is drawn with pieceImages[t - 1].
    */
   public Image[] pieceImages = null;
   public AnimSprite cursorSprite = null;
   public AnimSprite tipSprite = null;
   public AnimSprite boardSprite = null;
   public AnimSprite undoSprite;
   public AnimSprite hintSprite;
   public AnimSprite blockSprite;
   /**
    * Screen offset of the whole scene; cell (x, y) sits at originX + 29 + 13x, originY + 46 + 13y,
    * and every board drawing method builds its positions from these two values.
    */
   private int originY;
   private int originX;
   public AnimSprite arrowSprite;
   private Image layoutImage = null;
   /**
    * Indexed [x][y]: 0 empty, 1 and 2 the two sides' stones, 3 a cell closed by the block skill,
    * which evaluatePosition treats as belonging to neither side.
    */
   private int[][] board;
   private final byte boardMaxX;
   private final byte boardMaxY;
   /**
    * Stones plus block markers placed this game; checkGameEnd ends the game at 224, undoMove
    * lowers it, and restartGame and reload set it back to 0.
    */
   private int placedCount;
   /**
    * Cursor cell; the move methods keep both coordinates in 0..14, and restartGame and reload
    * return it to the centre (7, 7).
    */
   private byte cursorX;
   private byte cursorY;
   private GameMidlet app;
   private byte gameMode;
   /**
    * Face numbers for the portrait paths built in layoutBoard; an opponent face of -1 makes the
    * opponent's portrait follow the level number.
    */
   private byte heroFace;
   private byte opponentFace;
   private int panelWidth;
   private int defaultScore;
   /**
    * Set only in mode 3 when the scholar opponent is chosen; the level voice effects are skipped
    * for it.
    */
   public boolean scholarOpponent;
   /**
    * State of the previous frame, kept only so paint can log each change of state once.
    */
   public int lastState;
   /**
    * Frames since the scene was built, capped at 100 by paint; every key method ignores input
    * until it is above 15.
    */
   public int animTimer;
   /**
    * Mirrors the moves of app.menu in the pause menu, clamped to 0..4; handleMenuSelect reads
    * app.menu itself.
    */
   private byte selectedMenu;
   private String[] menuLabels;
   /**
    * Vertical offset added to the prompt lines and the score in drawResultPanel.
    */
   public byte dialogOffsetY;
   /**
    * Set when the block skill has been paid for but no cell chosen; fire in state 4 places the
    * marker only while it is set and clears it after, so one payment gives one marker.
    */
   private boolean skillArmed;
   /**
    * Set by checkGameEnd when the board fills; state 5 then skips the line highlight, since no
    * five exists, and clears it when the result panel appears.
    */
   public boolean endPending;
   /**
    * Marks a game that ended with a full board; drawResultPanel shows a separate image for it, and
    * restartGame clears it.
    */
   public boolean ended;
   /**
    * Size of the time pool, equal to the opponent's max MP; drawTimeBar divides remainingScore by
    * it.
    */
   private int totalScore;
   /**
    * Time left in the pool: updateTimers lowers it by one per tick and keeps it at or above 0, and
    * the timeout fill and restartGame refill it.
    */
   private int remainingScore;
   /**
    * Ticks since the game started; the hero's score drains only while it is at most
    * timeLimits[level].
    */
   private int elapsedTime;
   /**
    * playerTurn as seen by the previous updateTimers call, used to detect a change of turn.
    */
   private boolean lastPlayerTurn;
   /**
    * Ticks since the AI last moved; updateTimers calls updateIdle at each multiple of 100.
    */
   private int hintTimer;
   private final int scoreLimitA;
   private final int scoreLimitB;
   private final byte lastSkill;
   private final byte firstSkill;
   private final byte secondSkill;
   private final byte thirdSkill;
   private final byte skillCostLow;
   private final byte skillCostMid;
   private final byte skillCostHigh;
   /**
    * Skill chosen in the panel: 0 undo, 1 hint, 2 block. It also picks the drawSkillTarget branch
    * and lets the cursor move in state 4 when it is 2.
    */
   private byte skillIndex;
   private final int scoreCap;
   private Image propsIcon;
   private Image skillPanelImage;
   private Image selectBlockImage;
   private Image headImage;
   /**
    * Slide-in offset of the waiting bar in mode 1; drawPanelFrames grows it toward 240 and
    * placePiece resets it to 0.
    */
   private int slideOffset;
   /**
    * Health bar lengths in pixels, 0 to 37, recomputed each frame by drawPanelFrames.
    */
   private int heroBar;
   private int opponentBar;
   /**
    * Set when a random idle animation starts for that side's portrait and cleared when the
    * portrait sprite reports it is done.
    */
   private boolean heroBarAnim;
   private boolean opponentBarAnim;
   private final byte barWidth;
   private Image timeBarImage;
   private int timeBarX;
   private int timeBarY;
   public int timeBarFill;
   private final byte hintOffsetX;
   private final byte hintOffsetY;
   private final byte boardOffsetX;
   private final byte boardOffsetY;
   /**
    * Board value under the cursor in the previous frame; the cursor sprite's frame is reset only
    * when this changes.
    */
   private byte lastCellValue;
   /**
    * Number of entries in the move history; it is also the index the next entry will use.
    */
   private int moveCount;
   /**
    * Move history in play order: x, y and a type, where 1 to 8 pick a piece image, 9 is a block
    * marker and 0 is an undone entry. drawPieces replays it and undoMove pops it.
    */
   private byte[] moveXs;
   private byte[] moveYs;
   private byte[] moveTypes;
   private final byte stateIntro;
   private final byte stateMenu;
   private final byte stateThink;
   private final byte stateMove;
   private final byte stateTurn;
   private final byte stateDialog;
   private final byte stateLongChain;
   private final byte stateLose;
   private final byte stateWin;
   private final byte stateFinish;
   /**
    * Loop index kept in a field and reused by drawPieces, updateSuggestion, doAiMove and
    * releaseResources.
    */
   private int drawIndex;
   private int rowIndex;
   /**
    * Search box for the AI and hint scans: placePiece grows it to two cells around each new stone
    * and clamps it to 0..14, and the scans cover minCol..maxCol by minRow..maxRow inclusive.
    */
   private byte maxCol;
   private byte minCol;
   private byte maxRow;
   private byte minRow;
   /**
    * Undo animations finished in the current undo skill; undoMove ends the skill at 2 and resets
    * it.
    */
   public int undoCount;
   /**
    * Cell where the undo animation is drawn, taken from the history entry being removed.
    */
   public byte undoX;
   public byte undoY;
   /**
    * True while the block marker's animation plays; when it ends drawSkillTarget closes the cell
    * on the board.
    */
   private boolean skillPending;
   /**
    * Cell chosen by the block skill, written as 3 into board when its animation ends.
    */
   private byte skillX;
   private byte skillY;
   /**
    * Cell chosen by the hint skill: [0] is x and [1] is y.
    */
   private byte[] suggestedMove;
   /**
    * Shows the hint arrow until the next stone is placed; drawSuggestion also hides it once that
    * cell is filled.
    */
   private boolean showSuggestion;
   /**
    * True while the hint animation plays or a block marker has just been placed; while set,
    * flashBoard flashes the board.
    */
   private boolean suggestionReady;
   /**
    * Step in flashColors for the board flash, reset to 0 each time a flash starts.
    */
   private byte flashIndex;
   private int[] flashColors;
   public int[] boardScores;
   public int[] boardCounts;
   public int[] boardExtras;
   /**
    * Cell the AI chose in its scan, placed on a later frame.
    */
   public byte bestX;
   public byte bestY;
   /**
    * Side number the AI plays; doAiMove sets it to 2 and passes it both to evaluatePosition and to
    * placePiece as the stone value.
    */
   public byte aiDepth;
   /**
    * True from the end of the AI's scan until its stone is placed; in modes 0 and 3 it also makes
    * drawPanelFrames play the opponent's expression sprite, and handleNetMessage sets it for a
    * peer move.
    */
   private boolean aiMoveReady;
   /**
    * Best score found in the AI scan; it is reset to 0 after the AI moves so the next scan starts
    * from zero.
    */
   public int bestScore;
   /**
    * Makes drawPanelFrames play the hero's expression sprite until that sprite reports done.
    */
   public boolean aiTurnPending;
   /**
    * Score of the most recent move; checkGameEnd reads it each frame of play and treats 10000 or
    * more as a five.
    */
   private int lastScore;
   /**
    * Own open threes counted by the last evaluatePosition call; two or more stop side 1 from
    * placing a stone and trigger the 3-3 notice.
    */
   private byte openThrees;
   /**
    * Selects the evaluatePosition variant: 0 for level 0, 1 for level 1, 2 above that; modes 1 and
    * 2 keep the initial 0.
    */
   private int patternType;
   /**
    * Set to 1 by evaluatePosition when the cell would make six or more own stones in a line;
    * checkGameEnd shows the long-line notice and clears it, and doAiMove clears it after its scan.
    */
   private byte fourThreat;
   /**
    * Start cell of the five found by evaluatePosition; with lineDirection it tells
    * drawLineHighlight which cells to blink, and mode 1 sends all three with a winning move.
    */
   private int targetX;
   private int targetY;
   /**
    * Direction of that five: 0 along x, 1 down-right, 2 along y, 3 up-right from the start cell.
    */
   private int lineDirection;
   /**
    * Row of scoreTable used by evaluatePosition and by the expression thresholds.
    */
   private byte difficulty;
   /**
    * Weight rows for evaluatePosition under pattern types 0 and 1. Column 0, 10000 in every row,
    * is returned for a five; columns 1 to 4 also serve as the expression thresholds in fire,
    * handleNetMessage and aiReadyToMove; the other columns weigh lesser shapes.
    */
   private static int[][] scoreTable = {{10000, 1000, 320, 200, 50, 40, 30, 20, 11, 11, 9, 9, 7, 7, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1}, {10000, 3000, 1100, 700, 120, 200, 150, 125, 90, 85, 120, 115, 50, 50, 31, 31, 14, 14, 28, 28, 7, 5, 3, 2, 1, 1}, {10000, 3000, 1100, 700, 350, 300, 130, 120, 80, 75, 100, 100, 50, 50, 31, 31, 14, 14, 20, 20, 7, 5, 3, 1, 2, 1}, {10000, 3000, 1300, 700, 270, 190, 260, 125, 140, 130, 265, 110, 110, 130, 31, 31, 14, 14, 28, 28, 7, 5, 3, 2, 1, 1}, {10000, 3000, 1100, 700, 200, 140, 350, 150, 50, 45, 120, 120, 30, 25, 40, 40, 10, 10, 30, 30, 5, 5, 3, 1, 2, 1}, {10000, 3000, 1500, 900, 300, 350, 100, 110, 150, 130, 65, 65, 70, 70, 25, 20, 35, 30, 14, 14, 13, 10, 3, 2, 1, 2}};

   /**
    * Loads or resets campaign progress, builds both PlayerStats for the game mode, sets the
    * starting state, then calls layoutBoard to load every asset; the app.setProgress calls report
    * loading progress along the way.
    */
   public GomokuScene(GameMidlet app, int originX, int originY, byte gameMode, boolean newGame) {
      this.boardMaxX = 14;
      this.boardMaxY = 14;
      this.placedCount = 0;
      this.cursorX = 7;
      this.cursorY = 7;
      this.heroFace = 0;
      this.opponentFace = 0;
      this.panelWidth = 200;
      this.defaultScore = 1000;
      this.scholarOpponent = false;
      this.lastState = -1;
      this.animTimer = 0;
      this.selectedMenu = 0;
      this.menuLabels = new String[]{"继续游戏", "声音", "游戏帮助", "关于", "退出"};
      this.dialogOffsetY = -20;
      this.endPending = false;
      this.ended = false;
      this.hintTimer = 0;
      this.scoreLimitA = 100;
      this.scoreLimitB = 100;
      this.lastSkill = 2;
      this.firstSkill = 0;
      this.secondSkill = 1;
      this.thirdSkill = 2;
      this.skillCostLow = 50;
      this.skillCostMid = 60;
      this.skillCostHigh = 70;
      this.skillIndex = 0;
      this.scoreCap = 100;
      this.propsIcon = null;
      this.skillPanelImage = null;
      this.slideOffset = 0;
      this.heroBarAnim = false;
      this.opponentBarAnim = false;
      this.barWidth = 37;
      this.timeBarImage = null;
      this.hintOffsetX = -6;
      this.hintOffsetY = -6;
      this.boardOffsetX = 29;
      this.boardOffsetY = 46;
      this.lastCellValue = 0;
      // 225 = 15 × 15 history slots, one per cell; block markers use slots too.
      this.moveXs = new byte[225];
      this.moveYs = new byte[225];
      this.moveTypes = new byte[225];
      this.stateIntro = 1;
      this.stateMenu = 2;
      this.stateThink = 3;
      this.stateMove = 4;
      this.stateTurn = 5;
      this.stateDialog = 6;
      this.stateLongChain = 7;
      this.stateLose = 8;
      this.stateWin = 9;
      this.stateFinish = 9;
      this.undoCount = 0;
      this.undoX = 0;
      this.undoY = 0;
      this.skillPending = false;
      this.suggestedMove = new byte[2];
      this.showSuggestion = false;
      this.suggestionReady = false;
      this.flashIndex = 0;
      // Six colours, but flashBoard draws only indices 0 to 4, one per frame.
      this.flashColors = new int[]{0, 3355443, 8947848, 11184810, 13421772, 16777215};
      this.boardScores = new int[3];
      this.boardCounts = new int[3];
      this.boardExtras = new int[3];
      this.bestX = 0;
      this.bestY = 0;
      this.aiMoveReady = false;
      this.bestScore = 0;
      this.aiTurnPending = false;
      this.lastScore = 0;
      this.patternType = 0;
      this.difficulty = 0;
      app.setProgress(2);
      // A new game zeroes the saved campaign level and base score and saves them; otherwise both
      // are loaded, so the level read below comes from GameUtil.levelIndex either way.
      if (newGame) {
         GameUtil.levelIndex = 0;
         GameUtil.baseScore = 0;
         GameUtil.saveProgress();
      } else {
         GameUtil.loadProgress();
      }

      this.ended = false;
      app.setProgress(3);
      this.level = GameUtil.levelIndex;
      this.app = app;
      this.gameMode = gameMode;
      // Campaign: the hero starts with the saved base score, the opponent's pool is
      // timeLimits[level], and the match opens in state 8, the intro dialog.
      if (this.gameMode == 0) {
         this.heroSide = new PlayerStats("主角", this.panelWidth, GameUtil.baseScore);
         app.setProgress(4);
         this.opponentSide = new PlayerStats(GameUtil.playerNames[this.level], this.panelWidth, this.timeLimits[this.level]);
         app.setProgress(5);
         this.state = 8;
         // The level picks the evaluator variant: level 0 uses pattern type 0, level 1 type 1, and
         // any higher level type 2.
         if (this.level == 0) {
            this.patternType = 0;
         } else if (this.level == 1) {
            this.patternType = 1;
         } else if (this.level > 1) {
            this.patternType = 2;
         }

         // The AI weight row is picked at random for each scene. random(5) yields rows 0 to 4,
         // so row 5 of scoreTable is not picked here.
         this.difficulty = (byte)GameUtil.random(5);
         app.setProgress(6);
      } else if (this.gameMode == 1) {
         // playerTurn is still true here, so this tests whether this device plays side 1
         // (app.blackTurn); that side shows app.heroIndex and the other shows app.selectedIdx.
         if (this.playerTurn == app.blackTurn) {
            this.heroFace = app.heroIndex;
            this.opponentFace = (byte)app.selectedIdx;
         } else {
            this.heroFace = (byte)app.selectedIdx;
            this.opponentFace = app.heroIndex;
         }

         // With -1, layoutBoard's path arithmetic picks the portrait numbered by the level, so
         // level 0 gives hero00.
         if (this.opponentFace == 0) {
            this.opponentFace = -1;
         }

         this.heroSide = new PlayerStats("玩家1", this.panelWidth, this.defaultScore);
         this.opponentSide = new PlayerStats("玩家2", this.panelWidth, this.defaultScore);
         // State 15 sends the "11" start request until the peer answers with "11" or "12".
         this.state = 15;
      } else if (2 == this.gameMode) {
         // Two players on one device: level is fixed at 0 and both sides get the default pool of
         // 1000; an opponent face of 0 becomes -1 for the portrait path.
         this.level = 0;
         this.heroFace = app.hero1Index;
         this.opponentFace = app.hero2Index;
         GameUtil.log(new StringBuffer("Playface1=").append(this.heroFace).append(";Playface2=").append(this.opponentFace).toString());
         if (this.heroFace == 0) {
            this.heroSide = new PlayerStats("玩家1", this.panelWidth, this.defaultScore);
         } else {
            this.heroSide = new PlayerStats("玩家1", this.panelWidth, this.defaultScore);
         }

         if (this.opponentFace == 0) {
            this.opponentSide = new PlayerStats("玩家2", this.panelWidth, this.defaultScore);
            this.opponentFace = -1;
         } else {
            this.opponentSide = new PlayerStats("玩家2", this.panelWidth, this.defaultScore);
         }
      } else if (this.gameMode == 3) {
         // app.heroIndex 0 picks the scholar opponent with timeLimits[0]; any other value n picks
         // opponent n - 1, so heroIndex 3 gives level 2, pattern type 2 and timeLimits[2] = 3000.
         this.scholarOpponent = false;
         this.level = app.heroIndex;
         this.heroSide = new PlayerStats("玩家", this.panelWidth, GameUtil.baseScore);
         if (this.level == 0) {
            this.opponentSide = new PlayerStats("书生", this.panelWidth, this.timeLimits[this.level]);
            this.opponentFace = -1;
            this.scholarOpponent = true;
         } else {
            --this.level;
            this.opponentSide = new PlayerStats(GameUtil.playerNames[this.level], this.panelWidth, this.timeLimits[this.level]);
         }

         if (this.level == 0) {
            this.patternType = 0;
         } else if (this.level == 1) {
            this.patternType = 1;
         } else if (this.level > 1) {
            this.patternType = 2;
         }
      }

      app.setProgress(7);
      app.fontImage = GameUtil.loadImage("/g/comdshow.png");
      app.setProgress(15);
      this.layoutBoard(originX, originY);
   }

   /**
    * Loads every image and sprite, places portraits and expression sprites, sets the hero's score
    * and the time pool, fills the skill menu text, then clears the loading flags and starts the
    * game music. The opponent's portrait number is level + 1 + opponentFace, minus 1 when
    * opponentFace is positive: face 3 at level 0 gives hero03, face -1 at level 2 gives hero02.
    */
   private void layoutBoard(int originX, int originY) {
      GameUtil.log(new StringBuffer("1=/g/face/hero0").append(0 + this.heroFace).append(".sprite").toString());
      this.heroSide.setPrimary(new StringBuffer("/g/face/hero0").append(0 + this.heroFace).append(".sprite").toString(), new StringBuffer("/g/face/hero0").append(0 + this.heroFace).append(".png").toString());
      GameUtil.log(new StringBuffer("2=/g/face/hero0").append(this.level + 1 + this.opponentFace + (this.opponentFace > 0? -1 : 0)).append(".sprite").toString());
      this.app.setProgress(16);
      this.opponentSide.setPrimary(new StringBuffer("/g/face/hero0").append(this.level + 1 + this.opponentFace + (this.opponentFace > 0? -1 : 0)).append(".sprite").toString(), new StringBuffer("/g/face/hero0").append(this.level + 1 + this.opponentFace + (this.opponentFace > 0? -1 : 0)).append(".png").toString());
      this.app.setProgress(17);
      // The hero's MP grows by the opponent's max MP, and that same value becomes totalScore, the
      // full pool that updateTimers drains and drawTimeBar measures against.
      this.heroSide.setMp(this.heroSide.getMp() + this.opponentSide.getMaxMp());
      this.totalScore = this.opponentSide.getMaxMp();
      this.remainingScore = this.totalScore;
      this.app.setProgress(18);
      this.boardSprite = new AnimSprite("/g/map.sprite", "/g/map.png");
      this.cursorSprite = new AnimSprite("/g/Select.sprite", "/g/Select.png");
      this.tipSprite = new AnimSprite("/g/GTiShi.sprite", "/g/GTiShi.png");
      this.app.setProgress(23);
      this.originX = originX;
      this.originY = originY;
      int shelfWidth = 17;
      int boardDim = 240;
      this.app.setProgress(38);
      // The board sprite is placed 17 + 240 = 257 px below originY.
      this.boardSprite.setPosition(originX, originY + shelfWidth + boardDim);
      this.heroSide.getPrimary().setFrame(0);
      this.opponentSide.getPrimary().setFrame(1);
      this.heroSide.getPrimary().setPosition(originX + 3, originY + 320 - 14);
      this.app.setProgress(49);
      this.opponentSide.getPrimary().setPosition(originX + 240 - 50, originY + 320 - 14);
      // Only the opponent loads the expression sprite; setSecondaryCopy gives the hero its own
      // copy, and each is placed near its side's portrait.
      this.opponentSide.setSecondary("/g/face/biaoqing.sprite", "/g/face/biaoqing.png");
      this.numberImage = GameUtil.loadImage("/g/number.png");
      this.app.setProgress(57);
      this.opponentSide.getSecondary().setPosition(originX + 240 - 80, originY + 320 - 50);
      this.heroSide.setSecondaryCopy(this.opponentSide.getSecondary());
      this.heroSide.getSecondary().setPosition(originX + 50, originY + 320 - 50);
      this.resultImage = GameUtil.loadImage("/g/sheli.png");
      this.app.setProgress(63);
      // Loads qizi01 to qizi08; handleNetMessage accepts piece types 1 to pieceImages.length
      // because a type t is drawn with pieceImages[t - 1].
      this.pieceImages = new Image[8];

      for(byte i = 0; i < this.pieceImages.length; ++i) {
         this.pieceImages[i] = GameUtil.loadImage(new StringBuffer("/g/qizi0").append(i + 1).append(".png").toString());
      }

      this.app.setProgress(73);
      this.blockImage = GameUtil.loadImage("/g/imgBlock.png");
      this.app.setProgress(80);
      this.selectBlockImage = GameUtil.loadImage("/g/chooseblockimg.png");
      this.app.setProgress(85);
      this.layoutImage = GameUtil.loadImage("/g/playLayout.png");
      this.app.setProgress(87);
      this.propsIcon = GameUtil.loadImage("/g/Propsicon.png");
      this.app.setProgress(88);
      this.skillPanelImage = GameUtil.loadImage("/g/s-ui1.png");
      this.app.setProgress(89);
      this.timeBarImage = GameUtil.loadImage("/g/timebar.png");
      this.app.setProgress(90);
      this.headImage = GameUtil.loadImage("/g/head.png");
      this.app.setProgress(91);
      this.undoSprite = new AnimSprite("/g/huiqi.sprite", "/g/huiqi.png");
      this.app.setProgress(93);
      this.hintSprite = new AnimSprite("/g/tishi.sprite", "/g/tishi.png");
      this.app.setProgress(95);
      this.arrowSprite = new AnimSprite("/g/jiantou.sprite", "/g/jiantou.png");
      this.blockSprite = new AnimSprite("/g/zudang.sprite", "/g/zudang.png");
      this.app.setProgress(97);
      this.undoSprite.setPosition(120, 160);
      // The board must exist before clearBoard, which also zeroes all 225 history slots.
      this.board = new int[15][15];
      this.clearBoard();
      this.app.setProgress(100);
      // Rows line up with skillIndex: 0 undo, 1 hint, 2 block.
      this.menuItems = new String[3][3];
      this.menuItems[0][0] = "悔棋";
      this.menuItems[0][1] = "强制悔棋一回合";
      this.menuItems[0][2] = "";
      this.menuItems[1][0] = "搜索";
      this.menuItems[1][1] = "寻找最佳落子处";
      this.menuItems[1][2] = "";
      this.menuItems[2][0] = "禁地";
      this.menuItems[2][1] = "禁止在某处下子";
      this.menuItems[2][2] = "";
      this.menuHints[0] = "一回合仅可";
      this.menuHints[1] = "使用一次";
      GameUtil.log(new StringBuffer("LodingCount=").append(this.app.progress).toString());
      // Loading ends here, after every asset is created. paint() assumes all of these are
      // non-null.
      this.app.loading = false;
      this.app.unloadLoading();
      GameUtil.clearCache();
      this.app.resetTimer();
      this.playGameMusic();
   }

   /**
    * Track 1 loops during play; playWinMusic plays track 3 and playLoseMusic track 2 once. Each
    * sound helper does nothing while app is null.
    */
   private void playGameMusic() {
      if(this.app != null) {
         this.app.playTrack((byte)1, true);
      }

   }

   private void stopMusic() {
      if(this.app != null) {
         this.app.stopAll();
      }

   }

   private void playWinMusic() {
      if(this.app != null) {
         this.app.playTrack((byte)3, false);
      }

   }

   private void playLoseMusic() {
      if(this.app != null) {
         this.app.playTrack((byte)2, false);
      }

   }

   /**
    * Each of these helpers calls app.playEffect with an index offset by level (0, 5, 10 or 15).
    * They apply only to AI opponents other than the scholar.
    */
   public void playLevelEffect() {
      if((this.gameMode == 0 || this.gameMode == 3) && !this.scholarOpponent && this.app != null) {
         this.app.playEffect(this.level, false);
      }

   }

   public void playLevelEffectAlt() {
      if((this.gameMode == 0 || this.gameMode == 3) && !this.scholarOpponent && this.app != null) {
         this.app.playEffect((byte)(this.level + 5), false);
      }

   }

   public void maybePlayEffect() {
      // Plays only when GameUtil.random(8) returns 0, so most calls make no sound.
      if((this.gameMode == 0 || this.gameMode == 3) && !this.scholarOpponent && GameUtil.random(8) == 0 && this.app != null) {
         this.app.playEffect((byte)(this.level + 10), false);
      }

   }

   public void playEndEffect() {
      if((this.gameMode == 0 || this.gameMode == 3) && !this.scholarOpponent && this.app != null) {
         this.app.playEffect((byte)(this.level + 15), false);
      }

   }

   public void updateIdle() {
      if(this.gameMode != 0 && this.gameMode != 3 || this.level != 0) {
         ;
      }

   }

   /**
    * Runs one frame. The win check, the network poll and the AI run before the board is drawn, so
    * a state they change is drawn in the same frame; the state's overlay is drawn last.
    */
   public void paint(Graphics graphics) {
      this.drawBackground(graphics);
      this.drawTopBar(graphics);
      // animTimer stops at 100, and every key method waits until it is above 15.
      ++this.animTimer;
      if(this.animTimer > 100) {
         this.animTimer = 100;
      }

      // Only in play is the latest move checked; the cursor cell is passed along with lastScore.
      if(this.state == 0) {
         this.checkGameEnd(this.cursorX, this.cursorY, this.lastScore);
      }

      // Modes 1 and 2 never call the AI; only mode 1 uses the network.
      if(this.gameMode != 0 && this.gameMode != 3) {
         if(this.gameMode == 1) {
            // Outside the leaving and disconnected states, every tenth frame sends a "404"
            // message, and a failed send moves straight to state 16.
            if(this.state != 16 && this.state != 14) {
               ++this.tickCount;
               if(this.tickCount % 10 == 0) {
                  GameUtil.log("发送404");
                  if(!this.app.session.send(this.buildNetMessage("404", (byte)0, (byte)0, (byte)0, (byte)0, 0, ""))) {
                     this.setState((byte)16);
                     return;
                  }
               }

               if(this.tickCount > 10000) {
                  this.tickCount = 0;
               }

               // Both session.connected and session.ready must hold; otherwise the socket, if
               // open, is closed and the disconnect notice is shown.
               if(!this.app.session.connected || !this.app.session.ready) {
                  GameUtil.log("连接错误");
                  if(this.app.session.socket != null) {
                     this.app.session.close();
                  }

                  this.setState((byte)16);
                  return;
               }
            }

            // receive() is polled every frame; a null result with the connection down is a
            // disconnect unless the scene is already leaving or disconnected.
            String[] data = this.app.session.receive();
            if(data == null && !this.app.session.connected && this.state != 16 && this.state != 14) {
               this.setState((byte)16);
               return;
            }

            // messageFlag is cleared before handling, and only the first string of the received
            // array is passed on.
            if(this.app.session.hasMessage()) {
               this.app.session.messageFlag = false;
               this.handleNetMessage(data[0]);
            }
         }
      } else if(!this.playerTurn && this.state == 0 || !this.playerTurn && this.state == 1 || !this.playerTurn && this.state == 3) {
         this.doAiMove();
      }

      // Draw order: board flash, stones, hint arrow, then the cursor, which state 4 leaves to
      // drawSkillTarget.
      this.flashBoard(graphics);
      this.drawPieces(graphics);
      this.drawSuggestion(graphics);
      if(this.state != 4) {
         this.updateSuggestionCursor(graphics, this.cursorX, this.cursorY);
      }

      this.drawPanelFrames(graphics);
      this.drawBottomBar(graphics);
      this.drawNames(graphics);
      // The time bar is drawn only in the campaign.
      if(this.gameMode == 0) {
         this.drawTimeBar(graphics);
      }

      if(this.lastState != this.state) {
         GameUtil.log(new StringBuffer("Event=").append(this.state).toString());
      }

      this.lastState = this.state;
      switch(this.state) {
      case 0:
         // The clocks run only during side 1's turn, except in mode 0, where they run on every
         // frame of play.
         if(this.playerTurn || this.gameMode == 0) {
            this.updateTimers();
         }

         // Soft key labels for play: label 4 on the left key, which opens the skill panel, and
         // label 3 on the right key, which opens the menu.
         this.app.drawName(graphics, GameUtil.buttonLabels[4], GameUtil.leftSoft);
         this.app.drawName(graphics, GameUtil.buttonLabels[3], GameUtil.rightSoft);
         break;
      case 1:
         this.drawMenu(graphics);
         this.app.drawName(graphics, GameUtil.buttonLabels[0], GameUtil.leftSoft);
         this.app.drawName(graphics, GameUtil.buttonLabels[2], GameUtil.rightSoft);
         break;
      case 2:
         // Timeout notice; fire then fills a cell for the side to move and returns to play.
         this.drawCenteredText(graphics, "超时！");
         this.app.drawName(graphics, GameUtil.buttonLabels[0], GameUtil.leftSoft);
         break;
      case 3:
         this.drawSkillPanel(graphics);
         this.app.drawName(graphics, GameUtil.buttonLabels[0], GameUtil.leftSoft);
         this.app.drawName(graphics, GameUtil.buttonLabels[2], GameUtil.rightSoft);
         break;
      case 4:
         this.drawSkillTarget(graphics);
         break;
      case 5:
         // A full-board ending sets endPending, which skips the line highlight because there is no
         // five to show.
         if(this.endPending) {
            this.transitioning = false;
         }

         // For five seconds after setState(5) reset the timer, the winning line blinks (hidden on
         // every tenth frame); then the end music plays, the lose track when playerTurn is true,
         // meaning side 2 made the last move.
         if(this.transitioning) {
            ++this.frameCount;
            if(this.frameCount % 10 != 0) {
               this.drawLineHighlight(graphics);
            }

            if(this.app.elapsedSeconds(5)) {
               this.transitioning = false;
               if(this.playerTurn) {
                  this.playLoseMusic();
               } else {
                  this.playWinMusic();
               }
            }
         } else {
            this.endPending = false;
            this.frameCount = 0;
            this.drawResultPanel(graphics, 120, 160 - 35);
         }
         break;
      case 6:
         // 3-3 notice for side 1: the stone was not placed, and the left key or fire clears
         // openThrees and returns to play.
         this.app.drawDialogFrame(graphics, 120, 160 - 35, 36);
         graphics.setColor(16711680);
         GameUtil.drawString(graphics, "3-3禁手", 120, 160 - 35 - 40 + 18, Graphics.HCENTER | Graphics.TOP);
         GameUtil.drawString(graphics, "你不能玩赖的", 120, 160 - 35 - 40 + 36, Graphics.HCENTER | Graphics.TOP);
         this.app.drawName(graphics, GameUtil.buttonLabels[1], GameUtil.leftSoft);
         break;
      case 7:
         // Long-line notice: the stone stays on the board and play continues after the key press.
         this.app.drawDialogFrame(graphics, 120, 160 - 35, 18);
         graphics.setColor(16711680);
         GameUtil.drawString(graphics, "长连不算赢", 120, 160 - 35 - 30 + 18, Graphics.HCENTER | Graphics.TOP);
         this.app.drawName(graphics, GameUtil.buttonLabels[1], GameUtil.leftSoft);
         break;
      case 8:
         // Intro dialog before a campaign match; each left key or fire press turns a page.
         this.drawIntroDialog(graphics);
         this.app.drawName(graphics, GameUtil.buttonLabels[1], GameUtil.leftSoft);
         break;
      case 9:
         this.drawEndDialog(graphics);
         this.app.drawName(graphics, GameUtil.buttonLabels[1], GameUtil.leftSoft);
         break;
      case 10:
         // Waiting for the peer to answer this side's rematch request.
         this.app.drawDialogFrame(graphics, 120, 160 - 35, 36);
         GameUtil.drawString(graphics, "等待对手准备", 120, 160 - 35 - 20, Graphics.HCENTER | Graphics.TOP);
         break;
      case 11:
         // The peer asked for a rematch; left key or fire accepts through handleConfirm.
         this.app.drawDialogFrame(graphics, 120, 160 - 35, 36);
         GameUtil.drawString(graphics, "对手已准备好", 120, 160 - 35 - 20, Graphics.HCENTER | Graphics.TOP);
         GameUtil.drawString(graphics, "是否开始?", 120, 160 - 35 - 20 + 18, Graphics.HCENTER | Graphics.TOP);
         this.app.drawName(graphics, GameUtil.buttonLabels[0], GameUtil.leftSoft);
         break;
      case 12:
         // Help list from GameUtil.helpText, scrolled by dialogScroll; the bottom bar is drawn
         // again after the list, and the right key returns to the menu.
         this.app.drawScrollList(graphics, GameUtil.helpText, 0, 80, this.dialogScroll);
         this.drawBottomBar(graphics);
         this.app.drawName(graphics, GameUtil.buttonLabels[2], GameUtil.rightSoft);
         break;
      case 13:
         this.app.drawScrollList(graphics, GameUtil.aboutText, 0, 80, this.dialogScroll);
         this.drawBottomBar(graphics);
         this.app.drawName(graphics, GameUtil.buttonLabels[2], GameUtil.rightSoft);
         break;
      case 14:
         // Leaving: mode 1 first sends "800", which makes the peer show its disconnect state, then
         // every asset is released and the app returns to state 5.
         if(this.gameMode == 1) {
            this.app.session.send(this.buildNetMessage("800", (byte)0, (byte)0, (byte)0, (byte)0, 0, ""));
         }

         this.app.enterLoading();
         this.releaseResources(0);
         break;
      case 15:
         // Sends the "11" start request on frames where app.elapsedSeconds(1) reports false; a
         // failed send goes to state 16.
         if(!this.app.elapsedSeconds(1) && !this.app.session.send(this.buildNetMessage("11", (byte)0, (byte)0, (byte)0, (byte)0, 0, ""))) {
            this.setState((byte)16);
            return;
         }

         this.app.drawDialogFrame(graphics, 120, 160 - 35, 36);
         GameUtil.drawString(graphics, "等待对手", 120, 160 - 35 - 20, Graphics.HCENTER | Graphics.TOP);
         break;
      case 16:
         // Connection lost; the left key leaves the scene through state 14.
         this.app.drawDialogFrame(graphics, 120, 160 - 35, 36);
         GameUtil.drawString(graphics, "连接中断", 120, 160 - 35 - 20, Graphics.HCENTER | Graphics.TOP);
         this.app.drawName(graphics, GameUtil.buttonLabels[1], GameUtil.leftSoft);
         break;
      case 100:
         // Exit confirmation drawn by the shared exit dialog; the left key releases the scene, the
         // right key returns to the menu.
         GameMidlet.exitDialog.paint(graphics);
         graphics.setColor(14513408);
         GameUtil.drawString(graphics, "您是否确定退出？", 120, 160 - 35 - 20, Graphics.HCENTER | Graphics.TOP);
         GameMidlet.exitDialog.paintAt(graphics, GameUtil.leftSoft, GameUtil.keyLeftAlt);
         GameMidlet.exitDialog.paintAt(graphics, GameUtil.rightSoft, GameUtil.keyRightAlt);
         break;
      default:
         break;
      }

   }

   /**
    * Draws the pause menu; with five labels the items start at 160 - 5 / 2 × 18 - 65 = 59, since
    * integer division makes 5 / 2 equal 2.
    */
   private void drawMenu(Graphics graphics) {
      this.app.drawDialogFrame(graphics, 120, 160 - 35, 144);
      this.app.menu.paintItems(graphics, 120, 160 - this.menuLabels.length / 2 * 18 - 65);
   }

   /**
    * Confirms the result panel (state 5) or the peer's rematch request (state 11); nothing happens
    * while the winning line is still blinking.
    */
   private void handleConfirm() {
      if(!this.transitioning) {
         if(this.gameMode == 1) {
            // Accepting the peer's request sends "9"; the peer restarts on receipt and replies
            // "10", which starts play here.
            if(11 == this.state) {
               if(!this.app.session.send(this.buildNetMessage("9", (byte)0, (byte)0, (byte)0, (byte)0, 0, ""))) {
                  this.setState((byte)16);
                  return;
               }
            } else {
               if(!this.app.session.send(this.buildNetMessage("8", (byte)0, (byte)0, (byte)0, (byte)0, 0, ""))) {
                  this.setState((byte)16);
                  return;
               }

               this.setState((byte)10);
            }
         } else if(this.gameMode == 0) {
            // playerTurn true after a campaign game means the opponent made the last move or the
            // board filled, so the level restarts. Otherwise the hero won and the app goes to
            // state 10; beating opponent 4 has raised level to 5, so the scene is released with
            // mode 1 instead.
            if(this.playerTurn) {
               this.restartGame();
            } else if(this.level < 5) {
               this.app.setState(10);
            } else {
               this.app.enterLoading();
               this.releaseResources(1);
            }
         } else {
            this.restartGame();
         }
      }

   }

   /**
    * Acts on app.menu's selection: 0 resumes play and the music, 1 toggles sound, 2 help, 3 about,
    * 4 the exit confirmation.
    */
   private void handleMenuSelect() {
      if(this.app.menu.getSelected() == 0) {
         this.setState((byte)0);
         this.playGameMusic();
      } else if(1 == this.app.menu.getSelected()) {
         this.app.toggleSound();
         if(this.app.isSoundOn()) {
            ;
         }
      } else if(2 == this.app.menu.getSelected()) {
         this.setState((byte)12);
      } else if(3 == this.app.menu.getSelected()) {
         this.setState((byte)13);
      } else if(4 == this.app.menu.getSelected()) {
         this.setState((byte)100);
      }

   }

   /**
    * With playerTurn true the panel shows a side-2 win or a full board; with false, a side-1 win.
    * Campaign panels use regions of resultImage; modes 1 and 2 write the winner's colour and name
    * instead.
    */
   private void drawResultPanel(Graphics graphics, int cx, int cy) {
      if(this.playerTurn) {
         this.app.drawDialogFrame(graphics, cx, cy, 108);
         graphics.setColor(0);
         // A full board has its own image, checked before any mode.
         if(this.ended) {
            GameUtil.drawRegion(graphics, this.resultImage, cx - 22 - 10, cy - 37, 0, 82, 63, 29, 0);
         } else if(this.gameMode != 1 && this.gameMode != 2) {
            GameUtil.drawRegion(graphics, this.resultImage, cx - 22, cy - 37, 0, 0, 50, 28, 0);
         } else if(this.gameMode == 2) {
            GameUtil.drawString(graphics, new StringBuffer("白棋:").append(this.opponentSide.getName()).append("胜利了!").toString(), 120, cy - 27, Graphics.HCENTER | Graphics.TOP);
         } else if(this.app.blackTurn) {
            GameUtil.drawString(graphics, new StringBuffer("黑棋:").append(this.heroSide.getName()).append("输了!").toString(), 120, cy - 27, Graphics.HCENTER | Graphics.TOP);
         } else {
            GameUtil.drawString(graphics, new StringBuffer("白棋:").append(this.opponentSide.getName()).append("胜利了!").toString(), 120, cy - 27, Graphics.HCENTER | Graphics.TOP);
         }

         graphics.setColor(16711680);
         // The campaign offers a retry of the level, other modes another game; both use labels 5
         // and 6, and rightSoftKey leaves the match.
         if(this.gameMode != 1 && this.gameMode != 3 && this.gameMode != 2) {
            GameUtil.drawString(graphics, "是否重新挑战?", cx, cy + 14 + 18 + this.dialogOffsetY, Graphics.HCENTER | Graphics.TOP);
            this.app.drawName(graphics, GameUtil.buttonLabels[5], GameUtil.leftSoft);
            this.app.drawName(graphics, GameUtil.buttonLabels[6], GameUtil.rightSoft);
         } else {
            GameUtil.drawString(graphics, "是否再来一局?", cx, cy + 14 + 18 + this.dialogOffsetY, Graphics.HCENTER | Graphics.TOP);
            this.app.drawName(graphics, GameUtil.buttonLabels[5], GameUtil.leftSoft);
            this.app.drawName(graphics, GameUtil.buttonLabels[6], GameUtil.rightSoft);
         }
      } else {
         this.app.drawDialogFrame(graphics, cx, cy, 108);
         if(this.gameMode != 1 && this.gameMode != 2) {
            GameUtil.drawRegion(graphics, this.resultImage, cx - 43 + 14, cy - 37, 0, 28, 63, 36, 0);
         } else if(this.gameMode == 2) {
            GameUtil.drawString(graphics, new StringBuffer("黑棋:").append(this.heroSide.getName()).append("胜利了!").toString(), 120, cy - 27, Graphics.HCENTER | Graphics.TOP);
         } else if(this.app.blackTurn) {
            GameUtil.drawString(graphics, new StringBuffer("黑棋:").append(this.heroSide.getName()).append("胜利了!").toString(), 120, cy - 27, Graphics.HCENTER | Graphics.TOP);
         } else {
            GameUtil.drawString(graphics, new StringBuffer("白棋:").append(this.opponentSide.getName()).append("输了!").toString(), 120, cy - 27, Graphics.HCENTER | Graphics.TOP);
         }

         graphics.setColor(16711680);
         // A campaign win shows the hero's MP as the score, with only the left label, so the hero
         // continues to the next level.
         if(this.gameMode != 1 && this.gameMode != 3 && this.gameMode != 2) {
            GameUtil.drawRegion(graphics, this.resultImage, cx - 50, cy + 14 + 18 + this.dialogOffsetY, 0, 64, 36, 18, 0);
            this.app.drawNumber(graphics, this.numberImage, this.heroSide.getMp(), cx + 15, cy + 16 + 18 + this.dialogOffsetY, 11);
            this.app.drawName(graphics, GameUtil.buttonLabels[1], GameUtil.leftSoft);
         } else {
            GameUtil.drawString(graphics, "是否再来一局？", cx, cy + 14 + 18 + this.dialogOffsetY, Graphics.HCENTER | Graphics.TOP);
            this.app.drawName(graphics, GameUtil.buttonLabels[5], GameUtil.leftSoft);
            this.app.drawName(graphics, GameUtil.buttonLabels[6], GameUtil.rightSoft);
         }
      }

   }

   /**
    * Draws one dialog page: a panel 174 px wide and 18 px per line, with each line starting 10 px
    * right of x (x - 80 + 90).
    */
   private void drawDialogLines(Graphics graphics, String[] lines, int x, int y) {
      this.app.drawPanel(graphics, x, y, 174, lines.length * 18, 2);

      for(byte i = 0; i < lines.length; ++i) {
         GameUtil.drawString(graphics, lines[i], x - 80 + 90, y + 5 + i * 18, 0);
      }

   }

   /**
    * Picks the intro array by level and draws the current page at dialogY[level][page] - 35.
    */
   private void drawIntroDialog(Graphics graphics) {
      if(this.level == 0) {
         this.drawDialogLines(graphics, this.introDialog0[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
      } else if(this.level == 1) {
         this.drawDialogLines(graphics, this.introDialog1[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
      } else if(this.level == 2) {
         this.drawDialogLines(graphics, this.introDialog2[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
      } else if(this.level == 3) {
         this.drawDialogLines(graphics, this.introDialog3[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
      } else if(this.level == 4) {
         this.drawDialogLines(graphics, this.introDialog4[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
      }

   }

   /**
    * The winDialog for the level shows when playerTurn is true, meaning the opponent made the
    * final move or the board filled; the loseDialog shows otherwise.
    */
   private void drawEndDialog(Graphics graphics) {
      if(this.level == 0) {
         if(this.playerTurn) {
            this.drawDialogLines(graphics, this.winDialog0[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
         } else {
            this.drawDialogLines(graphics, this.loseDialog0[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
         }
      } else if(this.level == 1) {
         if(this.playerTurn) {
            this.drawDialogLines(graphics, this.winDialog1[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
         } else {
            this.drawDialogLines(graphics, this.loseDialog1[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
         }
      } else if(this.level == 2) {
         if(this.playerTurn) {
            this.drawDialogLines(graphics, this.winDialog2[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
         } else {
            this.drawDialogLines(graphics, this.loseDialog2[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
         }
      } else if(this.level == 3) {
         if(this.playerTurn) {
            this.drawDialogLines(graphics, this.winDialog3[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
         } else {
            this.drawDialogLines(graphics, this.loseDialog3[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
         }
      } else if(this.level == 4) {
         if(this.playerTurn) {
            this.drawDialogLines(graphics, this.winDialog4[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
         } else {
            this.drawDialogLines(graphics, this.loseDialog4[this.dialogIndex], 30, this.dialogY[this.level][this.dialogIndex] - 35);
         }
      }

   }

   /**
    * Left soft key, ignored until animTimer is above 15.
    */
   public void leftSoftKey() {
      if(this.animTimer > 15) {
         switch(this.state) {
         case 0:
            // The skill panel opens only on this device's own turn: playerTurn must equal
            // app.blackTurn, which mode 2 flips after every move and mode 1 keeps fixed, so each
            // device acts on alternate turns.
            if(this.playerTurn == this.app.blackTurn) {
               this.setState((byte)3);
            }
            return;
         case 1:
            this.handleMenuSelect();
            return;
         case 5:
         case 11:
            this.handleConfirm();
            return;
         // Cases 6 and 7 leave the switch and reach setState(0) below; 6 also clears openThrees so
         // the next frame's win check does not raise the 3-3 notice again.
         case 6:
            this.openThrees = 0;
            break;
         case 7:
            break;
         case 8:
            this.advanceIntroDialog();
            return;
         case 9:
            this.advanceDialog();
            return;
         // From the disconnect notice the scene goes to state 14, which releases it.
         case 16:
            this.setState((byte)14);
            return;
         case 100:
            this.app.enterLoading();
            this.releaseResources(0);
            return;
         default:
            return;
         }

         this.setState((byte)0);
      }

   }

   /**
    * Right soft key, ignored until animTimer is above 15; it opens or closes the menu and backs
    * out of panels.
    */
   public void rightSoftKey() {
      if(this.animTimer > 15) {
         switch(this.state) {
         case 0:
            this.stopMusic();
            this.setState((byte)1);
            break;
         case 1:
            this.playGameMusic();
            this.setState((byte)0);
            break;
         case 3:
            this.setState((byte)0);
            break;
         case 5:
            // After a campaign win the right key does nothing, so the hero must continue with the
            // left key; after any other result it leaves the match.
            if(!this.playerTurn && this.gameMode == 0) {
               return;
            }

            this.setState((byte)14);
            break;
         case 12:
         case 13:
            this.setState((byte)1);
            break;
         case 100:
            this.setState((byte)1);
            break;
         default:
            break;
         }
      }

   }

   /**
    * In cases 0 and 4 the cursor moves if it is this device's turn in play, or whenever skillIndex
    * is 2, the block skill choosing its cell; either way it stops at 0.
    */
   public void moveLeft() {
      if(this.animTimer > 15) {
         switch(this.state) {
         case 0:
         case 4:
            if(this.playerTurn == this.app.blackTurn && this.state == 0 || 2 == this.skillIndex) {
               this.cursorX = (byte)(this.cursorX - 1);
            }

            if(this.cursorX < 0) {
               this.cursorX = 0;
            }
            break;
         // In the skill panel the selection stays within 0..2.
         case 3:
            this.skillIndex = (byte)(this.skillIndex - 1);
            if(this.skillIndex < 0) {
               this.skillIndex = 0;
            }
            break;
         default:
            break;
         }
      }

   }

   public void moveRight() {
      if(this.animTimer > 15) {
         switch(this.state) {
         case 0:
         case 4:
            // The upper bound is board[0].length - 1 = 14; both board dimensions are 15.
            if(this.playerTurn == this.app.blackTurn && this.state == 0 || 2 == this.skillIndex) {
               this.cursorX = (byte)(this.cursorX + 1);
            }

            if(this.cursorX > this.board[0].length - 1) {
               this.cursorX = (byte)(this.board[0].length - 1);
            }
            break;
         case 3:
            this.skillIndex = (byte)(this.skillIndex + 1);
            if(this.skillIndex > 2) {
               this.skillIndex = 2;
            }
            break;
         default:
            break;
         }
      }

   }

   public void moveUp() {
      if(this.animTimer > 15) {
         switch(this.state) {
         case 0:
         case 4:
            if(this.playerTurn == this.app.blackTurn && this.state == 0 || 2 == this.skillIndex) {
               this.cursorY = (byte)(this.cursorY - 1);
            }

            if(this.cursorY < 0) {
               this.cursorY = 0;
            }
            break;
         // In the menu, selectedMenu and app.menu move together; only selectedMenu is clamped
         // here.
         case 1:
            this.selectedMenu = (byte)(this.selectedMenu - 1);
            this.app.menu.move(true);
            if(this.selectedMenu < 0) {
               this.selectedMenu = 0;
            }
            break;
         // Scrolling moves scrollY by 18 px per row; the row index stays at or above 0.
         case 12:
         case 13:
            this.dialogScroll = (byte)(this.dialogScroll - 1);
            if(this.dialogScroll < 0) {
               this.dialogScroll = 0;
            }

            this.app.scrollY = -(this.dialogScroll * 18);
            break;
         default:
            break;
         }
      }

   }

   public void moveDown() {
      if(this.animTimer > 15) {
         switch(this.state) {
         case 0:
         case 4:
            if(this.playerTurn == this.app.blackTurn && this.state == 0 || 2 == this.skillIndex) {
               this.cursorY = (byte)(this.cursorY + 1);
            }

            if(this.cursorY > this.board.length - 1) {
               this.cursorY = (byte)(this.board.length - 1);
            }
            break;
         case 1:
            this.selectedMenu = (byte)(this.selectedMenu + 1);
            this.app.menu.move(false);
            if(this.selectedMenu > this.menuLabels.length - 1) {
               this.selectedMenu = (byte)(this.menuLabels.length - 1);
            }
            break;
         case 12:
            // The last row allowed is list length minus app.visibleRows: a 20-line list with 10
            // visible rows stops at 10, giving scrollY = -180.
            this.dialogScroll = (byte)(this.dialogScroll + 1);
            if(this.dialogScroll > GameUtil.helpText.length - this.app.visibleRows) {
               this.dialogScroll = (byte)(GameUtil.helpText.length - this.app.visibleRows);
            }

            this.app.scrollY = -(this.dialogScroll * 18);
            break;
         case 13:
            this.dialogScroll = (byte)(this.dialogScroll + 1);
            if(this.dialogScroll > GameUtil.aboutText.length - this.app.visibleRows) {
               this.dialogScroll = (byte)(GameUtil.aboutText.length - this.app.visibleRows);
            }

            this.app.scrollY = -(this.dialogScroll * 18);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Fire key: places a stone in play, runs menu and skill choices, and advances dialogs and
    * notices.
    */
   public void fire() {
      if(this.animTimer > 15) {
         switch(this.state) {
         case 0:
            // A stone goes only on an empty cell and only on this device's turn.
            if(this.board[this.cursorX][this.cursorY] == 0 && this.playerTurn == this.app.blackTurn) {
               if(this.playerTurn) {
                  // Side 1 is scored first: evaluatePosition returns lastScore and counts open
                  // threes; with two or more no stone is placed, and because playerTurn is still
                  // true the next frame's checkGameEnd shows the 3-3 notice.
                  this.lastScore = this.evaluatePosition(this.cursorX, this.cursorY, 1);
                  if(this.openThrees < 2) {
                     this.placePiece((byte)1, this.cursorX, this.cursorY, (byte)1, this.lastScore);
                     if(2 == this.gameMode) {
                        this.app.blackTurn = false;
                        this.menuActive = true;
                     }
                  }

                  // The move's score becomes the hero's level and picks the opponent's reaction
                  // frame against columns 1 to 4 of the difficulty row. Row 0 has 1000, 320, 200
                  // and 50, so a score of 250 gives frame 5 and log tag 3; a score below every
                  // threshold and not above 100 gives frame 3 and may play a voice.
                  this.heroSide.setLevel(this.lastScore);
                  if(this.gameMode != 1) {
                     if(this.heroSide.getLevel() >= scoreTable[this.difficulty][1]) {
                        this.playEndEffect();
                        this.opponentSide.getSecondary().setFrame(4);
                        GameUtil.log(new StringBuffer("AIscore=").append(this.lastScore).append(";1").toString());
                     } else if(this.heroSide.getLevel() >= scoreTable[this.difficulty][2]) {
                        this.playEndEffect();
                        this.opponentSide.getSecondary().setFrame(5);
                        GameUtil.log(new StringBuffer("AIscore=").append(this.lastScore).append(";2").toString());
                     } else if(this.heroSide.getLevel() >= scoreTable[this.difficulty][3]) {
                        this.opponentSide.getSecondary().setFrame(5);
                        GameUtil.log(new StringBuffer("AIscore=").append(this.lastScore).append(";3").toString());
                     } else if(this.heroSide.getLevel() >= scoreTable[this.difficulty][4]) {
                        this.opponentSide.getSecondary().setFrame(3);
                        GameUtil.log(new StringBuffer("AIscore=").append(this.lastScore).append(";4").toString());
                     } else if(this.heroSide.getLevel() > 100) {
                        this.opponentSide.getSecondary().setFrame(6);
                        GameUtil.log(new StringBuffer("AIscore=").append(this.lastScore).append(";5").toString());
                     } else {
                        this.opponentSide.getSecondary().setFrame(3);
                        this.maybePlayEffect();
                        GameUtil.log(new StringBuffer("AIscore=").append(this.lastScore).append(";6").toString());
                     }
                  }
               } else if(this.gameMode == 1 || 2 == this.gameMode) {
                  this.lastScore = this.evaluatePosition(this.cursorX, this.cursorY, 2);
                  this.openThrees = 0;
                  this.placePiece((byte)2, this.cursorX, this.cursorY, (byte)2, this.lastScore);
                  if(2 == this.gameMode) {
                     this.app.blackTurn = true;
                     this.menuActive = true;
                  }

                  this.opponentSide.setLevel(this.lastScore);
               }

               // In mode 1 each local move re-enables the skill menu before returning.
               if(this.gameMode == 1) {
                  this.menuActive = true;
                  return;
               }
            }
            return;
         case 1:
            this.handleMenuSelect();
            return;
         case 2:
            // Timeout fill: the scan runs from (14, 14) down to (1, 1), so row and column 0 are
            // never tried; setting i and j to 0 ends both loops after the first empty cell, which
            // gets a stone with score 0 for the side to move.
            for(byte i = (byte)(this.board.length - 1); i > 0; --i) {
               for(byte j = (byte)(this.board[i].length - 1); j > 0; --j) {
                  if(this.board[i][j] == 0) {
                     if(this.playerTurn) {
                        this.placePiece((byte)1, i, j, (byte)1, 0);
                     } else {
                        this.placePiece((byte)2, i, j, (byte)2, 0);
                     }

                     i = 0;
                     j = 0;
                  }
               }
            }

            this.remainingScore = this.totalScore;
            this.setState((byte)0);
            return;
         case 3:
            // One skill per turn: after a skill, menuActive stays false until a move sets it
            // again.
            if(!this.menuActive) {
               return;
            }

            // Undo costs 50, hint 60 and block 70, paid by heroSide when app.blackTurn is true and
            // by opponentSide otherwise; a failed spendMp leaves the panel open. Mode 1 announces
            // undo and hint at once with "2" and "3"; the block waits for its cell and is sent as
            // "4" from state 4.
            if(this.skillIndex == 0) {
               if(this.app.blackTurn) {
                  if(!this.heroSide.spendMp(50)) {
                     return;
                  }
               } else if(!this.opponentSide.spendMp(50)) {
                  return;
               }

               if(this.gameMode == 1 && !this.app.session.send(this.buildNetMessage("2", (byte)0, (byte)0, (byte)0, (byte)0, 0, ""))) {
                  this.setState((byte)16);
                  return;
               }
            } else if(1 == this.skillIndex) {
               if(this.app.blackTurn) {
                  if(!this.heroSide.spendMp(60)) {
                     return;
                  }
               } else if(!this.opponentSide.spendMp(60)) {
                  return;
               }

               if(this.gameMode == 1 && !this.app.session.send(this.buildNetMessage("3", (byte)0, (byte)0, (byte)0, (byte)0, 0, ""))) {
                  this.setState((byte)16);
                  return;
               }
            } else if(2 == this.skillIndex) {
               if(this.app.blackTurn) {
                  if(!this.heroSide.spendMp(70)) {
                     return;
                  }
               } else if(!this.opponentSide.spendMp(70)) {
                  return;
               }

               this.skillArmed = true;
            }

            // The timer restarts and state 4 runs the chosen skill's animation in drawSkillTarget.
            this.app.resetTimer();
            this.setState((byte)4);
            this.menuActive = false;
            return;
         case 4:
            // Block skill: fire on an empty cell records the marker; skillArmed is cleared so a
            // second press does nothing.
            if(2 == this.skillIndex) {
               if(this.board[this.cursorX][this.cursorY] == 0 && this.skillArmed) {
                  this.placeSkillMarker(this.cursorX, this.cursorY);
                  this.skillArmed = false;
                  if(this.gameMode == 1 && !this.app.session.send(this.buildNetMessage("4", (byte)0, this.cursorX, this.cursorY, (byte)0, 0, ""))) {
                     this.setState((byte)16);
                     return;
                  }
               }

               return;
            }

            // Undo and hint run on their own in state 4, so fire does nothing for them.
            if(this.skillIndex == 0) {
               return;
            }
            return;
         case 5:
         case 11:
            this.handleConfirm();
            return;
         case 6:
            this.openThrees = 0;
            break;
         case 7:
            break;
         case 8:
            this.advanceIntroDialog();
            return;
         case 9:
            this.advanceDialog();
            return;
         case 16:
            this.setState((byte)14);
            return;
         default:
            return;
         }

         this.setState((byte)0);
      }

   }

   public void starKey() {
   }

   /**
    * Turns one page of the end dialog; past the last page of winDialogN (playerTurn true) or
    * loseDialogN it resets the page and goes to the result state. loseDialog0 has two pages, so
    * the second press leaves it.
    */
   private void advanceDialog() {
      if(this.level == 0) {
         ++this.dialogIndex;
         if(this.playerTurn) {
            if(this.dialogIndex > this.winDialog0.length - 1) {
               this.dialogIndex = 0;
               this.setState((byte)5);
            }
         } else if(this.dialogIndex > this.loseDialog0.length - 1) {
            this.dialogIndex = 0;
            this.setState((byte)5);
         }
      } else if(this.level == 1) {
         ++this.dialogIndex;
         if(this.playerTurn) {
            if(this.dialogIndex > this.winDialog1.length - 1) {
               this.dialogIndex = 0;
               this.setState((byte)5);
            }
         } else if(this.dialogIndex > this.loseDialog1.length - 1) {
            this.dialogIndex = 0;
            this.setState((byte)5);
         }
      } else if(this.level == 2) {
         ++this.dialogIndex;
         if(this.playerTurn) {
            if(this.dialogIndex > this.winDialog2.length - 1) {
               this.dialogIndex = 0;
               this.setState((byte)5);
            }
         } else if(this.dialogIndex > this.loseDialog2.length - 1) {
            this.dialogIndex = 0;
            this.setState((byte)5);
         }
      } else if(this.level == 3) {
         ++this.dialogIndex;
         if(this.playerTurn) {
            if(this.dialogIndex > this.winDialog3.length - 1) {
               this.dialogIndex = 0;
               this.setState((byte)5);
            }
         } else if(this.dialogIndex > this.loseDialog3.length - 1) {
            this.dialogIndex = 0;
            this.setState((byte)5);
         }
      } else if(this.level == 4) {
         ++this.dialogIndex;
         if(this.playerTurn) {
            if(this.dialogIndex > this.winDialog4.length - 1) {
               this.dialogIndex = 0;
               this.setState((byte)5);
            }
         } else if(this.dialogIndex > this.loseDialog4.length - 1) {
            this.dialogIndex = 0;
            this.setState((byte)5);
         }
      }

   }

   /**
    * Turns one page of the intro dialog; past the last page the page resets and play begins in
    * state 0.
    */
   private void advanceIntroDialog() {
      if(this.level == 0) {
         ++this.dialogIndex;
         if(this.dialogIndex > this.introDialog0.length - 1) {
            this.dialogIndex = 0;
            this.setState((byte)0);
         }
      } else if(this.level == 1) {
         ++this.dialogIndex;
         if(this.dialogIndex > this.introDialog1.length - 1) {
            this.dialogIndex = 0;
            this.setState((byte)0);
         }
      } else if(this.level == 2) {
         ++this.dialogIndex;
         if(this.dialogIndex > this.introDialog2.length - 1) {
            this.dialogIndex = 0;
            this.setState((byte)0);
         }
      } else if(this.level == 3) {
         ++this.dialogIndex;
         if(this.dialogIndex > this.introDialog3.length - 1) {
            this.dialogIndex = 0;
            this.setState((byte)0);
         }
      } else if(this.level == 4) {
         ++this.dialogIndex;
         if(this.dialogIndex > this.introDialog4.length - 1) {
            this.dialogIndex = 0;
            this.setState((byte)0);
         }
      }

   }

   /**
    * Called on each frame of play with the latest move's score. A five (score at least 10000 with
    * no long-line flag) or 224 placed pieces ends the game: the campaign goes to the end dialog,
    * other modes straight to the result.
    */
   private void checkGameEnd(int px, int py, int score) {
      if(score >= 10000 && this.fourThreat == 0 || this.placedCount >= 224) {
         // A full board is counted as ended with playerTurn forced true, so the campaign restarts
         // the same level and the board-full image is shown.
         if(this.placedCount >= 224) {
            this.playerTurn = true;
            this.endPending = true;
            this.ended = true;
         }

         if(this.gameMode == 0) {
            this.setState((byte)9);
         } else {
            this.setState((byte)5);
         }

         // placedCount is zeroed as soon as the game ends; restartGame and reload zero it as well.
         this.placedCount = 0;
         GameUtil.log(new StringBuffer("胜利啦=").append(this.playerTurn).toString());
      }

      // The 3-3 notice applies only while side 1 is to move, which holds here because the refused
      // stone was never placed.
      if(this.openThrees >= 2 && this.playerTurn) {
         this.setState((byte)6);
         GameUtil.log("3-3 禁手!");
      }

      // A long line shows its notice; fourThreat is cleared on every call, so one flag gives one
      // notice.
      if(this.fourThreat >= 1) {
         GameUtil.log("长连不算胜");
         this.setState((byte)7);
      }

      this.fourThreat = 0;
   }

   /**
    * Drains the time pool and the hero's score: on each tick reported by app.elapsedTenths(1)
    * remainingScore drops by one, and while the pool is not negative and elapsedTime is within
    * timeLimits[level] the hero's MP drops by one too; with timeLimits[0] = 5000 the hero can lose
    * at most 5000 points.
    */
   private void updateTimers() {
      // On a change of turn app.lastTick restarts, so the new side's first tick is a full
      // interval.
      if(this.lastPlayerTurn != this.playerTurn) {
         this.app.lastTick = this.app.currentTime();
      }

      this.lastPlayerTurn = this.playerTurn;
      if(this.app.elapsedTenths(1)) {
         this.app.lastTick = this.app.currentTime();
         --this.remainingScore;
         ++this.elapsedTime;
         ++this.hintTimer;
         if(this.hintTimer % 100 == 0) {
            this.updateIdle();
         }

         if(this.remainingScore >= 0 && this.elapsedTime <= this.timeLimits[this.level]) {
            this.heroSide.setMp(this.heroSide.getMp() - 1);
         }
      }

      if(this.remainingScore <= 0) {
         this.remainingScore = 0;
      }

   }

   /**
    * Draws the three skill icons and a frame over the chosen skill at x = 63 + 39 × skillIndex
    * (63, 102, 141). If the paying side cannot afford the skill it draws the dimmed frame and a
    * shortage message and stops; otherwise it shows the skill's text, or the one-per-turn notice
    * after a skill was used.
    */
   private void drawSkillPanel(Graphics graphics) {
      this.panelX = 120;
      this.panelY = 160 - 35;
      this.app.drawDialogFrame(graphics, this.panelX, this.panelY, 100);
      GameUtil.drawRegion(graphics, this.propsIcon, this.panelX - 12 - 25 - 14, this.panelY - 50 + 2, 0, 0, 25, 22, 0);
      GameUtil.drawRegion(graphics, this.propsIcon, this.panelX - 11, this.panelY - 50, 25, 0, 22, 28, 0);
      GameUtil.drawRegion(graphics, this.propsIcon, this.panelX - 11 + 25 + 14, this.panelY - 50, 47, 0, 23, 28, 0);
      // The costs checked here, 50, 60 and 70, match the amounts fire spends for the same skill
      // index.
      if(this.skillIndex == 0) {
         if(this.app.blackTurn) {
            if(!this.heroSide.canAfford(50)) {
               GameUtil.drawRegion(graphics, this.skillPanelImage, this.panelX - 19 - 38 + this.skillIndex * 39, this.panelY - 50 - 0, 0, 36, 38, 27, 0);
               GameUtil.drawBorderString(graphics, "技能值不足", 0, 16711680, this.panelX - 20 - 25, this.panelY - 50 - 8 + 45 + 18, 0);
               return;
            }
         } else if(!this.opponentSide.canAfford(50)) {
            GameUtil.drawRegion(graphics, this.skillPanelImage, this.panelX - 19 - 38 + this.skillIndex * 39, this.panelY - 50 - 0, 0, 36, 38, 27, 0);
            GameUtil.drawBorderString(graphics, "技能值不足", 0, 16711680, this.panelX - 20 - 25, this.panelY - 50 - 8 + 45 + 18, 0);
            return;
         }
      } else if(1 == this.skillIndex) {
         if(this.app.blackTurn) {
            if(!this.heroSide.canAfford(60)) {
               GameUtil.drawRegion(graphics, this.skillPanelImage, this.panelX - 19 - 38 + this.skillIndex * 39, this.panelY - 50 - 0, 0, 36, 38, 27, 0);
               GameUtil.drawBorderString(graphics, "技能值不足", 0, 16711680, this.panelX - 20 - 25, this.panelY - 50 - 8 + 45 + 18, 0);
               return;
            }
         } else if(!this.opponentSide.canAfford(60)) {
            GameUtil.drawRegion(graphics, this.skillPanelImage, this.panelX - 19 - 38 + this.skillIndex * 39, this.panelY - 50 - 0, 0, 36, 38, 27, 0);
            GameUtil.drawBorderString(graphics, "技能值不足", 0, 16711680, this.panelX - 20 - 25, this.panelY - 50 - 8 + 45 + 18, 0);
            return;
         }
      } else if(2 == this.skillIndex) {
         if(this.app.blackTurn) {
            if(!this.heroSide.canAfford(70)) {
               GameUtil.drawRegion(graphics, this.skillPanelImage, this.panelX - 19 - 38 + this.skillIndex * 39, this.panelY - 50 - 0, 0, 36, 38, 27, 0);
               GameUtil.drawBorderString(graphics, "技能值不足", 0, 16711680, this.panelX - 20 - 25, this.panelY - 50 - 8 + 45 + 18, 0);
               return;
            }
         } else if(!this.opponentSide.canAfford(70)) {
            GameUtil.drawRegion(graphics, this.skillPanelImage, this.panelX - 19 - 38 + this.skillIndex * 39, this.panelY - 50 - 0, 0, 36, 38, 27, 0);
            GameUtil.drawBorderString(graphics, "技能值不足", 0, 16711680, this.panelX - 20 - 25, this.panelY - 50 - 8 + 45 + 18, 0);
            return;
         }
      }

      if(this.menuActive) {
         GameUtil.drawRegion(graphics, this.skillPanelImage, this.panelX - 19 - 38 + this.skillIndex * 39, this.panelY - 50 - 4, 0, 0, 38, 36, 0);
      } else {
         GameUtil.drawRegion(graphics, this.skillPanelImage, this.panelX - 19 - 38 + this.skillIndex * 39, this.panelY - 50 - 0, 0, 36, 38, 27, 0);
      }

      if(this.menuActive) {
         this.rowIndex = 0;

         while(this.rowIndex < this.menuItems[this.skillIndex].length) {
            if(this.rowIndex == 0) {
               GameUtil.drawBorderString(graphics, this.menuItems[this.skillIndex][this.rowIndex], 16711680, 16777215, this.panelX - 20 - 35, this.panelY - 50 - 8 + 45 + this.rowIndex * 20, 0);
            } else {
               GameUtil.drawBorderString(graphics, this.menuItems[this.skillIndex][this.rowIndex], 16711680, 16777215, 120, this.panelY - 50 - 8 + 45 + this.rowIndex * 20, Graphics.HCENTER | Graphics.TOP);
            }

            ++this.rowIndex;
         }
      } else {
         this.rowIndex = 0;

         while(this.rowIndex < this.menuHints.length) {
            GameUtil.drawBorderString(graphics, this.menuHints[this.rowIndex], 0, 16711680, this.panelX - 20 - 25, this.panelY - 50 - 8 + 45 + this.rowIndex * 20, 0);
            ++this.rowIndex;
         }
      }

   }

   /**
    * Runs the chosen skill each frame of state 4: undo and hint have their own methods, and the
    * block skill shows a cursor until a cell is picked, then the marker animation.
    */
   private void drawSkillTarget(Graphics graphics) {
      if(this.skillIndex == 0) {
         this.undoMove(graphics);
      } else if(1 == this.skillIndex) {
         this.updateSuggestion(graphics);
      } else if(2 == this.skillIndex) {
         // The marker animation is drawn at the last history entry, which placeSkillMarker has
         // just pushed; when it ends the cell becomes 3 on the board, play resumes and skillIndex
         // returns to 0.
         if(this.skillPending) {
            this.blockSprite.drawAt(graphics, this.originX + 29 - 10 + 4 + this.moveXs[this.moveCount - 1] * 13 + 7, this.originY + 46 + 5 + this.moveYs[this.moveCount - 1] * 13);
            this.blockSprite.nextFrame();
            if(this.blockSprite.isDone()) {
               this.skillPending = false;
               this.board[this.skillX][this.skillY] = 3;
               this.setState((byte)0);
               this.playLevelEffect();
               this.suggestionReady = false;
               this.skillIndex = 0;
            }
         } else {
            this.drawCursor(graphics, this.cursorX, this.cursorY);
         }
      }

   }

   /**
    * Centres selectBlockImage on the cell using the image's own width and height.
    */
   private void drawCursor(Graphics graphics, byte px, byte py) {
      GameUtil.drawImage(graphics, this.selectBlockImage, this.originX + 29 - this.selectBlockImage.getWidth() / 2 + px * 13, this.originY + 46 - this.selectBlockImage.getHeight() / 2 + py * 13, 0);
   }

   /**
    * Top bar: coloured stripes, then four regions of headImage, the right-hand pair drawn with
    * transform argument 1 at the right edge.
    */
   private void drawTopBar(Graphics graphics) {
      graphics.setColor(7667712);
      graphics.fillRect(this.originX, this.originY, 240, 24);
      graphics.setColor(11272192);
      graphics.fillRect(this.originX, this.originY + 16, 240, 3);
      graphics.setColor(4658176);
      graphics.fillRect(this.originX, this.originY + 21, 240, 1);
      graphics.setColor(0);
      graphics.fillRect(this.originX, this.originY + 22, 240, 2);
      GameUtil.drawRegion(graphics, this.headImage, this.originX + 2, this.originY, 0, 23, 22, 24, 0);
      GameUtil.drawRegion(graphics, this.headImage, this.originX + 240 - 1 - 24 + 1, this.originY, 0, 23, 22, 24, 1);
      GameUtil.drawRegion(graphics, this.headImage, this.originX + 2 + 21, this.originY, 0, 0, 53, 23, 0);
      GameUtil.drawRegion(graphics, this.headImage, this.originX + 240 - 1 - 21 + 1 - 53, this.originY, 0, 0, 53, 23, 1);
   }

   /**
    * Full-width bar telling this device to wait for the peer's move; drawPanelFrames slides it in
    * from the left.
    */
   public void drawWaitingBar(Graphics graphics, int px, int py) {
      graphics.setColor(16642780);
      graphics.fillRect(px, py, 240, 22);
      graphics.setColor(7667712);
      graphics.fillRect(px, py + 1, 240, 20);
      GameUtil.drawBorderString(graphics, "等待对手下子", 0, 16777215, px + 120, py + 2, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Draws the bottom panels: the blinking turn marker, the waiting bar, health bars, portraits
    * with random idle animations, expression sprites and the score or head display.
    */
   private void drawPanelFrames(Graphics graphics) {
      ++this.frameCount;
      // The piece icon of the side to move disappears on every 20th frame; the other icon stays
      // steady.
      if(this.playerTurn) {
         if(this.frameCount % 20 != 0) {
            GameUtil.drawImage(graphics, this.pieceImages[0], 51, 276, 0);
         }

         GameUtil.drawImage(graphics, this.pieceImages[1], 177, 277, 0);
      } else {
         GameUtil.drawImage(graphics, this.pieceImages[0], 51, 276, 0);
         if(this.frameCount % 20 != 0) {
            GameUtil.drawImage(graphics, this.pieceImages[1], 177, 277, 0);
         }
      }

      if(this.gameMode == 1) {
         // slideOffset follows s = 2s + 1 (1, 3, 7, 15, 31, 63, 127, 255) and is capped at 240, so
         // the waiting bar slides fully in over eight frames.
         this.slideOffset = this.slideOffset + (this.slideOffset + 1);
         if(this.slideOffset >= 240) {
            this.slideOffset = 240;
         }

         // The waiting bar appears only when it is not this device's turn.
         if(this.playerTurn) {
            if(!this.app.blackTurn) {
               this.drawWaitingBar(graphics, -240 + this.slideOffset, 239);
            }
         } else if(this.app.blackTurn) {
            this.drawWaitingBar(graphics, -240 + this.slideOffset, 239);
         }
      }

      // The added and subtracted 37 cancel, leaving displayHp × 1000 / (maxHp × 1000 / 37); for
      // maxHp 100 the divisor is 2702, so displayHp 50 gives an 18 px bar.
      this.heroBar = 37 + (this.heroSide.getDisplayHp() * 1000 / (this.heroSide.getMaxHp() * 1000 / 37) - 37);
      this.opponentBar = 37 + (this.opponentSide.getDisplayHp() * 1000 / (this.opponentSide.getMaxHp() * 1000 / 37) - 37);
      this.drawScoreBar(graphics, 71, 274, this.heroBar, 0);
      this.drawScoreBar(graphics, 134 + (37 - this.opponentBar), 274, this.opponentBar, 1);
      // An idle animation starts for the hero when GameUtil.random(70) returns 0, and for the
      // opponent when it returns 1; each runs until its sprite reports done.
      if(GameUtil.random(70) == 0) {
         this.heroBarAnim = true;
      }

      if(this.heroBarAnim) {
         if(this.heroSide.getPrimary().isDone()) {
            this.heroBarAnim = false;
         }

         this.heroSide.getPrimary().nextFrame();
      }

      this.heroSide.getPrimary().draw(graphics);
      if(GameUtil.random(70) == 1) {
         this.opponentBarAnim = true;
      }

      if(this.opponentBarAnim) {
         if(this.opponentSide.getPrimary().isDone()) {
            this.opponentBarAnim = false;
         }

         this.opponentSide.getPrimary().nextFrame();
      }

      this.opponentSide.getPrimary().draw(graphics);
      // Expression sprites play after a move: the opponent's while aiMoveReady is set, the hero's
      // while aiTurnPending is set, each flag cleared when its sprite is done.
      if(this.aiMoveReady) {
         this.opponentSide.getSecondary().draw(graphics);
         if(!this.opponentSide.getSecondary().isDone()) {
            this.opponentSide.getSecondary().nextFrame();
         } else {
            this.aiMoveReady = false;
         }
      }

      if(this.aiTurnPending) {
         this.heroSide.getSecondary().draw(graphics);
         if(!this.heroSide.getSecondary().isDone()) {
            this.heroSide.getSecondary().nextFrame();
         } else {
            this.aiTurnPending = false;
         }
      }

      // The campaign shows the hero's score at the top; other modes draw the head display instead.
      if(this.gameMode == 0) {
         this.app.drawNumber(graphics, this.numberImage, this.heroSide.getMp(), 120, 5, 11);
      } else {
         this.app.drawHead(graphics);
      }

   }

   /**
    * Draws a 37 × 12 px bar with a 12-row gradient. For dir 1 the caller passes x = 134 + (37 -
    * barLen) and the background is shifted back by the same amount, so the background always
    * starts at 134 and the fill grows from the right.
    */
   private void drawScoreBar(Graphics graphics, int px, int py, int barLen, int dir) {
      graphics.setColor(9731419);
      if(dir == 0) {
         graphics.fillRect(px, py, 37, 12);
      } else {
         graphics.fillRect(px - (37 - barLen), py, 37, 12);
      }

      graphics.setColor(11378414);
      graphics.fillRect(px, py, barLen, 1);
      graphics.setColor(10797305);
      graphics.fillRect(px, py + 1, barLen, 2);
      graphics.setColor(9091071);
      graphics.fillRect(px, py + 3, barLen, 2);
      graphics.setColor(6714356);
      graphics.fillRect(px, py + 5, barLen, 1);
      graphics.setColor(2837481);
      graphics.fillRect(px, py + 6, barLen, 1);
      graphics.setColor(279784);
      graphics.fillRect(px, py + 7, barLen, 3);
      graphics.setColor(1270252);
      graphics.fillRect(px, py + 10, barLen, 1);
      graphics.setColor(4023527);
      graphics.fillRect(px, py + 11, barLen, 1);
   }

   private void drawBottomBar(Graphics graphics) {
      graphics.setColor(7667712);
      graphics.fillRect(1, 306, 238, 14);
      graphics.setColor(11272192);
      graphics.fillRect(1, 313, 238, 3);
      graphics.setColor(4658176);
      graphics.fillRect(1, 318, 238, 1);
      graphics.setColor(0);
      graphics.fillRect(1, 319, 238, 1);
   }

   private void drawNames(Graphics graphics) {
      // The left panel, then the right panel from the same image region with transform argument 1,
      // then the 11 px divider between them; names are written at x 70 and 135.
      GameUtil.drawRegion(graphics, this.layoutImage, 1, 264, 0, 0, 114, 45, 0);
      GameUtil.drawRegion(graphics, this.layoutImage, 126, 264, 0, 0, 114, 45, 1);
      GameUtil.drawRegion(graphics, this.layoutImage, 115, 279, 114, 0, 11, 26, 0);
      GameUtil.drawBorderString(graphics, this.heroSide.getName(), 0, 16777215, 70, 287, 0);
      GameUtil.drawBorderString(graphics, this.opponentSide.getName(), 0, 16777215, 135, 287, 0);
   }

   /**
    * The six tiles span 120 - 3w to 120 + 3w for tile width w, so the bar is centred. With w = 10,
    * totalScore 5000 and remainingScore 2500: 5000000 / 60 = 83333, and 2500000 / 83333 = 30 px,
    * half the bar.
    */
   private void drawTimeBar(Graphics graphics) {
      this.timeBarX = 120 - this.timeBarImage.getWidth() - this.timeBarImage.getWidth() * 2;
      this.timeBarY = 309;
      this.timeBarFill = this.remainingScore * 1000 / (this.totalScore * 1000 / (this.timeBarImage.getWidth() * 6));
      graphics.setColor(7291172);
      graphics.fillRect(this.timeBarX, this.timeBarY, this.timeBarImage.getWidth() * 6, 8);
      graphics.setColor(15173192);
      graphics.fillRect(this.timeBarX, this.timeBarY, this.timeBarFill, 8);

      byte i;
      for(i = 0; i < 6; i = (byte)(i + 1)) {
         GameUtil.drawImage(graphics, this.timeBarImage, this.timeBarX + i * this.timeBarImage.getWidth(), this.timeBarY, 0);
      }

   }

   /**
    * Clears the whole 240 × 320 screen to black before drawing the board sprite.
    */
   private void drawBackground(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      this.boardSprite.draw(graphics);
   }

   /**
    * The cursor uses frame 0 over an empty cell and frame 1 over any other value; the frame is set
    * only when the cell value changes, so the animation is not restarted every frame.
    */
   private void updateSuggestionCursor(Graphics graphics, int px, int py) {
      if(this.lastCellValue != this.board[this.cursorX][this.cursorY]) {
         this.cursorSprite.setFrame(this.board[this.cursorX][this.cursorY] == 0? 0 : 1);
      }

      this.lastCellValue = (byte)this.board[this.cursorX][this.cursorY];
      this.cursorSprite.drawAt(graphics, this.originX + 29 + 7 - 6 + px * 13, this.originY + 6 + 46 - 6 + py * 13);
      this.cursorSprite.nextFrame();
   }

   /**
    * Replays the history each frame: types 1 to 8 draw pieceImages[type - 1] and type 9 draws
    * blockImage, each 6 px up and left of the cell point; undone entries (type 0) are skipped.
    */
   private void drawPieces(Graphics graphics) {
      for(this.drawIndex = 0; this.drawIndex < this.moveCount; ++this.drawIndex) {
         if(this.moveTypes[this.drawIndex] > 0 && 10 > this.moveTypes[this.drawIndex]) {
            if(this.moveTypes[this.drawIndex] == 9) {
               GameUtil.drawImage(graphics, this.blockImage, this.originX + 29 - 6 + this.moveXs[this.drawIndex] * 13, this.originY + 46 - 6 + this.moveYs[this.drawIndex] * 13, 0);
            } else {
               GameUtil.drawImage(graphics, this.pieceImages[this.moveTypes[this.drawIndex] - 1], this.originX + 29 - 6 + this.moveXs[this.drawIndex] * 13, this.originY + 46 - 6 + this.moveYs[this.drawIndex] * 13, 0);
            }
         }
      }

      // In play the tip sprite marks the most recent history entry.
      if(this.moveCount - 1 >= 0 && this.state == 0) {
         this.tipSprite.drawAt(graphics, this.originX + 29 - 6 + this.moveXs[this.moveCount - 1] * 13 + 4, this.originY + 46 - 6 + this.moveYs[this.moveCount - 1] * 13 + 7);
         this.tipSprite.nextFrame();
      }

   }

   private void drawCenteredText(Graphics graphics, String text) {
      graphics.setColor(16711680);
      graphics.drawString(text, 120, 160, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * The hint arrow stays until placePiece clears showSuggestion or its cell is filled.
    */
   public void drawSuggestion(Graphics graphics) {
      if(this.showSuggestion && this.board[this.suggestedMove[0]][this.suggestedMove[1]] == 0) {
         this.arrowSprite.drawAt(graphics, this.originX + 29 + this.suggestedMove[0] * 13, this.originY + 46 + this.suggestedMove[1] * 13);
         this.arrowSprite.nextFrame();
      }

   }

   /**
    * Places a stone: writes board and the history, widens the search box, sends the move in mode
    * 1, then hands the turn over. The sends come before the turn flip, so a failed send leaves the
    * turn unchanged and moves to state 16.
    */
   private void placePiece(byte player, byte px, byte py, byte type, int score) {
      this.board[px][py] = player;
      this.moveXs[this.moveCount] = px;
      this.moveYs[this.moveCount] = py;
      this.moveTypes[this.moveCount] = type;
      ++this.moveCount;
      // The box grows to two cells past the new stone; a first stone at (7, 7) with the box still
      // at 0 sets maxCol and maxRow to 9.
      if(px + 1 >= this.maxCol) {
         this.maxCol = (byte)(px + 2);
      }

      if(px - 1 <= this.minCol) {
         this.minCol = (byte)(px - 2);
      }

      if(py + 1 >= this.maxRow) {
         this.maxRow = (byte)(py + 2);
      }

      if(py - 1 <= this.minRow) {
         this.minRow = (byte)(py - 2);
      }

      // The box is then clamped to 0..14 so the scans stay on the board.
      if(this.maxCol > 14) {
         this.maxCol = 14;
      }

      if(this.minCol < 0) {
         this.minCol = 0;
      }

      if(this.maxRow > 14) {
         this.maxRow = 14;
      }

      if(this.minRow < 0) {
         this.minRow = 0;
      }

      if(this.gameMode == 1) {
         // A winning move also carries lineDirection, targetX and targetY in the extra field, so
         // the peer can highlight the same line.
         if(score >= 10000) {
            if(!this.app.session.send(this.buildNetMessage("1", player, px, py, type, score, new StringBuffer().append(this.lineDirection).append(";").append(this.targetX).append(";").append(this.targetY).toString()))) {
               this.setState((byte)16);
               return;
            }
         } else if(!this.app.session.send(this.buildNetMessage("1", player, px, py, type, score, ""))) {
            this.setState((byte)16);
            return;
         }
      }

      // Placing a stone hands over the turn, restarts the waiting-bar slide and hides the hint
      // arrow.
      this.playerTurn = !this.playerTurn;
      ++this.placedCount;
      System.out.println(new StringBuffer("ChessCount=").append(this.placedCount).toString());
      this.slideOffset = 0;
      this.showSuggestion = false;
   }

   /**
    * Joins the fields with ";" after the type: buildNetMessage("1", 1, 7, 8, 1, 320, "") gives
    * "1;1;7;8;1;320;".
    */
   public String buildNetMessage(String type, byte p1, byte p2, byte p3, byte p4, int score, String extra) {
      return new StringBuffer(String.valueOf(type)).append(";").append(p1).append(";").append(p2).append(";").append(p3).append(";").append(p4).append(";").append(score).append(";").append(extra).toString();
   }

   /**
    * Parses one message of the form type;player;x;y;pieceType;score;extra and acts on its type;
    * any value that does not parse is logged and the message is dropped.
    */
   public void handleNetMessage(String message) {
      String[] parts = GameUtil.split(message, ";");
      if(parts == null || parts.length == 0) {
         return;
      }

      try {
         int type = Integer.parseInt(parts[0]);
         switch(type) {
         case 1:
            if(parts.length < 6) {
               return;
            }

            int rawPlayer = Integer.parseInt(parts[1]);
            int rawX = Integer.parseInt(parts[2]);
            int rawY = Integer.parseInt(parts[3]);
            int rawType = Integer.parseInt(parts[4]);
            // A move is accepted only for player 1 or 2, a cell on the board and a piece type 1 to
            // 8.
            if(rawPlayer != 1 && rawPlayer != 2 || !this.isCell(rawX, rawY) || rawType < 1 || rawType > this.pieceImages.length) {
               return;
            }

            byte player = (byte)rawPlayer;
            byte cellX = (byte)rawX;
            byte cellY = (byte)rawY;
            byte pieceType = (byte)rawType;
            int moveScore = Integer.parseInt(parts[5]);
            // Occupied cells are ignored, which includes the copy of each received move that
            // placePiece sends back to the peer, since the peer's cell is already filled.
            if(this.board[cellX][cellY] == 0) {
               this.lastScore = moveScore;
               this.placePiece(player, cellX, cellY, pieceType, moveScore);
               // After the move is placed, playerTurn true means side 2 just moved, so the
               // opponent's expression plays; otherwise the hero's plays, both chosen by the same
               // score thresholds as local moves.
               if(this.playerTurn) {
                  this.aiMoveReady = true;
                  this.aiTurnPending = false;
                  if(this.lastScore >= scoreTable[this.difficulty][1]) {
                     this.opponentSide.getSecondary().setFrame(4);
                  } else if(this.lastScore >= scoreTable[this.difficulty][2]) {
                     this.opponentSide.getSecondary().setFrame(5);
                  } else if(this.lastScore >= scoreTable[this.difficulty][3]) {
                     this.opponentSide.getSecondary().setFrame(5);
                  } else if(this.lastScore >= scoreTable[this.difficulty][4]) {
                     this.opponentSide.getSecondary().setFrame(3);
                  } else if(this.lastScore > 100) {
                     this.opponentSide.getSecondary().setFrame(6);
                  } else {
                     this.opponentSide.getSecondary().setFrame(3);
                  }
               } else {
                  this.aiTurnPending = true;
                  this.aiMoveReady = false;
                  if(this.lastScore >= scoreTable[this.difficulty][1]) {
                     this.heroSide.getSecondary().setFrame(0);
                  } else if(this.lastScore >= scoreTable[this.difficulty][2]) {
                     this.heroSide.getSecondary().setFrame(1);
                  } else if(this.lastScore >= scoreTable[this.difficulty][3]) {
                     this.heroSide.getSecondary().setFrame(1);
                  } else if(this.lastScore >= scoreTable[this.difficulty][4]) {
                     this.heroSide.getSecondary().setFrame(1);
                  } else if(this.lastScore > 100) {
                     this.heroSide.getSecondary().setFrame(3);
                  } else {
                     this.heroSide.getSecondary().setFrame(2);
                  }
               }

               // For a winning move the line data is kept only if all five cells lie on the board,
               // as checked by lineInBoard.
               if(moveScore >= 10000 && parts.length >= 9) {
                  int dir = Integer.parseInt(parts[6]);
                  int lineX = Integer.parseInt(parts[7]);
                  int lineY = Integer.parseInt(parts[8]);
                  if(this.lineInBoard(dir, lineX, lineY)) {
                     this.lineDirection = dir;
                     this.targetX = lineX;
                     this.targetY = lineY;
                  }
               }

               GameUtil.log(new StringBuffer("AIscore==").append(this.lastScore).append(";me=").append(player).toString());
            }
            break;
         case 2:
            // The peer used undo: with app.blackTurn true this device is side 1, so the cost goes
            // to opponentSide; the same undo animation then runs here in state 4.
            if(this.app.blackTurn) {
               if(!this.opponentSide.spendMp(50)) {
                  return;
               }
            } else if(!this.heroSide.spendMp(50)) {
               return;
            }

            this.skillIndex = 0;
            this.app.resetTimer();
            this.setState((byte)4);
            break;
         case 3:
            if(this.app.blackTurn) {
               if(!this.opponentSide.spendMp(60)) {
                  return;
               }
            } else if(!this.heroSide.spendMp(60)) {
               return;
            }

            this.skillIndex = 1;
            this.app.resetTimer();
            this.setState((byte)4);
            break;
         case 4:
            // The peer's block skill arrives with its cell in parts[2] and parts[3], as fire sends
            // it; the marker is placed after the state change so its animation runs.
            if(parts.length < 4) {
               return;
            }

            int markX = Integer.parseInt(parts[2]);
            int markY = Integer.parseInt(parts[3]);
            if(!this.isCell(markX, markY)) {
               return;
            }

            if(this.app.blackTurn) {
               if(!this.opponentSide.spendMp(70)) {
                  return;
               }
            } else if(!this.heroSide.spendMp(70)) {
               return;
            }

            this.skillIndex = 2;
            this.app.resetTimer();
            this.setState((byte)4);
            this.placeSkillMarker((byte)markX, (byte)markY);
            break;
         // "8" is a rematch request: the board restarts and the prompt in state 11 asks the player
         // to accept.
         case 8:
            this.restartGame();
            this.setState((byte)11);
            break;
         // "9" accepts this side's request: restart, play, and reply "10" so the peer starts too.
         case 9:
            this.restartGame();
            this.setState((byte)0);
            if(!this.app.session.send(this.buildNetMessage("10", (byte)0, (byte)0, (byte)0, (byte)0, 0, ""))) {
               this.setState((byte)16);
               return;
            }
            break;
         case 10:
            this.setState((byte)0);
            break;
         // "11" is the start request from state 15: reply "12" and start; "12" starts play on the
         // requesting side.
         case 11:
            if(!this.app.session.send(this.buildNetMessage("12", (byte)0, (byte)0, (byte)0, (byte)0, 0, ""))) {
               this.setState((byte)16);
               return;
            }

            this.setState((byte)0);
            this.app.resetTimer();
            break;
         case 12:
            this.setState((byte)0);
            this.app.resetTimer();
            break;
         // The "404" messages sent every tenth frame are only logged on receipt.
         case 404:
            GameUtil.log("在线良好");
            break;
         // "800" means the peer left, so this side shows the disconnect notice.
         case 800:
            this.setState((byte)16);
            break;
         default:
            break;
         }
      } catch (NumberFormatException e) {
         GameUtil.log(new StringBuffer("msg=").append(message).toString());
      }

   }

   /**
    * True only for a cell inside the board, and false while board is null.
    */
   private boolean isCell(int x, int y) {
      return this.board != null && x >= 0 && x < this.board.length && y >= 0 && y < this.board[x].length;
   }

   /**
    * Checks that a five-cell line from (x, y) fits the board. Steps are (1, 0) for dir 0, (1, 1)
    * for 1, (0, 1) for 2 and (1, -1) for 3, so dir 3 from (2, 10) ends at (6, 6).
    */
   private boolean lineInBoard(int dir, int x, int y) {
      if(dir < 0 || dir > 3) {
         return false;
      }

      int dx = dir == 2 ? 0 : 1;
      int dy = dir == 0 ? 0 : (dir == 3 ? -1 : 1);
      return this.isCell(x, y) && this.isCell(x + dx * 4, y + dy * 4);
   }

   private int randomRoll(int low, int high) {
      return 0;
   }

   /**
    * Changes state and runs the side effects tied to entering it.
    */
   private void setState(byte newState) {
      this.state = newState;
      this.transitioning = false;
      // Entering state 5 starts the five-second line highlight from a fresh timer.
      if(5 == this.state) {
         this.transitioning = true;
         this.app.resetTimer();
      }

      // A campaign game won by the hero (playerTurn false) raises level up to 5 and stores the
      // level and the hero's MP in GameUtil; reload later saves them with saveProgress.
      if(5 == this.state && this.gameMode == 0) {
         if(!this.playerTurn) {
            if(this.level < 5) {
               ++this.level;
            }

            GameUtil.levelIndex = this.level;
            GameUtil.baseScore = this.heroSide.getMp();
         }
      } else if(12 != this.state && 13 != this.state) {
         if(14 != this.state && 1 == this.state) {
            this.app.menu.setItems(GameUtil.listItems);
         }
      } else {
         this.dialogScroll = 0;
         this.app.scrollY = 0;
      }

   }

   /**
    * Undo skill, called once per frame in state 4.
    */
   public void undoMove(Graphics graphics) {
      // A removal begins whenever undoSprite is on frame 0: moveCount steps back, the popped
      // entry's cell becomes the animation spot, and placedCount drops, with both counters kept at
      // or above 0.
      if(this.undoSprite.frame == 0) {
         --this.moveCount;
         if(this.moveCount < 0) {
            this.moveCount = 0;
         }

         this.undoX = this.moveXs[this.moveCount];
         this.undoY = this.moveYs[this.moveCount];
         --this.placedCount;
         if(this.placedCount < 0) {
            this.placedCount = 0;
         }
      }

      this.undoSprite.drawAt(graphics, this.originX + 29 - 9 + this.undoX * 13, this.originY + 46 + 9 + this.undoY * 13);
      this.undoSprite.nextFrame();
      // When the animation completes the popped history slot and its board cell are cleared and
      // undoCount rises.
      if(this.undoSprite.isDone()) {
         this.moveTypes[this.moveCount] = 0;
         this.board[this.moveXs[this.moveCount]][this.moveYs[this.moveCount]] = 0;
         this.moveXs[this.moveCount] = 0;
         this.moveYs[this.moveCount] = 0;
         ++this.undoCount;
      }

      // Two completed passes end the skill, so one use takes back the last two history entries,
      // one move from each side when the sides alternated.
      if(this.undoCount >= 2) {
         this.setState((byte)0);
         this.undoCount = 0;
         this.playLevelEffect();
      }

   }

   /**
    * Starts the block skill on an empty cell: the marker goes into the history as type 9 while its
    * board cell stays 0 until the animation ends, placedCount counts it toward a full board, and
    * the board flash starts.
    */
   private void placeSkillMarker(byte cellX, byte cellY) {
      if(this.board[cellX][cellY] == 0) {
         this.skillX = cellX;
         this.skillY = cellY;
         this.moveXs[this.moveCount] = cellX;
         this.moveYs[this.moveCount] = cellY;
         this.moveTypes[this.moveCount] = 9;
         ++this.moveCount;
         this.skillPending = true;
         this.suggestionReady = true;
         this.flashIndex = 0;
         ++this.placedCount;
      }

   }

   /**
    * In the first frame it finds the best cell inside the box for the side to move. Later frames
    * play the hint animation and then keep the arrow showing.
    */
   public void updateSuggestion(Graphics graphics) {
      if(!this.suggestionReady) {
         byte bestCx = 0;
         byte bestCy = 0;
         // The hint is computed for the side to move, so in mode 2 it serves whichever player
         // pressed it.
         int side = this.playerTurn ? 1 : 2;

         for(this.drawIndex = 0; this.drawIndex < 2; ++this.drawIndex) {
            this.boardScores[this.drawIndex] = 0;
            this.boardCounts[this.drawIndex] = 0;
            this.boardExtras[this.drawIndex] = 0;
         }

         this.suggestedMove[0] = 0;
         this.suggestedMove[1] = 0;
         int bestVal = 0;

         for(byte cellX = this.minCol; cellX < this.maxCol + 1; ++cellX) {
            for(byte cellY = this.minRow; cellY < this.maxRow + 1; ++cellY) {
               if(this.board[cellX][cellY] == 0) {
                  int val = this.evaluatePosition(cellX, cellY, side);
                  // For side 1, cells whose evaluation finds two or more open threes are skipped,
                  // so the hint never suggests a 3-3 move; a cell scoring at least the current
                  // best can take its place.
                  if(bestVal <= val && (side == 2 || this.openThrees < 2) && (bestVal < val || this.randomRoll(0, 10) < 5)) {
                     bestVal = val;
                     bestCx = cellX;
                     bestCy = cellY;
                  }
               }
            }
         }

         this.suggestedMove[0] = bestCx;
         this.suggestedMove[1] = bestCy;
         this.suggestionReady = true;
         this.flashIndex = 0;
      } else {
         GameUtil.log(new StringBuffer("tempTips[0]=").append(this.suggestedMove[0]).append(";tempTips[1]=").append(this.suggestedMove[1]).toString());
         // The hint animation is drawn 9 px left of and 9 px below the cell point; when it ends
         // play resumes and the arrow stays up.
         this.hintSprite.drawAt(graphics, this.originX + 29 - 9 + this.suggestedMove[0] * 13, this.originY + 46 + 9 + this.suggestedMove[1] * 13);
         this.hintSprite.nextFrame();
         if(this.hintSprite.isDone()) {
            this.setState((byte)0);
            this.playLevelEffect();
            this.showSuggestion = true;
            this.suggestionReady = false;
            this.flashIndex = 0;
         }
      }

   }

   /**
    * While suggestionReady is set, draws one flash colour per frame for five frames; flashIndex
    * keeps counting after that but draws nothing.
    */
   private void flashBoard(Graphics graphics) {
      if(this.suggestionReady) {
         if(this.flashIndex < this.flashColors.length - 1) {
            this.drawBoardFlash(graphics, this.flashColors[this.flashIndex]);
         }

         ++this.flashIndex;
      }

   }

   /**
    * Fills a 214 px square behind the board, then draws its 184 px border (14 × 13 + 2) and 14 ×
    * 14 grid squares of 11 px, each one pixel inside its 13 px cell.
    */
   private void drawBoardFlash(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(this.originX + 29 - 15, this.originY + 46 - 16, 214, 214);
      graphics.setColor(13421772);
      graphics.drawRect(this.originX + 29 - 1, this.originY + 46 - 1, 184, 184);

      for(byte i = 0; i < this.board.length - 1; ++i) {
         for(byte j = 0; j < this.board[i].length - 1; ++j) {
            graphics.drawRect(this.originX + 29 + 1 + j * 13, this.originY + 46 + 1 + i * 13, 11, 11);
         }
      }

   }

   /**
    * Empties the board and the history slots; the slot index 15x + y runs from 0 to 224 and covers
    * all 225 slots.
    */
   private void clearBoard() {
      for(int x = 0; x < this.board.length; ++x) {
         for(int y = 0; y < this.board[x].length; ++y) {
            this.board[x][y] = 0;
            this.moveXs[this.board.length * x + y] = 0;
            this.moveYs[this.board.length * x + y] = 0;
            this.moveTypes[this.board.length * x + y] = 0;
         }
      }

   }

   /**
    * Starts the same game again: state 0 first, then an empty board, full health, a refilled time
    * pool, side 1 to move and the cursor at the centre.
    */
   private void restartGame() {
      this.setState((byte)0);
      this.clearBoard();
      this.heroSide.resetHp();
      this.ended = false;
      this.opponentSide.resetHp();
      // In the campaign the opponent's MP is refilled and the hero's score is reset to the saved
      // base score plus the opponent's max MP, as when the level was first loaded.
      if(this.gameMode == 0) {
         this.opponentSide.setMp(this.opponentSide.getMaxMp());
         this.heroSide.setMp(GameUtil.baseScore + this.opponentSide.getMaxMp());
      }

      this.totalScore = this.opponentSide.getMaxMp();
      this.remainingScore = this.totalScore;
      this.elapsedTime = 0;
      this.playerTurn = true;
      this.moveCount = 0;
      this.lastScore = 0;
      this.cursorX = 7;
      this.cursorY = 7;
      GameUtil.log("重新玩该局");
      this.menuActive = true;
      // Mode 2 gives the first move back to the player on side 1.
      if(2 == this.gameMode) {
         this.app.blackTurn = true;
      }

      this.playGameMusic();
      this.placedCount = 0;
   }

   /**
    * Rebuilds the scene for the current campaign level without reloading the shared assets: saves
    * progress, swaps in the level's opponent portrait, name and pool, resets both sides and opens
    * the intro dialog.
    */
   public void reload() {
      this.placedCount = 0;
      this.elapsedTime = 0;
      this.app.setProgress(3);
      this.clearBoard();
      this.app.setProgress(40);
      this.opponentSide.clearPrimary();
      GameUtil.saveProgress();
      // The opponent portrait is hero0 plus level + 1, so level 1 uses hero02.
      this.opponentSide.setPrimary(new StringBuffer("/g/face/hero0").append(this.level + 1).append(".sprite").toString(), new StringBuffer("/g/face/hero0").append(this.level + 1).append(".png").toString());
      this.app.setProgress(80);
      this.opponentSide.resetHp();
      this.opponentSide.setMp(this.opponentSide.getMaxMp());
      this.opponentSide.getPrimary().setPosition(this.originX + 240 - 50, this.originY + 320 - 14);
      this.opponentSide.getPrimary().setFrame(1);
      // The level's time limit overwrites the opponent's score pool and its maximum.
      this.opponentSide.setMp(this.timeLimits[this.level]);
      this.opponentSide.setMaxMp(this.timeLimits[this.level]);
      this.opponentSide.setName(GameUtil.playerNames[this.level]);
      // Same mapping as the constructor: levels 0 and 1 keep their number and anything higher uses
      // pattern type 2.
      this.patternType = this.level > 1 ? 2 : this.level;
      this.heroSide.resetHp();
      // The hero's score is the saved base score plus the new opponent's pool.
      this.heroSide.setMp(GameUtil.baseScore + this.opponentSide.getMaxMp());
      this.totalScore = this.opponentSide.getMaxMp();
      this.remainingScore = this.totalScore;
      this.playGameMusic();
      this.setState((byte)8);
      this.app.setProgress(100);
      this.playerTurn = true;
      this.moveCount = 0;
      this.lastScore = 0;
      this.cursorX = 7;
      this.cursorY = 7;
      this.app.loading = false;
      this.app.unloadLoading();
      GameUtil.clearCache();
   }

   /**
    * mode 0 returns to app state 5. Any other value goes to state 23 with the alternate music.
    * After this, every field used by paint() is null.
    */
   private void releaseResources(int mode) {
      this.stopMusic();
      this.menuItems = null;
      this.heroSide.release();
      this.app.setProgress(5);
      this.opponentSide.release();
      this.app.setProgress(15);
      this.heroSide = null;
      this.opponentSide = null;
      this.app.fontImage = null;
      this.app.setProgress(30);
      this.numberImage = null;
      this.resultImage = null;
      this.blockImage = null;

      // Each image slot is cleared before the array itself is dropped.
      for(this.drawIndex = 0; this.drawIndex < this.pieceImages.length; ++this.drawIndex) {
         this.pieceImages[this.drawIndex] = null;
      }

      this.app.setProgress(35);
      this.pieceImages = null;
      this.cursorSprite.release();
      this.app.setProgress(40);
      this.selectBlockImage = null;
      this.cursorSprite = null;
      this.tipSprite.release();
      this.tipSprite = null;
      this.boardSprite.release();
      this.boardSprite = null;
      this.app.setProgress(53);
      this.undoSprite.release();
      this.undoSprite = null;
      this.app.setProgress(63);
      this.hintSprite.release();
      this.hintSprite = null;
      this.arrowSprite.release();
      this.arrowSprite = null;
      this.app.setProgress(73);
      this.blockSprite.release();
      this.blockSprite = null;
      this.app.setProgress(83);
      this.layoutImage = null;
      this.board = null;
      this.app.setProgress(93);
      this.propsIcon = null;
      this.skillPanelImage = null;
      this.timeBarImage = null;
      this.app.setProgress(100);
      GameUtil.clearCache();
      if(mode == 0) {
         this.app.setState(5);
      } else {
         this.app.setState(23);
         this.app.playMusicAlt();
      }

      // The loading flags are cleared only after the new app state is set.
      this.app.loading = false;
      this.app.unloadLoading();
   }

   /**
    * AI turn in two phases over several frames: first a scan picks the best empty cell in the
    * search box, then the stone is placed once the opponent's expression sprite reports done.
    */
   private void doAiMove() {
      if(!this.aiMoveReady) {
         // The AI always plays side 2.
         this.aiDepth = 2;

         for(this.drawIndex = 0; this.drawIndex < 2; ++this.drawIndex) {
            this.boardScores[this.drawIndex] = 0;
            this.boardCounts[this.drawIndex] = 0;
            this.boardExtras[this.drawIndex] = 0;
         }

         int val = 0;
         this.lastScore = 0;
         this.app.resetTimer();

         for(byte cellX = this.minCol; cellX < this.maxCol + 1; ++cellX) {
            for(byte cellY = this.minRow; cellY < this.maxRow + 1; ++cellY) {
               if(this.board[cellX][cellY] == 0) {
                  int val1 = this.evaluatePosition(cellX, cellY, this.aiDepth);
                  // openThrees is cleared after each scored cell, since the 3-3 rule applies only
                  // to side 1 and checkGameEnd reads this field.
                  this.openThrees = 0;
                  if(this.bestScore <= val1 && (this.bestScore < val1 || this.randomRoll(0, 10) < 5)) {
                     this.bestScore = val1;
                     this.bestX = cellX;
                     this.bestY = cellY;
                  }
               }
            }
         }

         // Scanning can set the long-line flag on any cell; it is cleared here so checkGameEnd
         // does not show the notice for a cell the AI did not take.
         if(this.fourThreat >= 1) {
            this.fourThreat = 0;
         }

         this.aiMoveReady = true;
         // The best score becomes the opponent's level, which aiReadyToMove uses to pick the
         // hero's reaction.
         this.opponentSide.setLevel(this.bestScore);
      } else if(this.aiReadyToMove()) {
         // lastScore takes the chosen score so the next frame's checkGameEnd sees an AI five.
         this.lastScore = this.bestScore;
         // aiDepth, which is 2, is the stone value; the history type is 2 and the score 0.
         this.placePiece(this.aiDepth, this.bestX, this.bestY, (byte)2, 0);
         this.bestScore = 0;
         this.aiMoveReady = false;
         this.menuActive = true;
         this.hintTimer = 0;
      }

   }

   /**
    * Returns true once the opponent's expression sprite is done, after choosing the hero's
    * reaction frame from the AI's score with the same thresholds as fire and setting aiTurnPending
    * so that reaction plays.
    */
   private boolean aiReadyToMove() {
      if(this.opponentSide.getSecondary().isDone()) {
         if(this.opponentSide.getLevel() >= scoreTable[this.difficulty][1]) {
            this.heroSide.getSecondary().setFrame(0);
            GameUtil.log(new StringBuffer("AI[comAI][1]=").append(scoreTable[this.difficulty][1]).toString());
            this.playLevelEffectAlt();
         } else if(this.opponentSide.getLevel() >= scoreTable[this.difficulty][2]) {
            GameUtil.log(new StringBuffer("AI[comAI][2]=").append(scoreTable[this.difficulty][2]).toString());
            this.playLevelEffectAlt();
            this.heroSide.getSecondary().setFrame(1);
         } else if(this.opponentSide.getLevel() >= scoreTable[this.difficulty][3]) {
            GameUtil.log(new StringBuffer("AI[comAI][3]=").append(scoreTable[this.difficulty][3]).toString());
            this.playLevelEffectAlt();
            this.heroSide.getSecondary().setFrame(1);
         } else if(this.opponentSide.getLevel() >= scoreTable[this.difficulty][4]) {
            GameUtil.log(new StringBuffer("AI[comAI][4]=").append(scoreTable[this.difficulty][4]).toString());
            this.heroSide.getSecondary().setFrame(1);
         } else if(this.opponentSide.getLevel() > 100) {
            this.heroSide.getSecondary().setFrame(3);
         } else {
            this.maybePlayEffect();
            this.heroSide.getSecondary().setFrame(2);
         }

         this.aiTurnPending = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Blinks the tip sprite over the five cells from (targetX, targetY) along lineDirection; for
    * cell (x, y) it draws at originX + 26 + 13x, originY + 46 + 13y. An empty cell on the line
    * draws at the cell before the start instead. The colour is set white when playerTurn is true
    * and red otherwise.
    */
   private void drawLineHighlight(Graphics graphics) {
      int sizeX = 13;
      int sizeY = 13;
      switch(this.lineDirection) {
      case 0:
         for(int i = 0; i < 5; ++i) {
            if(this.board[this.targetX + i][this.targetY] != 0) {
               if(this.playerTurn) {
                  graphics.setColor(255, 255, 255);
                  this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + (this.targetX + i) * sizeX + 4, this.originY + 46 - sizeY / 2 + this.targetY * sizeY - 2 + 1 + 7);
               } else {
                  graphics.setColor(255, 0, 0);
                  this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + (this.targetX + i) * sizeX + 4, this.originY + 46 - sizeY / 2 + this.targetY * sizeY - 2 + 1 + 7);
               }
            } else if(this.playerTurn) {
               graphics.setColor(255, 255, 255);
               this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + (this.targetX - 1) * sizeX + 4, this.originY + 46 - sizeY / 2 + this.targetY * sizeY - 2 + 1 + 7);
            } else {
               graphics.setColor(255, 0, 0);
               this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + (this.targetX - 1) * sizeX + 4, this.originY + 46 - sizeY / 2 + this.targetY * sizeY - 2 + 1 + 7);
            }
         }
         break;
      case 1:
         for(int i = 0; i < 5; ++i) {
            if(this.board[this.targetX + i][this.targetY + i] != 0) {
               if(this.playerTurn) {
                  graphics.setColor(255, 255, 255);
                  this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + (this.targetX + i) * sizeX + 4, this.originY + 46 - sizeY / 2 + (this.targetY + i) * sizeY - 2 + 1 + 7);
               } else {
                  graphics.setColor(255, 0, 0);
                  this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + (this.targetX + i) * sizeX + 4, this.originY + 46 - sizeY / 2 + (this.targetY + i) * sizeY - 2 + 1 + 7);
               }
            } else if(this.playerTurn) {
               graphics.setColor(255, 255, 255);
               this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + (this.targetX - 1) * sizeX + 4, this.originY + 46 - sizeY / 2 + (this.targetY - 1) * sizeY - 2 + 1 + 7);
            } else {
               graphics.setColor(255, 0, 0);
               this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + (this.targetX - 1) * sizeX + 4, this.originY + 46 - sizeY / 2 + (this.targetY - 1) * sizeY - 2 + 1 + 7);
            }
         }
         break;
      case 2:
         for(int i = 0; i < 5; ++i) {
            if(this.board[this.targetX][this.targetY + i] != 0) {
               if(this.playerTurn) {
                  graphics.setColor(255, 255, 255);
                  this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + this.targetX * sizeX + 4, this.originY + 46 - sizeY / 2 + (this.targetY + i) * sizeY - 2 + 1 + 7);
               } else {
                  graphics.setColor(255, 0, 0);
                  this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + this.targetX * sizeX + 4, this.originY + 46 - sizeY / 2 + (this.targetY + i) * sizeY - 2 + 1 + 7);
               }
            } else if(this.playerTurn) {
               graphics.setColor(255, 255, 255);
               this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + this.targetX * sizeX + 4, this.originY + 46 - sizeY / 2 + (this.targetY - 1) * sizeY - 2 + 1 + 7);
            } else {
               graphics.setColor(255, 0, 0);
               this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + this.targetX * sizeX + 4, this.originY + 46 - sizeY / 2 + (this.targetY - 1) * sizeY - 2 + 1 + 7);
            }
         }
         break;
      case 3:
         for(int i = 0; i < 5; ++i) {
            if(this.board[this.targetX + i][this.targetY - i] != 0) {
               if(this.playerTurn) {
                  graphics.setColor(255, 255, 255);
                  this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + (this.targetX + i) * sizeX + 4, this.originY + 46 - sizeY / 2 + (this.targetY - i) * sizeY - 2 + 1 + 7);
               } else {
                  graphics.setColor(255, 0, 0);
                  this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + (this.targetX + i) * sizeX + 4, this.originY + 46 - sizeY / 2 + (this.targetY - i) * sizeY - 2 + 1 + 7);
               }
            } else if(this.playerTurn) {
               graphics.setColor(255, 255, 255);
               this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + (this.targetX - 1) * sizeX + 4, this.originY + 46 - sizeY / 2 + (this.targetY + 1) * sizeY - 2 + 1 + 7);
            } else {
               graphics.setColor(255, 0, 0);
               this.tipSprite.drawAt(graphics, this.originX + 29 - sizeX / 2 - 1 + (this.targetX - 1) * sizeX + 4, this.originY + 46 - sizeY / 2 + (this.targetY + 1) * sizeY - 2 + 1 + 7);
            }
         }
         break;
      default:
         break;
      }

      this.tipSprite.nextFrame();
   }

   // Scores an empty cell for the given side; direction d and d + 4 are the two halves of one line.
   private int evaluatePosition(int cx, int cy, int side) {
      int score = 0;

      try {
         // Indexed [colour 0..2][direction 0..7]; the directions step (+1,0), (+1,+1), (0,+1),
         // (-1,+1), (-1,0), (-1,-1), (0,-1), (+1,-1). runLen counts the stones of one colour
         // touching the cell, at most five; blocked, set for both colours once a run is found, is
         // cleared for the run's colour when the cell past the run is empty. extLen and blocked2
         // describe stones beyond a gap.
         int[][] runLen = new int[3][8];
         int[][] extLen = new int[3][8];
         int[][] blocked = new int[3][8];
         int[][] blocked2 = new int[3][8];
         // openThrees is cleared on every call, so after a call it holds only this cell's count.
         this.openThrees = 0;

         for(int dir = 0; dir < 8; ++dir) {
            runLen[0][dir] = 0;
            runLen[1][dir] = 0;
            runLen[2][dir] = 0;
            extLen[0][dir] = 0;
            extLen[1][dir] = 0;
            extLen[2][dir] = 0;
            blocked[0][dir] = 0;
            blocked[1][dir] = 0;
            blocked[2][dir] = 0;
            blocked2[0][dir] = 0;
            blocked2[1][dir] = 0;
            blocked2[2][dir] = 0;
         }

         score = 0;
         int ownThreats = 0;
         int otherThreats = 0;
         int otherOpenThrees = 0;
         // own is the side being scored and other the opponent; both colours' lines through the
         // cell are weighed, so a move that blocks the opponent also scores.
         int own = side;
         int other;
         if(own == 1) {
            other = 2;
         } else {
            other = 1;
         }

         // Type 2, used above level 1, with fixed weights; here extLen counts stones of the run's
         // colour past a single empty cell that directly follows the run.
         if(this.patternType != 0 && this.patternType != 1) {
            if(cx + 1 < 15) {
               int stone = this.board[cx + 1][cy];
               if(stone != 0 && stone != 3) {
                  int nx = cx + 1;
                  int ny = cy;
                  // A run stops at the board edge, at five cells or at any other value, including
                  // a block marker (3).
                  for(; nx < cx + 6 && nx < 15 && this.board[nx][ny] == stone; nx++) {
                     runLen[stone][0]++;
                  }
                  blocked[1][0] = 1;
                  blocked[2][0] = 1;
                  // An empty cell past the run opens that end for the run's colour, and the count
                  // continues beyond the gap.
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked[stone][0] = 0;
                     nx++;
                     for(; nx < cx + 6 && nx < 15 && this.board[nx][ny] == stone; nx++) {
                        extLen[stone][0] = extLen[stone][0] + 1;
                     }
                  }
               }
            }
            if(cx + 1 < 15 && cy + 1 < 15) {
               int stone = this.board[cx + 1][cy + 1];
               if(stone != 0 && stone != 3) {
                  int nx = cx + 1;
                  int ny = cy + 1;
                  for(; nx < cx + 6 && nx < 15 && ny < cy + 6 && ny < 15 && this.board[nx][ny] == stone; nx++, ny++) {
                     runLen[stone][1]++;
                  }
                  blocked[1][1] = 1;
                  blocked[2][1] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked[stone][1] = 0;
                     nx++;
                     ny++;
                     for(; nx < cx + 6 && nx < 15 && ny < cy + 6 && ny < 15 && this.board[nx][ny] == stone; nx++, ny++) {
                        extLen[stone][1] = extLen[stone][1] + 1;
                     }
                  }
               }
            }
            if(cy + 1 < 15) {
               int stone = this.board[cx][cy + 1];
               if(stone != 0 && stone != 3) {
                  int nx = cx;
                  int ny;
                  for(ny = cy + 1; ny < cy + 6 && ny < 15 && this.board[nx][ny] == stone; ny++) {
                     runLen[stone][2]++;
                  }
                  blocked[1][2] = 1;
                  blocked[2][2] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked[stone][2] = 0;
                     ny++;
                     for(; ny < cy + 6 && ny < 15 && this.board[nx][ny] == stone; ny++) {
                        extLen[stone][2]++;
                     }
                  }
               }
            }
            if(cx - 1 >= 0 && cy + 1 < 15) {
               int stone = this.board[cx - 1][cy + 1];
               if(stone != 0 && stone != 3) {
                  int nx = cx - 1;
                  int ny = cy + 1;
                  for(; nx > cx - 6 && nx >= 0 && ny < cy + 6 && ny < 15 && this.board[nx][ny] == stone; nx--, ny++) {
                     runLen[stone][3]++;
                  }
                  blocked[1][3] = 1;
                  blocked[2][3] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked[stone][3] = 0;
                     nx--;
                     ny++;
                     for(; nx > cx - 6 && nx >= 0 && ny < cy + 6 && ny < 15 && this.board[nx][ny] == stone; nx--, ny++) {
                        extLen[stone][3]++;
                     }
                  }
               }
            }
            if(cx - 1 >= 0) {
               int stone = this.board[cx - 1][cy];
               if(stone != 0 && stone != 3) {
                  int nx = cx - 1;
                  int ny = cy;
                  for(; nx > cx - 6 && nx >= 0 && this.board[nx][ny] == stone; nx--) {
                     runLen[stone][4]++;
                  }
                  blocked[1][4] = 1;
                  blocked[2][4] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked[stone][4] = 0;
                     nx--;
                     for(; nx > cx - 6 && nx >= 0 && this.board[nx][ny] == stone; nx--) {
                        extLen[stone][4]++;
                     }
                  }
               }
            }
            if(cx - 1 >= 0 && cy - 1 >= 0) {
               int stone = this.board[cx - 1][cy - 1];
               if(stone != 0 && stone != 3) {
                  int nx = cx - 1;
                  int ny = cy - 1;
                  for(; nx > cx - 6 && nx >= 0 && ny > cy - 6 && ny >= 0 && this.board[nx][ny] == stone; nx--, ny--) {
                     runLen[stone][5]++;
                  }
                  blocked[1][5] = 1;
                  blocked[2][5] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked[stone][5] = 0;
                     nx--;
                     ny--;
                     for(; nx > cx - 6 && nx >= 0 && ny > cy - 6 && ny >= 0 && this.board[nx][ny] == stone; nx--, ny--) {
                        extLen[stone][5]++;
                     }
                  }
               }
            }
            if(cy - 1 >= 0) {
               int stone = this.board[cx][cy - 1];
               if(stone != 0 && stone != 3) {
                  int nx = cx;
                  int ny;
                  for(ny = cy - 1; ny > cy - 6 && ny >= 0 && this.board[nx][ny] == stone; ny--) {
                     runLen[stone][6]++;
                  }
                  blocked[1][6] = 1;
                  blocked[2][6] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked[stone][6] = 0;
                     ny--;
                     for(; ny > cy - 6 && ny >= 0 && this.board[nx][ny] == stone; ny--) {
                        extLen[stone][6] = extLen[stone][6] + 1;
                     }
                  }
               }
            }
            if(cy - 1 >= 0 && cx + 1 < 15) {
               int stone = this.board[cx + 1][cy - 1];
               if(stone != 0 && stone != 3) {
                  int nx = cx + 1;
                  int ny = cy - 1;
                  for(; nx < cx + 6 && nx < 15 && ny > cy - 6 && ny >= 0 && this.board[nx][ny] == stone; nx++, ny--) {
                     runLen[stone][7] = runLen[stone][7] + 1;
                  }
                  blocked[1][7] = 1;
                  blocked[2][7] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked[stone][7] = 0;
                     nx++;
                     ny--;
                     for(; nx < cx + 6 && nx < 15 && ny > cy - 6 && ny >= 0 && this.board[nx][ny] == stone; nx++, ny--) {
                        extLen[stone][7]++;
                     }
                  }
               }
            }
            // Each line's length is its two opposite halves plus the cell itself: own stones at cx
            // - 2, cx - 1, cx + 1 and cx + 2 make 2 + 2 + 1 = 5.
            for(int dir = 0; dir < 4; dir++) {
               // Six or more in a line raises the long-line flag but is not scored as a five.
               if(runLen[own][dir] + runLen[own][dir + 4] + 1 >= 6) {
                  this.fourThreat = 1;
               }
               // Exactly five returns 10000 and records the line's first cell, e.g. targetX = cx -
               // runLen[own][4] for a horizontal line.
               if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 5) {
                  switch(dir) {
                  case 0:
                     this.targetX = cx - runLen[own][4];
                     this.targetY = cy;
                     this.lineDirection = 0;
                     return 10000;
                  case 1:
                     this.targetX = cx - runLen[own][5];
                     this.targetY = cy - runLen[own][5];
                     this.lineDirection = 1;
                     return 10000;
                  case 2:
                     this.targetX = cx;
                     this.targetY = cy - runLen[own][6];
                     this.lineDirection = 2;
                     return 10000;
                  case 3:
                     this.targetX = cx - runLen[own][3];
                     this.targetY = cy + runLen[own][3];
                     this.lineDirection = 3;
                     return 10000;
                  default:
                     return 10000;
                  }
               }
               // Blocking the opponent's five adds 1000, an own open four 320, blocking an open
               // four 200.
               if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 5) {
                  score += 1000;
               }
               if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 4 && blocked[own][dir] + blocked[own][dir + 4] == 0) {
                  score += 320;
               }
               if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 4 && blocked[other][dir] + blocked[other][dir + 4] == 0) {
                  score += 200;
               }
               // Lesser shapes: own blocked fours, open threes (also counted in openThrees) and
               // gapped fours add 20, the same shapes of the other colour add 11, and threes and
               // twos of either colour add 3.
               if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 4 && blocked[own][dir] + blocked[own][dir + 4] == 1) {
                  score += 20;
               } else if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 3 && blocked[own][dir] + blocked[own][dir + 4] == 0) {
                  score += 20;
                  this.openThrees++;
               }
               if(runLen[own][dir] + runLen[own][dir + 4] + extLen[own][dir] + 1 == 4 && blocked[own][dir] == 0) {
                  score += 20;
               } else if(runLen[own][dir] + runLen[own][dir + 4] + extLen[own][dir + 4] + 1 == 4 && blocked[own][dir + 4] == 0) {
                  score += 20;
               }
               if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 4 && blocked[other][dir] + blocked[other][dir + 4] == 1) {
                  score += 11;
               } else if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 3 && blocked[other][dir] + blocked[other][dir + 4] == 0) {
                  score += 11;
               }
               if(runLen[other][dir] + runLen[other][dir + 4] + extLen[other][dir] + 1 == 4 && blocked[other][dir] == 0) {
                  score += 11;
               } else if(runLen[other][dir] + runLen[other][dir + 4] + extLen[other][dir + 4] + 1 == 4 && blocked[other][dir + 4] == 0) {
                  score += 11;
               }
               if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 3 && blocked[own][dir] + blocked[own][dir + 4] == 1) {
                  score += 3;
               } else if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 2 && blocked[own][dir] + blocked[own][dir + 4] == 0) {
                  score += 3;
               }
               if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 3 && blocked[other][dir] + blocked[other][dir + 4] == 1) {
                  score += 3;
               } else if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 2 && blocked[other][dir] + blocked[other][dir + 4] == 0) {
                  score += 3;
               }
               if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 2 && blocked[own][dir] + blocked[own][dir + 4] == 1) {
                  score += 3;
               }
               if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 2 && blocked[other][dir] + blocked[other][dir + 4] == 1) {
                  score += 3;
               }
            }
            return score;
         }

         // Types 0 and 1 scan the same eight directions. extLen and blocked2 are filled by the
         // else-if branch: when the neighbouring cell is empty, stones of the colour found two
         // cells away are counted up to the fifth cell, and blocked2 is cleared for that colour if
         // the cell after them is empty.
         if(cx + 1 < 15) {
            int stone = this.board[cx + 1][cy];
            if(stone != 0 && stone != 3) {
               int nx = cx + 1;
               int ny = cy;
               for(; nx < cx + 6 && nx < 15 && this.board[nx][ny] == stone; nx++) {
                  runLen[stone][0]++;
               }
               blocked[1][0] = 1;
               blocked[2][0] = 1;
               if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                  blocked[stone][0] = 0;
                  if(this.board[nx][ny] == stone && runLen[stone][0] != 4) {
                     extLen[stone][0] = runLen[stone][0];
                     for(; nx < cx + 6 && nx < 15 && this.board[nx][ny] == stone; nx++) {
                        extLen[stone][0]++;
                     }
                     blocked2[1][0] = 1;
                     blocked2[2][0] = 1;
                     if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                        blocked2[stone][0] = 0;
                     }
                  }
               }
            } else if(cx + 2 < 15) {
               int farStone = this.board[cx + 2][cy];
               if(farStone != 0 && farStone != 3) {
                  int nx = cx + 2;
                  int ny = cy;
                  for(; nx < cx + 6 && nx < 15 && this.board[nx][ny] == farStone; nx++) {
                     extLen[farStone][0]++;
                  }
                  blocked2[1][0] = 1;
                  blocked2[2][0] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked2[farStone][0] = 0;
                  }
               }
            }
         }
         if(cx + 1 < 15 && cy + 1 < 15) {
            int stone = this.board[cx + 1][cy + 1];
            if(stone != 0 && stone != 3) {
               int nx = cx + 1;
               int ny = cy + 1;
               for(; nx < cx + 6 && nx < 15 && ny < cy + 6 && ny < 15 && this.board[nx][ny] == stone; nx++, ny++) {
                  runLen[stone][1]++;
               }
               blocked[1][1] = 1;
               blocked[2][1] = 1;
               if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                  blocked[stone][1] = 0;
                  if(this.board[nx][ny] == stone && runLen[stone][1] != 4) {
                     extLen[stone][1] = runLen[stone][1];
                     for(; nx < cx + 6 && nx < 15 && ny < cy + 6 && ny < 15 && this.board[nx][ny] == stone; nx++, ny++) {
                        extLen[stone][1]++;
                     }
                     blocked2[1][1] = 1;
                     blocked2[2][1] = 1;
                     if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                        blocked2[stone][1] = 0;
                     }
                  }
               }
            } else if(cx + 2 < 15 && cy + 2 < 15) {
               int farStone = this.board[cx + 2][cy + 2];
               if(farStone != 0 && farStone != 3) {
                  int nx = cx + 2;
                  int ny = cy + 2;
                  for(; nx < cx + 6 && nx < 15 && ny < cy + 6 && ny < 15 && this.board[nx][ny] == farStone; nx++, ny++) {
                     extLen[farStone][1]++;
                  }
                  blocked2[1][1] = 1;
                  blocked2[2][1] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked2[farStone][1] = 0;
                  }
               }
            }
         }
         if(cy + 1 < 15) {
            int stone = this.board[cx][cy + 1];
            if(stone != 0 && stone != 3) {
               int nx = cx;
               int ny;
               for(ny = cy + 1; ny < cy + 6 && ny < 15 && this.board[nx][ny] == stone; ny++) {
                  runLen[stone][2]++;
               }
               blocked[1][2] = 1;
               blocked[2][2] = 1;
               if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                  blocked[stone][2] = 0;
                  if(this.board[nx][ny] == stone && runLen[stone][2] != 4) {
                     extLen[stone][2] = runLen[stone][2];
                     for(; ny < cy + 6 && ny < 15 && this.board[nx][ny] == stone; ny++) {
                        extLen[stone][2]++;
                     }
                     blocked2[1][2] = 1;
                     blocked2[2][2] = 1;
                     if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                        blocked2[stone][2] = 0;
                     }
                  }
               }
            } else if(cy + 2 < 15) {
               int farStone = this.board[cx][cy + 2];
               if(farStone != 0 && farStone != 3) {
                  int nx = cx;
                  int ny;
                  for(ny = cy + 2; ny < cy + 6 && ny < 15 && this.board[nx][ny] == farStone; ny++) {
                     extLen[farStone][2]++;
                  }
                  blocked2[1][2] = 1;
                  blocked2[2][2] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked2[farStone][2] = 0;
                  }
               }
            }
         }
         if(cx - 1 >= 0 && cy + 1 < 15) {
            int stone = this.board[cx - 1][cy + 1];
            if(stone != 0 && stone != 3) {
               int nx = cx - 1;
               int ny = cy + 1;
               for(; nx > cx - 6 && nx >= 0 && ny < cy + 6 && ny < 15 && this.board[nx][ny] == stone; nx--, ny++) {
                  runLen[stone][3]++;
               }
               blocked[1][3] = 1;
               blocked[2][3] = 1;
               if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                  blocked[stone][3] = 0;
                  if(this.board[nx][ny] == stone && runLen[stone][3] != 4) {
                     extLen[stone][3] = runLen[stone][3];
                     for(; nx > cx - 6 && nx >= 0 && ny < cy + 6 && ny < 15 && this.board[nx][ny] == stone; nx--, ny++) {
                        extLen[stone][3]++;
                     }
                     blocked2[1][3] = 1;
                     blocked2[2][3] = 1;
                     if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                        blocked2[stone][3] = 0;
                     }
                  }
               }
            } else if(cx - 2 >= 0 && cy + 2 < 15) {
               int farStone = this.board[cx - 2][cy + 2];
               if(farStone != 0 && farStone != 3) {
                  int nx = cx - 2;
                  int ny = cy + 2;
                  for(; nx > cx - 6 && nx >= 0 && ny < cy + 6 && ny < 15 && this.board[nx][ny] == farStone; nx--, ny++) {
                     extLen[farStone][3]++;
                  }
                  blocked2[1][3] = 1;
                  blocked2[2][3] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked2[farStone][3] = 0;
                  }
               }
            }
         }
         if(cx - 1 >= 0) {
            int stone = this.board[cx - 1][cy];
            if(stone != 0 && stone != 3) {
               int nx = cx - 1;
               int ny = cy;
               for(; nx > cx - 6 && nx >= 0 && this.board[nx][ny] == stone; nx--) {
                  runLen[stone][4]++;
               }
               blocked[1][4] = 1;
               blocked[2][4] = 1;
               if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                  blocked[stone][4] = 0;
                  if(this.board[nx][ny] == stone && runLen[stone][4] != 4) {
                     extLen[stone][4] = runLen[stone][4];
                     for(; nx > cx - 6 && nx >= 0 && this.board[nx][ny] == stone; nx--) {
                        extLen[stone][4]++;
                     }
                     blocked2[1][4] = 1;
                     blocked2[2][4] = 1;
                     if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                        blocked2[stone][4] = 0;
                     }
                  }
               }
            } else if(cx - 2 >= 0) {
               int farStone = this.board[cx - 2][cy];
               if(farStone != 0 && farStone != 3) {
                  int nx = cx - 2;
                  int ny = cy;
                  for(; nx > cx - 6 && nx >= 0 && this.board[nx][ny] == farStone; nx--) {
                     extLen[farStone][4]++;
                  }
                  blocked2[1][4] = 1;
                  blocked2[2][4] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked2[farStone][4] = 0;
                  }
               }
            }
         }
         if(cx - 1 >= 0 && cy - 1 >= 0) {
            int stone = this.board[cx - 1][cy - 1];
            if(stone != 0 && stone != 3) {
               int nx = cx - 1;
               int ny = cy - 1;
               for(; nx > cx - 6 && nx >= 0 && ny > cy - 6 && ny >= 0 && this.board[nx][ny] == stone; nx--, ny--) {
                  runLen[stone][5]++;
               }
               blocked[1][5] = 1;
               blocked[2][5] = 1;
               if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                  blocked[stone][5] = 0;
                  if(this.board[nx][ny] == stone && runLen[stone][5] != 4) {
                     extLen[stone][5] = runLen[stone][5];
                     for(; nx > cx - 6 && nx >= 0 && ny > cy - 6 && ny >= 0 && this.board[nx][ny] == stone; nx--, ny--) {
                        extLen[stone][5]++;
                     }
                     blocked2[1][5] = 1;
                     blocked2[2][5] = 1;
                     if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                        blocked2[stone][5] = 0;
                     }
                  }
               }
            } else if(cx - 2 >= 0 && cy - 2 >= 0) {
               int farStone = this.board[cx - 2][cy - 2];
               if(farStone != 0 && farStone != 3) {
                  int nx = cx - 2;
                  int ny = cy - 2;
                  for(; nx > cx - 6 && nx >= 0 && ny > cy - 6 && ny >= 0 && this.board[nx][ny] == farStone; nx--, ny--) {
                     extLen[farStone][5]++;
                  }
                  blocked2[1][5] = 1;
                  blocked2[2][5] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked2[farStone][5] = 0;
                  }
               }
            }
         }
         if(cy - 1 >= 0) {
            int stone = this.board[cx][cy - 1];
            if(stone != 0 && stone != 3) {
               int nx = cx;
               int ny;
               for(ny = cy - 1; ny > cy - 6 && ny >= 0 && this.board[nx][ny] == stone; ny--) {
                  runLen[stone][6]++;
               }
               blocked[1][6] = 1;
               blocked[2][6] = 1;
               if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                  blocked[stone][6] = 0;
                  if(this.board[nx][ny] == stone && runLen[stone][6] != 4) {
                     extLen[stone][6] = runLen[stone][6];
                     for(; ny > cy - 6 && ny >= 0 && this.board[nx][ny] == stone; ny--) {
                        extLen[stone][6]++;
                     }
                     blocked2[1][6] = 1;
                     blocked2[2][6] = 1;
                     if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                        blocked2[stone][6] = 0;
                     }
                  }
               }
            } else if(cy - 2 >= 0) {
               int farStone = this.board[cx][cy - 2];
               if(farStone != 0 && farStone != 3) {
                  int nx = cx;
                  int ny;
                  for(ny = cy - 2; ny > cy - 6 && ny >= 0 && this.board[nx][ny] == farStone; ny--) {
                     extLen[farStone][6]++;
                  }
                  blocked2[1][6] = 1;
                  blocked2[2][6] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked2[farStone][6] = 0;
                  }
               }
            }
         }
         if(cy - 1 >= 0 && cx + 1 < 15) {
            int stone = this.board[cx + 1][cy - 1];
            if(stone != 0 && stone != 3) {
               int nx = cx + 1;
               int ny = cy - 1;
               for(; nx < cx + 6 && nx < 15 && ny > cy - 6 && ny >= 0 && this.board[nx][ny] == stone; nx++, ny--) {
                  runLen[stone][7]++;
               }
               blocked[1][7] = 1;
               blocked[2][7] = 1;
               if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                  blocked[stone][7] = 0;
                  if(this.board[nx][ny] == stone && runLen[stone][7] != 4) {
                     extLen[stone][7] = runLen[stone][7];
                     for(; nx < cx + 6 && nx < 15 && ny > cy - 6 && ny >= 0 && this.board[nx][ny] == stone; nx++, ny--) {
                        extLen[stone][7]++;
                     }
                     blocked2[1][7] = 1;
                     blocked2[2][7] = 1;
                     if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                        blocked2[stone][7] = 0;
                     }
                  }
               }
            } else if(cy - 2 >= 0 && cx + 2 < 15) {
               int farStone = this.board[cx + 2][cy - 2];
               if(farStone != 0 && farStone != 3) {
                  int nx = cx + 2;
                  int ny = cy - 2;
                  for(; nx < cx + 6 && nx < 15 && ny > cy - 6 && ny >= 0 && this.board[nx][ny] == farStone; nx++, ny--) {
                     extLen[farStone][7]++;
                  }
                  blocked2[1][7] = 1;
                  blocked2[2][7] = 1;
                  if(nx >= 0 && nx < 15 && ny >= 0 && ny < 15 && this.board[nx][ny] == 0) {
                     blocked2[farStone][7] = 0;
                  }
               }
            }
         }

         // Type 0 takes its weights from scoreTable[difficulty] and also counts threats:
         // ownThreats and otherThreats grow for shapes found while the cell is not on the board's
         // edge, and two of either add a bonus.
         if(this.patternType == 0) {
            for(int dir = 0; dir < 4; dir++) {
               if(runLen[own][dir] + runLen[own][dir + 4] + 1 >= 6 && extLen[own][dir] + extLen[own][dir + 4] == 0) {
                  this.fourThreat = 1;
               }
               if(runLen[own][dir + 4] + runLen[own][dir] + 1 >= 6) {
                  this.fourThreat = 1;
               }
               // A five returns column 0, which is 10000 in every row, after recording where the
               // line starts.
               if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 5 && extLen[own][dir] + extLen[own][dir + 4] == 0) {
                  switch(dir) {
                  case 0:
                     this.targetX = cx - runLen[own][4];
                     this.targetY = cy;
                     this.lineDirection = 0;
                     break;
                  case 1:
                     this.targetX = cx - runLen[own][5];
                     this.targetY = cy - runLen[own][5];
                     this.lineDirection = 1;
                     break;
                  case 2:
                     this.targetX = cx;
                     this.targetY = cy - runLen[own][6];
                     this.lineDirection = 2;
                     break;
                  case 3:
                     this.targetX = cx - runLen[own][3];
                     this.targetY = cy + runLen[own][3];
                     this.lineDirection = 3;
                     break;
                  default:
                     break;
                  }
                  return scoreTable[this.difficulty][0];
               }
               if(runLen[own][dir + 4] + runLen[own][dir] + 1 == 5) {
                  switch(dir) {
                  case 0:
                     this.targetX = cx - runLen[own][4];
                     this.targetY = cy;
                     this.lineDirection = 0;
                     break;
                  case 1:
                     this.targetX = cx - runLen[own][5];
                     this.targetY = cy - runLen[own][5];
                     this.lineDirection = 1;
                     break;
                  case 2:
                     this.targetX = cx;
                     this.targetY = cy - runLen[own][6];
                     this.lineDirection = 2;
                     break;
                  case 3:
                     this.targetX = cx - runLen[own][3];
                     this.targetY = cy + runLen[own][3];
                     this.lineDirection = 3;
                     break;
                  default:
                     break;
                  }
                  return scoreTable[this.difficulty][0];
               }
               // Blocking the opponent's five adds column 1, and the gapped tests that follow can
               // add column 1 again for the same line.
               if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 5) {
                  score += scoreTable[this.difficulty][1];
               }
               if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 5 && runLen[other][dir] + runLen[other][dir + 4] + 1 == 5) {
                  score += scoreTable[this.difficulty][1];
               } else if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 4 && runLen[other][dir] + runLen[other][dir + 4] + 1 == 5) {
                  score += scoreTable[this.difficulty][1];
               } else if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 3 && runLen[other][dir] + runLen[other][dir + 4] + 1 == 5) {
                  score += scoreTable[this.difficulty][1];
               }
               // Own open four adds column 2, blocking the opponent's open four column 3.
               if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 4 && blocked[own][dir] + blocked[own][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][2];
               }
               if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 4 && blocked[other][dir] + blocked[other][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][3];
               }
               // Gapped or split shapes with both ends open add column 4 for own stones, and
               // column 5 for the opponent's, where they also count as an opponent threat.
               if(extLen[own][dir] + extLen[own][dir + 4] + 1 == 4 && blocked2[own][dir] + blocked2[own][dir + 4] == 0
                     && blocked[own][dir] + blocked[own][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][4];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     ownThreats++;
                  }
               } else if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 2 && blocked[own][dir] + blocked[own][dir + 4] == 0
                     && extLen[own][dir] + extLen[own][dir + 4] + 1 == 3 && blocked2[own][dir] + blocked2[own][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][4];
               } else if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 3 && blocked[own][dir] + blocked[own][dir + 4] == 0
                     && extLen[own][dir] + extLen[own][dir + 4] + 1 == 2 && blocked2[own][dir] + blocked2[own][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][4];
               }
               if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 4 && blocked2[other][dir] + blocked2[other][dir + 4] == 0
                     && blocked[other][dir] + blocked[other][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][5];
                  otherThreats++;
               } else if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 2 && blocked[other][dir] + blocked[other][dir + 4] == 0
                     && extLen[other][dir] + extLen[other][dir + 4] + 1 == 3 && blocked2[other][dir] + blocked2[other][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][5];
               } else if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 3 && blocked[other][dir] + blocked[other][dir + 4] == 0
                     && extLen[other][dir] + extLen[other][dir + 4] + 1 == 2 && blocked2[other][dir] + blocked2[other][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][5];
               }
               // An own four with one end closed adds column 6. On column 0 or 14 only vertical
               // lines keep the weight, on row 0 or 14 only horizontal ones, so at a corner a
               // diagonal four nets minus the weight.
               if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 4 && blocked[own][dir] + blocked[own][dir + 4] == 1) {
                  score += scoreTable[this.difficulty][6];
                  if((cx == 0 || cx == 14) && dir != 2) {
                     score -= scoreTable[this.difficulty][6];
                  }
                  if((cy == 0 || cy == 14) && dir != 0) {
                     score -= scoreTable[this.difficulty][6];
                  }
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     ownThreats++;
                  }
               } else if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 3 && blocked[own][dir] + blocked[own][dir + 4] == 0
                     && extLen[own][dir] + extLen[own][dir + 4] == 0) {
                  // An own open three adds column 7, takes the same edge penalty and is counted in
                  // openThrees for the 3-3 rule.
                  score += scoreTable[this.difficulty][7];
                  if((cx == 0 || cx == 14) && dir != 2) {
                     score -= scoreTable[this.difficulty][7];
                  }
                  if((cy == 0 || cy == 14) && dir != 0) {
                     score -= scoreTable[this.difficulty][7];
                  }
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     ownThreats++;
                  }
                  this.openThrees++;
               }
               // Blocking the opponent's half-open four adds column 8 and an open three column 9;
               // the open threes are also counted, and that count limits the double-threat bonus
               // below.
               if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 4 && blocked[other][dir] + blocked[other][dir + 4] == 1) {
                  score += scoreTable[this.difficulty][8];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     otherThreats++;
                  }
               } else if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 3 && blocked[other][dir] + blocked[other][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][9];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     otherThreats++;
                  }
                  otherOpenThrees++;
               }
               // Gapped fours and split threes with one end closed add column 10, open gapped
               // threes and split twos column 11, with the same edge penalty in several branches.
               if(extLen[own][dir] + extLen[own][dir + 4] + 1 == 4) {
                  if(blocked2[own][dir] + blocked2[own][dir + 4] == 1 && blocked[own][dir] + blocked[own][dir + 4] == 0
                        || blocked2[own][dir] + blocked2[own][dir + 4] == 0 && blocked[own][dir] + blocked[own][dir + 4] == 1) {
                     score += scoreTable[this.difficulty][10];
                     if((cx == 0 || cx == 14) && dir != 2) {
                        score -= scoreTable[this.difficulty][10];
                     }
                     if((cy == 0 || cy == 14) && dir != 0) {
                        score -= scoreTable[this.difficulty][10];
                     }
                     if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                        ownThreats++;
                     }
                  }
               } else if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 2 && blocked[own][dir] + blocked[own][dir + 4] == 1
                     && extLen[own][dir] + extLen[own][dir + 4] + 1 == 3 && blocked2[own][dir] + blocked2[own][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][10];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     ownThreats++;
                  }
               } else if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 2 && blocked[own][dir] + blocked[own][dir + 4] == 0
                     && extLen[own][dir] + extLen[own][dir + 4] + 1 == 3 && blocked2[own][dir] + blocked2[own][dir + 4] == 1) {
                  score += scoreTable[this.difficulty][10];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     ownThreats++;
                  }
               } else if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 3 && blocked[own][dir] + blocked[own][dir + 4] == 1
                     && extLen[own][dir] + extLen[own][dir + 4] + 1 == 2 && blocked2[own][dir] + blocked2[own][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][10];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     ownThreats++;
                  }
               } else if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 3 && blocked[own][dir] + blocked[own][dir + 4] == 0
                     && extLen[own][dir] + extLen[own][dir + 4] + 1 == 2 && blocked2[own][dir] + blocked2[own][dir + 4] == 1) {
                  score += scoreTable[this.difficulty][10];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     ownThreats++;
                  }
               } else if(extLen[own][dir] + extLen[own][dir + 4] + 1 == 3 && blocked2[own][dir] + blocked2[own][dir + 4] == 0
                     && blocked[own][dir] + blocked[own][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][11];
                  if((cx == 0 || cx == 14) && dir != 2) {
                     score -= scoreTable[this.difficulty][11];
                  }
                  if((cy == 0 || cy == 14) && dir != 0) {
                     score -= scoreTable[this.difficulty][11];
                  }
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     ownThreats++;
                  }
               } else if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 2 && blocked[own][dir] + blocked[own][dir + 4] == 0
                     && extLen[own][dir] + extLen[own][dir + 4] + 1 == 2 && blocked2[own][dir] + blocked2[own][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][11];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     ownThreats++;
                  }
               }
               // The opponent's matching gapped shapes add columns 12 and 13 and count as opponent
               // threats.
               if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 4) {
                  if(blocked2[other][dir] + blocked2[other][dir + 4] == 1 && blocked[other][dir] + blocked[other][dir + 4] == 0
                        || blocked2[other][dir] + blocked2[other][dir + 4] == 0 && blocked[other][dir] + blocked[other][dir + 4] == 1) {
                     score += scoreTable[this.difficulty][12];
                     if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                        otherThreats++;
                     }
                  }
               } else if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 2 && blocked[other][dir] + blocked[other][dir + 4] == 1
                     && extLen[other][dir] + extLen[other][dir + 4] + 1 == 3 && blocked2[other][dir] + blocked2[other][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][12];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     otherThreats++;
                  }
               } else if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 2 && blocked[other][dir] + blocked[other][dir + 4] == 0
                     && extLen[other][dir] + extLen[other][dir + 4] + 1 == 3 && blocked2[other][dir] + blocked2[other][dir + 4] == 1) {
                  score += scoreTable[this.difficulty][12];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     otherThreats++;
                  }
               } else if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 3 && blocked[other][dir] + blocked[other][dir + 4] == 0
                     && extLen[other][dir] + extLen[other][dir + 4] + 1 == 2 && blocked2[other][dir] + blocked2[other][dir + 4] == 1) {
                  score += scoreTable[this.difficulty][12];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     otherThreats++;
                  }
               } else if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 3 && blocked[other][dir] + blocked[other][dir + 4] == 1
                     && extLen[other][dir] + extLen[other][dir + 4] + 1 == 2 && blocked2[other][dir] + blocked2[other][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][12];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     otherThreats++;
                  }
               } else if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 3 && blocked2[other][dir] + blocked2[other][dir + 4] == 0
                     && blocked[other][dir] + blocked[other][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][13];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     otherThreats++;
                  }
               } else if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 2 && blocked[other][dir] + blocked[other][dir + 4] == 0
                     && extLen[other][dir] + extLen[other][dir + 4] + 1 == 2 && blocked2[other][dir] + blocked2[other][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][13];
                  if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                     otherThreats++;
                  }
               }
               // Plain threes and twos add columns 14 to 17, gapped threes and twos columns 18 to
               // 21, and half-open twos columns 22 to 25, own stones before the opponent's in each
               // pair.
               if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 3 && blocked[own][dir] + blocked[own][dir + 4] == 1) {
                  score += scoreTable[this.difficulty][14];
               } else if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 2 && blocked[own][dir] + blocked[own][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][15];
               }
               if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 3 && blocked[other][dir] + blocked[other][dir + 4] == 1) {
                  score += scoreTable[this.difficulty][16];
               } else if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 2 && blocked[other][dir] + blocked[other][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][17];
               }
               if(extLen[own][dir] + extLen[own][dir + 4] + 1 == 3) {
                  if(blocked2[own][dir] + blocked2[own][dir + 4] == 1 && blocked[own][dir] + blocked[own][dir + 4] == 0
                        || blocked2[own][dir] + blocked2[own][dir + 4] == 0 && blocked[own][dir] + blocked[own][dir + 4] == 1) {
                     score += scoreTable[this.difficulty][18];
                  }
               } else if(extLen[own][dir] + extLen[own][dir + 4] + 1 == 2 && blocked2[own][dir] + blocked2[own][dir + 4] == 0
                     && blocked[own][dir] + blocked[own][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][19];
               }
               if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 3) {
                  if(blocked2[other][dir] + blocked2[other][dir + 4] == 1 && blocked[other][dir] + blocked[other][dir + 4] == 0
                        || blocked2[other][dir] + blocked2[other][dir + 4] == 0 && blocked[other][dir] + blocked[other][dir + 4] == 1) {
                     score += scoreTable[this.difficulty][20];
                  }
               } else if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 2 && blocked2[other][dir] + blocked2[other][dir + 4] == 0
                     && blocked[other][dir] + blocked[other][dir + 4] == 0) {
                  score += scoreTable[this.difficulty][21];
               }
               if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 2 && blocked[own][dir] + blocked[own][dir + 4] == 1) {
                  score += scoreTable[this.difficulty][22];
               }
               if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 2 && blocked[other][dir] + blocked[other][dir + 4] == 1) {
                  score += scoreTable[this.difficulty][23];
               }
               if(extLen[own][dir] + extLen[own][dir + 4] + 1 == 2 && (blocked2[own][dir] + blocked2[own][dir + 4] == 1
                     && blocked[own][dir] + blocked[own][dir + 4] == 0
                     || blocked2[own][dir] + blocked2[own][dir + 4] == 0 && blocked[own][dir] + blocked[own][dir + 4] == 1)) {
                  score += scoreTable[this.difficulty][24];
               }
               if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 2 && (blocked2[other][dir] + blocked2[other][dir + 4] == 1
                     && blocked[other][dir] + blocked[other][dir + 4] == 0
                     || blocked2[other][dir] + blocked2[other][dir + 4] == 0 && blocked[other][dir] + blocked[other][dir + 4] == 1)) {
                  score += scoreTable[this.difficulty][25];
               }
               // The bonuses are checked after each direction, so two threats found across the
               // directions scored so far add column 4 (own) or column 5 (opponent, only while
               // fewer than two opponent open threes were seen) and reset the counter.
               if(ownThreats >= 2) {
                  score += scoreTable[this.difficulty][4];
                  ownThreats = 0;
               }
               if(otherThreats >= 2 && otherOpenThrees < 2) {
                  score += scoreTable[this.difficulty][5];
                  otherThreats = 0;
               }
            }
            return score;
         }

         // Type 1, used at level 1: the same weights without threat counting, and the opponent's
         // gapped shapes are judged by blocked alone.
         for(int dir = 0; dir < 4; dir++) {
            if(runLen[own][dir] + runLen[own][dir + 4] + 1 >= 6 && extLen[own][dir] + extLen[own][dir + 4] == 0) {
               this.fourThreat = 1;
            }
            if(runLen[own][dir + 4] + runLen[own][dir] + 1 >= 6) {
               this.fourThreat = 1;
            }
            if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 5 && extLen[own][dir] + extLen[own][dir + 4] == 0) {
               switch(dir) {
               case 0:
                  this.targetX = cx - runLen[own][4];
                  this.targetY = cy;
                  this.lineDirection = 0;
                  break;
               case 1:
                  this.targetX = cx - runLen[own][5];
                  this.targetY = cy - runLen[own][5];
                  this.lineDirection = 1;
                  break;
               case 2:
                  this.targetX = cx;
                  this.targetY = cy - runLen[own][6];
                  this.lineDirection = 2;
                  break;
               case 3:
                  this.targetX = cx - runLen[own][3];
                  this.targetY = cy + runLen[own][3];
                  this.lineDirection = 3;
                  break;
               default:
                  break;
               }
               return scoreTable[this.difficulty][0];
            }
            if(runLen[own][dir + 4] + runLen[own][dir] + 1 == 5) {
               switch(dir) {
               case 0:
                  this.targetX = cx - runLen[own][4];
                  this.targetY = cy;
                  this.lineDirection = 0;
                  break;
               case 1:
                  this.targetX = cx - runLen[own][5];
                  this.targetY = cy - runLen[own][5];
                  this.lineDirection = 1;
                  break;
               case 2:
                  this.targetX = cx;
                  this.targetY = cy - runLen[own][6];
                  this.lineDirection = 2;
                  break;
               case 3:
                  this.targetX = cx - runLen[own][3];
                  this.targetY = cy + runLen[own][3];
                  this.lineDirection = 3;
                  break;
               default:
                  break;
               }
               return scoreTable[this.difficulty][0];
            }
            if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 5) {
               score += scoreTable[this.difficulty][1];
            }
            if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 5 && runLen[other][dir] + runLen[other][dir + 4] + 1 == 5) {
               score += scoreTable[this.difficulty][1];
            } else if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 4 && runLen[other][dir] + runLen[other][dir + 4] + 1 == 5) {
               score += scoreTable[this.difficulty][1];
            } else if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 3 && runLen[other][dir] + runLen[other][dir + 4] + 1 == 5) {
               score += scoreTable[this.difficulty][1];
            }
            if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 4 && blocked[own][dir] + blocked[own][dir + 4] == 0) {
               score += scoreTable[this.difficulty][2];
            }
            if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 4 && blocked[other][dir] + blocked[other][dir + 4] == 0) {
               score += scoreTable[this.difficulty][3];
            }
            if(extLen[own][dir] + extLen[own][dir + 4] + 1 == 4 && blocked2[own][dir] + blocked2[own][dir + 4] == 0
                  && blocked[own][dir] + blocked[own][dir + 4] == 0) {
               score += scoreTable[this.difficulty][4];
               if(cx > 0 && cx < 14 && cy > 0 && cy < 14) {
                  ownThreats++;
               }
            }
            if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 4 && blocked2[other][dir] + blocked2[other][dir + 4] == 0
                  && blocked[other][dir] + blocked[other][dir + 4] == 0) {
               score += scoreTable[this.difficulty][5];
            }
            if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 4 && blocked[own][dir] + blocked[own][dir + 4] == 1) {
               score += scoreTable[this.difficulty][6];
               if((cx == 0 || cx == 14) && dir != 2) {
                  score -= scoreTable[this.difficulty][6];
               }
               if((cy == 0 || cy == 14) && dir != 0) {
                  score -= scoreTable[this.difficulty][6];
               }
            } else if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 3 && blocked[own][dir] + blocked[own][dir + 4] == 0
                  && extLen[own][dir] + extLen[own][dir + 4] == 0) {
               score += scoreTable[this.difficulty][7];
               if((cx == 0 || cx == 14) && dir != 2) {
                  score -= scoreTable[this.difficulty][7];
               }
               if((cy == 0 || cy == 14) && dir != 0) {
                  score -= scoreTable[this.difficulty][7];
               }
               this.openThrees++;
            }
            if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 4 && blocked[other][dir] + blocked[other][dir + 4] == 1) {
               score += scoreTable[this.difficulty][8];
            } else if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 3 && blocked[other][dir] + blocked[other][dir + 4] == 0) {
               score += scoreTable[this.difficulty][9];
            }
            if(extLen[own][dir] + extLen[own][dir + 4] + 1 == 4) {
               if(blocked2[own][dir] + blocked2[own][dir + 4] == 1 && blocked[own][dir] + blocked[own][dir + 4] == 0
                     || blocked2[own][dir] + blocked2[own][dir + 4] == 0 && blocked[own][dir] + blocked[own][dir + 4] == 1) {
                  score += scoreTable[this.difficulty][10];
                  if((cx == 0 || cx == 14) && dir != 2) {
                     score -= scoreTable[this.difficulty][10];
                  }
                  if((cy == 0 || cy == 14) && dir != 0) {
                     score -= scoreTable[this.difficulty][10];
                  }
               }
            } else if(extLen[own][dir] + extLen[own][dir + 4] + 1 == 3 && blocked2[own][dir] + blocked2[own][dir + 4] == 0
                  && blocked[own][dir] + blocked[own][dir + 4] == 0) {
               score += scoreTable[this.difficulty][11];
               if((cx == 0 || cx == 14) && dir != 2) {
                  score -= scoreTable[this.difficulty][11];
               }
               if((cy == 0 || cy == 14) && dir != 0) {
                  score -= scoreTable[this.difficulty][11];
               }
            }
            if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 4 && blocked[other][dir] + blocked[other][dir + 4] == 1) {
               score += scoreTable[this.difficulty][12];
            } else if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 3 && blocked[other][dir] + blocked[other][dir + 4] == 0) {
               score += scoreTable[this.difficulty][13];
            }
            if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 3 && blocked[own][dir] + blocked[own][dir + 4] == 1) {
               score += scoreTable[this.difficulty][14];
            } else if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 2 && blocked[own][dir] + blocked[own][dir + 4] == 0) {
               score += scoreTable[this.difficulty][15];
            }
            if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 3 && blocked[other][dir] + blocked[other][dir + 4] == 1) {
               score += scoreTable[this.difficulty][16];
            } else if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 2 && blocked[other][dir] + blocked[other][dir + 4] == 0) {
               score += scoreTable[this.difficulty][17];
            }
            if(extLen[own][dir] + extLen[own][dir + 4] + 1 == 3) {
               if(blocked2[own][dir] + blocked2[own][dir + 4] == 1 && blocked[own][dir] + blocked[own][dir + 4] == 0
                     || blocked2[own][dir] + blocked2[own][dir + 4] == 0 && blocked[own][dir] + blocked[own][dir + 4] == 1) {
                  score += scoreTable[this.difficulty][18];
               }
            } else if(extLen[own][dir] + extLen[own][dir + 4] + 1 == 2 && blocked2[own][dir] + blocked2[own][dir + 4] == 0
                  && blocked[own][dir] + blocked[own][dir + 4] == 0) {
               score += scoreTable[this.difficulty][19];
            }
            if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 3) {
               if(blocked2[other][dir] + blocked2[other][dir + 4] == 1 && blocked[other][dir] + blocked[other][dir + 4] == 0
                     || blocked2[other][dir] + blocked2[other][dir + 4] == 0 && blocked[other][dir] + blocked[other][dir + 4] == 1) {
                  score += scoreTable[this.difficulty][20];
               }
            } else if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 2 && blocked2[other][dir] + blocked2[other][dir + 4] == 0
                  && blocked[other][dir] + blocked[other][dir + 4] == 0) {
               score += scoreTable[this.difficulty][21];
            }
            if(runLen[own][dir] + runLen[own][dir + 4] + 1 == 2 && blocked[own][dir] + blocked[own][dir + 4] == 1) {
               score += scoreTable[this.difficulty][22];
            }
            if(runLen[other][dir] + runLen[other][dir + 4] + 1 == 2 && blocked[other][dir] + blocked[other][dir + 4] == 1) {
               score += scoreTable[this.difficulty][23];
            }
            if(extLen[own][dir] + extLen[own][dir + 4] + 1 == 2 && (blocked2[own][dir] + blocked2[own][dir + 4] == 1
                  && blocked[own][dir] + blocked[own][dir + 4] == 0
                  || blocked2[own][dir] + blocked2[own][dir + 4] == 0 && blocked[own][dir] + blocked[own][dir + 4] == 1)) {
               score += scoreTable[this.difficulty][24];
            }
            if(extLen[other][dir] + extLen[other][dir + 4] + 1 == 2 && (blocked2[other][dir] + blocked2[other][dir + 4] == 1
                  && blocked[other][dir] + blocked[other][dir + 4] == 0
                  || blocked2[other][dir] + blocked2[other][dir + 4] == 0 && blocked[other][dir] + blocked[other][dir + 4] == 1)) {
               score += scoreTable[this.difficulty][25];
            }
         }
         return score;
      } catch (Exception e) {
         GameUtil.log(new StringBuffer("x=").append(cx).append(";y=").append(cy).toString());
         e.printStackTrace();
         return score;
      }
   }

   /**
    * When the app is hidden during play, the music stops and the pause menu opens.
    */
   public void pause() {
      switch(this.state) {
      case 0:
         this.stopMusic();
         this.setState((byte)1);
         break;
      default:
         break;
      }

      GameUtil.log("hideNotify");
   }

   /**
    * When the app is shown again during play, the game stays paused in the menu; the music
    * restarts only when the player resumes from it.
    */
   public void resume() {
      switch(this.state) {
      case 0:
         this.setState((byte)1);
         break;
      default:
         break;
      }

      GameUtil.log("showNotify");
   }
}
