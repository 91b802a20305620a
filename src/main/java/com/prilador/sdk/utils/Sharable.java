/*
 * Lets an object that cannot be parceled travel in an Intent within one process. writeToParcel
 * parks the value in a static map under key and writes only the key, and CREATOR takes the value
 * back out when the parcel is read. Two writes with the same key leave only the later value.
 */
package com.prilador.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * 在同一进程内通过Intent传递对象（如包含WebView的内容）：对象留在静态表中，Parcel中只写入key
 */
public class Sharable implements Parcelable {
	private static final Map<String, Object> VALUES = new HashMap<String, Object>();
	private final String key;
	private final Object value;

	public Sharable(Object value, String key) {
		this.value = value;
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		synchronized (VALUES) {
			VALUES.put(key, value);
		}
		dest.writeString(key);
	}

	public static final Creator<Sharable> CREATOR = new Creator<Sharable>() {
		@Override
		public Sharable createFromParcel(Parcel source) {
			String key = source.readString();
			synchronized (VALUES) {
				// remove both returns the value and drops the entry, so a second read of the same
				// key, or an unknown key, gives a Sharable whose value is null.
				return new Sharable(VALUES.remove(key), key);
			}
		}

		@Override
		public Sharable[] newArray(int size) {
			return new Sharable[size];
		}
	};
}
