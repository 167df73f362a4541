/*
 * Hands out Compressor instances by CompressType, and ZIP is the only type. ZIP maps to a zlib
 * deflate/inflate pair working on whole byte arrays in memory. Each call builds a new, stateless
 * instance.
 */
package ralraro.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class CompressorFactory {
    public enum CompressType {
        ZIP
    }

    private CompressorFactory() {
    }

    /**
     * A null type throws NullPointerException in the switch, while an enum value without a case
     * returns null.
     */
    public static Compressor getCompressor(CompressType type) {
        switch (type) {
            case ZIP:
                return new ZipCompressor();
            default:
                return null;
        }
    }

    /**
     * zlib deflate.
     */
    private static class ZipCompressor implements Compressor {
        @Override
        public byte[] compress(byte[] data) {
            if (data == null) {
                return null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The try-with-resources close finishes the deflater and writes its trailer, so bos is
            // read only after the block.
            try (DeflaterOutputStream out = new DeflaterOutputStream(bos)) {
                out.write(data);
            } catch (IOException e) {
                return null;
            }
            return bos.toByteArray();
        }

        @Override
        public byte[] decompress(byte[] data) {
            if (data == null) {
                return null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
                byte[] buf = new byte[4096];
                int n;
                // Reads 4 KB at a time until end of stream. Input that is not valid zlib throws
                // ZipException, an IOException, so the method returns null.
                while ((n = in.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
            } catch (IOException e) {
                return null;
            }
            return bos.toByteArray();
        }
    }
}
