/*
 * Loads an image resource by its exact name. If a resource stream exists, its bytes are read in 1
 * KB chunks into memory and decoded with Image.createImage(byte[], int, int). If no stream exists,
 * Image.createImage(name + ".png") is tried instead. Any IOException prints a stack trace and
 * returns null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 读取不带 ".png" 后缀保存的图片；找不到时再试 name + ".png"。
 */
public class ImageLoader {

    public static Image loadImage(String name) {
        try {
            InputStream is = "".getClass().getResourceAsStream(name);
            if (is == null) {
                return Image.createImage(name + ".png");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            byte[] data = bytes.toByteArray();
            return Image.createImage(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
