/*
 * Stand-in for the label printer SDK's TSC command builder (a vendor jar that no registry
 * serves): each method gives one TSC command line in the charset last set.
 */
package net.posprinter.utils;

import java.io.UnsupportedEncodingException;

public class DataForSendToPrinterTSC {
    private static String charsetName = "gbk";

    public static void setCharsetName(String name) {
        charsetName = name;
    }

    public static byte[] sizeBymm(double width, double height) {
        return command("SIZE " + number(width) + " mm," + number(height) + " mm");
    }

    public static byte[] gapBymm(double gap, double offset) {
        return command("GAP " + number(gap) + " mm," + number(offset) + " mm");
    }

    public static byte[] cls() {
        return command("CLS");
    }

    public static byte[] direction(int direction) {
        return command("DIRECTION " + direction);
    }

    public static byte[] text(int x, int y, String font, int rotation, int xMultiplication, int yMultiplication, String content) {
        return command("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMultiplication + "," + yMultiplication + ",\"" + content + "\"");
    }

    public static byte[] print(int copies) {
        return command("PRINT " + copies);
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static byte[] command(String line) {
        try {
            return (line + "\r\n").getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            return (line + "\r\n").getBytes();
        }
    }
}
