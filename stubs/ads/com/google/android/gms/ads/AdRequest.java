/*
 * Stand-in for the ads SDK's AdRequest (no registry here serves that SDK, and an ad service is not
 * rebuilt): only the members that MainActivity calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /**
         * An empty request; the SDK's builder also takes keywords and extras.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
