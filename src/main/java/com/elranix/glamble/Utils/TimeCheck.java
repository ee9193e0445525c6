package com.elranix.glamble.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.elranix.glamble.NVM_device;
import com.elranix.glamble.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Checks the device clock against NTP when a network is available, otherwise against a GPS fix
 * time. Results reach outHandler as obj "timeCorrect", "timeRequired" or "connectionRequired",
 * with arg1 0.
 */
public class TimeCheck
{
    private static final String TAG = TimeCheck.class.getSimpleName();
    private static final boolean DEBUG_ACTIVE = false;

    private boolean mTimeChecked = false;

    private AtomicBoolean mGPSScanning = new AtomicBoolean(false);
    private long mGPSTime = 0;

    private Thread mNTPThread;
    /**
     * This is static, so each new instance overwrites it.
     */
    private static String[] mNTPClients;

    public TimeCheck(final Handler outHandler, final Context context)
    {
        NVM_device.getInstance().setNetworkAvailable(Utilities.isNetworkAvailable(context));
        mTimeChecked = false;

        Resources res = context.getResources();
        mNTPClients = res.getStringArray(R.array.NTP_Clients);

        if (!NVM_device.getInstance().isNetworkAvailable()) {
            final GlamGPS gps = new GlamGPS(GPSHandler, context);

            // "connectionRequired" is sent, but the scan still proceeds in case GPS is enabled
            // later.
            if (!gps.GPSisEnabled()) {
                Message msg = new Message();
                msg.obj = "connectionRequired";
                msg.arg1 = 0;
                outHandler.sendMessage(msg);
            }
            gps.scan();

            mGPSScanning.set(true);
            // Polls once per second until GPSHandler clears mGPSScanning. There is no time limit;
            // only a fix or a provider-disabled message releases it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while(mGPSScanning.get() == true) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.i(TAG, "GPS time: " + new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.US).format(mGPSTime));

                    gps.stop();
                    // If the provider was disabled before any fix, mGPSTime is still 0 and
                    // compareDeviceTime sends nothing.
                    compareDeviceTime(mGPSTime, outHandler);
                }
            }).start();
        }
        else {
            mNTPThread = new Thread(new Runnable() {
                public void run() {
                    long ntpTime = 0;
                    SNTPClient sntpClient = new SNTPClient();

                        for (String timeServer : mNTPClients)
                        {
                            // Servers are tried in array order, each waiting up to 2000 ms, and
                            // the first success wins. If all fail, ntpTime stays 0 and no message
                            // is sent.
                            if (sntpClient.requestTime(timeServer, 2000))
                            {
                                ntpTime = sntpClient.getNTPTime();
                                mTimeChecked = true;
                                break;
                            }
                        }

                    compareDeviceTime(ntpTime, outHandler);
                }
            });

            mNTPThread.start();
        }
    }
    private void compareDeviceTime(long ntpTime, Handler phoneHandler) {

        long deviceTime = System.currentTimeMillis();

        // A reference of 0 means no time was obtained, and no message is posted.
        if (ntpTime > 0) {
            // If time is within 5 minutes of reference then make it valid
            if (ntpTime > deviceTime + 300000 || ntpTime < deviceTime - 300000) {
                mTimeChecked = false;
                if (DEBUG_ACTIVE)
                    Log.i(TAG, "ERROR: TIME DIFFERENCE");

                Message msg = new Message();
                msg.obj = "timeRequired";
                msg.arg1 = 0;
                phoneHandler.sendMessage(msg);
            }
            else {
                mTimeChecked = true;

                Message msg = new Message();
                msg.obj = "timeCorrect";
                msg.arg1 = 0;
                phoneHandler.sendMessage(msg);
            }
        }
    }

    // An SNTPClient class to perform the following:
    //  Send request to intermediate NTP server
    //  Get response and cancel wait (timeout).
    //  Read NTP time
    private  class SNTPClient {
        private final String TAG = SNTPClient.class.getSimpleName();

        private String mHost;
        private long mNTPTime;
        private long mNTPTimeReference;

        // SNTP request packet constants
        private static final int NTP_PACKET_SIZE = 48;
        private static final int NTP_PORT = 123;
        private static final int NTP_MODE_CLIENT = 3;
        private static final int NTP_VERSION = 3;
        private static final int ORIGINATE_TIME_OFFSET = 24;
        private static final int RECEIVE_TIME_OFFSET = 32;
        private static final int TRANSMIT_TIME_OFFSET = 40;
        /**
         * 70 years of 365 days plus 17 leap days, in seconds: 25567 * 86400 = 2208988800.
         */
        private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

        // Sends an NTP Time request to host and processes any response received in the given
        // timeout. Updates the following results, if successful:
        // 1. NTP Time at reference Time: milliseconds since January 1,1970
        // 2. Reference time
        // Returns
        // true/SUCCES or false on failure
        boolean requestTime( String mHost, int wtimeout )
        {
            this.mHost = mHost;
            DatagramSocket ntpSocket = null;

            try {
                ntpSocket = new DatagramSocket();
                ntpSocket.setSoTimeout(wtimeout);

                InetAddress socketAddress;

                socketAddress = InetAddress.getByName(mHost);

                byte[] buffer = new byte[NTP_PACKET_SIZE];

                DatagramPacket request = new DatagramPacket(buffer, buffer.length, socketAddress, NTP_PORT);

                // Set requesting mode
                buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

                long requestTicks, deviceTicks, responseTicks, responseElapsed;

                requestTicks = System.currentTimeMillis();
                // elapsedRealtime is monotonic, so the round trip is measured independently of any
                // wall-clock change made meanwhile.
                deviceTicks = SystemClock.elapsedRealtime();

                writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTicks);

                // Send packet and receive response, and calculate times
                ntpSocket.send(request);

                // The response reuses the request buffer and overwrites it.
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                ntpSocket.receive(response);
                responseElapsed = SystemClock.elapsedRealtime();
                responseTicks = requestTicks + (responseElapsed - deviceTicks);
                ntpSocket.close();

                long originate, receive, transmit;

                originate = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
                receive = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
                transmit = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

                // Adds the NTP clock offset ((T2-T1)+(T3-T4))/2 to the local receive time. For
                // originate 1000, receive 1600, transmit 1610 and responseTicks 1200: 1200 + (600
                // + 410)/2 = 1705.
                long correctedTime = responseTicks + ((receive - originate) + (transmit - responseTicks))/2;

                mNTPTime = correctedTime;
                mNTPTimeReference = responseElapsed;
            }
            catch (Exception e)
            {
                Log.e("TIME", "request time failed: ", e);
                if (ntpSocket != null) ntpSocket.close();

                // DNS failures, timeouts and malformed exchanges all end here as false.
                return false;
            }

            return true;
        }

        // Returns NTP time to caller if available
        long getNTPTime() {
            return mNTPTime;
        }

        // Writes system timestamp to buffer at given offset...
        // Bytes representing the date and time are encoded in this way:
        // First four bytes are integer representation of seconds since 00:00 1/1/1900.
        // Last four bytes are a fraction of a second.

        private void writeTimeStamp(byte[] buffer, int offset, long timeStamp) {

            long second = timeStamp/1000;
            long date = second + OFFSET_1900_TO_1970;

            // Write in most significant byte in first byte
            buffer[offset++] = (byte)(date >> 24);
            buffer[offset++] = (byte)(date >> 16);
            buffer[offset++] = (byte)(date >> 8);

            //writte least significant byte
            buffer[offset++] = (byte)(date >> 0);

            // Maps the millisecond remainder onto 2^32 parts per second. For example, 500 ms gives
            // 0x80000000. Only the top three fraction bytes are written; the last byte gets random
            // noise.
            long fraction = ((timeStamp - second * 1000) * 0x100000000L) / 1000;
            buffer[offset++] = (byte)(fraction >> 24);
            buffer[offset++] = (byte)(fraction >> 16);
            buffer[offset++] = (byte)(fraction >> 8);

            buffer[offset++] = (byte)(Math.random() * 0xFF);
        }
        private long readTimeStamp(byte[] buffer, int offset) {
            long seconds = read32(buffer, offset);
            long fraction = read32(buffer,offset+4);

            // This is the inverse of writeTimeStamp. A fraction of 0x80000000 gives 500 ms.
            return ( (seconds - OFFSET_1900_TO_1970) * 1000 ) + ( (fraction * 1000L) / 0x100000000L);
        }
        private long read32(byte[] buffer, int offset) {
            byte b0, b1, b2, b3;

            b0 = buffer[offset];
            b1 = buffer[offset+1];
            b2 = buffer[offset+2];
            b3 = buffer[offset+3];

            // Convert signed bytes to unsigned values
            int i0 = ((b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0);
            int i1 = ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1);
            int i2 = ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2);
            int i3 = ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);

            // Big-endian unsigned 32-bit value. It is returned as a long so values of 2^31 or more
            // stay positive.
            return ((long)i0 << 24) + ((long)i1 << 16) + ((long)i2 << 8) + (long)i3;
        }
    }

    /**
     * Field initializers run before the constructor body, so this handler exists when it is passed
     * to GlamGPS. It binds to the Looper of the constructing thread.
     */
    final Handler GPSHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // A fix is arg1 0 or 1 with a non-null obj. Enabled events carry no obj and are
            // ignored.
            if ( (msg.arg1 == 0 || msg.arg1 == 1) && msg.obj != null) {
                // Location received: take its time and stop waiting
                Location location = (Location) msg.obj;
                mGPSTime = location.getTime();

                mGPSScanning.set(false);
            }
            if (msg.arg1 == 2) {
                // GPS disable
                mGPSScanning.set(false);
            }

            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });
}
