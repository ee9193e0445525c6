package com.elranix.glamble;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Checks the device clock against network time when a network is reported, otherwise against a GPS
 * fix. Results reach tHandler later, from background threads, with arg1 0: "timeCorrect" or
 * "timeRequired", plus "connectionRequired" when GPS is off.
 */
class TimeCheck {

    private static final String TAG = TimeCheck.class.getSimpleName();

    /**
     * Static, so each new instance replaces the host list for all instances.
     */
    private static String[] mNTPClients;

    private boolean mTimeChecked = false;

    private Thread mNTPThread;
    private AtomicBoolean mGPSScanning = new AtomicBoolean(false);
    private long mGPSTime = 0;

    private static final boolean DEBUG_ACTIVE = false;

    final Handler GPSHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 0 or 1 with a Location records its fix time. arg1 2 ends the wait with no time,
            // which leaves mGPSTime at 0, so no result is reported.
            if(msg.arg1 == 0 || msg.arg1 == 1)
            {
                // msg.obj is a location
                if(msg.obj != null)
                {
                    Location loc = (Location)msg.obj;
                    mGPSTime = loc.getTime();
                    mGPSScanning.set(false);
                }
            }
            // No fix available
            if(msg.arg1 == 2)
            {
                mGPSScanning.set(false);
            }
            return false;
        }
    });

    TimeCheck(final Handler tHandler, Context appContext){

        NVM_device.getInstance().setNetworkAvailable(Utilities.isNetworkAvailable(appContext));

        mTimeChecked = false;
        // Hosts are tried in array order. An empty array means no NTP time and no result.
        mNTPClients = appContext.getResources().getStringArray(R.array.NTP_Clients);

        if(!NVM_device.getInstance().isNetworkAvailable())
        {
            //If no network available try to get gps time:
            final GlamGPS gps = new GlamGPS(GPSHandler, appContext);

            // The user is told a connection is needed, yet the GPS scan below still starts.
            if(!gps.GPSisEnabled()){
                //Notify user:
                Message pMsgInner = new Message();
                pMsgInner.obj = "connectionRequired";
                pMsgInner.arg1 = 0;
                tHandler.sendMessage(pMsgInner);
            }

            // Start/Restart GPS
            gps.scan();
            mGPSScanning.set(true);

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only GPSHandler clearing mGPSScanning ends this loop. It checks once a
                    // second, and an interrupt is logged without stopping it.
                    while(mGPSScanning.get())
                    {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.i(TAG, "GPS time: " + new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.US).format(mGPSTime));

                    //Stop GPS
                    gps.stop();

                    // mGPSTime is 0 when no fix arrived, and compareDeviceTime then sends nothing.
                    compareDeviceTime(mGPSTime, tHandler);
                }
            })).start();
        }
        else
        {
            // Get the time from various NTP clients
            mNTPThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    long ntpServerTime = 0;
                    SNTPClient sntpClient = new SNTPClient();

                    // Each host can block for up to 2000 ms. The first reply wins and later hosts
                    // are not queried.
                    for(String host : mNTPClients)
                    {
                        // Check if host is reachable and get the time from it
                        if(sntpClient.requestTime(host, 2000))
                        {
                            mTimeChecked = true;
                            ntpServerTime = sntpClient.getNTPTime();
                            break;
                        }
                    }

                    // ntpServerTime stays 0 if every host failed, so no message is sent.
                    compareDeviceTime(ntpServerTime, tHandler);
                }
            });
            mNTPThread.start();
        }
    }

    // Check for correct date range.(5mins allowed error)
    private void compareDeviceTime(long time, final Handler tHandler) {
        Message pMsg;
        long allowed_error = 0;
        // The window is inclusive, plus or minus 300,000 ms. With a device time of 1,000,000 ms,
        // any time from 700,000 to 1,300,000 counts as correct.
        allowed_error = (5 * 60 * 1000); //5mins

        long device_time = System.currentTimeMillis();
        // Zero or negative time means no source answered. Nothing is sent and mTimeChecked is left
        // as it was.
        if(time > 0) {

        if (time <= (device_time + allowed_error) && time >= (device_time - allowed_error)) {
            mTimeChecked = true;

            //timeCorrect
            pMsg = new Message();
            pMsg.obj = "timeCorrect";
            pMsg.arg1 = 0;
            tHandler.sendMessage(pMsg);
        } else {
            mTimeChecked = false;

            // Show the time setting options
            pMsg = new Message();
            pMsg.obj = "timeRequired";
            pMsg.arg1 = 0;
            tHandler.sendMessage(pMsg);
        }
    }
    }

    //SNTPClient:
    private class SNTPClient {

        private final String TAG = SNTPClient.class.getSimpleName();

        // Number of seconds between Jan 1, 1900 and Jan 1, 1970
        // 70 years plus 17 leap days
        private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

        // system time computed from NTP server response
        private long mNTPTime;

        // value of SystemClock.elapsedRealtime() corresponding to mNTPTime
        private long mNTPTimeReference;

        // host name of the last queried server
        private String mHost;

        private static final int NTP_PORT = 123;
        private static final int NTP_MODE_CLIENT = 3;
        private static final int NTP_VERSION = 3;
        // Number of bytes in an NTP request/response
        private static final int NTP_PACKET_SIZE = 48;
        // Time stamp candidates offsets in the NTP broadcast
        private static final int ORIGINATE_TIME_OFFSET = 24;
        private static final int RECEIVE_TIME_OFFSET = 32;
        private static final int TRANSMIT_TIME_OFFSET = 40;

        /**
         * Sends an NTP request to the given host and processes the response.
         *
         * @param ntpHost host name of the server.
         * @param timeout network timeout in milliseconds.
         */
        boolean requestTime(String ntpHost, int timeout) {
            mHost = ntpHost;
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setSoTimeout(timeout);
                InetAddress address = InetAddress.getByName(mHost);
                byte[] buffer = new byte[NTP_PACKET_SIZE];
                // The packet refers to buffer, so the header and timestamp written below go into
                // the request. The first byte becomes 3 | (3 << 3) = 27.
                DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

                // set mode = 3 (client) and version = 3
                // mode is in low 3 bits of first byte
                // version is in bits 3-5 of first byte
                buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

                // get current time and write it to the request packet
                long requestTime = System.currentTimeMillis();
                // elapsedRealtime is monotonic, so a wall-clock change during the request does not
                // affect the measured round trip.
                long requestTicks = SystemClock.elapsedRealtime();
                // The server copies this transmit timestamp into the originate field of its reply,
                // so originateTime below equals requestTime to the millisecond.
                writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);

                socket.send(request);

                // read the response
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                // The reply overwrites buffer in place, so the request contents are gone after
                // this.
                socket.receive(response);

                long responseTicks = SystemClock.elapsedRealtime();
                long responseTime = requestTime + (responseTicks - requestTicks);
                socket.close();

                // extract the results
                long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
                long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
                long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
                // receiveTime = originateTime + transit + skew
                // responseTime = transmitTime + transit - skew
                // clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime))/2
                //             = ((originateTime + transit + skew - originateTime) +
                //                (transmitTime - (transmitTime + transit - skew)))/2
                //             = ((transit + skew) + (transmitTime - transmitTime - transit + skew))/2
                //             = (transit + skew - transit + skew)/2
                //             = (2 * skew)/2 = skew
                long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

                // Example: a request at 1,000 ms with a reply 100 ms later gives responseTime
                // 1,100. A server receive of 1,550 and transmit of 1,560 give clockOffset (550 +
                // 460) / 2 = 505 and ntpTime 1,605.
                long ntpTime = responseTime + clockOffset;
                mNTPTime = ntpTime;
                mNTPTimeReference = responseTicks;

                return true;
            } catch (Exception e) {
                // Any failure, including an unknown host or a timeout, lands here and makes the
                // caller move on to the next host.
                Log.e("TIME", "request time failed: ", e);
                if (socket != null) socket.close();
            }

            return false;
        }

        /**
         * Returns the time computed from the NTP transaction.
         *
         * @return time value computed from NTP server response.
         */
        long getNTPTime() {
            return mNTPTime;
        }

        /**
         * Writes NTP time stamp in format of seconds.
         *
         * @param buffer buffer to write time in
         * @param offset offset at which to write
         * @param time time to write
         */
        private void writeTimeStamp(byte[] buffer, int offset, long time) {
            long seconds = time / 1000L;
            // The offset is 25,567 days, or 2,208,988,800 seconds. Only the low 32 bits of ntpTime
            // are written.
            long ntpTime = seconds + OFFSET_1900_TO_1970;

            // write seconds in big endian format
            buffer[offset++] = (byte) (ntpTime >> 24);
            buffer[offset++] = (byte) (ntpTime >> 16);
            buffer[offset++] = (byte) (ntpTime >> 8);
            buffer[offset++] = (byte) (ntpTime >> 0);

            // Milliseconds are scaled to a 32-bit fraction, so 500 ms gives 0x80000000. Only its
            // top three bytes are kept.
            long fraction = ((time - (seconds * 1000L)) * 0x100000000L) / 1000L;
            // write fraction in big endian format
            buffer[offset++] = (byte) (fraction >> 24);
            buffer[offset++] = (byte) (fraction >> 16);
            buffer[offset++] = (byte) (fraction >> 8);

            // low order bits should be random data
            buffer[offset++] = (byte) (Math.random() * 255.0);
        }

        /**
         * Reads an NTP time stamp from the given offset in the buffer and converts it to milliseconds since 1970.
         *
         * @param buffer byte buffer.
         * @param offset offset in the buffer.
         * @return time value.
         */
        private long readTimeStamp(byte[] buffer, int offset) {
            long seconds = read32(buffer, offset);
            long fraction = read32(buffer, offset + 4);
            // Inverse of writeTimeStamp, so a fraction of 0x80000000 gives 500 ms. An all-zero
            // field yields a large negative value, not 0.
            return ((seconds - OFFSET_1900_TO_1970) * 1000L) + ((fraction * 1000L) / 0x100000000L);
        }

        /**
         * Reads an unsigned 32 bit big endian number from the given offset in the buffer.
         *
         * @param buffer
         *            byte buffer.
         * @param offset
         *            offset in the buffer.
         * @return value at the given offset in the buffer.
         */
        private long read32(byte[] buffer, int offset) {
            byte b0 = buffer[offset];
            byte b1 = buffer[offset + 1];
            byte b2 = buffer[offset + 2];
            byte b3 = buffer[offset + 3];

            // convert signed bytes to unsigned values
            int i0 = ((b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0);
            int i1 = ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1);
            int i2 = ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2);
            int i3 = ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);

            // Each i is 0..255, so byte -1 becomes 255. Widening to long before shifting keeps a
            // top byte of 128 or more from making the result negative.
            return ((long)i0 << 24) + ((long)i1 << 16) + ((long)i2 << 8) + (long)i3;
        }

    }

}
