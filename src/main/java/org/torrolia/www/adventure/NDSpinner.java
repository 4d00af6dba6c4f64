package org.torrolia.www.adventure;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Selecting the already selected position still notifies the listener, so choosing the same entry
 * again can trigger its action.
 */
public class NDSpinner extends AppCompatSpinner { //spinner that also reports reselection of the same item

    public NDSpinner(Context context) {
        super(context);
    }
    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public NDSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position) {
        // Checked before super.setSelection, which changes the current position.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) { //click on same item in spinner doesn't call onItemSelected event
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            if (getOnItemSelectedListener() != null) {
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Same rule as setSelection(int), for the animated variant.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            if (getOnItemSelectedListener() != null) {
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }
}
