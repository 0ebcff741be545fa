/*
 * Stand-in for Box's Android library (not served): the OAuth token the login screen returns in
 * the "boxAndroidClient_oauth" extra.
 */
package com.box.boxandroidlibv2.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.box.boxjavalibv2.dao.BoxOAuthToken;

import java.util.HashMap;
import java.util.Map;

public class BoxAndroidOAuthData extends BoxOAuthToken implements Parcelable {

    public BoxAndroidOAuthData(Map<String, Object> map) {
        super(map);
    }

    public BoxAndroidOAuthData(BoxOAuthToken token) {
        super(token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAccessToken());
        dest.writeString(getRefreshToken());
        dest.writeString(getTokenType());
        dest.writeInt(getExpiresIn() == null ? 0 : getExpiresIn());
    }

    public static final Creator<BoxAndroidOAuthData> CREATOR = new Creator<BoxAndroidOAuthData>() {
        @Override
        public BoxAndroidOAuthData createFromParcel(Parcel source) {
            Map<String, Object> map = new HashMap<>();
            map.put(FIELD_ACCESS_TOKEN, source.readString());
            map.put(FIELD_REFRESH_TOKEN, source.readString());
            map.put(FIELD_TOKEN_TYPE, source.readString());
            map.put(FIELD_EXPIRES_IN, source.readInt());
            return new BoxAndroidOAuthData(map);
        }

        @Override
        public BoxAndroidOAuthData[] newArray(int size) {
            return new BoxAndroidOAuthData[size];
        }
    };
}
