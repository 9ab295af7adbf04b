package com.landeria.onepassword.b5.sync;

/**
 * Lets a caller report progress as one, two or three lines of text.
 */
public interface UpdatableProgressIf {
    void updateProgress(String line1);
    void updateProgress(String line1, String line2);
    void updateProgress(String line1, String line2, String line3);
}
