/*
 * Loads and holds the game's images, MIDI players and level maps from application resources. Most
 * images are created straight from their files. The background is read as raw PNG bytes, its PLTE
 * palette is recolored by one of seven modes, and the chunk CRC is recomputed. That needs the
 * table initCrcTable builds, which loadGameImages does, so it must run before loadBackground.
 * Players are realized and prefetched once, then started, stopped or closed through the public
 * fields. loadMap scans a hex-text map resource for one chapter and level and stores its grid and
 * start cell in public fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class ResourceManager {
    public Image gameOverImage;
    public Image passGameImage;
    public Image gameUpImage = null;
    public Image backgroundImage;
    public Image optionImage;
    public Image hscoreImage;
    public Image indexImage;
    public Image aboutImage;
    public Image pauseImage;
    public Image levelImage;
    public Image[] helpImages;
    public Image logoYdImage;
    public Image logoSinaImage;
    public Image logoCoImage;
    public Player[] soundEffects = new Player[3];
    public Player bgmPlayer = null;
    /**
     * Time the last effect started, used by playSound's 160 ms throttle.
     */
    private long lastSoundTime = 0L;
    /**
     * PNG CRC-32 lookup table; null until initCrcTable runs.
     */
    public int[] crcTable;
    public int mapStartY;
    public int mapStartX;
    /**
     * Indexed [row][column]; each cell is one hex digit from the map resource.
     */
    public byte[][] mapData;

    /**
     * 对PNG图片数据进行处理（补丁操作）
     * @param mode 处理模式ID
     * @param data 图片字节数据
     * @return 处理后的图片字节数据
     */
    public byte[] patchPngData(int mode, byte[] data) {
        int pos = 0;

        // Locates the first 'PLTE' chunk type in the file.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T' && data[i + 3] == 'E') {
                pos = i;
                break;
            }
        }

        // pos held the index of the chunk type 'P'; adding 4 moves to the first palette byte. The
        // two bytes just before the type are the low bytes of the big-endian chunk length, enough
        // for the at most 768 bytes of a palette.
        pos += 4;
        int length = (data[pos - 6] & 0xFF) << 8 | data[pos - 5] & 0xFF;
        // Example: 'P' at 37 and a length of 48 (16 entries) give pos 41 and end 89, where the
        // 4-byte CRC starts.
        int end = length + pos;

        // Steps through one RGB palette entry at a time. Modes 0..6 choose the filter and its
        // variant; any other mode leaves the colors as they are.
        for (int i = pos; i < end; i += 3) {
            switch (mode) {
                case 0:
                    filterPixelA(data, i, (byte) 0);
                    break;
                case 1:
                    filterPixelB(data, i, (byte) 0);
                    break;
                case 2:
                    filterPixelB(data, i, (byte) 1);
                    break;
                case 3:
                    filterPixelA(data, i, (byte) 1);
                    break;
                case 4:
                    filterPixelB(data, i, (byte) 2);
                    break;
                case 5:
                    filterPixelA(data, i, (byte) 2);
                    break;
                case 6:
                    filterPixelB(data, i, (byte) 3);
                    break;
            }
        }

        // The chunk CRC covers the type and the data, so it starts 4 bytes before the palette. The
        // result is written big-endian over the 4 bytes after the data, so it matches the edited
        // chunk.
        int crc = crc32(crcTable, data, pos - 4, length + 4);
        data[end] = (byte) (crc >>> 24);
        data[end + 1] = (byte) (crc >>> 16);
        data[end + 2] = (byte) (crc >>> 8);
        data[end + 3] = (byte) (crc >>> 0);
        return data;
    }

    /**
     * 停止所有音效播放
     */
    public void stopSoundEffects() {
        try {
            // Closed players are set to null so loadSoundEffects creates new ones.
            for (int i = 0; i < soundEffects.length; i++) {
                if (soundEffects[i] != null) {
                    soundEffects[i].stop();
                    soundEffects[i].close();
                    soundEffects[i] = null;
                }
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止背景音乐播放
     */
    public void stopBgm() {
        try {
            // Clearing the field lets loadBgm create a new player later.
            if (bgmPlayer != null) {
                bgmPlayer.stop();
                bgmPlayer.close();
                bgmPlayer = null;
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将十六进制字符转换为数值
     * @param ch 十六进制字符
     * @return 数值
     */
    private int hexValue(int ch) {
        int value;
        // '0'..'9' (48..57) map to 0..9, and lowercase 'a'..'f' (97..102) map to 10..15; e.g. 'c'
        // is 99 - 87 = 12.
        if (ch < 58) {
            value = ch - 48;
        } else {
            value = ch - 87;
        }
        return value;
    }
    /**
     * 释放LOGO图片资源
     */
    public void releaseLogos() {
        // Dropping the references lets the logos be garbage-collected once nothing else holds
        // them.
        logoYdImage = null;
        logoSinaImage = null;
        logoCoImage = null;
    }

    /**
     * 初始化CRC32校验表
     */
    public void initCrcTable() {
        crcTable = new int[256];

        // Builds the reflected table for polynomial 0xEDB88320, as PNG uses. Entry n is n shifted
        // through eight steps, XORing in the polynomial whenever the low bit is 1; entry 0 stays
        // 0.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = 0xEDB88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }

                // Stored on every step; the value kept is the one after the eighth.
                crcTable[n] = c;
            }
        }
    }

    /**
     * 加载音效资源
     */
    public void loadSoundEffects() {
        // Effects come from /0.mid, /1.mid and /2.mid, and the index is the id playSound takes.
        // Players already loaded are kept.
        for (int i = 0; i < 3; i++) {
            if (soundEffects[i] == null) {
                soundEffects[i] = createPlayer("/" + i + ".mid");
            }
        }
    }

    /**
     * 加载背景音乐
     */
    public void loadBgm() {
        if (bgmPlayer == null) {
            bgmPlayer = createPlayer("/b.mid");
        }
    }

    /**
     * 加载背景图片（按模式处理调色板）
     * @param mode 调色板处理模式
     */
    public void loadBackground(int mode) {
        try {
            // Needs crcTable, so loadGameImages must have run first. A missing resource or a null
            // table ends in an exception caught below, and the previous background stays.
            byte[] data = patchPngData(mode, readResource("gameBack.png"));
            backgroundImage = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载菜单相关图片资源
     */
    public void loadMenuImages() {
        try {
            indexImage = Image.createImage("/index.png");
            optionImage = Image.createImage("/option.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载信息页面相关图片资源
     */
    public void loadInfoImages() {
        try {
            hscoreImage = Image.createImage("/hscore.png");
            aboutImage = Image.createImage("/about.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载关卡相关图片资源
     */
    public void loadLevelImages() {
        try {
            levelImage = Image.createImage("/level.png");
            pauseImage = Image.createImage("/pause.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载帮助页面相关图片资源
     */
    public void loadHelpImages() {
        helpImages = new Image[4];

        try {
            for (int i = 0; i < helpImages.length; i++) {
                helpImages[i] = Image.createImage("/help" + i + ".png");
            }

            gameOverImage = Image.createImage("/gameover.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载游戏相关图片资源
     */
    public void loadGameImages() {
        // Runs once: after gameUpImage has loaded, later calls return before rebuilding the CRC
        // table.
        if (gameUpImage != null) {
            return;
        }

        initCrcTable();

        try {
            gameUpImage = Image.createImage("/gameUp.png");
            passGameImage = Image.createImage("/passGame.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载LOGO图片资源
     */
    public void loadLogoImages() {
        try {
            logoYdImage = Image.createImage("/logoYd.png");
            logoSinaImage = Image.createImage("/logoSina.png");
            logoCoImage = Image.createImage("/logoCo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停背景音乐播放
     */
    public void pauseBgm() {
        if (bgmPlayer == null) {
            return;
        }

        try {
            // Stopping keeps the player, so playBgmLoop can start it again.
            bgmPlayer.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * 循环播放背景音乐
     */
    public void playBgmLoop() {
        if (bgmPlayer == null) {
            return;
        }

        try {
            bgmPlayer.stop();
            // MMAPI allows setting the loop count only while the player is not started, hence the
            // stop first; -1 repeats without end.
            bgmPlayer.setLoopCount(-1);
            bgmPlayer.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放音效
     */
    public void playSound(int soundId) {
        if (soundEffects[soundId] == null) {
            return;
        }

        // 避免过于频繁地播放
        if (System.currentTimeMillis() - lastSoundTime < 160L) {
            return;
        }

        try {
            // Stops every effect first, so only one plays at a time.
            for (int i = 0; i < soundEffects.length; i++) {
                if (soundEffects[i] != null) soundEffects[i].stop();
            }

            soundEffects[soundId].start();
            lastSoundTime = System.currentTimeMillis();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从资源文件中读取数据
     */
    private byte[] readResource(String resourcePath) {
        byte[] data = null;

        try {
            InputStream inputStream = getClass().getResourceAsStream(resourcePath);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int b;

            // Copies byte by byte until the stream ends. Returns null if reading fails.
            while ((b = inputStream.read()) != -1) {
                outputStream.write(b);
            }

            data = outputStream.toByteArray();
            inputStream.close();
            outputStream.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 加载地图数据
     */
    public void loadMap(int chapter, int level) {
        try {
            // Each map starts with '>' followed by five hex digits: map id, width, height, start X
            // and start Y. Then come width × height cell digits, row by row.
            InputStream inputStream = getClass().getResourceAsStream("bricks.map");
            int b;

            while ((b = inputStream.read()) != -1) {
                if (b == '>') {
                    int mapId = hexValue(inputStream.read());
                    int width = hexValue(inputStream.read());
                    int height = hexValue(inputStream.read());
                    mapStartX = hexValue(inputStream.read());
                    mapStartY = hexValue(inputStream.read());

                    // Ids are chapter * 5 + level; e.g. chapter 1, level 2 is map 7. A single hex
                    // digit limits ids to 0..15.
                    if (mapId == chapter * 5 + level) {
                        mapData = new byte[height][width];

                        for (int i = 0; i < height; i++) {
                            for (int j = 0; j < width; j++) {
                                int mapValue;
                                // If the stream ends early, the remaining cells stay 0.
                                if ((mapValue = inputStream.read()) != -1) {
                                    mapData[i][j] = (byte) hexValue(mapValue);
                                }
                            }
                        }

                        inputStream.close();
                        return;
                    }

                    // Skips a non-matching map's cells. If no map matches, mapData is unchanged,
                    // but the start fields keep the last header's values.
                    inputStream.skip(width * height);
                }
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建音频播放器
     */
    private Player createPlayer(String audioPath) {
        Player player = null;

        try {
            InputStream inputStream = getClass().getResourceAsStream(audioPath);
            // Realizing and prefetching now acquires resources up front so start has less delay.
            // On failure null is returned, which playSound and the music methods skip.
            player = Manager.createPlayer(inputStream, "audio/midi");
            player.realize();
            player.prefetch();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }

        return player;
    }

    /**
     * 过滤像素A（补丁操作）
     * @param data 图片字节数据
     * @param offset 偏移量
     * @param filterType 过滤类型
     */
    private void filterPixelA(byte[] data, int offset, byte filterType) {
        // Only entries with at least one zero channel change. The value used is the minimum of the
        // three signed bytes: 0, or negative when a channel is 128..255. A 0 is replaced by the
        // maximum; e.g. (0, 100, 40) gives 100.
        if (data[offset] == 0 || data[offset + 1] == 0 || data[offset + 2] == 0) {
            int padByte = 0;
            byte minByte = (byte) Math.min((byte) Math.min(data[offset], data[offset + 1]), data[offset + 2]);
            if (minByte == 0) {
                minByte = (byte) Math.max((byte) Math.max(data[offset], data[offset + 1]), data[offset + 2]);
            }

            // The variant picks the channel that keeps the value (0 red, 1 green, 2 blue) and
            // zeros the others, so (0, 100, 40) with variant 0 becomes (100, 0, 0).
            switch (filterType) {
                case 0:
                    data[offset] = minByte;
                    data[offset + 2] = (byte) padByte;
                    data[offset + 1] = (byte) padByte;
                    break;
                case 1:
                    data[offset + 1] = minByte;
                    data[offset + 2] = (byte) padByte;
                    data[offset] = (byte) padByte;
                    break;
                case 2:
                    data[offset + 2] = minByte;
                    data[offset] = (byte) padByte;
                    data[offset + 1] = (byte) padByte;
                    break;

            }
        }
    }

    /**
     * 过滤像素B（补丁操作）
     * @param data 图片字节数据
     * @param offset 偏移量
     * @param filterType 过滤类型
     */
    private void filterPixelB(byte[] data, int offset, byte filterType) {
        if (data[offset] == 0 || data[offset + 1] == 0 || data[offset + 2] == 0) {
            int padByte = 0;
            byte minByte = (byte) Math.min((byte) Math.min(data[offset], data[offset + 1]), data[offset + 2]);
            if (minByte == 0) {
                minByte = (byte) Math.max((byte) Math.max(data[offset], data[offset + 1]), data[offset + 2]);
            }

            // Each variant keeps the value in one channel, puts the value minus a fixed offset
            // (wrapping as a byte) in another, and zeros the third; e.g. 100 with variant 0 gives
            // (100, 45, 0).
            switch (filterType) {
                case 0:
                    data[offset] = minByte;
                    data[offset + 1] = (byte) (minByte - 55);
                    data[offset + 2] = (byte) padByte;
                    break;
                case 1:
                    data[offset] = minByte;
                    data[offset + 1] = (byte) (minByte - 22);
                    data[offset + 2] = (byte) padByte;
                    break;
                case 2:
                    data[offset + 1] = (byte) (minByte - 33);
                    data[offset] = (byte) padByte;
                    data[offset + 2] = minByte;
                    break;
                case 3:
                    data[offset + 2] = minByte;
                    data[offset + 1] = (byte) padByte;
                    data[offset] = (byte) (minByte - 44);
                    break;

            }
        }
    }

    /**
     * 计算CRC校验码
     * @param crcTable CRC校验表
     * @param data 数据
     * @param offset 偏移量
     * @param length 数据长度
     * @return CRC校验码
     */
    private int crc32(int[] crcTable, byte[] data, int offset, int length) {
        // Starts at all ones and is inverted at the end, as PNG's CRC-32 requires. The XOR with a
        // sign-extended byte is masked to its low 8 bits, so negative bytes still index the table
        // correctly.
        int crc = -1;

        for (int i = 0; i < length; i++) {
            crc = crcTable[(crc ^ data[offset + i]) & 0xFF] ^ crc >>> 8;
        }

        return ~crc;
    }
}
