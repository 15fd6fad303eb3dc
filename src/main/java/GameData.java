public class GameData {
    /**
     * Stored as bytes, so each coordinate must stay within -128 to 127.
     */
    public static final byte[][] positions = {
            {50, 0},
            {50, 100},
            {0, 50},
            {100, 50}
    }; // 游戏中用到的位置坐标

    public int score; // 游戏分数
    public int level; // 游戏关卡
    public byte lives = 4; // 游戏生命数（这里设为4）
    public int combo; // 连击次数
    public int elapsedTime; // 游戏已用时间
    public byte gameState; // 游戏状态
    public byte speed = 9; // 游戏速度
    public int frameCount; // 游戏帧计数
}
