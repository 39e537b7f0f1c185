/*
 * Holds a HorizontalChoiceView and supplies it with the width and offset the keyboard gives the
 * choice list. initViews sets up the child once and stores the widths and offset on every call.
 * The setters only store values, which reach the child at the next requestLayout. requestLayout
 * then pads the container by the offset and sets it transparent when the list spans the whole
 * container, or grey otherwise.
 */
package com.solnelio.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.inputmethod.SwypeInputMethod;
import com.solnelio.android.jni.SwypeCore;

import java.util.List;

public class HorizontalChoiceViewContainer extends LinearLayout {
    private HorizontalChoiceView mChoiceView;
    private int availableWidth;
    private int containerWidth;
    private int choiceListOffsetX;
    public boolean isAddWordQuery;
    public boolean isTipShownInHWCL;

    public HorizontalChoiceViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initViews(SwypeInputMethod  wcl, int availWidth, int contWidth, int xOffset,
            SwypeCore swypeCore) {
        // Null until the first call; later calls skip the theme load and the lookup.
        if (mChoiceView == null) {
            // Load theme only once
            final SwypeApplication application = (SwypeApplication) wcl.getApplication();
            final HwclTheme hwclTheme = new HwclTheme(application.getSwypeCore());
            mChoiceView = (HorizontalChoiceView) findViewById(R.id.horizontal_choice_view);
            mChoiceView.setIME(this, wcl, hwclTheme, swypeCore);
        }

        availableWidth = availWidth;
        containerWidth = contWidth;
        choiceListOffsetX = xOffset;
    }

    public void setChoiceListWidth(int width) {
        availableWidth = width;
    }

    public void setChoiceListOffsetX(int offset) {
        choiceListOffsetX = offset;
    }

    public HorizontalChoiceView getChoiceView() {
        return mChoiceView;
    }

    public void setContainerWidth(int containerWidth) {
        this.containerWidth = containerWidth;
    }

    public void setListOfWords(List<CharSequence> wordList, List<Integer> flagList) {
        if (mChoiceView != null) {
            mChoiceView.setListOfWords(wordList, flagList);
        }
        // Goes through the overridden requestLayout, which pushes the stored widths into the child
        // even when there was no child to receive the words.
        requestLayout();
        invalidate();
    }

    @Override
    public void requestLayout() {
        // Once the choice view exists,
        // sync available and container widths into it
        if (mChoiceView != null) {
            // Skipped before initViews has created the child.
            mChoiceView.setChoiceWidth(availableWidth);

            // When the list fills the container, the child's padding is cleared as well and the
            // background is transparent; otherwise the container is painted opaque grey.
            if (containerWidth == availableWidth) {
                setPadding(choiceListOffsetX, 0, 0, 0);
                mChoiceView.setPadding(0, 0, 0, 0);
                setBackgroundColor(Color.TRANSPARENT);
            } else {
                setPadding(choiceListOffsetX, 0, 0, 0);
                setBackgroundColor(0xFF888888);
            }
        }
        super.requestLayout();
    }
}
