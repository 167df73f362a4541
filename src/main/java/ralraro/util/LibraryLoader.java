package ralraro.util;

public final class LibraryLoader {
    private LibraryLoader() {
    }

    /**
     * Loads the native library from the app's own libraries; folder is not searched. Throws
     * UnsatisfiedLinkError when the library is absent.
     */
    public static void loadLibrary(String name, String folder) {
        System.loadLibrary(name);
    }
}
