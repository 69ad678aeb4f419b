/*
 * Builds a dialog whose content is one vertical LinearLayout. Each addMenu call appends a TextView
 * with its icon drawn left of its title, so entries appear in call order.
 */
package com.draletro;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog of menu entries, one under another, each showing its icon and title.
 */
public class QButtonDialog extends Dialog {
    private final LinearLayout menuLayout;

    public QButtonDialog(Context context) {
        super(context);
        menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(menuLayout);
    }

    public void addMenu(String title, int icon) {
        TextView item = new TextView(getContext());
        item.setText(title);
        // icon is a drawable resource id, and 0 means no icon.
        item.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        menuLayout.addView(item);
    }
}
