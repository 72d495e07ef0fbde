/*
 * Main is the MIDlet entry point: it creates the display, the game canvas and its screen
 * controller, then runs the canvas on its own thread. It also holds static helpers that the rest
 * of the game calls. saveRecord and loadRecord handle record-store access, and saveScores and
 * loadScores use them to keep fifteen name and score pairs in a single record. Other helpers draw
 * labels and outlined text at the bottom of the screen, count and locate lines in strings, and
 * load class-path resources by numeric id, with readTextResource decoding two-byte text files.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main
        extends MIDlet {

    /**
     * readResource resolves resources through instance, so it works only after the constructor has
     * set these statics; until then they are null.
     */
    public static Main instance;
    public static Display display;
    public static GameCanvas canvas;
    public static Thread gameThread;
    public static GameScreen controller;

    public Main() {
        Main.instance = this;
        Main.display = Display.getDisplay(this);
        // The canvas is built before the controller because the controller's constructor takes it.
        Main.canvas = new GameCanvas(this, Main.display);
        Main.controller = new GameScreen(Main.canvas, Main.display);
    }

    //当系统显示主程序时调用
    public final void startApp() {

        // A null thread marks the first start. Later calls come when the platform resumes the
        // MIDlet, and they only clear the pause flag rather than starting a second thread.
        if (Main.gameThread == null) {
            Main.gameThread = new Thread(Main.canvas);
            Main.display.setCurrent(Main.canvas);
            Main.gameThread.start();
        } else {
            GameCanvas.paused = false;

            // Resuming while currentScreen is 1 records 1 as the screen to return to and requests
            // screen 6 next.
            switch (GameScreen.currentScreen) {

                case 1:
                    GameScreen.returnScreen = GameScreen.currentScreen;
                    GameScreen.nextScreen = 6;
                    break;

                default:
                    break;
            }
        }
    }//end of 'startApp'method

    //application termination 中断程序
    public final void destroyApp(boolean unconditional) {
        // notifyDestroyed tells the platform the MIDlet has finished, whatever unconditional says.
        notifyDestroyed();
    }

    public final void pauseApp() {
    }

    /**
     * Writes recordData over recordId and falls back to adding a new record when setRecord throws,
     * such as when that id doesn't exist yet. The result is the id written to, the id that
     * addRecord assigned, or -1 if opening the store or adding fails.
     */
    public static int saveRecord(String recordStoreName, int recordId, byte[] recordData) {
        RecordStore rs = null;
        int retVal = recordId;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            try {
                rs.setRecord(recordId, recordData, 0, recordData.length);
            } catch (Exception ex) {
                retVal = rs.addRecord(recordData, 0, recordData.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            retVal = -1;
        }
        return retVal;
    }

    /**
     * Returns the record's bytes, or null when the record can't be read. The store is created if
     * absent, so a first launch yields null rather than an open failure.
     */
    public static byte[] loadRecord(String recordStoreName, int recordId) {
        RecordStore rs = null;
        byte[] recordData = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            recordData = rs.getRecord(recordId);
            rs.closeRecordStore();
        } catch (Exception ex) {
            recordData = null;
            // A missing record, as on first launch, throws before the close above.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return recordData;
    }

    /**
     * Writes the first 15 entries as a UTF name followed by the score widened to a long, and
     * stores them as record 1. Any exception, including arrays shorter than 15, is swallowed and
     * the record is left unwritten.
     */
    public static void saveScores(String[] _scoreNames, int[] _scores) {
        //保存分数和对应的名字
        ByteArrayOutputStream bas = null;
        DataOutputStream dos = null;
        try {
            bas = new ByteArrayOutputStream();
            dos = new DataOutputStream(bas);
            for (byte i = 0; i < 15; i++) {
                dos.writeUTF(_scoreNames[i]);
                dos.writeLong(_scores[i]);
            }//end of for
            saveRecord("TheExam_NQD_score", 1, bas.toByteArray());
        } catch (Exception e) {
        } finally {
            if (bas != null) {
                try {
                    bas.close();
                    bas = null;
                } catch (Exception e) {
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                    dos = null;
                } catch (Exception e) {
                }
            }
        }//end of try-catch-finally
    }

    /**
     * Reads back the layout that saveScores writes, narrowing each long to an int. A missing
     * record gives null bytes, so building the stream fails and the arrays keep their current
     * contents. A short record fills only the entries read before the end.
     */
    public static void loadScores(String[] _scoreNames, int[] _scores) {
        //读取所有分数
        byte[] scoreByte = loadRecord("TheExam_NQD_score", 1);
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;

        //复制数据到变量中
        try {
            bis = new ByteArrayInputStream(scoreByte);
            dis = new DataInputStream(bis);
            for (byte i = 0; i < 15; i++) {
                _scoreNames[i] = dis.readUTF();
                _scores[i] = (int) dis.readLong();
            }//end of for
        } catch (Exception e) {
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                    bis = null;
                } catch (Exception e) {
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                    dis = null;
                } catch (Exception e) {
                }
            }
        }//end of try-catch-finally
    }

    /**
     * Interruption is ignored, so the call may return early.
     */
    public static void sleep(long duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Counts lines as one plus the number of newlines, or 0 for an empty string. "a\nb" gives 2,
     * and "a\n" also gives 2 because the trailing newline starts an empty last line.
     */
    public static int countLines(String text) {
        int len = text.length();
        int end = 0;
        int i = (len > 0) ? 1 : 0;

        while (end < len) {
            int nlpos = text.indexOf("\n", end);

            if (nlpos != -1) {
                end = nlpos + 1;
                ++i;
            } else {
                break;
            }
        }

        return i;
    }

    public static int lineOffset(String what, int lineNum) {
        int offset = 0;
        int nlpos = 0;
        int i = 0;

        for (; i < lineNum; ++i) {
            nlpos = what.indexOf("\n", offset);

            if (nlpos != -1) {
                offset = nlpos + 1;
            } else {
                return nlpos;
            }
        }

        return offset;
    }

    public static void drawLabels(Graphics g, Font font,
            int textColor, int outlineColor,
            byte margin,
            String leftLabel, String rightLabel) {
        // Both labels share the top y of screenHeight - textHeight - margin; with a 320-pixel
        // screen, a 16-pixel font and a margin of 2, that is 302.
        byte textHeight = (byte) font.getHeight();
        g.setFont(font);

        // A negative outlineColor means no outline, so plain text is drawn clipped to the bottom
        // strip; in both cases leftLabel sits at the left and rightLabel is right-aligned, margin
        // above the bottom edge.
        if (outlineColor >= 0) {
            drawOutlinedText(g, font, leftLabel, textColor, outlineColor,
                    margin, GameCanvas.screenHeight - textHeight - margin);
            drawOutlinedText(g, font, rightLabel,
                    textColor, outlineColor,
                    GameCanvas.screenWidth - font.stringWidth(rightLabel)
                    - margin, GameCanvas.screenHeight - textHeight - margin);
        } else {
            g.setColor(textColor);
            // The clip spans the screen width less one margin on each side, and it stays set after
            // the method returns.
            g.setClip(margin, GameCanvas.screenHeight - textHeight - margin,
                    GameCanvas.screenWidth - (margin << 1), textHeight + margin);
            g.drawString(leftLabel, margin, GameCanvas.screenHeight - textHeight - margin,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(rightLabel,
                    GameCanvas.screenWidth - font.stringWidth(rightLabel) - margin,
                    GameCanvas.screenHeight - textHeight - margin, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the text four times in outlineColor, shifted one pixel left, right, up and down, then
     * once in textColor at (x, y) so the main text covers the middle.
     */
    public static void drawOutlinedText(Graphics g, Font f, String what,
            int textColor, int outlineColor, int x, int y) {
        // draw shadow
        g.setFont(f);
        // The clip is widened by one pixel on every side to fit the shifted copies and is left in
        // place on return, so callers drawing afterwards must reset it.
        g.setClip(x - 1, y - 1, f.stringWidth(what) + 2, f.getHeight() + 2);
        g.setColor(outlineColor);
        g.drawString(what, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(what, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(what, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(what, x, y + 1, Graphics.TOP | Graphics.LEFT);
        // draw text
        g.setColor(textColor);
        g.drawString(what, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void collectGarbage(Object ofTheMoment) {
        // Requests a collection and then pauses for 20 ms.
        System.gc();
        sleep(20);
    }

    /**
     * Loads the resource named "/" + fileId plus an extension picked by type: 0 png, 1 txt, 2 bin,
     * 3 mid, 4 wav. For example, fileId 7 with type 1 reads "/7.txt". An unknown type or a missing
     * resource leaves the stream null, and that case or any read error makes the method return
     * null.
     */
    public static byte[] readResource(int fileId, int type) {
        try {
            String filename;
            InputStream is = null;

            switch (type) {
                case 1:
                    filename = "/" + fileId + ".txt";
                    is = instance.getClass().getResourceAsStream(filename);

                    break;
                case 0:
                    filename = "/" + fileId + ".png";
                    is = instance.getClass().getResourceAsStream(filename);

                    break;
                case 2:
                    filename = "/" + fileId + ".bin";
                    is = instance.getClass().getResourceAsStream(filename);

                    break;
                case 3:
                    filename = "/" + fileId + ".mid";
                    is = instance.getClass().getResourceAsStream(filename);

                    break;
                case 4:
                    filename = "/" + fileId + ".wav";
                    is = instance.getClass().getResourceAsStream(filename);

                    break;
            }

            // Copies in 128-byte chunks into a buffer that grows past its initial 1024 bytes, so
            // the whole resource is read whatever its size.
            byte[] chunkBytes = new byte[128];
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            int length;

            while ((length = is.read(chunkBytes)) != -1) {
                bos.write(chunkBytes, 0, length);
            }

            byte[] result = bos.toByteArray();
            is.close();
            bos.close();

            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Decodes the text resource as two-byte characters, low byte first, and returns null when the
     * resource can't be read.
     */
    public static String readTextResource(int fileId) {
        byte[] bytes = readResource(fileId, 1);

        if (bytes != null) {
            int length = bytes.length;
            int code;
            int high;
            char c;
            StringBuffer stringbuffer = new StringBuffer();

            //read to end
            for (int i = 0; i < length; i += 2) {
                /* [re]build char */
                if (bytes[i] < 0) {
                    // Adding 256 turns a negative signed byte into its unsigned value, so -1
                    // becomes 255; the pair 0x41, 0x00 then decodes to 65, 'A'.
                    code = bytes[i] + 256;
                } else {
                    code = bytes[i];
                }

                if (bytes[i + 1] < 0) {
                    high = bytes[i + 1] + 256;
                } else {
                    high = bytes[i + 1];
                }

                code = code + (high << 8);

                // Carriage returns become spaces while line feeds are kept, so a CR LF line end
                // reads as a space before the newline that countLines and lineOffset split on.
                switch (code) { //\n == 10 and \r == 13
                    case 13: {
                        c = ' ';
                        break;
                    }
                    case 10: {
                        c = '\n';
                        break;
                    }
                    default:
                        c = (char) code;
                }

                stringbuffer.append(c);
            }

            // drop the leading char
            return stringbuffer.toString().substring(1);
        }

        return null;
    }
}
