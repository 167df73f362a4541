/*
 * Holds every field of an upstream request as public values, and the constructor stores each
 * argument exactly as given, including arrays and nested objects. display writes a readable dump
 * into the caller's StringBuilder as one "name: value" line per field, indented two spaces per
 * level. It reads into sessionData and extra behind null checks and reduces byte arrays to their
 * length. The head field and sessionData.extra are not printed.
 */
package ralraro.protocol;

import java.io.Serializable;

/**
 * The payload of an upstream frame: who sends, under which session, and the business body.
 */
public class WupRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    public int appId;
    public String deviceInfo;
    public short command;
    public String sessionCookie;
    public String encodeUin;
    public String uin;
    public SessionData sessionData;
    public PacketHead head;
    // the business body, zip-compressed when the frame flag says so
    public byte[] busiBuff;
    // the encoded UniAttribute
    public byte[] extraBuff;
    public long ssoSeq;
    public String devName;
    public RequestExtra extra;

    /**
     * Parameters map one to one onto fields. Nothing is copied or checked, so any reference may be
     * null.
     */
    public WupRequest(int appId, String deviceInfo, short command, String sessionCookie, String encodeUin,
                      String uin, SessionData sessionData, PacketHead head, byte[] busiBuff, byte[] extraBuff,
                      long ssoSeq, String devName, RequestExtra extra) {
        this.appId = appId;
        this.deviceInfo = deviceInfo;
        this.command = command;
        this.sessionCookie = sessionCookie;
        this.encodeUin = encodeUin;
        this.uin = uin;
        this.sessionData = sessionData;
        this.head = head;
        this.busiBuff = busiBuff;
        this.extraBuff = extraBuff;
        this.ssoSeq = ssoSeq;
        this.devName = devName;
        this.extra = extra;
    }

    /**
     * Appends the fields one per line, indented by level; byte arrays show their length only.
     */
    public void display(StringBuilder sb, int level) {
        // Level 0 gives an empty indent and level 2 gives four spaces. A negative level also gives
        // no indent.
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < level; i++) {
            indent.append("  ");
        }
        line(sb, indent, "appId", appId);
        line(sb, indent, "deviceInfo", deviceInfo);
        line(sb, indent, "command", command);
        line(sb, indent, "sessionCookie", sessionCookie);
        line(sb, indent, "encodeUin", encodeUin);
        line(sb, indent, "uin", uin);
        // A null sessionData prints "null" for both of its lines instead of throwing.
        line(sb, indent, "sessionData.keyType", sessionData == null ? null : sessionData.keyType);
        line(sb, indent, "sessionData.key", length(sessionData == null ? null : sessionData.key));
        line(sb, indent, "busiBuff", length(busiBuff));
        line(sb, indent, "extraBuff", length(extraBuff));
        line(sb, indent, "ssoSeq", ssoSeq);
        line(sb, indent, "devName", devName);
        line(sb, indent, "extra.build", extra == null ? null : extra.build);
        line(sb, indent, "extra.version", extra == null ? null : extra.version);
        // The platform int is boxed, so the line shows either a number or "null".
        line(sb, indent, "extra.platform", extra == null ? null : extra.platform);
    }

    private static void line(StringBuilder sb, CharSequence indent, String name, Object value) {
        // StringBuilder.append(Object) writes a null value as "null".
        sb.append(indent).append(name).append(": ").append(value).append('\n');
    }

    private static String length(byte[] data) {
        // For example, a 16-byte key prints as "16 bytes".
        return data == null ? "null" : data.length + " bytes";
    }
}
