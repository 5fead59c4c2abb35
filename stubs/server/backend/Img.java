// Stand-in backend (tests and local runs only): image and checksum helpers.
package backend;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

import javax.imageio.ImageIO;

final class Img {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Img() {
    }

    /** A plain PNG of one colour ("#RRGGBB"). */
    static byte[] solidPng(int w, int h, String colour) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return encode(img, "png");
    }

    /** The photo with the template image drawn over it at half opacity, scaled to the photo's size; JPEG. */
    static byte[] blend(byte[] photo, byte[] template) throws IOException {
        BufferedImage p = read(photo, "the uploaded photo");
        BufferedImage t = read(template, "the template image");
        BufferedImage out = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(p, 0, 0, null);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        g.drawImage(t, 0, 0, p.getWidth(), p.getHeight(), null);
        g.dispose();
        return encode(out, "jpg");
    }

    private static BufferedImage read(byte[] data, String what) throws IOException {
        BufferedImage img = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) { throw new IOException(what + " is not a readable image"); }
        return img;
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, format, out)) { throw new IllegalStateException("no ImageIO writer for " + format); }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-64/ECMA-182 as OSS reports it in x-oss-hash-crc64ecma (unsigned decimal). */
    static String crc64(byte[] data) {
        long crc = -1L;
        for (byte b : data) {
            crc ^= (b & 0xff);
            for (int k = 0; k < 8; k++) { crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1; }
        }
        return Long.toUnsignedString(~crc);
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5(data)) { sb.append(String.format(Locale.ROOT, "%02X", b)); }
        return sb.toString();
    }

    static String md5Base64(byte[] data) {
        return Base64.getEncoder().encodeToString(md5(data));
    }
}
