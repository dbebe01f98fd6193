/*
 * Makes a random addition question from two numbers, each from 10 to 99, so answers range from 20
 * to 198, and checks an answer against their sum.
 */
package com.talriro.talkingboobaselfie.model;

import java.util.Random;

public class KidsEquation {
    private int mValue1;
    private int mValue2;

    public KidsEquation() {
        Random rand = new Random();
        mValue1 = rand.nextInt(90) + 10;
        mValue2 = rand.nextInt(90) + 10;
    }

    public String getTextEquation() {
        return mValue1 + " + " + mValue2 + " = ?";
    }

    public boolean check(int result) {
        return result == (mValue1 + mValue2);
    }
}
