/*
 * Builds a button menu dialog with two entries, settings then about, each with its label and icon.
 */
package com.draletro;

import android.content.Context;

public class QMainMenu extends QButtonDialog {
    public QMainMenu(Context mct){
        super(mct);
            //设置单击项
        addMenu(mct.getString(R.string.lbSet), R.drawable.menu_filemanager);
        addMenu(mct.getString(R.string.lbAbout), R.drawable.menu_about);
    }
}
