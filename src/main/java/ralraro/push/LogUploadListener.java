package ralraro.push;

import ralraro.cmd.LogUploadRequest;

/**
 * The boolean result is ignored by LogUploadHandler.
 */
public abstract interface LogUploadListener
{
    public abstract boolean onLogUpload(long uin, LogUploadRequest logUploadReq);
}
