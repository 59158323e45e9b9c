/**
 * Holds one character's name, level, hit points with a cap, an mp pair and two AnimSprites.
 * spendMp takes a cost from hp and records it, so that getDisplayHp counts the shown value down by
 * one per call. addMp adds or removes hp within 0..maxHp, and resetHp restores everything.
 */
public class PlayerStats {
    private int level;
    private int hp;
    private int maxHp;
    private int mp;
    private int maxMp;
    private int displayHp;
    private int lastCost;
    private String name;
    private AnimSprite primary;
    private AnimSprite secondary;


    public PlayerStats(String name, int hp, int mp) {
        this.name = name;
        this.hp = this.maxHp = hp;
        this.displayHp = hp;
        this.mp = mp;
        this.maxMp = mp;
    }

    public PlayerStats() {
    }

    public void setSecondary(String dataPath, String settingPath) {
        secondary = new AnimSprite(dataPath, settingPath);
    }
     public AnimSprite getSecondary() {
        return secondary;
    }

    public void setSecondaryCopy(AnimSprite secondary) {
        // Stores a new AnimSprite built from the given one rather than the argument itself.
        this.secondary = new AnimSprite(secondary);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
 
    public void setPrimary(String dataPath, String settingPath) {
        primary = new AnimSprite(dataPath, settingPath);
    }
     public AnimSprite getPrimary() {
        return primary;
    }
      public void clearPrimary() {
        primary.release();
        primary = null;
    }

    public int getMaxHp() {
        return maxHp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMp() {
        return this.mp;
    }

    public void setMp(int mp) {
        this.mp = mp;
    }
        /**
         * Each call lowers displayHp by one while tickCount is below lastCost. For example, a
         * cost of 3 gives three steps: 10, 9, 8, then 7.
         */
        public int getDisplayHp() {
        if (tickCount < lastCost) {
            displayHp--;
            tickCount++;
        }
        //返回结果
        return displayHp;
    }

    public int tickCount;

    /**
     * Both the test and the deduction use hp, and addMp clamps the result. A cost above hp, such
     * as 3 with hp 2, returns false and changes nothing. A cost equal to hp is allowed and leaves
     * hp at 0.
     */
    public boolean spendMp(int value) {
        if (hp - value < 0) {
            GameUtil.log("mp=false");
            return false;
        }
        displayHp = hp;
        lastCost = value;
        tickCount = 0; 
        addMp(-value);
        GameUtil.log("mp=true");
        return true;
    }

    public boolean canAfford(int mp) {
        if (hp - mp < 0) {
            return false;
        }
        return true;
    }

    /**
     * Example: with maxHp 20 and hp 18, adding 5 gives 20, and adding -25 gives 0.
     */
    public void addMp(int mp) {
        hp += mp;
        if (hp < 0) {
            hp = 0;
        }
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

         public int getMaxMp() {
        return this.maxMp;
    }

    public void setMaxMp(int mp) {
        this.maxMp = mp;
    }
         public void resetHp() {
        hp = maxHp;
        displayHp = hp;
        // A lastCost of 0 stops getDisplayHp from stepping any further.
        lastCost = 0;
        tickCount = 0;
    }
    
         public void release() {
        name = null;
        primary.release();
        secondary.release();
        primary = null;
        secondary = null;
    }
}
