/*
 * Persists settings and progress in one MIDP record store as four records with fixed IDs. Record 1
 * holds a difficulty byte and a sound flag, 2 holds seven (stage, score) int pairs, 3 holds seven
 * (stage, lives) int pairs, and 4 holds the highest level as one int. initRecords creates them in
 * ID order on an empty store. Getters read a record through openReader; savers build bytes with
 * the encode helpers and overwrite a record only once its ID has been issued. Each public method
 * opens and closes the store itself, and errors are printed and swallowed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public class RecordManager {
    /**
     * These stream fields are set by openReader and resetStreams and used until closed, so one
     * instance serves one operation at a time.
     */
    private ByteArrayInputStream inputStream;              // 字节数组输入流
    private ByteArrayOutputStream outputStream;            // 字节数组输出流
    private DataInputStream dataInput;                     // 数据输入流
    private DataOutputStream dataOutput;                   // 数据输出流
    private RecordStore recordStore;                       // 记录存储对象
    private String storeName = "Bricks";                   // 存储名称

    /**
     * 获取当前难度级别
     */
    public byte getDiff() {
        // This call is outside the try. If openStore returns null, the getRecord call below throws
        // and is caught, so 0 is returned.
        recordStore = openStore();
        byte diff = 0;

        try {
            openReader(recordStore.getRecord(1));
            // Difficulty is the first byte of record 1; isSoundOn reads the byte after it.
            diff = dataInput.readByte();
            inputStream.close();
            dataInput.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("getDiff error!!");
        }

        return diff;
    }

    /**
     * 获取分数排行
     */
    public int[] getHighScores() {
        recordStore = openStore();
        // Even slots hold the stage and odd slots the score, kept highest first by saveHighScore.
        // The array stays all zero if reading fails.
        int[] highScores = new int[14];

        try {
            openReader(recordStore.getRecord(2));

            // Reads 14 ints (56 bytes), the size encodeScores writes for a 14-slot array.
            for (int i = 0; i < highScores.length; i += 2) {
                highScores[i] = dataInput.readInt();
                highScores[i + 1] = dataInput.readInt();
            }

            inputStream.close();
            dataInput.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("getHscore error!!");
        }

        return highScores;
    }

    /**
     * 获取生命数情况
     */
    public int[] getLives() {
        recordStore = openStore();
        // Same layout as getHighScores, with lives in the odd slots; initLives writes stages 0..6
        // with 5 lives each.
        int[] lives = new int[14];

        try {
            openReader(recordStore.getRecord(3));

            for (int i = 0; i < lives.length; i += 2) {
                lives[i] = dataInput.readInt();
                lives[i + 1] = dataInput.readInt();
            }

            inputStream.close();
            dataInput.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("getLife error!!");
        }

        return lives;
    }

    /**
     * 获取已达到的最高关卡
     */
    public int getMaxLevel() {
        recordStore = openStore();
        int maxStage = 0;

        try {
            openReader(recordStore.getRecord(4));
            maxStage = dataInput.readInt();
            inputStream.close();
            dataInput.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("getMaxLevel error!!");
        }

        return maxStage;
    }

    /**
     * 根据关卡获取相应生命数
     * @param stage 关卡数
     */
    public int getLifeByLevel(int stage) {
        // Scans record 3 pair by pair and stops at the first pair whose stage equals the argument.
        // Returns 0 when no pair matches, e.g. stage 9 against the default stages 0..6.
        recordStore = openStore();
        int lives = 0;

        try {
            openReader(recordStore.getRecord(3));
            int[] livesArray = new int[14];

            for (int i = 0; i < livesArray.length; i += 2) {
                livesArray[i] = dataInput.readInt();
                livesArray[i + 1] = dataInput.readInt();

                if (livesArray[i] == stage) {
                    lives = livesArray[i + 1];
                    break;
                }
            }

            inputStream.close();
            dataInput.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("getOneLife error!!");
        }

        return lives;
    }


    /**
     * 初始化所有记录数据
     */
    public void initRecords() {
        recordStore = openStore();

        try {
            // A next ID of 1 means nothing was ever added, so the four records are created in this
            // order to receive IDs 1 to 4. Each init opens and closes the store itself while this
            // handle is open.
            if (recordStore.getNextRecordID() == 1) {
                initOptions();
                initHighScores();
                initLives();
                initMaxLevel();
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("getRms error!!");
        }
    }

    /**
     * 检查声音是否开启
     */
    public boolean isSoundOn() {
        recordStore = openStore();
        boolean soundOn = false;

        try {
            openReader(recordStore.getRecord(1));
            // Skips the difficulty byte to reach the sound flag.
            dataInput.readByte();
            soundOn = dataInput.readBoolean();
            inputStream.close();
            dataInput.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("getSoundOpen error!!");
        }

        return soundOn;
    }

    /**
     * 初始化分数排行记录
     */
    public void initHighScores() {
        recordStore = openStore();
        int[] highScores = new int[14];

        try {
            // Adds only when the next ID is 2, so the new record gets ID 2 right after the options
            // record.
            if (recordStore.getNextRecordID() == 2) {
                for (int i = 0; i < highScores.length; i += 2) {
                    // Defaults: stage k with score 0, for k = 0..6.
                    highScores[i] = i / 2;
                    highScores[i + 1] = 0;
                }

                byte[] data = encodeScores(highScores);
                recordStore.addRecord(data, 0, data.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("initHscore error!!");
        }
    }

    /**
     * 初始化生命数记录
     */
    public void initLives() {
        recordStore = openStore();
        int[] lifeData = new int[14];

        try {
            int recordId = recordStore.getNextRecordID();

            for (int i = 0; i < lifeData.length; i += 2) {
                lifeData[i] = i / 2;
                lifeData[i + 1] = 5;
            }

            byte[] data = encodeScores(lifeData);

            // Adds the record while ID 3 is not yet issued; otherwise overwrites record 3, which
            // resets every stage to 5 lives.
            if (recordId <= 3) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(3, data, 0, data.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("initLife error!!");
        }
    }

    /**
     * 初始化最高关卡记录
     */
    public void initMaxLevel() {
        recordStore = openStore();
        byte[] maxLevelData = encodeMaxLevel(0);

        try {
            int recordId = recordStore.getNextRecordID();
            // Adds while ID 4 is not yet issued; otherwise resets record 4 to level 0.
            if (recordId <= 4) {
                recordStore.addRecord(maxLevelData, 0, maxLevelData.length);
            } else {
                recordStore.setRecord(4, maxLevelData, 0, maxLevelData.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("initMaxLevel error!!");
        }
    }

    /**
     * 初始化选项设置
     */
    public void initOptions() {
        recordStore = openStore();
        // Defaults are difficulty 1 with sound on. They are written only into an empty store.
        byte[] optionData = encodeOption((byte) 1, true);

        try {
            if (recordStore.getNextRecordID() == 1) {
                recordStore.addRecord(optionData, 0, optionData.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("initOption error!!");
        }
    }

    /**
     * 打开记录存储
     */
    public RecordStore openStore() {
        RecordStore recordStore = null;

        try {
            // Passing true creates the store on first use. On failure null is returned, and the
            // caller's next store call throws inside its own try.
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            System.out.println("RecordStore open error!!");
        }

        return recordStore;
    }

    /**
     * 打开数据读取器
     */
    private void openReader(byte[] data) {
        // Callers must read fields in the order the encode helpers wrote them.
        inputStream = new ByteArrayInputStream(data);
        dataInput = new DataInputStream(inputStream);
    }

    /**
     * 保存最高分数记录
     * @param stage 关卡数
     * @param score 分数
     */
    public void saveHighScore(int stage, int score) {
        // Read before this method opens its own handle: getHighScores closes the store, and a
        // store may close at the first close however often it was opened.
        int[] highScores = getHighScores();
        recordStore = openStore();

        try {
            // 获取下一个记录ID
            int nextRecordId = recordStore.getNextRecordID();
            // 分数排行记录已存在时才更新
            if (nextRecordId >= 3) {
                // Inserts at the first pair with a lower score. With scores 50,30,10,0,0,0,0 and a
                // new 40, i = 2 takes (stage, 40), pairs from slot 6 on shift down one pair and
                // the last is dropped, then the old 30 pair goes to slot 4, giving
                // 50,40,30,10,0,0,0. An equal score lands after the existing one because the test
                // is strict.
                for (int i = 0; i < highScores.length; i += 2) {
                    if (score > highScores[i + 1]) {
                        int tempStage = highScores[i];
                        int tempScore = highScores[i + 1];
                        highScores[i] = stage;
                        highScores[i + 1] = score;

                        // At the last pair (i = 12) nothing is pushed down; the new pair simply
                        // replaces the old one.
                        if (i != 12) {
                            for (int j = highScores.length - 2; j >= i + 4; j -= 2) {
                                highScores[j] = highScores[j - 2];
                                highScores[j + 1] = highScores[j - 1];
                            }

                            highScores[i + 2] = tempStage;
                            highScores[i + 3] = tempScore;
                            break;
                        }
                    }
                }

                byte[] data = encodeScores(highScores);
                recordStore.setRecord(2, data, 0, data.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("saveHscore error!!");
        }
    }

    /**
     * 保存生命数记录
     * @param stage 关卡数
     * @param lives 生命数
     */
    public void saveLife(int stage, int lives) {
        // Read first for the same reason as in saveHighScore.
        int[] lifeData = getLives();
        recordStore = openStore();

        try {
            int recordId = recordStore.getNextRecordID();
            // Record 3 exists once the next ID is at least 4. Only a stage already in the table is
            // updated; for an unknown stage the unchanged data is still rewritten.
            if (recordId >= 4) {
                for (int i = 0; i < lifeData.length; i += 2) {
                    if (lifeData[i] == stage) {
                        lifeData[i + 1] = lives;
                        break;
                    }
                }

                byte[] data = encodeScores(lifeData);
                recordStore.setRecord(3, data, 0, data.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("saveLife error!!");
        }
    }

    /**
     * 保存最大关卡数记录
     * @param stage 关卡数
     */
    public void saveMaxLevel(int stage) {
        recordStore = openStore();
        byte[] data = encodeMaxLevel(stage);

        try {
            int recordId = recordStore.getNextRecordID();
            // Writes only if record 4 was created; otherwise the level is not stored.
            if (recordId >= 5) {
                recordStore.setRecord(4, data, 0, data.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("saveOption error!!");
        }
    }

    /**
     * 保存选项记录
     */
    public void saveOption(byte difficulty, boolean soundOn) {
        recordStore = openStore();
        byte[] data = encodeOption(difficulty, soundOn);

        try {
            int recordId = recordStore.getNextRecordID();
            // Writes only if record 1 exists, so options are not stored before initRecords.
            if (recordId >= 2) {
                recordStore.setRecord(1, data, 0, data.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("saveOption error!!");
        }
    }

    /**
     * 编码分数数据为字节数组
     */
    private byte[] encodeScores(int[] scores) {
        // A fresh output stream per encode keeps earlier bytes out of this record.
        resetStreams();
        byte[] data = null;

        try {
            // Each pair is written as two big-endian ints, 8 bytes, so a 14-slot array encodes to
            // 56 bytes. Returns null if a write fails.
            for (int i = 0; i < scores.length; i += 2) {
                dataOutput.writeInt(scores[i]);
                dataOutput.writeInt(scores[i + 1]);
            }

            data = outputStream.toByteArray();
            outputStream.close();
            dataOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("writeGrade error!!");
        }

        return data;
    }

    /**
     * 编码最大关卡数为字节数组
     */
    private byte[] encodeMaxLevel(int stage) {
        resetStreams();
        byte[] data = null;

        try {
            dataOutput.writeInt(stage);
            data = outputStream.toByteArray();
            outputStream.close();
            dataOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("writeMaxLevel error!!");
        }

        return data;
    }

    /**
     * 编码选项数据为字节数组
     */
    private byte[] encodeOption(byte difficulty, boolean soundOn) {
        resetStreams();
        byte[] data = null;

        try {
            // Two bytes, difficulty then the boolean, in the order getDiff and isSoundOn read
            // them.
            dataOutput.writeByte(difficulty);
            dataOutput.writeBoolean(soundOn);
            data = outputStream.toByteArray();
            outputStream.close();
            dataOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("writeOption error!!");
        }

        return data;
    }

    /**
     * 重置数据流
     */
    private void resetStreams() {
        outputStream = new ByteArrayOutputStream();
        dataOutput = new DataOutputStream(outputStream);
    }
}
