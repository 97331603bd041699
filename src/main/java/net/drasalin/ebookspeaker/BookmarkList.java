/*
 * Shows saved bookmarks in a list, narrows them as the user types, deletes one after a confirm
 * dialog from a long-press menu, and returns the picked bookmark's path and position to the
 * activity that started it. onCreate opens BookmarkDbAdapter, then displayListView builds a
 * SimpleCursorAdapter over every row and wires the item click, the filter box and the filter
 * query. Each delete calls displayListView again, which drops the old cursor and builds a fresh
 * adapter. onDestroy releases the adapter's cursor before closing the database.
 */
package net.drasalin.ebookspeaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

public class BookmarkList extends Activity{

    private static final int DELETE_ID = 0;
    private Cursor cursor = null;
    private BookmarkDbAdapter dbHelper;
    private SimpleCursorAdapter dataAdapter;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_list);
        listView = findViewById(R.id.listView1);

        dbHelper = new BookmarkDbAdapter(this);
        dbHelper.open();

        displayListView();
        // Long-pressing a row then builds the menu in onCreateContextMenu and routes the choice to
        // onContextItemSelected.
        registerForContextMenu(listView);
    }

    @Override
    protected void onDestroy() {
        // Closing the adapter's cursor first means no cursor remains open when the database
        // closes.
        dataAdapter.changeCursor(null);
        dbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(Menu.NONE, DELETE_ID, Menu.NONE, "Delete");
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case DELETE_ID: {
                // info.id is the row's _id, which the adapter takes from the cursor's _id column,
                // so it matches the key deleteRow expects.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                final long rowId = info.id;
                delete(rowId);
                break;
            }
            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    private void delete(final long rowId) {

        // Autoincrement ids start at 1, so only a positive id can name a stored row. The row is
        // removed only when Yes is pressed; Cancel has no listener and just dismisses.
        if (rowId > 0) {

            new AlertDialog.Builder(this)
                    .setTitle("Delete" + rowId)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            deleteData(rowId);

                        }
                    })
                    .setNegativeButton("Cancel", null).show();

        }

    }


    private void deleteData(long rowId) {
        dbHelper.deleteRow(rowId);
        // Requerying rebuilds the whole adapter, so after a delete the list shows every bookmark
        // again.
        displayListView();
    }

    private void displayListView() {

        // closes the cursor of the list that this call replaces
        if (dataAdapter != null) dataAdapter.changeCursor(null);
        cursor = dbHelper.fetchAllBookmark();


        // The desired columns to be bound
        String[] columns = new String[]{
                BookmarkDbAdapter.KEY_BOOKPATH,
                BookmarkDbAdapter.KEY_BOOKPERC,
                BookmarkDbAdapter.KEY_TEXTHINT
        };

        // the XML defined views which the data will be bound to
        int[] to = new int[]{
                R.id.tvBookpath,
                R.id.tvBookpos,
                R.id.tvBookhint
        };

        // create the adapter using the cursor pointing to the desired data
        //as well as the layout information
        dataAdapter = new SimpleCursorAdapter(
                this, R.layout.bookmarkinfo,
                cursor,
                columns,
                to,
                0);

        dataAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                // Index 3 is bookperc in the projection _id, bookpath, bookpos, bookperc,
                // texthint, userhint. Stored text 37.46 reads back as 37.46 and shows as (37.46%);
                // format uses the default locale, so the separator may be a comma. Returning false
                // lets the adapter set plain text for the other columns.
                if(columnIndex==3/*column index*/){
                    Double bookPercent = cursor.getDouble(columnIndex);
                    ((TextView)view).setText(String.format("(%.2f%%)", bookPercent));
                    return true;
                }

                return false;

            }
        });

        // Assign adapter to ListView
        listView.setAdapter(dataAdapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view,
                                    int position, long id) {
                // Get the cursor, positioned to the corresponding row in the
                // result set
                Cursor cursor = (Cursor) listView.getItemAtPosition(position);

                // Return the selected bookmark to the caller
                Intent returnIntent = new Intent(BookmarkList.this, MainActivity.class);

                String bookPath = cursor.getString(cursor.getColumnIndexOrThrow("bookpath"));
                // The position is read as a string although stored as an integer, so the caller
                // receives a String extra.
                String bookPos = cursor.getString(cursor.getColumnIndexOrThrow("bookpos"));

                returnIntent.putExtra("bookpath", bookPath);
                returnIntent.putExtra("bookpos", bookPos);
                // setResult followed by finish hands the extras to the activity that started this
                // one for a result.
                setResult(RESULT_OK, returnIntent);
                finish();

            }
        });

        EditText myFilter = findViewById(R.id.myFilter);
        myFilter.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filter calls runQuery on a worker thread and then swaps in the returned
                // cursor, closing the previous one.
                dataAdapter.getFilter().filter(s.toString());
            }
        });

        dataAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                // Clearing the box passes an empty string, which fetchBookmarkByName treats as a
                // request for every row.
                return dbHelper.fetchBookmarkByName(constraint.toString());
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bookmark_list, menu);
        return true;
    }
}
