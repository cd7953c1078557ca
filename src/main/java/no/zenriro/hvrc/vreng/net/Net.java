package no.zenriro.hvrc.vreng.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.io.Out;
import no.zenriro.hvrc.vreng.io.OutTarget;
import no.zenriro.hvrc.vreng.net.message.Client;
import no.zenriro.hvrc.vreng.net.message.ClientImpl;
import no.zenriro.hvrc.vreng.net.message.Connection;
import no.zenriro.hvrc.vreng.net.message.Message;
import no.zenriro.hvrc.vreng.net.message.Server;
import no.zenriro.hvrc.vreng.net.message.ServerImpl;

/**
 * Keeps the shared properties of one world equal on all computers in a session. One computer is
 * the server (client id 0), the others connect to it as clients and load the same world. Each
 * change of a shared property is sent as ("setProperty", netId, property name, client id,
 * value XML); the server passes clients' messages on to the other clients. A client asks the
 * server for the current values with ("getState").
 */
public class Net {

    static final String SET_PROPERTY = "setProperty";
    static final String GET_STATE = "getState";

    /** Shared objects and components of the world by net id. */
    public final Map<String, SimulationBase> sharedObjects = new HashMap<>();
    private final Map<Property, SharedProperty> sharedProperties = new HashMap<>();

    private Server server;
    private Client client;

    /** Starts a session as its server; false if the port cannot be opened. */
    public synchronized boolean startServer(int port) {
        stopServer();
        disconnectFromServer();
        ServerImpl newServer = new ServerImpl();
        try {
            newServer.start(port);
        } catch (IOException e) {
            System.err.println("Net failed to start server on port " + port + ": " + e.getMessage());
            return false;
        }
        server = newServer;
        return true;
    }

    /**
     * Joins the session of the server. On success clientConnector runs (e.g. to load the
     * session's world).
     *
     * @return false if the connection failed
     */
    public boolean connectToServer(String hostName, int port, Runnable clientConnector) {
        synchronized (this) {
            stopServer();
            disconnectFromServer();
            ClientImpl newClient = new ClientImpl();
            try {
                newClient.connect(hostName, port);
            } catch (Exception e) {
                System.err.println("Net failed to connect to " + hostName + ":" + port + ": " + e.getMessage());
                return false;
            }
            client = newClient;
        }
        if (clientConnector != null) {
            clientConnector.run();
        }
        return true;
    }

    public synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public synchronized void disconnectFromServer() {
        if (client != null) {
            client.disconnect();
            client = null;
        }
    }

    /** 0 for the server, the id the server gave for a client, -1 outside a session. */
    public synchronized int getClientId() {
        if (server != null) {
            return 0;
        }
        return client != null ? client.getId() : -1;
    }

    /**
     * Shares the world: every shared object and component gets a net id (from its place in the
     * world, so all computers holding the same world agree on them) and its properties are
     * watched.
     *
     * @param requestState whether a client asks the server for the current values
     */
    public synchronized void setWorld(World world, boolean requestState) {
        sharedObjects.clear();
        sharedProperties.clear();
        List<SimulationObject> objects = world.getAllSimulationObjects();
        for (int i = 0; i < objects.size(); i++) {
            SimulationObject object = objects.get(i);
            if (!object.isShared()) {
                continue;
            }
            share(object, "o" + i);
            int j = 0;
            for (SimulationComponent component : object) {
                if (component.isShared()) {
                    share(component, "o" + i + "c" + j);
                    for (Property property : component) {
                        if (property.serialize && property.pollable) {
                            sharedProperties.put(property, new SharedProperty(property, getClientId()));
                        }
                    }
                }
                j++;
            }
        }
        if (requestState && client != null) {
            client.send(GET_STATE);
        }
    }

    private void share(SimulationBase base, String defaultId) {
        if (base.netId.isEmpty()) {
            base.netId = defaultId;
        }
        sharedObjects.put(base.netId, base);
    }

    /** Handles received messages, then sends local changes and steps received values. */
    public synchronized void update(float deltaTime) {
        if (server != null) {
            Message message;
            while ((message = server.receive()) != null) {
                handle(message.message, message.sender);
            }
        } else if (client != null) {
            String[] message;
            while ((message = client.receive()) != null) {
                handle(message, null);
            }
        } else {
            return;
        }
        for (SharedProperty sharedProperty : new ArrayList<>(sharedProperties.values())) {
            sharedProperty.updateProperty(this, deltaTime, true);
        }
    }

    /** Sends to every computer in the session but this one. */
    public synchronized void sendToAllExceptLocal(String... message) {
        if (server != null) {
            server.sendToAll(message);
        } else if (client != null) {
            client.send(message);
        }
    }

    private void handle(String[] message, Connection sender) {
        if (message.length == 0) {
            return;
        }
        if (SET_PROPERTY.equals(message[0]) && message.length == 5) {
            receiveProperty(message[1], message[2], Integer.parseInt(message[3]), message[4]);
            if (server != null) {
                server.sendToAllExcept(sender, message);
            }
        } else if (GET_STATE.equals(message[0]) && server != null) {
            Map<Object, String> ids = getObjectIds();
            for (SharedProperty shared : sharedProperties.values()) {
                SimulationComponent component = (SimulationComponent) shared.property.owner;
                server.sendTo(sender, SET_PROPERTY, component.netId, shared.property.getName(), "" + shared.lastSetter,
                        Out.writePropertyToString(shared.property, OutTarget.NET, ids));
            }
        } else {
            System.err.println("Net ignored message " + message[0]);
        }
    }

    private void receiveProperty(String netId, String name, int setter, String valueXml) {
        SimulationBase owner = sharedObjects.get(netId);
        if (!(owner instanceof SimulationComponent)) {
            System.err.println("Net: no shared component " + netId);
            return;
        }
        Property property = ((SimulationComponent) owner).getProperty(name);
        SharedProperty shared = property != null ? sharedProperties.get(property) : null;
        if (shared == null) {
            System.err.println("Net: no shared property " + name + " in " + owner);
            return;
        }
        try {
            XMLElement element = new XMLElement(valueXml).child(0);
            property.getPropertyType().readObject(element, new XMLIn(new HashMap<String, Object>(sharedObjects)),
                    value -> {
                        shared.prevValue = property.get();
                        shared.value = value;
                        shared.interpolatedValue = property.get();
                        shared.interpolateTime = 0f;
                        shared.lastSetter = setter;
                        shared.isSetLocally = false;
                        if (!shared.isInterpolateble) {
                            property.set(value);
                        }
                    });
        } catch (Exception e) {
            System.err.println("Net failed to read " + name + " of " + owner + ": " + e.getMessage());
        }
    }

    private Map<Object, String> getObjectIds() {
        Map<Object, String> ids = new HashMap<>();
        for (Map.Entry<String, SimulationBase> entry : sharedObjects.entrySet()) {
            ids.put(entry.getValue(), entry.getKey());
        }
        return ids;
    }
}
