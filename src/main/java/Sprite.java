/**
 * Plain holder whose public fields are read and set directly, without checks.
 */
public class Sprite {
    public int posX;              // 精灵在X轴上的位置（像素）
    public int posY;              // 精灵在Y轴上的位置（像素）
    public byte direction;        // 方向
    public int width;              // 精灵宽度（像素）
    public int height;             // 精灵高度（像素）
}
