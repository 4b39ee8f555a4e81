/*
 * Encodes a string as a QR code with ZXing and repacks the module matrix into bytes. Each byte
 * holds a column of 8 vertically stacked pixels, with the top pixel in the most significant bit.
 * Rows are grouped into bands of 8, and each band is stored as one run of bytes across the padded
 * width.
 */
package sk.renbelix.ekasask.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import sk.renbelix.ekasask.enumeration.QR_CODE_TYPE;

@SuppressWarnings("Duplicates")
public class QRCode {

    /**
     * Generate a QR code bitmap where each byte holds 8 vertically stacked pixels.
     */
    public static byte[] generateQRCodeImage(String data, int width, int height,QR_CODE_TYPE type) throws IOException, WriterException {
      
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType,Object> hintMap = new HashMap<EncodeHintType,Object>();
        // V3_CLM and V5_CLM request error correction level M and V4_CLL requests level L; any
        // other type passes no hint and gets the library default.
        switch (type) {
            case V3_CLM:
                hintMap.put(EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M);
                break;
            case V4_CLL:
                hintMap.put(EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.L);
                break;
            case V5_CLM:
                hintMap.put(EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M);
                break;
            default:
                break;
        }
        BitMatrix bitMatrix = qrCodeWriter.encode(data, BarcodeFormat.QR_CODE, width, height,hintMap);

        // Both sizes round up to whole multiples of 8: a width of 100 gives width8 13 and a band
        // width width8b of 104, which adds 4 padding columns.
        int height8 = (height + 7) / 8;
        int width8 = (width + 7) / 8;
        int width8b = width8 << 3;

        byte[] bmp = new byte[width8b * height8 << 3];
        for (int y = 0; y < height8; y++) {
            for (int x = 0; x < width8b; x++) {
                StringBuilder buf = new StringBuilder();

                // Columns at or beyond width, and rows at or beyond height, contribute 0 bits, so
                // the padding prints blank.
                if (x < width) {
                    for (int bit = 0; bit < 8; bit++) {
                        int yy = (y << 3) + bit;

                        if (yy < height) {
                            if(bitMatrix.get(x, (y << 3) + bit)){
                                buf.append("1");
                            }else{
                                buf.append("0");
                            }
                        }else{
                            buf.append("0");
                        }
                    }
                }else{
                    for (int bit = 0; bit < 8; bit++) {
                        buf.append("0");
                    }
                }
              
                // The 8 characters are read as binary. A band whose only dark pixel is the top one
                // gives "10000000", which is 128 and is stored as byte -128 at index y * width8b +
                // x.
                bmp[(y * width8b) + x] = (byte) Integer.parseInt(buf.toString(),2);
            }
        }
        return bmp;
    }
}
