package no.zenriro.procsee.api.control;

import java.net.InetSocketAddress;

/**
 * One process entry as reported by control. It has no setters, and its fields are only read by
 * this class.
 */
public class PcControlData {

    /**
     * No public construction. Instances are obtained from PcControlUtils.queryControl.
     */
    private PcControlData() {}

    public int index() { return mIndex; }

    /**
     * Returns connect name.
     *
     * @return connect name
     */
    public String getProcessName() { return mProcessName; }

    /**
     * Returns application class name.
     *
     * @return application class name. May be null.
     */
    public String getProcessClass() { return mProcessClass; }

    /**
     * Returns hostname on which application is running
     *
     * @return hostname on which application is running
     */
    public String getHostName() { return mHostName; }

    /**
     * Returns last ping time.
     *
     * @return last ping time. May be null.
     */
    public String getLatestPingTime() { return mLatestPingTime; }

    /**
     * Returns ping timeout.
     *
     * @return ping timeout
     */
    public int getPingTimeout() { return mPingTimeout; }

    /**
     * Returns true if application is connected
     *
     * @return true if application is connected
     */
    public boolean isConnected() { return mIsConnected; }

    /**
     * Returns PID of connected application
     *
     * @return PID of connected application
     */
    public int getPID() { return mPID; }

    /**
     * Returns major version number
     *
     * @return major version number
     */
    public int getMajor() { return mMajor; }

    /**
     * Returns minor version number
     *
     * @return minor version number
     */
    public int getMinor() { return mMinor; }

    public InetSocketAddress[] serverAddresses() {
        return mServerAddresses;
    }

    @Override
    public String toString() {
        // Example for a connected entry: "3: app class:view host:h1 pid:42 version:1.2
        // pingTimeout:10s lastPingTime:--:--:--". A disconnected one shows only "3: app
        // disconnected".
        final StringBuilder buffer = new StringBuilder(128);

        buffer.append(mIndex).append(": ");
        append(buffer, null, mProcessName);

        // Class, host, pid, ports, version and ping data are printed only for connected entries.
        if (!mIsConnected) {
            buffer.append("disconnected");
        } else {
            append(buffer, "class", mProcessClass);
            append(buffer, "host", mHostName);
            buffer.append("pid:").append(mPID).append(" ");
            // Each address is followed by a space. No ports are printed when the array is null.
            if (mServerAddresses != null) {
                buffer.append("server-ports:");
                for(final InetSocketAddress item : mServerAddresses) {
                    buffer.append(item.toString()).append(" ");
                }
            }
            buffer.append("version:")
                    .append(mMajor)
                    .append(".")
                    .append(mMinor)
                    .append(" ");
            buffer.append("pingTimeout:").append(mPingTimeout).append("s");
            if (mLatestPingTime == null) {
                buffer.append(" lastPingTime:--:--:--");
            } else {
                append(buffer," lastPingTime",mLatestPingTime);
            }
        }
        return buffer.toString();
    }

    /**
     * Null data omits both the label and the value, and a null label writes the value alone. Every
     * written value ends with a space.
     */
    private void append(final StringBuilder buffer,final String name,final String data) {
        if (data != null) {
            if (name != null) {
                buffer.append(name).append(":");
            }
            buffer.append(data).append(" ");
        }
    }

    private String                        mProcessName       = null;
    private String                        mProcessClass      = null;
    private String                        mHostName          = null;
    private String                        mLatestPingTime    = null;
    private int                           mPingTimeout;
    private boolean                       mIsConnected;
    private int                           mPID;
    private int                           mMajor;
    private int                           mMinor;
    private InetSocketAddress[]           mServerAddresses   = null;
    private int                           mIndex;
}
