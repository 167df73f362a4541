/*
 * Carries a result code, a command name and reply bytes through a Parcel. writeToParcel writes an
 * int, a string and a byte array, and the Parcel constructor reads them back in the same order.
 * Any new field must be added to both at the same position.
 */
package com.tencent.qphone.base.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message from the service to a BaseActionListener: its result code, the command it answers and
 * the reply bytes.
 */
public class FromServiceMsg implements Parcelable {

    public int resultCode;
    public String serviceCmd;
    public byte[] wupBuffer;

    public FromServiceMsg() {
    }

    /**
     * Package-private, so instances come from a Parcel only through CREATOR; a null array that was
     * written comes back as null.
     */
    FromServiceMsg(Parcel in) {
        resultCode = in.readInt();
        serviceCmd = in.readString();
        wupBuffer = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(resultCode);
        out.writeString(serviceCmd);
        out.writeByteArray(wupBuffer);
    }

    public static final Parcelable.Creator<FromServiceMsg> CREATOR = new Parcelable.Creator<FromServiceMsg>() {
        @Override
        public FromServiceMsg createFromParcel(Parcel in) {
            return new FromServiceMsg(in);
        }

        @Override
        public FromServiceMsg[] newArray(int size) {
            return new FromServiceMsg[size];
        }
    };
}
