public class GameData {
    /**
     * Stored as bytes, so each coordinate must stay within -128 to 127.
     */
    public static final byte[][] positions = {
            {50, 0},
            {50, 100},
            {0, 50},
            {100, 50}
    }; // 碰撞检测点：上、下、左、右，按小球大小的百分比

    public int startX; // 当前直线段起点X
    public int startY; // 当前直线段起点Y
    public byte direction = 4; // 运动方向序号 0..11
    public int y; // 小球位置Y
    public int elapsedTime; // 当前直线段已走步数
    public byte steps; // 每帧移动步数
    public byte size = 9; // 小球大小（像素）
    public int x; // 小球位置X
}
