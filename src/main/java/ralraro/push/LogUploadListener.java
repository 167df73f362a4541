/*
 * Callback that receives a decoded log-upload request with the uin it arrived for.
 */
package ralraro.push;

import ralraro.cmd.LogUploadRequest;

public interface LogUploadListener
{
    boolean onLogUpload(long uin, LogUploadRequest logUploadReq);
}
