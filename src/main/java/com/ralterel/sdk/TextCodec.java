/*
 * Turns a number into text. Its decimal digits, left-padded to a multiple of three, are read in
 * three-digit groups as character codes, and each letter is then rotated 19 places through the
 * alphabet, wrapping after Z.
 */
package com.ralterel.sdk;

import java.math.BigInteger;

public final class TextCodec{

    // A single instance of this class.
    public static volatile TextCodec instance = null;

    public TextCodec(){
         if(instance!= null){
             throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
         }
    }

    public static String toShiftedText(BigInteger bigInteger){
        String originText = bigInteger.toString();
        StringBuilder text = new StringBuilder();

        String temp = originText;

        String digit;

        // Pad with leading zeros so the digits split into groups of three.
        switch (temp.length() % 3) {
            case 1:
                temp = "00" + temp;
                break;
            case 2:
                temp = "0" + temp;
        }

        for (int i = 0; i < temp.length(); i += 3) {
            digit = temp.substring(i, i + 3);
            // Each group is a code from 0 to 999. For example, 1072 pads to "001072", which gives
            // codes 1 and 72, and 72 is 'H'.
            text.append(String.valueOf((char) Integer.parseInt(digit)));
        }

        char keychr;
        StringBuilder ciphertext = new StringBuilder();
        for (int i = 0; i < text.length(); i += 1) {
            keychr = text.charAt(i);
            // Example: 'H' is 7 places after 'A', and (7 + 19) % 26 = 0 gives 'A'. Non-letters
            // pass unchanged. isLetter also accepts letters outside A–Z, and the same arithmetic
            // maps them into a–z or A–Z.
            if (Character.isLetter(keychr)) {
                if (Character.isUpperCase(keychr)) {
                    keychr -= 'A';
                    keychr += 19;
                    keychr %= 26;
                    keychr += 'A';
                } else {
                    keychr -= 'a';
                    keychr += 19;
                    keychr %= 26;
                    keychr += 'a';
                }
            }
            ciphertext.append(keychr);
        }
        return ciphertext.toString();
    }
}
