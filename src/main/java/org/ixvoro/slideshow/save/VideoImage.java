/*
 * Describes one overlay image for a saved video: its file, position, size, display time window and
 * alpha. It travels through a Parcel so it can be passed inside VideoConvertParam.imags.
 */
package org.ixvoro.slideshow.save;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 角标贴图参数
 * 
 */
public class VideoImage implements Parcelable {
	public String imageFileName;// 保存图片路径
	public int i_overlayX = 0;// 贴图的屏幕X坐标
	public int i_overlayY = 0;// 贴图的屏幕Y坐标
	public float i_startMSec = -1;// 贴图开始播放的时间
	public float i_endMSec = -1;// 贴图结束播放的时间
	public int i_width = 0;// 贴图显示的宽
	public int i_height = 0;// 贴图显示的高
	public float i_alpha = 0;// 贴图的透明度
	/**
	 * Not written to the parcel, so an instance rebuilt from a Parcel always has this null.
	 */
	public Bitmap stickerBmp = null;
	
	public static final Creator<VideoImage> CREATOR = new Creator<VideoImage>() {
		public VideoImage createFromParcel(Parcel source) {
			return new VideoImage(source);
		}

		public VideoImage[] newArray(int size) {
			return new VideoImage[size];
		}
	};

	/**
	 * Reads in the same order writeToParcel writes: the file name, then the position, times, size
	 * and alpha field by field.
	 */
	protected VideoImage(Parcel in) {
		imageFileName = in.readString();
		i_overlayX = in.readInt();
		i_overlayY = in.readInt();
		i_startMSec = in.readFloat();
		i_endMSec = in.readFloat();
		i_width = in.readInt();
		i_height = in.readInt();
		i_alpha = in.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imageFileName);
		dest.writeInt(i_overlayX);
		dest.writeInt(i_overlayY);
		dest.writeFloat(i_startMSec);
		dest.writeFloat(i_endMSec);
		dest.writeInt(i_width);
		dest.writeInt(i_height);
		dest.writeFloat(i_alpha);
	}

	public VideoImage() {

	}

	@Override
	public String toString() {
		return "Sticker:" + imageFileName + " ST:" + i_startMSec + " ET:"
				+ i_endMSec + " x:" + i_overlayX + " y:" + i_overlayY + " w:"
				+ i_width + " h:" + i_height + " alpha:" + i_alpha;
	}
}
