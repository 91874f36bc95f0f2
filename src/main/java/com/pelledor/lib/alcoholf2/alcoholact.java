/*
 * Runs one breath test for the employee the login screen has already looked up. A background
 * thread reads the analyser's serial device and feeds each chunk to the wix decoder. Every decoded
 * status travels as a Message to handleMessageSub on the main thread, which updates the status
 * text. A Value status also shows the reading, passes it to savealcohol (queue the record on
 * clsTS, print a receipt) and closes the screen five seconds later. The reader loop and the
 * once-a-second MainTime clock both run until onDestroy clears isRunning_BAT, removes MainTime and
 * closes the stream.
 */
package com.pelledor.lib.alcoholf2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.utils.DataForSendToPrinterTSC;

import print.Print;

/**
 * Breath test screen: reads the breath analyser (BAT) on its serial line, shows each status it
 * reports and, on the value, queues the InsertAlcohol record, prints the receipt and returns to
 * the login screen.
 */
public class alcoholact extends AppCompatActivity implements BATcallback {
    GlobalVariable globalVariable;
    httpconnect httpconnect;
    TextView timeText;
    TextView nameText;
    TextView empidText;
    TextView statusText;
    TextView valueText;
    /**
     * Main-thread handler shared by the MainTime clock and the delayed finish after a value;
     * onDestroy removes only MainTime from it.
     */
    Handler handler = new Handler();
    /**
     * Last HH:mm text shown, so the clock only touches the TextView when the minute changes.
     */
    public String timech = "";
    /**
     * One decoder for the screen's whole life: the reader thread hands it every chunk through
     * dataReceive and then drains the frames it puts in datalist.
     */
    wix mwix = new wix();
    /**
     * Written on the main thread and read by the reader thread as its loop condition at both loop
     * levels.
     */
    private boolean isRunning_BAT = false;
    /**
     * Kept in a field so onDestroy can close the stream the reader thread currently has open.
     */
    private FileInputStream batInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags and requestWindowFeature come before setContentView, because Android
        // rejects a feature request once content has been added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.alcohol);
        globalVariable = (GlobalVariable) getApplicationContext();
        globalVariable.writelog("alcohol onCreate " + globalVariable.getEmpid() + ";" + globalVariable.getName());
        // 查無此人或未連網時登入畫面不設定姓名
        if (globalVariable.getName().equals("")) {
            // Leaving here skips the reader thread, the clock and every view lookup, so onDestroy
            // only finds isRunning_BAT already false and batInput null.
            finish();
            return;
        }
        httpconnect = new httpconnect(this);
        timeText = (TextView) findViewById(R.id.txtTime);
        nameText = (TextView) findViewById(R.id.txtname);
        empidText = (TextView) findViewById(R.id.txtempid);
        statusText = (TextView) findViewById(R.id.status);
        valueText = (TextView) findViewById(R.id.txtvalue);
        nameText.setText("員工姓名:" + globalVariable.getName());
        empidText.setText("員工編號:" + globalVariable.getEmpid());

