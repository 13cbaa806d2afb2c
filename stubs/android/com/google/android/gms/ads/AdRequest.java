/*
 * Stand-in for the Google Mobile Ads request (see AdView): an ad service is not rebuilt, so the
 * builder takes the targeting and test devices and there is nothing to send them to.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int GENDER_MALE = 1;

    public static final class Builder {
        public Builder setGender(int gender) {
            return this;
        }

        public Builder addTestDevice(String device) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
