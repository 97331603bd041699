package net.drasalin.ebookspeaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkListTest {

    BookmarkList list;
    ListView listView;

    @Before
    public void setUp() {
        BookmarkDbAdapter db = new BookmarkDbAdapter(RuntimeEnvironment.getApplication()).open();
        db.createBookmark("/books/alpha.txt", 4, 37.456, "The cat sat", "cool");
        db.createBookmark("/books/beta.txt", 9, 80, "The dog ran", "cool");
        db.close();
        list = Robolectric.buildActivity(BookmarkList.class).setup().get();
        listView = list.findViewById(R.id.listView1);
    }

    TextView rowView(int row, int id) {
        return listView.getAdapter().getView(row, null, listView).findViewById(id);
    }

    @Test
    public void showsRowsNewestPathFirst() {
        assertEquals(2, listView.getCount());
        assertEquals("/books/beta.txt", rowView(0, R.id.tvBookpath).getText().toString());
        assertEquals("(37.46%)", rowView(1, R.id.tvBookpos).getText().toString());
        assertEquals("The cat sat", rowView(1, R.id.tvBookhint).getText().toString());
    }

    @Test
    public void filtersAsTextIsTyped() throws Exception {
        ((EditText) list.findViewById(R.id.myFilter)).setText("cat");
        for (int i = 0; i < 100 && listView.getCount() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, listView.getCount());
        assertEquals("/books/alpha.txt", rowView(0, R.id.tvBookpath).getText().toString());
    }

    @Test
    public void deletesOnlyAfterYes() {
        final long rowId = listView.getItemIdAtPosition(0);
        RoboMenuItem delete = new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
        list.onContextItemSelected(delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, listView.getCount());
        list.onContextItemSelected(delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listView.getCount());
        assertEquals("/books/alpha.txt", rowView(0, R.id.tvBookpath).getText().toString());
    }

    @Test
    public void clickReturnsPathAndPosition() {
        listView.performItemClick(null, 1, listView.getItemIdAtPosition(1));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("/books/alpha.txt", result.getStringExtra("bookpath"));
        assertEquals("4", result.getStringExtra("bookpos"));
    }
}
