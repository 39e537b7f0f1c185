/*
 * Callback for clicks and long presses on a horizontal choice list, passing the container and the
 * word's index.
 */
package com.solnelio.android.widget;

public interface HorizontalViewClickListener {
    void onHorizontalViewClicked(HorizontalChoiceViewContainer viewContainer, int index, CharSequence clickedWord);

    boolean onHorizontalViewLongPressed(HorizontalChoiceViewContainer viewContainer, int index);
}
