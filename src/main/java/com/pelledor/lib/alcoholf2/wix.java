/*
 * Reassembles messages from a byte stream and parses them. dataReceive keeps framing state in list
 * and dataflag across calls, so a message split over several reads is joined. It appends each
 * finished frame, one that starts with '$' and ends in CR LF, to datalist. decode reads one frame
 * as BIG5 text and sets status and avalue for the getters.
 */
package com.pelledor.lib.alcoholf2;

import android.util.Log;

import java.util.ArrayList;

public class wix {
    public ArrayList<Byte> list = new ArrayList<Byte>();
    public ArrayList<byte[]> datalist = new ArrayList<byte[]>();
    public boolean dataflag = true;

    public String avalue = "",rawdata="",status = "";
    /**
     * Returns true only for P, S, the three Err codes and Value messages; text without $abt, or an
     * exception, also gives false. Matches are exact, including the trailing CR LF. For
     * "$abt_Value 12\r\n", splitting on underscore, CR LF or space gives $abt, Value and 12, so
     * avalue becomes 12 and status becomes Value,12.
     */
    public boolean decode(byte[] data)
    {
        try {
            avalue = "";
            rawdata = new String(data,"BIG5");
            Log.d("kevin",rawdata);
            if(rawdata.contains("$abt")) {
                // 依 $abt 訊息設定 status，HI/ST/OK 與無法辨識的訊息回傳 false
                if (rawdata.equals("$abt_P\r\n"))
                {
                    status = "P,";
                }
                else if (rawdata.equals("$abt_S\r\n"))
                {
                    status = "S,";
                }
                else if (rawdata.equals("$abt_HI\r\n"))
                {
                    status = "HI,";
                    return false;
                }
                else if (rawdata.equals("$abt_ST\r\n"))
                {
                    status = "ST,";
                    return false;
                }
                else if (rawdata.equals("$abt_OK\r\n"))
                {
                    status = "OK,";
                    return false;
                }
                else if (rawdata.equals("$abt_Err-B\r\n"))
                {
                    status = "Err-B,";
                }
                else if (rawdata.equals("$abt_Err-O\r\n"))
                {
                    status = "Err-O,";
                }
                else if (rawdata.equals("$abt_Err-t\r\n"))
                {
                    status = "Err-t,";
                }
                else if (rawdata.contains("Value"))
                {
                    String[] rawdatas = rawdata.split("_|\\r\\n| ");
                    avalue = rawdatas[2];
                    status = "Value,"+avalue;
                }
                else {
                    return false;
                }
                return true;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    public void dataReceive(byte[] data,int size)
    {
        try {
            for (int i = 0; i < size; i++) {
                // While dataflag is true, bytes before a '$' are dropped. Once collecting, every
                // byte is appended, including another '$', until the last two bytes are CR LF.
                if (dataflag) {
                    //帶有$為開頭
                    if(data[i] == '$') {
                        dataflag = false;
                        list.clear();
                        list.add(data[i]);
                    }

                } else {
                    if (list.isEmpty())
                        continue;
                    list.add(data[i]);
                    if(list.get(0) == '$' && list.get(list.size() - 2) == '\r' && list.get(list.size() - 1) == '\n')
                    {
                        // A copy is stored because list is cleared when the next '$' arrives.
                        datalist.add(get(list));
                        dataflag = true;
                        Log.d("kevin","dataReceive OK");
                    }

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    private byte[] get(ArrayList<Byte> arr){
        byte[] b = new byte[arr.size()];
        try {
            for (int j = 0; j < arr.size(); j++) {
                b[j] = arr.get(j);
            }
        }catch (Exception e)
        {

        }
        return b;
    }
    public String getAvalue()
    {
        return avalue;
    }
    public String getRawdata()
    {
        return rawdata;
    }
    public String getStatus()
    {
        return status;
    }
}
