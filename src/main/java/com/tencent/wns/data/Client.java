/*
 * Holds the app's id, channel, version, client type, env flag and build, and carries them through
 * a Parcel. The private Parcel constructor reads the fields in the order writeToParcel writes
 * them. The boolean env travels as the int 1 or 0. A null build falls back to the version in
 * getBuild and toString.
 */
package com.tencent.wns.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app using the service, handed from the client to the service process.
 */
public class Client implements Parcelable {

	private int appId;
	private String channelId;
	private String version;
	private int clientType;
	private boolean env;
	private String build;

	public Client() {
	}

	private Client(Parcel in) {
		appId = in.readInt();
		channelId = in.readString();
		version = in.readString();
		clientType = in.readInt();
		// Any nonzero int reads back as true.
		env = in.readInt() != 0;
		build = in.readString();
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public boolean isEnv() {
		return env;
	}

	public void setEnv(boolean env) {
		this.env = env;
	}

	/**
	 * The version stands in for the build when no build was set.
	 */
	public String getBuild() {
		// For example, version "1.0" with no build set gives "1.0".
		return build != null ? build : version;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(appId);
		dest.writeString(channelId);
		dest.writeString(version);
		dest.writeInt(clientType);
		dest.writeInt(env ? 1 : 0);
		// The raw field is written, not getBuild, so a null build is still null after unparcelling
		// and keeps falling back to the version.
		dest.writeString(build);
	}

	public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator<Client>() {
		public Client createFromParcel(Parcel in) {
			return new Client(in);
		}

		public Client[] newArray(int size) {
			return new Client[size];
		}
	};

	@Override
	public String toString() {
		return "Client [appId=" + appId + ", channelId=" + channelId + ", version=" + version
				+ ", clientType=" + clientType + ", env=" + env + ", build=" + getBuild() + "]";
	}
}
