package fr.raldario.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Liste déroulante surmontée de son libellé. In a layout, the label is given by android:hint.
 */
public class FloatLabelSpinner extends LinearLayout {

    private final TextView mLabel;
    private final Spinner mSpinner;

    public FloatLabelSpinner(Context context) {
        this(context, null);
    }

    public FloatLabelSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mLabel = new TextView(context);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        final TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        mLabel.setText(array.getText(0));
        array.recycle();
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSpinner = new Spinner(context);
        addView(mSpinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Spinner getSpinner() {
        return mSpinner;
    }

    public void setLabelText(int resId) {
        mLabel.setText(resId);
    }

    public void setSelection(int position) {
        mSpinner.setSelection(position);
    }

    /**
     * Enables or disables the label and the list together.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mLabel.setEnabled(enabled);
        mSpinner.setEnabled(enabled);
    }

    /**
     * The listener is told of each selection of the list, including the first one made when the
     * list is laid out.
     */
    public void setOnItemChosenListener(final OnItemChosenListener listener) {
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long id) {
                listener.onItemChosen(FloatLabelSpinner.this, adapterView, itemView, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                listener.onNothingChosen(FloatLabelSpinner.this, adapterView);
            }
        });
    }

    /**
     * Choix d'un élément de la liste.
     */
    public interface OnItemChosenListener {
        void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id);

        void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView);
    }
}
