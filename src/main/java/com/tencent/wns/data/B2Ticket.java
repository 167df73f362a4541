/*
 * Holds a wid, the B2 bytes and the B2 key, with no setters. It parcels them as a long followed by
 * two byte arrays, and CREATOR rebuilds the ticket from them.
 */
package com.tencent.wns.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The B2 session ticket that getwid returns: the wid, the B2 sent with each request and its key.
 */
public class B2Ticket implements Parcelable {

	private long wid;
	private byte[] b2;
	private byte[] b2Key;

	public B2Ticket(long wid, byte[] b2, byte[] b2Key) {
		this.wid = wid;
		this.b2 = b2;
		this.b2Key = b2Key;
	}

	public long getWid() {
		return wid;
	}

	public byte[] getB2() {
		return b2;
	}

	public byte[] getB2Key() {
		return b2Key;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(wid);
		dest.writeByteArray(b2);
		dest.writeByteArray(b2Key);
	}

	public static final Parcelable.Creator<B2Ticket> CREATOR = new Parcelable.Creator<B2Ticket>() {
		public B2Ticket createFromParcel(Parcel in) {
			// The two createByteArray calls run left to right, giving b2 first and then b2Key, as
			// written. Reversing the order in either place would silently swap them.
			return new B2Ticket(in.readLong(), in.createByteArray(), in.createByteArray());
		}

		public B2Ticket[] newArray(int size) {
			return new B2Ticket[size];
		}
	};
}
