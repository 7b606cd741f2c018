package top.facey.app.imageeditor;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes Bitmaps as the frames of a looping GIF89a. The logical screen takes the size of the first
 * frame; every frame gets a graphic control extension with the delay and its own 256-colour
 * palette, and its pixels are LZW-compressed.
 */
public class AnimatedGifEncoder {

    private static final String TAG = "AnimatedGifEncoder";
    private OutputStream mOut;
    private boolean mFirstFrame;
    // in hundredths of a second, the unit of the graphic control extension
    private int mDelay;
    private int mQuality = 10;
    private int mBits;
    private int mBitCount;

    public void setDelay(int ms) {
        // Rounded to hundredths: 66 ms becomes 7, that is 70 ms.
        mDelay = Math.round(ms / 10f);
    }

    /**
     * Sets the step between the pixels sampled for each frame's palette: 1 samples every pixel,
     * larger values are faster and coarser.
     */
    public void setQuality(int quality) {
        // At least 1, so the sampling loop always advances.
        mQuality = Math.max(1, quality);
    }

    /**
     * Writes the header to os; the logical screen follows with the first frame.
     */
    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        mOut = os;
        mFirstFrame = true;
        // Only the signature, since the screen size is unknown until the first frame.
        return write("GIF89a".getBytes());
    }

    /**
     * Appends im as the next frame. Returns false, writing nothing, for a null frame or before
     * start.
     */
    public boolean addFrame(Bitmap im) {
        if (im == null || mOut == null) {
            return false;
        }
        int w = im.getWidth();
        int h = im.getHeight();
        int[] pixels = new int[w * h];
        im.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            if (mFirstFrame) {
                // Logical screen without a global colour table, then the NETSCAPE2.0 extension
                // that loops for ever (count 0).
                writeShort(w);
                writeShort(h);
                // After width and height come flags 0 (no global colour table), background 0 and
                // aspect 0. Then follows the application extension header with block size 11.
                mOut.write(new byte[]{0, 0, 0, 0x21, (byte) 0xff, 11});
                mOut.write("NETSCAPE2.0".getBytes());
                // A 3-byte sub-block: id 1, then loop count 0 in two bytes, then the terminator.
                mOut.write(new byte[]{3, 1, 0, 0, 0});
                mFirstFrame = false;
            }
            // Graphic control extension of 4 bytes. Flags 0 mean no transparency and no disposal
            // method.
            mOut.write(new byte[]{0x21, (byte) 0xf9, 4, 0});
            writeShort(mDelay);
            // Transparent index 0 and the block terminator, then the image descriptor. The frame
            // sits at 0,0.
            mOut.write(new byte[]{0, 0, 0x2c});
            writeShort(0);
            writeShort(0);
            writeShort(w);
            writeShort(h);
            // Local colour table of 2^(7+1) = 256 entries.
            mOut.write(0x87);
            // palette writes the colour table, which must come right after the descriptor and
            // before the image data.
            writePixels(palette(pixels));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write frame: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes the trailer and flushes the stream.
     */
    public boolean finish() {
        if (mOut == null) {
            return false;
        }
        boolean ok = write(new byte[]{0x3b});
        try {
            mOut.flush();
        } catch (IOException e) {
            ok = false;
        }
        mOut = null;
        return ok;
    }

    /**
     * Writes the 256 most frequent colours (at 5 bits a channel) among the sampled pixels as the
     * colour table, and returns each pixel's index of the nearest of them.
     */
    private byte[] palette(int[] pixels) throws IOException {
        // One count per 15-bit colour, at 5 bits a channel.
        final int[] count = new int[32768];
        for (int i = 0; i < pixels.length; i += mQuality) {
            count[key(pixels[i])]++;
        }
        Integer[] keys = new Integer[32768];
        for (int k = 0; k < keys.length; k++) {
            keys[k] = k;
        }
        Arrays.sort(keys, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                // Most frequent first. Arrays.sort on objects is stable, so equal counts keep the
                // lower key first.
                return count[b] - count[a];
            }
        });
        int[] colours = new int[256];
        byte[] table = new byte[768];
        for (int n = 0; n < 256; n++) {
            int k = keys[n];
            // With fewer than 256 colours seen, the spare entries repeat the most frequent one.
            // The strict < below never picks a repeat.
            colours[n] = count[k] > 0 ? k : keys[0];
            // The 5-bit value moves to the top of the byte, and 4 centres it in its bucket: 31
            // becomes 252.
            table[3 * n] = (byte) ((colours[n] >> 10) << 3 | 4);
            table[3 * n + 1] = (byte) ((colours[n] >> 5 & 31) << 3 | 4);
            table[3 * n + 2] = (byte) ((colours[n] & 31) << 3 | 4);
        }
        mOut.write(table);

        // Caches each 15-bit colour's nearest entry, so each distinct colour is searched once.
        // Colours skipped by sampling are still mapped.
        int[] nearest = new int[32768];
        Arrays.fill(nearest, -1);
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int k = key(pixels[i]);
            if (nearest[k] < 0) {
                int best = Integer.MAX_VALUE;
                for (int n = 0; n < 256; n++) {
                    int dr = (k >> 10) - (colours[n] >> 10);
                    int dg = (k >> 5 & 31) - (colours[n] >> 5 & 31);
                    int db = (k & 31) - (colours[n] & 31);
                    int d = dr * dr + dg * dg + db * db;
                    if (d < best) {
                        best = d;
                        nearest[k] = n;
                    }
                }
            }
            indices[i] = (byte) nearest[k];
        }
        return indices;
    }

    private static int key(int argb) {
        // Keeps the top 5 bits of red, green and blue and drops alpha: 0xFFFF8000 gives 31, 16 and
        // 0, so key 32256.
        return (argb >> 9 & 0x7c00) | (argb >> 6 & 0x3e0) | (argb >> 3 & 0x1f);
    }

    /**
     * LZW with 8-bit pixels: codes start at 9 bits and grow to 12, after which the table is
     * cleared. The codes go out in data sub-blocks of at most 255 bytes.
     */
    private void writePixels(byte[] indices) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Map<Integer, Integer> codes = new HashMap<>();
        int width = 9;
        // 256 is the clear code and 257 the end code, so new entries start at 258.
        int next = 258;
        mBits = 0;
        mBitCount = 0;
        emit(data, 256, width);
        int prefix = indices[0] & 0xff;
        for (int i = 1; i < indices.length; i++) {
            int c = indices[i] & 0xff;
            // c is below 256, so prefix << 8 | c is unique for each pair.
            Integer code = codes.get(prefix << 8 | c);
            if (code != null) {
                prefix = code;
                continue;
            }
            emit(data, prefix, width);
            // The table is full at 4096 codes, the 12-bit limit. A clear code then starts again at
            // 9 bits.
            if (next < 4096) {
                codes.put(prefix << 8 | c, next);
                // The decoder adds this entry one code later, and widens as its table reaches
                // 2^width.
                if (next == 1 << width) {
                    width++;
                }
                next++;
            } else {
                emit(data, 256, width);
                codes.clear();
                width = 9;
                next = 258;
            }
            prefix = c;
        }
        emit(data, prefix, width);
        // The decoder adds one more entry on reading the last prefix, so the end code goes at the
        // width it then expects.
        if (next == 1 << width && next < 4096) {
            width++;
        }
        emit(data, 257, width);
        // Pads the last partial byte with zero bits.
        if (mBitCount > 0) {
            data.write(mBits);
        }

        // Minimum code size 8, for 8-bit indices.
        mOut.write(8);
        byte[] bytes = data.toByteArray();
        for (int off = 0; off < bytes.length; off += 255) {
            int len = Math.min(255, bytes.length - off);
            // Each sub-block starts with its length. The 0 after the loop ends the image data.
            mOut.write(len);
            mOut.write(bytes, off, len);
        }
        mOut.write(0);
    }

    private void emit(ByteArrayOutputStream data, int code, int width) {
        // Codes are packed least significant bit first, as GIF requires.
        mBits |= code << mBitCount;
        mBitCount += width;
        while (mBitCount >= 8) {
            data.write(mBits & 0xff);
            mBits >>= 8;
            mBitCount -= 8;
        }
    }

    private void writeShort(int value) throws IOException {
        mOut.write(value & 0xff);
        // GIF stores 16-bit values little-endian.
        mOut.write(value >> 8 & 0xff);
    }

    private boolean write(byte[] bytes) {
        try {
            mOut.write(bytes);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write: " + e.getMessage());
            return false;
        }
    }
}
