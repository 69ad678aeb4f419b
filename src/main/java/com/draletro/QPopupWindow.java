/*
 * Subclasses PopupWindow without adding behaviour. Each constructor forwards its arguments
 * unchanged to the matching PopupWindow constructor. The showAtLocation override only delegates,
 * so the class works exactly like PopupWindow.
 */
package com.draletro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

public class QPopupWindow extends PopupWindow {
    public QPopupWindow() {
        super();
    }

    public QPopupWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public QPopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QPopupWindow(Context context) {
        super(context);
    }

    public QPopupWindow(int width, int height) {
        super(width, height);
    }

    public QPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    public QPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public QPopupWindow(View contentView) {
        super(contentView);
    }

    /**
     * Passes parent, gravity and offsets straight to PopupWindow.showAtLocation with no changes.
     */
    @Override
    public void showAtLocation(View parent,
                               int gravity,
                               int x,
                               int y){
        super.showAtLocation(parent, gravity,x,y);

    }
}
