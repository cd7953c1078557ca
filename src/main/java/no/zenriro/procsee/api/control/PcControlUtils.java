/*
 * Builds process names from the local host name and PID, with an optional prefix, postfix and
 * counter, and looks up control data that the native layer reports for running processes.
 * createUniqueName keeps trying counters until getControlData finds no process with that name, so
 * each attempt runs a fresh control query.
 */
package no.zenriro.procsee.api.control;

import java.net.InetAddress;
import java.net.UnknownHostException;

import no.zenriro.procsee.api.exceptions.PcErrorException;
import no.zenriro.procsee.api.internal.IPcManager;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;

public final class PcControlUtils {

    /**
     * The counter is left out when it is 0: with name "host_42" and prefix "app", id 0 gives
     * "app_host_42", id 2 gives "app_host_42_2", and postfix "x" adds "_x".
     */
    private static String createName(final String name,final String prefix,final int id,final String postfix) {
        final StringBuilder buffer = new StringBuilder(64);
        if (prefix != null) {
            buffer.append(prefix).append('_');
        }
        buffer.append(name);
        if (id > 0) {
            buffer.append('_').append(id);
        }
        if (postfix != null) {
            buffer.append('_').append(postfix);
        }
        return buffer.toString();
    }

    public static String createUniqueName(final String prefix,final String postfix) throws PcErrorException {
        try {
            // Hyphens in the host name become underscores before the PID is appended.
            final String computerName = InetAddress.getLocalHost().getHostName().replace('-','_');
            final int pid = IPcNative.getpid();
            final String namePart = computerName + "_" + pid;
            int id = 0;
            String name;
            do {
                // id is post-incremented, so the tries run 0, 1, 2 and so on, with the first
                // candidate carrying no counter.
                name = createName(namePart,prefix,id++,postfix);
            } while(getControlData(name) != null);
            return name;
        } catch (UnknownHostException ex) {
            throw new PcErrorException(ex.getMessage());
        }
    }

    public static String createUniqueName(final String prefix) throws PcErrorException {
        return createUniqueName(prefix,null);
    }

    public static PcControlData[] queryControl(final String processClass) {
        // Touching the manager makes sure the native layer is initialized
        IPcManager.manager();
        return IPcNative.SbQueryControl(processClass);
    }

    public static PcControlData[] queryControl() { return queryControl(null); }

    public static PcControlData getControlData(final String processName) {
        if (processName == null) { return null; }
        // Scans all processes, because null is passed as the class, and returns the first whose
        // process name equals processName.
        final PcControlData[] cdArray = queryControl(null);
        if (cdArray != null) {
            for(final PcControlData cd : cdArray) {
                if (processName.compareTo(cd.getProcessName()) == 0) {
                    return cd;
                }
            }
        }
        return null;
    }
}
