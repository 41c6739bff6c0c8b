// Stand-in for the phone's btspp: connector (JSR-82 serial port profile URLs), which MicroEmulator
// 2.0.4 lacks: its Connector looks up org.microemu.cldc.<scheme>.Connection, and this one hands the
// URL to BlueCove's own connector (client URLs btspp://ADDRESS:CHANNEL, server btspp://localhost:UUID).
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
