/*
 * Runs three timed network probes against a vproxy host, each on its own AsyncTask: a UDP upload
 * burst, a download read from a file descriptor, and a latency ping that sends UDP and waits on a
 * file descriptor for a reply. Each start method cancels any running task of the same kind,
 * reports progress fractions through ProgressUpdater from the background thread, and delivers its
 * result through its listener in onPostExecute on the UI thread. cancel stops all three, and a
 * cancelled task does not call its listener because AsyncTask skips onPostExecute after
 * cancellation.
 */
package com.garderia.icsmobile;

import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class NetworkTester {

    private String vproxyUrl;
    private static final String TAG = "NetworkTester";
    /**
     * Byte caps, 393216 for upload and 196608 for download, that stop sending or reading before
     * the 3000 ms window ends.
     */
    private static final int UPLOAD_THRESHOLD = 1024 * 384;
    private static final int DOWNLOAD_THRESHOLD = 1024 * 192;
    private AsyncTask<Void, Void, Integer> uploadTask;
    private AsyncTask<Void, Void, Integer> downloadTask;
    private AsyncTask<Void, Void, Long> latencyTask;



    public NetworkTester(String vproxyUrl) {

        this.vproxyUrl = vproxyUrl;
    }

    public interface UploadListener {
        public void uploadDone();
    }

    public interface DownloadListener {
        public void downloadDone(int bytes);
    }

    public interface LatencyListener {
        public void latencyDone(long latency);
    }

    public interface ProgressUpdater {
        public void updateProgressAsync(double progress);
    }

    /**
     * Cancels with interrupt and clears the fields so a later start creates fresh tasks; tasks
     * that are not running are skipped.
     */
    public void cancel() {

        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
        }

        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        if (latencyTask != null) {
            latencyTask.cancel(true);
            latencyTask = null;
        }
    }

    public void startUploadTest(final UploadListener uploadListener, final ProgressUpdater progressUpdater,
                                final int port) {

        if (uploadTask != null) {
            // The old task is cancelled and the field replaced at once; the cancelled task skips
            // onPostExecute, so only the new task reports.
            uploadTask.cancel(true);
        }

        uploadTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Log.d(TAG, "uploading to port " + port);
                int sent = 0;
                // The socket is closed when the try block ends, including after an IOException.
                try (DatagramSocket socket = new DatagramSocket()) {
                    int bytesToSend = 4096;
                    byte[] packetData = new byte[bytesToSend];
                    Arrays.fill(packetData, (byte) 'v');

                    long testStart = System.currentTimeMillis();
                    long testDuration = 3000;
                    long testEnd = testStart + testDuration;

                    // The loop keeps spinning for the full 3000 ms even after the cap is reached,
                    // calling the progress updater on every pass, so the updater must cope with
                    // very frequent calls from a background thread.
                    while (System.currentTimeMillis() < testEnd) {
                        // The test is <=, so one more packet goes out at exactly the cap: 96
                        // packets reach 393216 bytes, a 97th is sent, and sending stops at 397312.
                        if (sent <= UPLOAD_THRESHOLD) {
                            DatagramPacket sendPacket = new DatagramPacket(packetData, bytesToSend,
                                    Inet4Address.getByName(vproxyUrl), port);
                            socket.send(sendPacket);
                            sent += sendPacket.getLength();
                        }
                        long now = System.currentTimeMillis();
                        double progress = (double) (now - testStart) / (testEnd - testStart);
                        progressUpdater.updateProgressAsync(progress);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Failed to open socket for writing");
                    Log.d(TAG, e.toString());
                }
                return sent;
            }

            @Override
            protected void onPostExecute(Integer bytesSent) {
                Log.i(TAG, "bytes sent " + bytesSent);
                uploadTask = null;
                // The byte count is only logged; the listener learns that the upload ended but not
                // how much was sent.
                uploadListener.uploadDone();
            }
        };
        uploadTask.execute();
    }

    public void startDownloadTest(final DownloadListener downloadListener, final ProgressUpdater progressUpdater,
                                  final int portFd) {

        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        downloadTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Log.d(TAG, "Downloading from fd " + portFd);

                int bytesRead = 0;
                // fromFd duplicates the descriptor, so closing pfd here does not close the
                // caller's portFd.
                try (ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(portFd);
                     FileInputStream stream = new FileInputStream(pfd.getFileDescriptor())) {
                    byte[] packetData = new byte[1024];
                    long testStart = System.currentTimeMillis();
                    long testDuration = 3000;
                    long testEnd = testStart + testDuration;

                    while (System.currentTimeMillis() < testEnd) {
                        long now = System.currentTimeMillis();
                        double progress = (double) (now - testStart) / (testEnd - testStart);

                        progressUpdater.updateProgressAsync(progress);
                        // Reads go on in 1024-byte chunks until the 196608-byte cap; since read
                        // blocks until data arrives, a stalled source can keep the loop running
                        // past 3000 ms.
                        if (bytesRead < DOWNLOAD_THRESHOLD) {
                            bytesRead += stream.read(packetData);
                        }
                    }
                } catch (IOException e) {
                    // On failure the bytes read so far are still returned.
                    Log.e(TAG, "Failed to open socket for reading", e);
                }
                return bytesRead;
            }

            @Override
            protected void onPostExecute(Integer bytesReceived) {
                Log.d(TAG, "bytes received " + bytesReceived);
                downloadTask = null;
                downloadListener.downloadDone(bytesReceived);
            }
        };

        downloadTask.execute();
    }

    public void startLatencyTest(final LatencyListener latencyListener, final ProgressUpdater progressUpdater,
                                 final int latencyPort, final int portFd) {

        if (latencyTask != null) {
            latencyTask.cancel(true);
        }

        latencyTask = new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                // latencyMs stays 0 when no attempt gets a reply, which NetworkResults.latencyPass
                // treats as a failure.
                long latencyMs = 0;
                int attempts = 0;
                int maxAttempts = 5;
                byte zeroBuf = 0;
                Log.d(TAG, "sending packets to " + latencyPort);
                Log.d(TAG, "reading from fd " + portFd);
                long sendTimes[] = new long[maxAttempts];
                Arrays.fill(sendTimes, 0);
                try (DatagramSocket socket = new DatagramSocket();
                     ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(portFd);
                     FileInputStream stream = new FileInputStream(pfd.getFileDescriptor())) {
                    while (attempts < maxAttempts && latencyMs == 0) {
                        // Each probe carries its attempt number as text, e.g. "0" on the first
                        // try.
                        byte[] timeoutPacket = Integer.toString(attempts).getBytes();
                        byte dataBuffer[] = new byte[1];
                        Arrays.fill(dataBuffer, zeroBuf);
                        Log.d(TAG, "latency try " + attempts);
                        DatagramPacket packet = new DatagramPacket(timeoutPacket, timeoutPacket.length,
                                Inet4Address.getByName(vproxyUrl), latencyPort);
                        socket.send(packet);

                        double progress = (double) attempts / maxAttempts;
                        progressUpdater.updateProgressAsync(progress);

                        // The send time is taken after socket.send returns, so the time spent
                        // sending is not counted.
                        sendTimes[attempts] = System.currentTimeMillis();
                        long now = System.currentTimeMillis();
                        // wait up to a second for a reply
                        while (System.currentTimeMillis() - now < TimeUnit.SECONDS.toMillis(1)) {
                            stream.read(dataBuffer);
                            if (dataBuffer[0] != zeroBuf) {
                                Log.d(TAG, "Got response " + new String(dataBuffer) + " on " + attempts);
                                latencyMs = System.currentTimeMillis() - sendTimes[attempts];
                                break;
                            }
                        }
                        // At most five attempts; progress moves in steps of 0.2 from 0.0 to 0.8,
                        // so attempt 2 reports 0.4.
                        attempts++;
                    }
                } catch (UnknownHostException uhe) {
                    Log.e(TAG, "failed to find host", uhe);
                } catch (SocketException se) {
                    Log.e(TAG, "failed to create socket", se);
                } catch (IOException ioe) {
                    Log.e(TAG, "failed to open socket for reading", ioe);
                }
                // Each exception type is logged, and whatever latency was measured is still
                // returned, usually 0.
                return latencyMs;
            }

            @Override
            protected void onPostExecute(Long latencyMs) {
                Log.d(TAG, "latency is "+ latencyMs + "ms");
                latencyTask = null;
                latencyListener.latencyDone(latencyMs);
            }
        };

        latencyTask.execute();
    }
}
