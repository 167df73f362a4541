/*
 * Loads the native library "wns_en" when the class initializes, and retries on each availability
 * check until a load succeeds. The two public generate methods call their native counterparts only
 * when the library is loaded, and otherwise return null. Each instance releases its native side
 * from finalize.
 */
package com.tencent.wns.openssl;

import ralraro.util.LibraryLoader;
import ralraro.log.Logger;

/**
 * OpenSSL 本地密钥生成
 *
 */
public class OpenSSLNative {
    /**
     * Not touched by any Java code here.
     */
    private long pkey;
    /**
     * Volatile so that a successful load on one thread is seen by the availability checks on other
     * threads.
     */
    private static volatile boolean nativeLoaded =  false;
    public static native void native_init();
    public OpenSSLNative() {

    }

    static {

        loadNativeLibrary();
    }
    
    /**
     * Success requires both the library load and native_init to complete. Any Throwable, including
     * a link error, is caught and logged, and it leaves the flag false so that a later check tries
     * again.
     */
    private static void loadNativeLibrary(){
    	try{
    		LibraryLoader.loadLibrary("wns_en", "wnslib");
            native_init();
            nativeLoaded = true;
    	}catch (Throwable e) {
			Logger.infoWithException("OpenSSLNative","load wns_en failed",e);
			nativeLoaded = false;
		}
    }

    @Override
    public void finalize() {
    	Logger.error("OpenSSLNative", "finalize");
        release();
    }
    
    /**
     * Reloads only while the flag is still false, so after one success this is a plain read.
     */
    public static boolean isAvailable() {
    	if(!nativeLoaded)
    		loadNativeLibrary();
    	return nativeLoaded;
    }

    private native void release();
    private native byte[] generatePubKey(String pubKey);
    private native byte[] generatePriKey(byte[] seed, String priKey);
    
    /**
     * Returns null when the native library cannot be loaded, so callers must handle a null result.
     */
    public byte[] generatePublicKey(String psKey) {
    	byte[] pubKey = null;
    	if (OpenSSLNative.isAvailable()) {
    		pubKey = generatePubKey(psKey);
    	}
    	
    	return pubKey;
    }
    
    /**
     * Returns null under the same condition as generatePublicKey. Otherwise it passes the seed and
     * key string through to generatePriKey unchanged.
     */
    public byte[] generatePrivateKey(byte[] seed, String priKey) {
    	byte[] sharedKey = null;
    	if (OpenSSLNative.isAvailable()) {
    		sharedKey = generatePriKey(seed, priKey);
    	}
    	
    	return sharedKey;
    }
}
