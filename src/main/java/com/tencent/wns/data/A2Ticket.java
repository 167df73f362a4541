/*
 * Holds a user's uin and A2 bytes and parcels them as a string followed by a byte array. CREATOR
 * reads them back in that order through the constructor.
 */
package com.tencent.wns.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An A2 ticket of a user, as WnsService2.getA2Ticket parcels it.
 */
public class A2Ticket implements Parcelable {

	public String uin;
	public byte[] a2;

	public A2Ticket(String uin, byte[] a2) {
		this.uin = uin;
		this.a2 = a2;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uin);
		dest.writeByteArray(a2);
	}

	public static final Parcelable.Creator<A2Ticket> CREATOR = new Parcelable.Creator<A2Ticket>() {
		public A2Ticket createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so readString runs before createByteArray,
			// matching the write order.
			return new A2Ticket(in.readString(), in.createByteArray());
		}

		public A2Ticket[] newArray(int size) {
			return new A2Ticket[size];
		}
	};
}
