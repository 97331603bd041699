/*
 * A preference whose row is built in code: a title, a < button, a SeekBar, a > button and a label
 * showing the value. Every change, from dragging or from the buttons, lands in onProgressChanged,
 * which snaps it to a multiple of interval, asks callChangeListener, then saves it to
 * SharedPreferences under the key and shows it. The bar starts at oldValue, which
 * onSetInitialValue sets from the stored value or the default; oldValue also keeps the last
 * accepted value for rolling back a rejected change.
 */
package net.drasalin.ebookspeaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    public SeekBarPreference(Context context) {
        super(context);
    }

    public  SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public  SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private TextView monitorBox;
    /**
     * Both are static, so every instance shares the range 0 to 200 in steps of 2, giving 101
     * reachable values.
     */
    public static int maximum = 200;
    public static int interval = 2;

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(getContext());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;

        LinearLayout.LayoutParams seekBarParams;
        seekBarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
        seekBarParams.gravity = Gravity.RIGHT;
        seekBarParams.weight = 4;


        LinearLayout.LayoutParams progressParam;
        progressParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParam.gravity = Gravity.CENTER;

        seekBarParams.weight = 2;

        layout.setPadding(15, 5, 10, 5);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        TextView mTitleView = new TextView(this.getContext());
        mTitleView.setText(this.getTitle());
        mTitleView.setTextSize(14);
        mTitleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        mTitleView.setGravity(Gravity.LEFT);
        mTitleView.setLayoutParams(params);

        // Both buttons are fixed at 40 pixels wide.
        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(40, RelativeLayout.LayoutParams.WRAP_CONTENT);
        Button leftButton = new Button(getContext());
        leftButton.setText("<");
        leftButton.setLayoutParams(rparams);

        Button rightButton = new Button(getContext());
        rightButton.setText(">");
        rightButton.setLayoutParams(rparams);

        bar = new SeekBar(getContext());
        bar.setMax(this.maximum);

        bar.setProgress((int)oldValue);
        bar.setLayoutParams(seekBarParams);
        bar.setOnSeekBarChangeListener(this);


        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subtracting one step and clamping at 0 sends progress 1 to 0; setProgress then
                // fires onProgressChanged, which saves the new value.
                int prog = bar.getProgress();

                prog -= interval;

                if(prog < 0)
                    prog = 0;

                bar.setProgress(prog);
            }
        });


        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int prog = bar.getProgress();

                prog += interval;

                // Clamping at maximum turns 199 plus 2 into 200 rather than a value past the
                // range.
                if(prog > maximum)
                    prog = maximum;

                bar.setProgress(prog);
            }
        });


        monitorBox=new TextView(this.getContext());
        monitorBox.setTextSize(12);
        monitorBox.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
        monitorBox.setLayoutParams(progressParam);
        monitorBox.setPadding(2, 5, 0, 0);
        monitorBox.setText("" + bar.getProgress());


        layout.addView(mTitleView);
        layout.addView(leftButton);
        layout.addView(bar);
        layout.addView(rightButton);
        layout.addView(monitorBox);

        layout.setId(android.R.id.widget_frame);
        return layout;
    }

    /**
     * Starting value until onSetInitialValue sets the stored or default one.
     */
    float oldValue = 100.0f;
    SeekBar bar;
    @Override
    public void onProgressChanged(SeekBar seek, int newProgress, boolean fromTouch) {
        // Snapping example with interval 2: a raw 7 gives 7/2 = 3.5, which rounds to 4, so the
        // value becomes 8.
        newProgress = Math.round((float) newProgress/interval)*interval;//프그새스바액션할 임으로 여기서 값을0,2,4...으로 만듥면 되는구나

        // A false from callChangeListener means the change listener rejected the value, so the bar
        // returns to the last accepted one. When the snapped value differs from the raw one,
        // setProgress calls this method again with a value already on a step.
        if (!callChangeListener(newProgress)) {
            seek.setProgress((int)oldValue); // 변경하는 것을 취소
        } else {
            seek.setProgress(newProgress); // 정상처리
            oldValue = newProgress;
            monitorBox.setText("" + newProgress);
            updatePreference(newProgress); // 환경설정 DB 업데이트 함수 호출(아래 함수)
            notifyChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a,int index) {
        // Reads android:defaultValue as an int, 50 when missing, then clamps and snaps it: 201
        // becomes 200, -3 becomes 0, 51 becomes 52.
        return validateValue(a.getInt(index, 50));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A restored value falls back to 50 when nothing is stored and is not passed through
        // validateValue.
        int initialValue = restorePersistedValue ? getPersistedInt(50) :(Integer)defaultValue;
        if (!restorePersistedValue) {
            // Writing the default at once means later reads of the key find a value.
            persistInt(initialValue);
        }
        oldValue = initialValue;
    }

    private int validateValue(int value) {
        if (value > maximum) {
            return maximum;
        } else if (value < 0) {
            return 0;
        } else if (value % interval != 0) {
            return Math.round((float) value / interval) * interval;
        }
        return value;
    }

    private void updatePreference(int newValue) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(getKey(), newValue);
        // commit writes to disk before returning.
        editor.commit();
    }

}
