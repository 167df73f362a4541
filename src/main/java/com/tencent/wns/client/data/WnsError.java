package com.tencent.wns.client.data;

/**
 * Error codes reported by the service and the client core, with their messages.
 */
public final class WnsError
{
  public static final int OK = 0;
  public static final int TIMEOUT = 515;
  public static final int NETWORK_ERROR = 516;
  public static final int NO_SERVICE = 517;
  public static final int NO_SESSION = 520;
  public static final int DECODE_FAIL = 526;
  public static final int OUT_OF_MEMORY = 528;
  public static final int ARGS_ILLEGAL = 536;
  public static final int NO_DATA = 539;
  public static final int CONFIG_UPDATE = 548;
  public static final int TOO_FREQUENT = 605;
  public static final int QUICK_VERIFICATION_UNSUPPORTED = 901;
  public static final int LOGIN_FAIL = 2103;

  private WnsError()
  {
  }

  /**
   * Unknown codes give "unknown error(code)".
   */
  public static String getErrorMessage(int code)
  {
    switch (code)
    {
      case OK:
        return "success";
      case TIMEOUT:
        return "request timed out";
      case NETWORK_ERROR:
        return "network connection failed or broken";
      case NO_SERVICE:
        return "wns service not connected";
      case NO_SESSION:
        return "no secure session, login needed";
      case DECODE_FAIL:
        return "failed to decode the server reply";
      case OUT_OF_MEMORY:
        return "out of memory";
      case ARGS_ILLEGAL:
        return "illegal arguments";
      case NO_DATA:
        return "reply carries no data";
      case CONFIG_UPDATE:
        return "config updated";
      case TOO_FREQUENT:
        return "too frequent, a same request is still pending";
      case QUICK_VERIFICATION_UNSUPPORTED:
        return "operation not supported in quick verification mode";
      case LOGIN_FAIL:
        return "login failed";
      default:
        return "unknown error(" + code + ")";
    }
  }

  /**
   * True for the transient failures worth one resend: timeout, network, no service, no session.
   */
  public static boolean canRetry(int code)
  {
    return code == TIMEOUT || code == NETWORK_ERROR || code == NO_SERVICE || code == NO_SESSION;
  }

  /**
   * Login sub-codes 2000 to 2999 map to the main code 520; others stay as they are.
   */
  public static int convertToMainErrorCode(int code)
  {
    if (code >= 2000 && code <= 2999)
    {
      return NO_SESSION;
    }
    return code;
  }
}
