/*
 * Times writing a 10 MiB array of bytes, all set to 1, through a 1 MiB buffered stream to a fixed
 * file path, on a thread started from main. The PerfUtil mark logs only when perf marks are
 * switched on.
 */
package com.api.iwl.test;

import com.api.iwl.util.PerfUtil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

public class WriteTester implements Runnable {

    public static void main(String[] args) {
        new Thread(new WriteTester()).start();
    }

    @Override
    public void run() {
        PerfUtil.PerfMark pm = PerfUtil.getMark(null);

        String fname = "c:\\Users\\user\\test1\\test.data";

        try {
            FileOutputStream fos = new FileOutputStream(fname);

            // A single write whose length is at least the buffer size bypasses the buffer, so this
            // 10 MiB write goes almost directly to the file stream.
            BufferedOutputStream bos = new BufferedOutputStream(fos, 1024*1024);

            byte[] bb = new byte[1];
            bb[0] = (byte) 1;

            byte[] b = new byte[10 * 1024 * 1024];

            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) 1;
            }

            // mark resets the timer, so WROTEALL measures only the write, flush and close.
            pm.mark("FILLED " + b.length);

            bos.write(b);
            bos.flush();

            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        pm.mark("WROTEALL");

    }
}
