/*
 * Encodes text as a QR code and paints it into a square RGB_565 bitmap in the chosen module and
 * background colours; the two short overloads only fix the colour pair.
 */
package cn.wg.app.tv.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR code bitmap generator using ZXing core.
 */
public final class QRCodeUtil {
    private QRCodeUtil() {}

    public static Bitmap generate(String content, int size) {
        // 亮色码：白色模块、深色背景
        return generate(content, size, 0xFFFFFFFF, 0xFF10131A);
    }

    /** Light-background 码：深色模块、白底。 */
    public static Bitmap generateLight(String content, int size) {
        return generate(content, size, 0xFF000000, 0xFFFFFFFF);
    }

    public static Bitmap generate(String content, int size, int foreColor, int backColor) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // A quiet zone of one module instead of ZXing's default of four, so the code fills
            // more of the bitmap.
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            QRCodeWriter writer = new QRCodeWriter();
            // The matrix can be larger than size when the code needs more modules than pixels; the
            // bitmap always takes the matrix dimensions.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? foreColor : backColor;
                }
            }
            // RGB_565 has no alpha channel, so the alpha bytes of the colours are ignored.
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            bm.setPixels(pixels, 0, w, 0, 0, w, h);
            return bm;
        } catch (WriterException e) {
            // Encoding failures return null, so callers must check the result.
            return null;
        }
    }
}
