package org.ixvoro.sys.video.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The media item an InputRes may carry through a Parcel; nothing in the app fills one in.
 */
public class VideoMediaItem implements Parcelable {

    public VideoMediaItem() {
    }

    public static final Creator<VideoMediaItem> CREATOR = new Creator<VideoMediaItem>() {
        @Override
        public VideoMediaItem createFromParcel(Parcel in) {
            return new VideoMediaItem();
        }

        @Override
        public VideoMediaItem[] newArray(int size) {
            return new VideoMediaItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
