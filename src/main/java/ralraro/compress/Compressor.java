package ralraro.compress;

/**
 * Both methods return null on failure.
 */
public interface Compressor {
    byte[] compress(byte[] data);

    byte[] decompress(byte[] data);
}
