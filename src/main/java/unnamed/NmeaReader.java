/*
 * Turns a stream of NMEA text into display strings for time, position, fix quality, satellites,
 * HDOP, altitude, course and speed. run is the producer: it polls inputStream, cuts the bytes into
 * lines, logs each one and queues the GGA, RMC and VTG sentences whose checksum matches. A second
 * thread started by run drains the queue, keeps the newest sentence of each type, decides from the
 * sentences seen so far which ones to parse, and calls callback.notifyUpdate. A timer flags the
 * receiver as silent after 10 s without data, and after a connection ends the reader retries every
 * 5 s until stopped is set. create picks the subclass for the source name and calls configure,
 * which must happen before the thread starts; shutdown stops and joins both threads.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class NmeaReader extends Thread {
  
    /**
     * Consumer thread created and started by run; shutdown joins it before the reader thread.
     */
    public Thread sentenceThread;
    /**
     * Set to this by configure; shutdown calls isAlive on it, so configure must run before
     * shutdown.
     */
    public Thread readerThread;
    /**
     * Created by run before the first connection attempt; startWatchdog schedules on it only while
     * it is non-null, and shutdown cancels and clears it.
     */
    public Timer watchdogTimer;
    public TimerTask watchdogTask;
    
    /**
     * Shared between the reader thread, which appends, and sentenceThread, which drains it; each
     * access is synchronized on the Vector itself, which is also the wait/notify monitor.
     */
    public Vector sentenceQueue;
    
    /**
     * Updated whenever bytes are available; the watchdog treats more than 10000 ms since this time
     * as a lost signal.
     */
    public long lastDataTime;

    public StreamConnection inputConnection;
    /**
     * The read loop in run only runs while this is non-null, and closeStreams sets it to null
     * after each attempt.
     */
    public InputStream inputStream;
    /**
     * True once a read returns data; cleared by the watchdog, closeStreams and shutdown.
     */
    public boolean receiving;
    
    /**
     * Ends the consumer loop, the read loop and the retry loop; it is set by shutdown, by a
     * SecurityException in run and when only VTG sentences are detected.
     */
    public boolean stopped;
    
    /**
     * Display values start empty and keep their last value when a sentence carries an empty field.
     */
    public String time = "";
    public String latitude = "";
    public String longitude = "";
    public String fixQuality = "";
    public String satelliteCount = "";
    public String hdop = "";
    public String altitude = "";
    public String course = "";
    public String speed = "";
    
    /**
     * Chooses how mode 1 (GGA + VTG) pairs its sentences; the consumer thread reads it through
     * isSingleSentenceMode.
     */
    private boolean singleSentenceMode = true;
    
    /**
     * Whole hours added to the UTC times from GGA and RMC; run sets it once from the default time
     * zone when it starts.
     */
    public static int utcOffsetHours;
    
    public String sourceName;
    
    /**
     * Altitude mode read by parseGga (1 or 2).
     */
    public int altitudeMode;
    /**
     * Altitude offset as a scaled integer from setAltitude: "12.5" gives altitudeValue 125 and
     * altitudeDecimals 1.
     */
    public long altitudeValue;
    public int altitudeDecimals;

    public StreamConnection logConnection;
    /**
     * writeLog appends raw sentences here while it is non-null; openLog sets it and closeLog
     * clears it.
     */
    public OutputStream logStream;
    
    /**
     * Selects km/h instead of knots for speed in both RMC and VTG.
     */
    public boolean useKmh;
   
    public AppListener callback;
    
    /**
     * Must be called before start, because run and the consumer thread use callback. setAltitude
     * throws NumberFormatException for a non-numeric altitude after the earlier fields are set but
     * before readerThread is.
     */
    public final void configure(AppListener callback, String sourceName, 
            boolean useKmh, int altitudeMode, String altitude) {
        this.callback = callback;
        this.sourceName = sourceName;
        this.useKmh = useKmh;
        this.altitudeMode = altitudeMode;
        setAltitude(altitude);
        readerThread = this;
    }
    
    public void startWatchdog() throws IOException {
        // Each call builds a new task; the one from the previous attempt was cancelled by
        // closeStreams.
        watchdogTask = new TimerTask() {
            public final void run() {
                // The task first runs after 10 s and then every 10 s, so silence is noticed
                // between 10 and 20 s after the last data.
                if (System.currentTimeMillis() - lastDataTime > 10000) {
                    receiving = false;
                    callback.notifyUpdate();
                }
            }
        };
        
        if (watchdogTimer != null) {
            watchdogTimer.schedule(watchdogTask, 10000, 10000);
        }
    }
    
    /**
     * Ends one connection attempt. The watchdog task is cancelled first so it cannot fire for a
     * closed stream, and the callback is told the receiver is gone unless a shutdown is in
     * progress. Close errors are printed and ignored, so both handles end up null.
     */
    public void closeStreams() {
        if (watchdogTask != null) {
            watchdogTask.cancel();
            watchdogTask = null;
        }
        
        receiving = false;
        if (!stopped) callback.notifyUpdate();
        
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }   
            inputStream = null;
        }
        if (inputConnection != null) {
            try {
                inputConnection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }   
            inputConnection = null;
        }
    }
    
    /**
     * Starts the consumer thread, then repeats connection attempts: each attempt reads until
     * stopped or an error, closes the streams and, unless stopped, waits 5 s before the next one.
     * utcOffsetHours is computed once here, so a time-zone or daylight change during the run is
     * not picked up.
     */
    public void run() {
        setPriority(Thread.MAX_PRIORITY);
        
        utcOffsetHours = currentUtcOffset();
        
        int bufferOffset, length, remainderLength;
        // Holds up to 680 bytes; an incomplete tail is carried over to the front for the next
        // read.
        byte[] b = new byte[680];

        sentenceQueue = new Vector();
        sentenceThread = new Thread() {
            public final void run() {
                try {
                    // mode is 0 while detecting, 1 for GGA + VTG, 2 for RMC and 3 for GGA only; it
                    // changes only inside the detection branch. The counters add up sentences over
                    // all rounds and only feed the detection.
                    int mode = 0;
                    int ggaCount = 0;
                    int rmcCount = 0;
                    int vtgCount = 0;
                    // keepCount is the number of sentences put back into the queue last round to
                    // wait for their partner.
                    int keepCount = 0;
        
                    while (!stopped) {
                        boolean useGga = false;
                        boolean useRmc = false;
                        boolean useVtg = false;
                        boolean keepGga = false;
                        boolean keepVtg = false;
                        boolean skipMultinotify = false;
                        
                        String gga = null;
                        String rmc = null;
                        String vtg = null;
                        
                        synchronized (sentenceQueue) {
                            // Waits only while the queue holds nothing beyond the kept sentences,
                            // so a lone held-back GGA does not trigger another round; shutdown's
                            // notify also ends the wait.
                            if (sentenceQueue.size() <= keepCount) {
                                try {
                                    sentenceQueue.wait();
                                } catch (InterruptedException e) {}
                            }
                            keepCount = 0;
                            
                            // Scanning from the newest end makes the first hit of each type the
                            // latest one; older duplicates are only counted.
                            for (int i = sentenceQueue.size() - 1; i >= 0; i--) {
                                String sentence = (String) sentenceQueue.elementAt(
                                        i);
                                // Characters 3 to 5 are the sentence type after "$" and the
                                // two-letter talker, e.g. "GGA" in "$GPGGA,...".
                                String sentenceId = sentence.substring(3, 6);

                                if (sentenceId.equals("GGA")) {
                                    if (gga == null) {
                                        gga = sentence;
                                    }
                                    ggaCount++;
                                } else if (sentenceId.equals("RMC")) {
                                    if (rmc == null) {
                                        rmc = sentence;
                                    }
                                    rmcCount++;
                                } else if (sentenceId.equals("VTG")) {
                                    if (vtg == null) {
                                        vtg = sentence;
                                    }
                                    vtgCount++;
                                } else {
                                    // An unknown type ends the consumer thread through the
                                    // Throwable handler below, which reports it.
                                    throw new Exception(sentenceId + 
                                            " not supported");
                                }
                            }

                            // determine if we are in single or multiple NMEA 
                            // sentence mode
                            if (mode == 0) {
                                // While detecting, whatever arrived is parsed anyway, so values
                                // appear before the mode is fixed.
                                if (gga != null) useGga = true;
                                if (rmc != null) useRmc = true;
                                if (vtg != null) useVtg = true;
                                
                                // The mode is fixed once any type has been counted 11 times or all
                                // three have been seen. Example: GGA and VTG once per second reach
                                // ggaCount 11 within about 11 seconds and give mode 1; GGA with
                                // RMC gives mode 2; all three give mode 1, since GGA + VTG is
                                // checked first.
                                if (ggaCount >= 11 || rmcCount >= 11 
                                        || vtgCount >= 11
                                        || ggaCount > 0 && rmcCount > 0 
                                                && vtgCount > 0) {
                                    if (ggaCount > 0 && vtgCount > 0) {
                                        // detected GGA + VTG
                                        mode = 1;
                                    } else if (rmcCount > 0) {
                                        // detected RMC
                                        mode = 2;
                                    } else if (ggaCount > 0) {
                                        // detected GGA only
                                        mode = 3;
                                    } else {
                                        // detected VTG only
                                        callback.showError(Messages.get(
                                                "TEXT_CONFIGURE_AND_RESTART"));
                                        // A VTG-only source gives no position, so the user is
                                        // asked to reconfigure and both loops stop.
                                        stopped = true;
                                    }
                                }
                            } else
                            if (mode == 1) {
                                // GGA + VTG expected
                                if (isSingleSentenceMode(NmeaReader.this)) {
                                    // Sentences are paired here: an update is made only when a VTG
                                    // is present, and a GGA without one is held back in the queue
                                    // for the next round.
                                    if (vtg != null) {
                                        // VTG present
                                        if (gga != null) useGga = true;
                                        useVtg = true;
                                    } else {
                                        // only GGA present
                                        if (gga != null) keepGga = true;
                                    }
                                } else {
                                    // GGA drives updates here with VTG optional, and a VTG without
                                    // a GGA is held back.
                                    if (gga != null) {
                                        // GGA present, VTG optional
                                        useGga = true;
                                        if (vtg != null) useVtg = true;
                                    } else {
                                        // only VTG present
                                        if (vtg != null) keepVtg = true;
                                    }
                                }
                            } else
                            if (mode == 2) {
                                // RMC expected
                                if (gga != null) useGga = true;
                                if (rmc != null) useRmc = true;
                                // A GGA without an RMC is parsed but not announced; the update is
                                // sent when the next RMC arrives.
                                if (useGga && !useRmc) {
                                    // only GGA present
                                    skipMultinotify = true;
                                }
                            } else
                            if (mode == 3) {
                                // GGA only expected
                                if (gga != null) useGga = true;
                            }
                            
                            // Everything not held back is dropped, including older sentences of
                            // each type that were only counted.
                            sentenceQueue.removeAllElements();
                            
                            // Held-back sentences go back in the queue and keepCount records them,
                            // so the wait above ignores them.
                            if (keepGga) {
                                sentenceQueue.addElement(gga);
                                keepCount++;
                            }
                            if (keepVtg) {
                                sentenceQueue.addElement(vtg);
                                keepCount++;
                            }
                        }

                        // Parsing runs outside the lock so the producer can keep queueing in the
                        // meantime. A sentence whose fields do not parse is dropped, and the next
                        // ones are read on.
                        try {
                            if (useGga) feedGga(NmeaReader.this, gga);
                            if (useRmc) feedRmc(NmeaReader.this, rmc);
                            if (useVtg) feedVtg(NmeaReader.this, vtg);
                            
                            // skipMultinotify only suppresses the callback; the parsed GGA values
                            // are already stored.
                            if ((useGga || useRmc || useVtg) && !skipMultinotify) {
                                callback.notifyUpdate();
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                    yield();
                } catch (Throwable t) {
                    // Any other error, including an unsupported sentence type, is reported and
                    // ends the consumer thread; the reader thread keeps running.
                    callback.showError(t.toString());
                    t.printStackTrace();
                }
            }
        };
        sentenceThread.start();

        // Created once per run; each connection attempt schedules a fresh watchdog task on it.
        watchdogTimer = new Timer();
        
        while (!stopped) {
            try {
               // A new attempt starts with an empty buffer; leftovers from the previous connection
               // are discarded.
               bufferOffset = 0;
                
               // startWatchdog schedules on watchdogTimer, so it must come after the timer is
               // created.
               startWatchdog();
               
                // until stopped or error;
                while (!stopped && inputStream != null) {
                    
                    // Reads only what is already available and only what fits after the
                    // carried-over bytes, so read does not block. Example: 30 bytes carried over
                    // and 700 available give length 650.
                    int available = inputStream.available();
                    if (available <= b.length - bufferOffset) {
                        length = available;
                    } else {
                        length = b.length - bufferOffset;
                    }
                    
                    if (length> 0) {
                        lastDataTime = System.currentTimeMillis();
                        
                        // length becomes the total of valid bytes in the buffer, the old remainder
                        // plus the new data.
                        length = inputStream.read(b, bufferOffset, length) + 
                                bufferOffset;
                        int end = 0;
                        
                        if (length == -1) throw new EOFException();
                        
                        receiving = true;
                        
                        int start;
                        // Each pass cuts one line ending in '\n'; when the loop breaks, start is
                        // the first byte after the last complete line.
                        while (true) {
                            start = end;
                            // is there a complete NMEA sentence in the buffer?
                            while (end < length && b[end] != '\n') end++;
                            
                            // no complete sentence left
                            if (end >= length) break;
                            
                            end++;
                            // The sentence keeps its line terminator, so the log receives complete
                            // lines.
                            String sentence = new String(b, start, end - start);
                            
                            // Every line that looks like a sentence is logged, including types
                            // that are not parsed and lines that fail the checksum.
                            if (sentence.length() > 6 && sentence.startsWith("$")) {
                                writeLog(sentence);
                                   
                                String sentenceId = sentence.substring(3, 6);
                                
                                if (sentenceId.equals("GGA") || 
                                        sentenceId.equals("RMC") ||
                                        sentenceId.equals("VTG")) {
                                    // A non-hex checksum makes verifyChecksum throw
                                    // NumberFormatException, which ends this connection attempt
                                    // through the Throwable handler.
                                    if (verifyChecksum(b, start, end - start)) {
                                        synchronized (sentenceQueue) {
                                            sentenceQueue.addElement(sentence);
                                            // notify wakes the consumer if it is waiting on the
                                            // queue.
                                            sentenceQueue.notify();
                                        }
                                    }
                                }
                            }
                        }
                        // Example: 100 valid bytes whose last '\n' is at index 79 leave start at
                        // 80, so 20 bytes move to the front and the next read appends after them.
                        remainderLength = length - start;
                        // A full buffer without a line feed holds no sentence (noise, or a wrong
                        // baud rate): it is dropped, so reading goes on.
                        if (remainderLength == b.length) {
                            remainderLength = 0;
                        }
                        
                        // copy remainder to start of buffer for next read
                        if (remainderLength > 0) {
                            System.arraycopy(b, start, b, 0, remainderLength);
                        }
                        bufferOffset = remainderLength;
                    } else {
                        try {
                            // Nothing is available, so the stream is polled again after 100 ms.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {}
                    }
                }
            } catch (IOException e) {
                // I/O errors end this connection attempt
            } catch (SecurityException e) {
                // A refused permission will not change on retry, so reading stops for good.
                stopped = true;
            } catch (Throwable t) {
                // Other failures, such as a malformed checksum field, are reported and the
                // connection is retried.
                callback.showError(t.toString());
                t.printStackTrace();
            }
            // Runs after every attempt, normal or failed, before the 5 s retry pause.
            closeStreams();
            if (!stopped) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {}
            }
        }
        // The loop also ends without shutdown (a permission refusal, a VTG-only receiver); the
        // watchdog's timer thread ends with it.
        Timer timer = watchdogTimer;
        if (timer != null) {
            timer.cancel();
        }
    }
    
    /**
     * XOR of the bytes between '$' and '*', compared with the two hex digits after '*'. For
     * example, "$A*41" matches because 'A' is 0x41. Upper- and lower-case hex are both accepted.
     * A sentence without '*' and two characters after it fails.
     */
    private static boolean verifyChecksum(byte[] b, int offset, int length) 
            throws NumberFormatException {
        // Starts at the byte after the '$' at offset.
        int i = offset + 1;
        int checksum = 0;
        
        // XOR of all characters between '$' and '*'
        do {
            checksum ^= b[i++];
        } while (i < offset + length && b[i] != '*');
        
        // i stops at '*' or at the line end; the check requires i + 2 to lie inside the line, so
        // both digits after '*' are present.
        if (i + 2 >= offset + length) {
            return false;
        }
        // parseInt throws NumberFormatException for non-hex digits, which the throws clause passes
        // on to the read loop.
        return checksum == Integer.parseInt(new String(b, i + 1, 2), 16);
    }
    
    /**
     * Splits the sentence at commas and numbers the pieces from 0 for the "$GPGGA" tag; empty
     * fields are skipped, so the previous display value stays. Malformed fields throw runtime
     * exceptions that the consumer thread catches.
     */
    private void parseGga(String sentence) {
        int field = 0;
        int istart = 0;
        int iend;
        String item;
        
        do {
            // The last piece runs to the end of the string and carries the checksum and line
            // terminator.
            iend = sentence.indexOf(',', istart);
            if (iend != -1) {
                item = sentence.substring(istart, iend);
            } else {
                item = sentence.substring(istart);
            }
            istart = iend + 1;
            if (item.length() > 0) {
                switch (field) {
                case 1:
                    // time
                    StringBuffer buffer = new StringBuffer(8);
                    // hhmmss is shifted to local hours and wrapped into 0..23: "123519" with offset
                    // 2 gives "14:35:19", "023519" with offset -5 "21:35:19". Fractional seconds
                    // are dropped.
                    int i = Integer.parseInt(item.substring(0, 2));
                    i += utcOffsetHours;
                    
                    if (i >= 24) i -= 24;
                    if (i < 0) i += 24;
                    
                    String hours = Integer.toString(i);
                    if (hours.length() < 2) {
                        buffer.append('0');
                    }
                    buffer.append(hours).append(':').append(item.substring(2, 4));
                    buffer.append(':').append(item.substring(4, 6));
                    time = buffer.toString();
                    break;
                case 2:
                    // latitude
                    buffer = new StringBuffer(item);
                    // Latitude is ddmm.mmmm: "4807.038" becomes "48°07.038'" and, after zeros are
                    // stripped from the degrees and the minutes, "48°7.038'".
                    buffer.insert(2, '°').append('\'');
                    stripLeadingZeros(buffer, 0);
                    stripLeadingZeros(buffer, buffer.toString().indexOf('°') + 1);
                    latitude = buffer.toString();
                    break;
                // The hemisphere letter is appended, giving e.g. "48°7.038' N".
                case 3:
                    // hemisphere
                    latitude += " " + item;
                    break;
                case 4:
                    // longitude
                    buffer = new StringBuffer(item);
                    // Longitude has three degree digits: "01131.000" becomes "011°31.000'" and
                    // then "11°31.000'".
                    buffer.insert(3, '°').append('\'');
                    stripLeadingZeros(buffer, 0);
                    stripLeadingZeros(buffer, buffer.toString().indexOf('°') + 1);
                    longitude = buffer.toString();
                    break;
                case 5:
                    // hemisphere
                    longitude += " " + item;
                    break;
                case 6:
                    // fix-quality
                    fixQuality = item;
                    break;
                // The satellite count loses leading zeros, e.g. "08" becomes "8".
                case 7:
                    // satellite count
                    satelliteCount = stripLeadingZeros(new StringBuffer(item), 0).
                            toString();
                    break;
                // A zero before the decimal point is kept: "0.9" stays "0.9", and "00.9" becomes
                // "0.9".
                case 8:
                    // hdop
                    hdop = stripLeadingZeros(new StringBuffer(item), 0).
                            toString();
                    break;
                case 9:
                    // altitude;
                    altitude = item;
                    break;
                // Field 10 is skipped. In altitude mode 1, the geoid height replaces altitudeValue
                // and altitudeDecimals before Units.addDecimal. In mode 2, the value from
                // configure is used. Otherwise altitude stays as sent. " m" is appended only when
                // field 11 is non-empty.
                case 11:
                    // geoid height
                    if (altitudeMode == 1) {
                        setAltitude(item);
                        altitude = Units.addDecimal(altitude, altitudeValue, 
                                altitudeDecimals);
                    } else
                    if (altitudeMode == 2) {        
                        altitude = Units.addDecimal(altitude, altitudeValue, 
                                altitudeDecimals);
                    }
                    altitude += " m";
                    break;
                }
            }
            field++;
        } while (iend != -1);
    }
    
    /**
     * Uses the same comma splitting as parseGga and fills time, fix validity, position, speed and
     * course; satellites, HDOP and altitude keep what the last GGA set.
     */
    private void parseRmc(String sentence) {
        int field = 0;
        int istart = 0;
        int iend;
        String item;
        
        do {
            iend = sentence.indexOf(',', istart);
            if (iend != -1) {
                item = sentence.substring(istart, iend);
            } else {
                item = sentence.substring(istart);
            }
            istart = iend + 1;
            
            if (item.length() > 0) {
            
                switch (field) {
                case 1:
                    // time
    
                    StringBuffer buffer = new StringBuffer(8);
    
                    // Same local-hour conversion as in parseGga: "235959" with offset 1 gives
                    // "00:59:59".
                    int i = Integer.parseInt(item.substring(0, 2));
                    i += utcOffsetHours;
                    
                    if (i >= 24) i -= 24;
                    if (i < 0) i += 24;
                    
                    String hours = Integer.toString(i);
                    
                    if (hours.length() < 2) {
                        buffer.append('0');
                    }
                    buffer.append(hours).append(':').append(item.substring(2, 4));
                    buffer.append(':').append(item.substring(4, 6));
                    time = buffer.toString();
                    break;
                // Status V sets fix quality "0"; A sets "1" unless GGA already reported "2", so a
                // differential fix is not downgraded.
                case 2:
                    // valid fix
                    if (item.equals("V")) {
                        fixQuality = "0";
                    } else if (item.equals("A")) {
                        if (!fixQuality.equals("2")) {
                            fixQuality = "1";
                        }
                    }
                    break;
                case 3:
                    // latitude
                    buffer = new StringBuffer(item);
                    buffer.insert(2, '°').append('\'');
                    stripLeadingZeros(buffer, 0);
                    stripLeadingZeros(buffer, buffer.toString().indexOf('°') + 1);
                    latitude = buffer.toString();
                    break;
                case 4:
                    // hemisphere
                    latitude += " " + item;
                    break;
                case 5:
                    // longitude
                    buffer = new StringBuffer(item);
                    buffer.insert(3, '°').append('\'');
                    stripLeadingZeros(buffer, 0);
                    stripLeadingZeros(buffer, buffer.toString().indexOf('°') + 1);
                    longitude = buffer.toString();
                    break;
                case 6:
                    // hemisphere
                    longitude += " " + item;
                    break;
                case 7:
                    // speed over ground
                    if (useKmh) {
                        // Converts knots to km/h (1 knot is 1.852 km/h) through
                        // Units.multiplyDecimal, then keeps one decimal.
                        item = Units.multiplyDecimal(item, 1852, 3);
                        item = truncateDecimals(item, 1);
                        speed = item + " km/h";
                    } else {
                        speed = truncateDecimals(item, 1) + " kn";
                    }
                    break;
                // Course keeps one decimal and gets a degree sign; leading zeros are not stripped
                // here.
                case 8:
                    // course
                    course = truncateDecimals(item, 1) + "\u00B0";
                    break;
                }
            }
            field++;
        } while (iend != -1);
    }
    
    /**
     * VTG carries speed in both units, so no conversion is needed: field 5 (knots) or field 7
     * (km/h) is chosen by useKmh, and field 1 sets the course.
     */
    private void parseVtg(String sentence) {
        int field = 0;
        int istart = 0;
        int iend;
        String item;
        
        do {
            iend = sentence.indexOf(',', istart);
            if (iend != -1) {
                item = sentence.substring(istart, iend);
            } else {
                item = sentence.substring(istart);
            }
            istart = iend + 1;
            
            if (item.length() > 0) {
                switch (field) {
                case 1:
                    // true track angle
                    course = truncateDecimals(item, 1) + "\u00B0";
                    break;
                case 5:
                    // ground speed in knots
                    if (!useKmh) {
                        speed = truncateDecimals(item, 1) + " kn";
                    }
                    break;
                case 7:
                    // ground speed in km/h
                    if (useKmh) {
                        speed = truncateDecimals(item, 1) + " km/h";
                    }
                    break;
                }
            }
            field++;
        } while (iend != -1);
    }

    /**
     * Closes the log first, then, only if the reader thread is running, stops everything: the
     * timer is cancelled so no watchdog fires, stopped is set, the queue is notified to wake a
     * waiting consumer, and both threads are joined, consumer first.
     */
    public void shutdown() {
        // stop log
        closeLog();
        
        // If run never started or has already ended, only the log is closed.
        if (!readerThread.isAlive()) return;
        
        if (watchdogTimer != null) {
            watchdogTimer.cancel();
            watchdogTimer = null;
        }
        
        receiving = false;
        stopped = true;
        
        synchronized (sentenceQueue) {
            sentenceQueue.notify();
        }
        
        if (sentenceThread.isAlive()) {
            try {
                sentenceThread.join();
            } catch (InterruptedException e) {}
        }
        
        try {
            readerThread.join();
        } catch (InterruptedException e) {}

        // Cleared only after both threads have ended, because both synchronize on it.
        sentenceQueue = null;
    }
    
    /**
     * Stores the number as an integer plus a count of decimals. Example: "12.5" has its dot at 2
     * and becomes "125", and length 3 minus 2 gives 1 decimal; "-3.25" gives -325 and 2; "100"
     * gives 100 and 0. A non-numeric value throws NumberFormatException.
     */
    public final void setAltitude(String value) throws NumberFormatException {
        int pos = value.lastIndexOf('.');
        if (pos == -1) {
            altitudeValue = Long.parseLong(value);
            altitudeDecimals = 0;
        } else {
            value = new StringBuffer(value).deleteCharAt(pos).toString();
            altitudeValue = Long.parseLong(value);
            altitudeDecimals = (value.length() - pos);
        }
    }
    
    /**
     * Failures are shown through the callback; writeLog writes nothing while logStream is null.
     */
    public final void openLog(String filename) {
        try {
            PlatformUtil.getInstance().prepareFile(filename);
            
            logConnection = (StreamConnection) Connector.open(
                    "file:///" + filename, Connector.WRITE);
            logStream = logConnection.openDataOutputStream();
        } catch (Exception e) {
            callback.showError(e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronized with writeLog, so closing cannot interleave with a write from the reader
     * thread.
     */
    public final synchronized void closeLog() {
        try {
            if (logStream != null) {
                logStream.close();
                logStream = null;
            }
            if (logConnection != null) {
                logConnection.close();
                logConnection = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public final synchronized void writeLog(String sentence) {
        if (logStream == null || sentence == null) return;
        try {
            // getBytes uses the platform default encoding; each sentence carries its own line
            // terminator, so the log keeps one sentence per line.
            logStream.write(sentence.getBytes());
        } catch (IOException e) {
            callback.showError(e.toString());
            e.printStackTrace();
        }
    }
    
    public final boolean hasFix() {
        boolean result = false;
        try {
            // An empty or non-numeric fix quality counts as no fix; "1" or "2" count as a fix, and
            // "0" does not.
            result = Integer.parseInt(fixQuality) > 0;
        } catch (NumberFormatException e) {}
        return result;
    }
    
    private static StringBuffer stripLeadingZeros(StringBuffer buffer, int fromIndex) {
        // Removes zeros at fromIndex only while a digit follows, so one zero before '.', '°' or
        // the end stays: "007" becomes "7", and "0.5" is unchanged.
        while (buffer.charAt(fromIndex) == '0' && fromIndex < buffer.length() - 1) {
            if (Character.isDigit(buffer.charAt(fromIndex + 1))) {
                buffer.deleteCharAt(fromIndex);
            } else {
                break;
            }
        }
        return buffer;
    }
    
    private static String truncateDecimals(String value, int decimals) {
        // Cuts to the given decimals without rounding: "12.345" with 1 becomes "12.3" and "0.99"
        // becomes "0.9"; values without a dot or with few enough decimals are returned unchanged.
        int pos = value.indexOf('.');
        if (pos >= 0) {
            pos += 1 + decimals;
            if (pos < value.length()) {
                value = value.substring(0, pos);
            }
        }
        return value;
    }
    
    public static synchronized int currentUtcOffset() {
        Calendar calendar = Calendar.getInstance();
        // Local time of day in milliseconds, which TimeZone.getOffset needs to decide whether
        // daylight time applies.
        int millisOfDay = ((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.
                get(Calendar.MINUTE)) * 60 + calendar.get(Calendar.SECOND)) * 
                1000 + calendar.get(Calendar.MILLISECOND);
        // Era 1 is AD in the Gregorian calendar; the result is the total offset in milliseconds.
        int offset = TimeZone.getDefault().getOffset(1, calendar.get(
                Calendar.YEAR), calendar.
                get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 
                calendar.get(Calendar.DAY_OF_WEEK), millisOfDay);
        // Integer division drops partial hours toward zero: +5:30 gives 5 and -3:30 gives -3.
        return offset / 1000 / 60 / 60;
    }
    
    /**
     * Chooses the reader by the scheme prefix of sourceName and loads subclasses by class name.
     * Any exception, including a missing class or a bad altitude string in configure, yields a
     * base NmeaReader on which configure was not called.
     */
    public static NmeaReader create(AppListener callback, String sourceName, 
            boolean useKmh, int altitudeMode, String altitude) {
        NmeaReader result;
        
        try {
            if (sourceName.startsWith("btspp")) {
                result = (NmeaReader) Class.forName("unnamed.BluetoothReader").newInstance();
            } else
            if (sourceName.startsWith("comm")) {
                result = (NmeaReader) Class.forName("unnamed.UrlStreamLoader").newInstance();            
            } else
            if (sourceName.startsWith("loc")) {
                result = (NmeaReader) Class.forName("unnamed.LocationReader").newInstance();                    
            } else {
                result = new NmeaReader();
            }
            result.configure(callback, sourceName, useKmh, altitudeMode, altitude);
        } catch (Exception e) {
            e.printStackTrace();
            result = new NmeaReader();
        }
        
        return result;
    }
    
    /**
     * The consumer thread calls these with NmeaReader.this; they only pass through to the private
     * field and parse methods.
     */
    public static boolean isSingleSentenceMode(NmeaReader nmeaReader) {
        return nmeaReader.singleSentenceMode;
    }
    
    public static void feedGga(NmeaReader nmeaReader, String sentence) {
        nmeaReader.parseGga(sentence);
    }
    public static void feedRmc(NmeaReader nmeaReader, String sentence) {
        nmeaReader.parseRmc(sentence);
    }
    public static void feedVtg(NmeaReader nmeaReader, String sentence) {
        nmeaReader.parseVtg(sentence);
    }
}
