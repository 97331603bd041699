/*
 * Handles the answer to MainActivity's dialog about opening the book at mBookPath, reading and
 * changing that activity's fields directly.
 */
package net.drasalin.ebookspeaker;

import android.content.DialogInterface;

    class MainActivityDialogListener implements DialogInterface.OnClickListener {
        final MainActivity mainActivity;

        MainActivityDialogListener(MainActivity ma){
            this.mainActivity = ma;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {

            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE: // "Confirm" button
                    mainActivity.loadingScreenOn();
                    // Confirm shows the loading screen first, then reuses the activity's shared
                    // intent to broadcast the open-book action with the path under bookPath.
                    mainActivity.BcToServiceIntent.setAction("com.ebookspeaker.openbook");
                    mainActivity.BcToServiceIntent.putExtra("bookPath", mainActivity.mBookPath);
                    mainActivity.sendBroadcast(mainActivity.BcToServiceIntent);

                    break;

                case DialogInterface.BUTTON_NEGATIVE: // "Cancel" button
                    // Cancel forgets the chosen path and falls back to the help guide; any other
                    // button does nothing.
                    mainActivity.mBookPath = null;
                    mainActivity.showHelpGuide();
                    break;
            }
        }
    }
