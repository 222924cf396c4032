/*
 * Builds a multipart/form-data POST from text fields and one image, sends it, and returns the
 * reply as text. send() first assembles the whole body in memory so that Content-Length can be
 * set. It then opens the connection through HttpClient, writes the body and reads the reply. png()
 * turns the image into a PNG byte array by writing zlib stored blocks with an Adler-32 trailer,
 * and chunk() frames each PNG chunk with its length and CRC-32.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Posts text fields and one image as multipart/form-data. MIDP has no image encoder, so the image
 * is always sent as PNG, whatever file name and type it is given.
 */
final class MultipartPost {

    private final String url;
    private final Hashtable fields;
    private final String fileField;
    private final String fileName;
    private final String mimeType;
    private final Image image;

    MultipartPost(String url, Hashtable fields, String fileField, String fileName, String mimeType, Image image) {
        this.url = url;
        this.fields = fields;
        this.fileField = fileField;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.image = image;
    }

    /** Sends the form and returns the reply's text. */
    String send() throws IOException {
        // A random suffix makes it unlikely that the boundary string also appears inside a field
        // value or the image bytes.
        String boundary = "----Boundary" + IdGenerator.generate();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Hashtable enumeration order is unspecified, so the text parts may appear in any order,
        // but they always come before the file part.
        for (Enumeration keys = fields.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                    + fields.get(key) + "\r\n").getBytes("UTF-8"));
        }
        // The declared file name and Content-Type come from the constructor as given, but the
        // bytes that follow are always the PNG produced by png().
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8"));
        body.write(png(image));
        // The closing delimiter is the boundary followed by "--", which ends the multipart body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

        HttpConnection connection = HttpClient.connect(url);
        try {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The length is known exactly because the body is already complete in memory.
            connection.setRequestProperty("Content-Length", String.valueOf(body.size()));
            OutputStream out = connection.openOutputStream();
            out.write(body.toByteArray());
            out.close();
            InputStream in = connection.openInputStream();
            String reply = new String(HttpClient.readAll(in), "UTF-8");
            in.close();
            return reply;
        } finally {
            // The connection is closed even when writing or reading throws, and the exception
            // still reaches the caller.
            connection.close();
        }
    }

    /** The image as an uncompressed RGBA PNG. */
    static byte[] png(Image image) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // Each row is one filter byte plus four bytes per pixel. For example, a 2×1 image needs 1
        // × (2 × 4 + 1) = 9 bytes.
        byte[] raw = new byte[height * (width * 4 + 1)];
        int at = 0;
        for (int y = 0; y < height; y++) {
            // A filter type of 0 (None) means the pixel bytes are stored unchanged.
            raw[at++] = 0;
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                // getRGB gives ARGB integers, which are reordered here to PNG's R, G, B, A byte
                // order.
                raw[at++] = (byte) (pixel >> 16);
                raw[at++] = (byte) (pixel >> 8);
                raw[at++] = (byte) pixel;
                raw[at++] = (byte) (pixel >>> 24);
            }
        }
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        // These two bytes form a zlib header whose check bits are valid for a deflate stream with
        // no dictionary.
        zlib.write(0x78);
        zlib.write(0x01);
        // Stored deflate blocks hold at most 65535 bytes. The `start == 0` test still writes one
        // empty final block when raw is empty. For example, 70000 bytes give blocks of 65535 and
        // 4465 bytes, and only the second has its final bit set.
        for (int start = 0; start < raw.length || start == 0; start += 65535) {
            int length = Math.min(65535, raw.length - start);
            zlib.write(start + length >= raw.length ? 1 : 0);
            zlib.write(length & 0xFF);
            zlib.write(length >> 8);
            // A stored block's length is followed by its one's complement, with both written low
            // byte first.
            zlib.write(~length & 0xFF);
            zlib.write(~length >> 8 & 0xFF);
            zlib.write(raw, start, length);
        }
        int a = 1;
        int b = 0;
        // Adler-32 over the uncompressed bytes: a sums the bytes and b sums the successive values
        // of a, both taken modulo 65521.
        for (int i = 0; i < raw.length; i++) {
            a = (a + (raw[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        // The checksum is written big-endian, with b in the high 16 bits, as zlib requires.
        new DataOutputStream(zlib).writeInt(b << 16 | a);

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        out.writeInt(width);
        out.writeInt(height);
        // Bit depth 8, color type 6 (RGBA), then compression, filter and interlace methods 0.
        out.write(new byte[] {8, 6, 0, 0, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(file, "IHDR", header.toByteArray());
        chunk(file, "IDAT", zlib.toByteArray());
        chunk(file, "IEND", new byte[0]);
        return file.toByteArray();
    }

    /**
     * A PNG chunk is its data length, the type, the data, and a CRC-32 taken over the type and
     * data but not the length.
     */
    private static void chunk(ByteArrayOutputStream file, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(file);
        byte[] typeBytes = type.getBytes("UTF-8");
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < typeBytes.length + data.length; i++) {
            crc ^= (i < typeBytes.length ? typeBytes[i] : data[i - typeBytes.length]) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // This is a bitwise CRC-32 step using the reflected polynomial. `-(crc & 1)` gives
                // all ones when the low bit is set and zero otherwise, which avoids a branch.
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        // The register starts with all bits set and is inverted at the end, as PNG's CRC requires.
        out.writeInt(~crc);
    }
}
