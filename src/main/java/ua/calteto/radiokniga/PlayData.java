/*
 * Carries the stream URL, bitrate and title charset from the screen to the player inside an Intent
 * extra. writeToParcel and createFromParcel must keep the same order, string then int then string;
 * changing one without the other would swap url and metadataCharEnc.
 */
package ua.calteto.radiokniga;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayData implements Parcelable {
  public String url;
  public int bitrate;
  public String metadataCharEnc;

  public PlayData(String url, int bitrate, String metadataCharEnc) {
    this.url = url;
    this.bitrate = bitrate;
    this.metadataCharEnc = metadataCharEnc;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(url);
    dest.writeInt(bitrate);
    dest.writeString(metadataCharEnc);
  }

  /**
   * Parcelable needs this static CREATOR to rebuild the object on the receiving side of the
   * broadcast.
   */
  public static final Creator<PlayData> CREATOR = new Creator<PlayData>() {
    @Override public PlayData createFromParcel(Parcel in) {
      return new PlayData(in.readString(), in.readInt(), in.readString());
    }

    @Override public PlayData[] newArray(int size) {
      return new PlayData[size];
    }
  };
}
