/*
 * Carries every setting for one save job between components as a Parcelable, such as the "param"
 * extra that ConvertService reads. writeToParcel and the Parcel constructor must list the fields
 * in the same order, because Parcel values are read back by position. A new field has to go at the
 * same spot in both. Booleans travel as 1 or 0 and are read back as true when greater than 0.
 */
package org.ixvoro.slideshow.save;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.ixvoro.videoeditor.resouce.InputRes;

/**
 * 视频处理参数
 * 
 */
public class VideoConvertParam implements Parcelable {

	public String outputFileName;// 生成文件的全路径
	public int themeIndex = -1;// 主题索引
	public String themeName;// 主题的名字
	public int themeSaveType = 0;// 视频保存的时候的类型
	public String audioPath;// 音频文件
	public int audioStartMs = 0;// 音频文件开始时间
	public int audioEndMs = 0;// 音频文件结束时间
	public int audioPlayAtMs = 0;// 音频文件播放的初始时间
	public int durationMSecs = 1;// 时长（毫秒）
	/**
	 * Not written to the parcel, so a copy rebuilt from a Parcel keeps its default 0.
	 */
	public int audioTotalMSecs = 0;// 音频总共播放时长
	public float audioVolume = 1.0f;// 音频音量
	public int audioCycle = 0;// 音频循环播放次数
	/**
	 * Written with writeTypedList, so each VideoImage goes through its own writeToParcel; a null
	 * list is read back as null.
	 */
	public ArrayList<VideoImage> imags;

	public String inputFileName;
	public boolean isSaveAsMp3 = false;// 当做音频处理的时候是否要转成Mp3文件来保存
	/**
	 * 处理模式，1和2时只处理音频（1的输入是视频，2的输入是音频）
	 */
	public int procMode=0;
	public boolean cuted = true;// 是否要剪切 // 当procMode=1或2的时候用
	public int startMiSec = 0;// 开始时间 // 当procMode=1或2的时候用
	public int endMiSec = 0;// 结束时间 // 当procMode=1或2的时候用

	public int fitState = 1;
	public int bgColor = Color.WHITE;
	public int blurSize = 0;
	public String tmpDirPath = null;
	/**
	 * ConvertService derives its width-to-height ratio from these two fields, so the defaults give
	 * 1.0.
	 */
	public int outputWidth = 720;
	public int outputHeight = 720;
	public int videoFPS = 25;
	public int videoBPS = 0;
	public int videoIFI = 1;

	public ArrayList<InputRes> mInputResAar = null;
	public boolean isNeedTestSupport = false;
	
	/**
	 * Used by Parcel and Intent to rebuild instances through the protected constructor below;
	 * newArray only allocates an empty array.
	 */
	public static final Creator<VideoConvertParam> CREATOR = new Creator<VideoConvertParam>() {
		public VideoConvertParam createFromParcel(Parcel source) {
			return new VideoConvertParam(source);
		}

		public VideoConvertParam[] newArray(int size) {
			return new VideoConvertParam[size];
		}
	};

	public VideoConvertParam() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; each boolean comes back from
	 * its stored 1 or 0.
	 */
	protected VideoConvertParam(Parcel in) {
		outputFileName = in.readString();
		themeIndex = in.readInt();
		themeName = in.readString();
		themeSaveType = in.readInt();
		audioPath = in.readString();
		audioStartMs = in.readInt();
		audioEndMs = in.readInt();
		audioPlayAtMs = in.readInt();
		durationMSecs = in.readInt();
		audioVolume = in.readFloat();
		audioCycle = in.readInt();
		imags = in.createTypedArrayList(VideoImage.CREATOR);
		inputFileName = in.readString();
		isSaveAsMp3 = in.readInt() > 0?true:false;
		procMode = in.readInt();
		cuted = in.readInt() > 0?true:false;
		startMiSec = in.readInt();
		endMiSec = in.readInt();
		fitState = in.readInt();
		bgColor = in.readInt();
		blurSize=in.readInt();
		tmpDirPath = in.readString();
		outputWidth = in.readInt();
		outputHeight = in.readInt();
		videoFPS = in.readInt();
		videoBPS = in.readInt();
		videoIFI = in.readInt();
		mInputResAar = in.createTypedArrayList(InputRes.CREATOR);
		isNeedTestSupport = in.readInt() > 0?true:false; 
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(outputFileName);
		dest.writeInt(themeIndex);
		dest.writeString(themeName);
		dest.writeInt(themeSaveType);
		dest.writeString(audioPath);
		dest.writeInt(audioStartMs);
		dest.writeInt(audioEndMs);
		dest.writeInt(audioPlayAtMs);
		dest.writeInt(durationMSecs);
		dest.writeFloat(audioVolume);
		dest.writeInt(audioCycle);
		dest.writeTypedList(imags);
		dest.writeString(inputFileName);
		dest.writeInt(isSaveAsMp3?1:0);
		dest.writeInt(procMode);
		dest.writeInt(cuted?1:0);
		dest.writeInt(startMiSec);
		dest.writeInt(endMiSec);
		dest.writeInt(fitState);
		dest.writeInt(bgColor);
		dest.writeInt(blurSize);
		dest.writeString(tmpDirPath);
		dest.writeInt(outputWidth);
		dest.writeInt(outputHeight);
		dest.writeInt(videoFPS);
		dest.writeInt(videoBPS);
		dest.writeInt(videoIFI);
		dest.writeTypedList(mInputResAar);
		dest.writeInt(isNeedTestSupport?1:0); 
	}
}
