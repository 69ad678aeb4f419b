package com.draletro;

import android.support.v4.app.Fragment;

/**
 * The placeholder page MainActivity.hideTransaction adds; it has no view of its own.
 */
public class MyFragment5 extends Fragment {
}
