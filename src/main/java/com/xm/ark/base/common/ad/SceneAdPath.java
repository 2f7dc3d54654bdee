/*
 * Lets a scene path be put into an Intent or Bundle through Parcelable; it holds no state, so
 * nothing is written and reading back always builds a fresh instance.
 */
package com.xm.ark.base.common.ad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where in the app an ad was asked for; passed between activities.
 */
public class SceneAdPath implements Parcelable {

    public static final Creator<SceneAdPath> CREATOR = new Creator<SceneAdPath>() {
        @Override
        public SceneAdPath createFromParcel(Parcel in) {
            // Reading and writing must stay in step: any field written in writeToParcel has to be
            // read here in the same order.
            return new SceneAdPath();
        }

        @Override
        public SceneAdPath[] newArray(int size) {
            return new SceneAdPath[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
