/*
 * Bottom sheet dialog whose window width comes from the constructor argument, applied once the
 * dialog is created; zero or negative widths fall back to full width, and height always fills the
 * parent.
 */
package edu.columbia.ciesin.hazpop.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.view.ViewGroup;

import java.util.Objects;

public class CustomWidthBottomSheetDialog extends BottomSheetDialog {
    private int mWidth = 0;

    public CustomWidthBottomSheetDialog(@NonNull Context context, int width) {
        super(context);
        mWidth = width;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Width 600 gives a 600-pixel window; width 0 gives MATCH_PARENT.
        Objects.requireNonNull(getWindow())
                .setLayout(mWidth > 0? mWidth : ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
