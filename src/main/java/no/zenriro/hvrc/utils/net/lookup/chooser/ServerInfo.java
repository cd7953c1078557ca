/*
 * Holds a server's host, port, name, description and opaque user bytes, and turns them into a byte
 * array and back with DataOutput and DataInput. toBytes and fromBytes must agree on field order:
 * host, port, name, description, a 16-bit user-data length, then the user bytes. Both methods
 * print the stack trace and return null when a step fails.
 */
package no.zenriro.hvrc.utils.net.lookup.chooser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;

import no.zenriro.hvrc.utils.util.NetUtils;

/**
 * Class holding information about a server.
 */
public class ServerInfo {
    public String host;
    public int port;
    public String name;
    public String description;
    public byte[] userData;

    /**
     * Empty defaults give fromBytes an object whose fields it then overwrites one by one.
     */
    public ServerInfo() {
        this.host = "";
        this.port = 0;
        this.name = "";
        this.description = "";
        this.userData = new byte[] {};
    }

    /**
     * The version argument is stored as description, and host comes from
     * NetUtils.getLocalAddress(). userData is copied, so later changes to the caller's array do
     * not reach this object.
     */
    public ServerInfo(int port, String name, String version, byte[] userData) {
        this.host = NetUtils.getLocalAddress();
        this.name = name;
        this.port = port;
        this.description = version;
        this.userData = new byte[userData.length];
        System.arraycopy(userData, 0, this.userData, 0, userData.length);
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutput out = new DataOutputStream(baos);
            out.writeUTF(host);
            out.writeInt(port);
            out.writeUTF(name);
            out.writeUTF(description);
            // The length goes out as a 16-bit short, so fromBytes can only read it back as a value
            // from 0 to 65535.
            out.writeShort(userData.length);
            out.write(userData);
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ServerInfo fromBytes(byte[] bytes) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInput in = new DataInputStream(bais);
            ServerInfo i = new ServerInfo();
            i.host = in.readUTF();
            i.port = in.readInt();
            i.name = in.readUTF();
            i.description = in.readUTF();
            // Reads the length written by toBytes as unsigned. readFully then demands exactly that
            // many bytes and throws EOFException if the input is shorter.
            int l = in.readUnsignedShort();
            i.userData = new byte[l];
            in.readFully(i.userData);
            return i;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    };

}
