/*
 * Carries one table-of-contents entry, a resource id, a title and a character offset into the book
 * text, through an Android Parcel, writing and reading the three fields in one fixed order.
 */
package net.drasalin.ebookspeaker;

import android.os.Parcel;
import android.os.Parcelable;

public class BookChapter implements Parcelable {
    String ListResourceId;
    String ListTitle;
    Integer ListStringPos;

    public BookChapter(String resourceId, String title, Integer stringPos) {
        this.ListResourceId = resourceId;
        this.ListTitle = title;
        this.ListStringPos = stringPos;
    }

    /**
     * Reads string, string, int in exactly the order writeToParcel writes them; reordering either
     * side alone would mix up the fields on the way back.
     */
    private BookChapter(Parcel in) {
        ListResourceId = in.readString();
        ListTitle = in.readString();
        ListStringPos = in.readInt();
    }

    public static final Parcelable.Creator<BookChapter> CREATOR = new Parcelable.Creator<BookChapter>() {
        public BookChapter createFromParcel(Parcel in) {
            return new BookChapter(in);
        }

        public BookChapter[] newArray(int size) {
            return new BookChapter[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeString(ListResourceId);
        out.writeString(ListTitle);
        out.writeInt(ListStringPos);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
