package com.wang.avi;

/**
 * Stand-in for com.wang.avi's R (not served here): its app_name, which dialogs use as their title, is
 * the app's own.
 */
public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = com.example.smartboxtesting.R.string.app_name;

        private string() {}
    }
}
