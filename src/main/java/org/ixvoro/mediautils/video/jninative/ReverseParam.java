/*
 * Holds the settings for one reverse-playback job and moves them between Android components as a
 * Parcelable. The settings are the source and output paths, the time window, crop width,
 * mirroring, bitrate, frame rate, speed and repeat options. The Parcel constructor and
 * writeToParcel must list the fields in the same order, and CREATOR uses that constructor to
 * rebuild an instance.
 */
package org.ixvoro.mediautils.video.jninative;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 倒放参数
 */

public class ReverseParam implements Parcelable {


    /*源视频*/
    public String sourcePath;
    /*裁剪后视频存放的地址*/
    public String outputPath;
    /*是否保留原视频音乐*/
    public boolean keepAudio = false;
    /*裁剪开始时间*/
    public int startTime = 0;
    /*裁剪结束时间*/
    public int endTime = 0;
    /*裁剪区域宽度*/
    public int cropWidth = 0;
    /*是否进行水平翻转*/
    public boolean mirror = false;
    /*转换后视频的比特率*/
    public int bitrate = 0;
    public int frameRate = 0;
    /*源视频是否有视频*/
    public boolean hasVideo = false;
    /*裁剪速度*/
    public int speed = 1;
    public boolean loop = false;
    /*循环几次*/
    public int repeatCount = 1;
    /*额外的信息*/
    public String extraInfo;

    public ReverseParam() {

    }


    /**
     * Reads fields strictly in the order writeToParcel wrote them. A Parcel carries no field
     * names, so adding or reordering a field on only one side shifts every later value.
     */
    protected ReverseParam(Parcel in) {
        sourcePath = in.readString();
        outputPath = in.readString();
        keepAudio = in.readByte() != 0;
        startTime = in.readInt();
        endTime = in.readInt();
        cropWidth = in.readInt();
        mirror = in.readByte() != 0;
        bitrate = in.readInt();
        frameRate = in.readInt();
        hasVideo = in.readByte() != 0;
        speed = in.readInt();
        loop = in.readByte() != 0;
        repeatCount = in.readInt();
        extraInfo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sourcePath);
        dest.writeString(outputPath);
        // Each boolean travels as one byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (keepAudio ? 1 : 0));
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeInt(cropWidth);
        dest.writeByte((byte) (mirror ? 1 : 0));
        dest.writeInt(bitrate);
        dest.writeInt(frameRate);
        dest.writeByte((byte) (hasVideo ? 1 : 0));
        dest.writeInt(speed);
        dest.writeByte((byte) (loop ? 1 : 0));
        dest.writeInt(repeatCount);
        dest.writeString(extraInfo);
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors or other special objects.
        return 0;
    }

    public static final Creator<ReverseParam> CREATOR = new Creator<ReverseParam>() {
        @Override
        public ReverseParam createFromParcel(Parcel in) {
            return new ReverseParam(in);
        }

        @Override
        public ReverseParam[] newArray(int size) {
            return new ReverseParam[size];
        }
    };
}
