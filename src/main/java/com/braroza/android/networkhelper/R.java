package com.braroza.android.networkhelper;

public final class R {
    private R() {}
}
