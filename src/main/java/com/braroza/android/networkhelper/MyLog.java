/*
 * Writes debug text to the Android log, tagged NetworkHelper, only while show_log is true.
 */
package com.braroza.android.networkhelper;

import android.util.Log;


public class MyLog {

    static public boolean show_log = false;

    static public void show(String text) {
        if (show_log){
                Log.d("NetworkHelper", "NetworkHelper: " +  text );
        }
    }
}
