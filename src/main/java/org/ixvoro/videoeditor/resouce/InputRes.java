/*
 * A mutable, parcelable description of one input source for the video editor. It holds the file
 * path, the trim window, speed, size, rotation, volume and several flags, plus an attached
 * VideoMediaItem. The parcel constructor reads fields in exactly the order writeToParcel writes
 * them, so the two must always be changed together. name is written by neither, so it comes back
 * null after a parcel round trip.
 */
package org.ixvoro.videoeditor.resouce;

import android.os.Parcel;
import android.os.Parcelable;

import org.ixvoro.sys.video.service.VideoMediaItem;

public class InputRes implements Parcelable {
    public String  path  = null;      //输入视频路径
    public int     type  = 0;         //输入源类型
    public String  name  = null;      //输入源名称
    public long   startTime = 0;
    public long   endTime  = -1;
    public long   duration = 0;
    public float  speed    = 1.0f;
    public int     width   = 0;
    public int     height  = 0;
    public int     rotation = 0;
    public int     volume   = 0;
    public boolean looping  = false;
    public boolean muted    = false;
    public int layer        = 0;
    public boolean enabled   = false;
    public boolean reversed  = false;
    public int     index     = -1;
    public VideoMediaItem mediaItem;


    public InputRes() {

    }

    public static final Creator<InputRes> CREATOR = new Creator<InputRes>() {

        @Override
        public InputRes createFromParcel(Parcel in) {
            return new InputRes(in);
        }

        @Override
        public InputRes[] newArray(int size) {
            return new InputRes[size];
        }
    };

    /**
     * Reads values back in writeToParcel's order. One field out of step shifts every later value,
     * for example reading an int where a long was written.
     */
    protected InputRes(Parcel in) {
        path = in.readString();
        type = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        width = in.readInt();
        height = in.readInt();
        rotation = in.readInt();
        duration = in.readLong();
        volume = in.readInt();
        // Each boolean travels as one byte: 1 for true, 0 for false. Any non-zero byte reads back
        // as true.
        looping = in.readByte() != 0;
        muted = in.readByte() != 0;
        layer = in.readInt();
        speed = in.readFloat();
        // Uses VideoMediaItem's class loader so the nested parcelable can be recreated. A null
        // mediaItem written by writeParcelable reads back as null.
        mediaItem= in.readParcelable(VideoMediaItem.class.getClassLoader());
        enabled = in.readByte() != 0;
        reversed = in.readByte() != 0;
        index = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(type);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(rotation);
        dest.writeLong(duration);
        dest.writeInt(volume);
        dest.writeByte((byte) (looping ? 1 : 0));
        dest.writeByte((byte) (muted ? 1 : 0));
        dest.writeInt(layer);
        dest.writeFloat(speed);
        dest.writeParcelable(mediaItem,flags);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (reversed ? 1 : 0));
        dest.writeInt(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
