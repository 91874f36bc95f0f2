/*
 * Callback pair that receives status text and raw bytes from the breath analyser.
 */
package com.pelledor.lib.alcoholf2;

public interface BATcallback {
    public void getstatus(String status);
    public void getrawdata(byte[] strdata);//BAT 回傳的原始二進位,方便取出用
}