        // Must be set before the thread starts, or its outer while loop would exit at once.
        isRunning_BAT = true;
        Thread mThread_ReadBAT = new Thread(runReadBAT);
        mThread_ReadBAT.start();
        // The first tick runs on the next main-loop pass; MainTime then reschedules itself every
        // second.
        handler.post(MainTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        globalVariable.writelog("alcohol onDestroy");
        isRunning_BAT = false;
        handler.removeCallbacks(MainTime);
        try {
            if (batInput != null)
                batInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the BAT's serial line and hands each finished $abt message to the callbacks.
     */
    private Runnable runReadBAT = new Runnable() {
        public void run() {
            byte[] buffer = new byte[64];
            while (isRunning_BAT) {
                try {
                    // The port is reopened on every outer pass: once the inner loop ends (read
                    // returned 0 or -1), or after an exception followed by a one-second pause.
                    batInput = new FileInputStream(globalVariable.BATPort);
                    int size;
                    while (isRunning_BAT && (size = batInput.read(buffer)) > 0) {
                        // Only the first size bytes of buffer are new on this read, so the count
                        // is passed along with the shared 64-byte array.
                        mwix.dataReceive(buffer, size);
                        // Drains every complete frame the decoder holds; a frame that fails decode
                        // is dropped without a status or a log line.
                        while (mwix.datalist.size() > 0) {
                            byte[] frame = mwix.datalist.remove(0);
                            if (mwix.decode(frame)) {
                                // Called on the reader thread; getstatus only posts a message,
                                // leaving every view update to the main thread.
                                getstatus(mwix.getStatus());
                                getrawdata(frame);
                            }
                        }
                    }
                    batInput.close();
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    // Pause before reopening, so a missing or failing port is retried once a
                    // second rather than in a tight loop.
                    globalVariable.Sleep(1000);
                }
            }
        }
    };

    @Override
    public void getstatus(String status) {
        Log.d("AlcoholTest", "getstatus " + status);
        // Hands the status to handleMessageSub under the key "status", the only kind of message it
        // acts on.
        SendMsg("status", status);
    }

    @Override
    public void getrawdata(byte[] strdata) {
        // The frame is decoded with the platform default charset, and trim drops the surrounding
        // whitespace and control bytes from the log line.
        globalVariable.writelog("BAT " + new String(strdata).trim());
    }

    /**
     * Queues the InsertAlcohol record for resend_Realtime and prints the receipt.
     */
    private void savealcohol(String value) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Both formatters are pinned to GMT+08:00 and format the same Date, so the record and the
        // receipt carry a matching date and time whatever the device's zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
        sdf1.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        Date dt = new Date();
        final String strDate = sdf.format(dt);
        final String strDate1 = sdf1.format(dt);

        ClassSaveAlcohol clsSA = new ClassSaveAlcohol();
        // check_datetime is built as "yyyy-MM-dd HH:mm:ss" from the two parts; the empty arguments
        // leave the fields this screen has no value for blank in the URL.
        clsSA.data = httpconnect.get_alcohol_url(globalVariable.getEmpid(), strDate + " " + strDate1, value, "", "", "",
                globalVariable.getDevice_ID(), "", globalVariable.getStation(), globalVariable.getName());
        globalVariable.writelog("alcohol save " + clsSA.data);
        // The record is queued before any printing, so a printer exception caught below cannot
        // lose it.
        globalVariable.clsTS.AddAlcoholData(clsSA);

        // Printing happens only with a Bluetooth printer configured: printer device 0 uses the
        // Print library's text and paper cut, any other value sends TSC label commands through the
        // binder.
        if (globalVariable.isHaveBT) {
            try {
                if (globalVariable.getPrinterdev() == 0) {
                    // If the Print connection is not open, no receipt is produced and nothing is
                    // logged.
                    if (Print.IsOpened()) {
                        Print.PrintText("酒精測試\n", 0, 2, 17);
                        Print.PrintText("場站:" + globalVariable.getStation() + "\n");
                        Print.PrintText("員工姓名:" + globalVariable.getName() + "\n");
                        Print.PrintText("員工編號:" + globalVariable.getEmpid() + "\n");
                        Print.PrintText("測試日期:" + strDate + "\n");
                        Print.PrintText("測試時間:" + strDate1 + "\n");
                        Print.PrintText("測試值:" + value + "mg/L\n");
                        Print.CutPaper(1, 2);
                    }
                } else {
                    // WriteSendData takes the command list from processDataBeforeSend and reports
                    // the outcome to the TaskCallback; a failure is only logged, because the
                    // record is already queued.
                    GlobalVariable.getBinder().WriteSendData(new TaskCallback() {
                        @Override
                        public void OnSucceed() {
                            Log.d("AlcoholTest", "send_success");
                        }

                        @Override
                        public void OnFailed() {
                            Log.d("AlcoholTest", "send_failed");
                            globalVariable.writelog("alcohol print failed");
                        }
                    }, new ProcessData() {
                        @Override
                        public List<byte[]> processDataBeforeSend() {
                            List<byte[]> data = new ArrayList<>();
                            // Big5 is set before any text command is built, so the Chinese labels
                            // below are encoded in that charset.
                            DataForSendToPrinterTSC.setCharsetName("big5");
                            // A 40 by 30 mm label with a 3 mm gap, cleared before drawing; the
                            // title sits at y 5 and each further line lies 30 dots lower, from 45
                            // to 195.
                            data.add(DataForSendToPrinterTSC.sizeBymm(40, 30));
                            data.add(DataForSendToPrinterTSC.gapBymm(3, 0));
                            data.add(DataForSendToPrinterTSC.cls());
                            data.add(DataForSendToPrinterTSC.direction(0));
                            data.add(DataForSendToPrinterTSC.text(10, 5, "TST24.BF2", 0, 2, 1, "酒精測試"));
                            data.add(DataForSendToPrinterTSC.text(10, 45, "TST24.BF2", 0, 1, 1, "場站:" + globalVariable.getStation()));
                            data.add(DataForSendToPrinterTSC.text(10, 75, "TST24.BF2", 0, 1, 1, "員工姓名:" + globalVariable.getName()));
                            data.add(DataForSendToPrinterTSC.text(10, 105, "TST24.BF2", 0, 1, 1, "員工編號:" + globalVariable.getEmpid()));
                            data.add(DataForSendToPrinterTSC.text(10, 135, "TST24.BF2", 0, 1, 1, "測試日期:" + strDate));
                            data.add(DataForSendToPrinterTSC.text(10, 165, "TST24.BF2", 0, 1, 1, "測試時間:" + strDate1));
                            data.add(DataForSendToPrinterTSC.text(10, 195, "TST24.BF2", 0, 1, 1, "測試值:" + value + "mg/L"));
                            // Prints one copy of the label.
                            data.add(DataForSendToPrinterTSC.print(1));
                            return data;
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Print errors are logged and swallowed, so handleMessageSub still schedules the
                // finish.
                globalVariable.writeexception(e);
            }
        }
    }

    /**
     * The handler is created with the activity on the main thread, so sendMessage from the reader
     * thread makes handleMessage run on the main thread.
     */
    private void SendMsg(String Msg, String Value) {
        Bundle countBundle = new Bundle();
        countBundle.putString("Msg", Msg);
        countBundle.putString("Value", Value);
        Message msg = new Message();
        msg.setData(countBundle);
        handleMessageSub.sendMessage(msg);
    }

    /**
     * Shows the BAT status that SendMsg hands over; the value ends the test.
     */
    private Handler handleMessageSub = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String strMsg = msg.getData().getString("Msg");
            String strValue = msg.getData().getString("Value");
            if (strMsg.equals("status")) {
                // Statuses arrive with their trailing comma, as getStatus reports them; any
                // unlisted status leaves the text unchanged.
                if (strValue.equals("P,")) {
                    statusText.setText("請吹氣");
                } else if (strValue.equals("S,")) {
                    statusText.setText("分析中...");
                } else if (strValue.equals("Err-B,")) {
                    statusText.setText("吹氣中斷 請重新吹氣");
                } else if (strValue.equals("Err-O,")) {
                    statusText.setText("超出量測範圍");
                } else if (strValue.equals("Err-t,")) {
                    statusText.setText("吹氣逾時 請重新測試");
                } else if (strValue.startsWith("Value,")) {
                    // Everything after the first comma is the reading, e.g. "Value,0.25" gives
                    // "0.25".
                    String value = strValue.substring(strValue.indexOf(",") + 1);
                    statusText.setText("測試完成");
                    valueText.setText(value + " mg/L");
                    savealcohol(value);
                    // Five seconds leave the value on screen; finish then leads to onDestroy,
                    // which stops the reader thread and the clock.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 5000);
                }
            }
        }
    };

    Runnable MainTime = new Runnable() {
        @Override
        public void run() {
            // The clock uses the device's default time zone, unlike savealcohol's fixed GMT+08:00.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String strTime = sdf.format(new Date(System.currentTimeMillis()));
            // Checked every second, so a new minute appears within about a second of the change.
            if (!timech.equals(strTime)) {
                timeText.setText(strTime);
            }
            timech = strTime;
            // Runs until onDestroy removes it from handler.
            handler.postDelayed(this, 1000);
        }
    };
}
