package com.landeria.onepassword.support;

/**
 * Counts background work that UI tests wait for (the background sign-in in B5AccountActivity).
 * The app is idle while the count is 0.
 */
public class EspressoIdlingResource {

    private static int sCounter = 0;

    public static synchronized void increment() {
        sCounter++;
    }

    /**
     * The count does not go below 0: a finish without a started sign-in leaves it at 0.
     */
    public static synchronized void decrement() {
        if (sCounter > 0) {
            sCounter--;
        }
    }
}
