/**
 * Plain holder whose public fields are read and set directly, without checks.
 */
public class Sprite {
    public int ticksLeft;         // 道具效果剩余帧数
    public int size;              // 道具边长（像素）
    public byte type;             // 道具类型 0..10
    public int x;                  // 相对地图原点的X偏移（像素）
    public int y;                  // 相对地图原点的Y偏移（像素）
}
