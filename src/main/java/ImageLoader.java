/*
 * Loads a bundled resource as an Image by counting its bytes in one pass, reading them into a
 * buffer in a second pass, reversing an index-dependent byte transform, then decoding.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public ImageLoader() {
    }

    // Reads an obfuscated image resource, undoes the per-byte shift and decodes it
    public static final Image loadImage(Class owner, String name) {
        // Starts at 1, so the buffer gets one spare slot.
        int size = 1;

        try {
            InputStream in = owner.getResourceAsStream(name);
            while (in.read() >= 0) {
                size++;
            }
        } catch (Exception e) {
            // A missing resource or a read error yields null.
            return null;
        }

        byte[] data = new byte[size];
        int total = 0;
        int read;

        try {
            InputStream in = owner.getResourceAsStream(name);
            // Reads one byte per call until end of stream, so total ends as the byte count.
            while ((read = in.read(data, total, 1)) > 0) {
                total += read;
            }

            for (int i = 0; i < total; i++) {
                // For example, a stored 0 at index 1 becomes (127+0+13)%256-127 = 13.
                data[i] = (byte) ((127 + data[i] + i * 13) % 256 - 127);
            }
        } catch (Exception e) {
            return null;
        }

        // Passes only total bytes, leaving the spare slot out.
        return Image.createImage(data, 0, total);
    }

}
