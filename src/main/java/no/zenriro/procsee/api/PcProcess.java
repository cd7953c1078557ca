package no.zenriro.procsee.api;

import no.zenriro.procsee.api.exceptions.PcErrorException;
import no.zenriro.procsee.api.exceptions.PcException;
import no.zenriro.procsee.api.internal.IPcManager;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;
import no.zenriro.procsee.api.internal.variables.readscript.IPcReadScript;
import no.zenriro.procsee.api.rtm.PcRTM;
import no.zenriro.procsee.api.variables.PcVariable;
import no.zenriro.procsee.api.variables.readscript.PiReadScriptListener;

/**
 * PcProcess contains general methods for the Procsee API.
 * <p>
 * PcProcess provides methods for establishing connections to Procsee processes, executing commands in RTMs,
 * reading community files containing variable definitions, and methods for accessing Procsee variables.
 * <p>
 * The api is initialized by creating an object of class PcProcess:
 * <pre>
 * try {
 *     final String name = "APIClient";
 *     PcProcess process = new PcProcess(name);
 * }
 * catch(PcException ex) {
 * }
 * </pre>
 */
public class PcProcess {

    /**
     * Set once in the constructor, after the manager has accepted this instance.
     */
    private String mProcessName;
    /**
     * Null when the process is built through the one-argument constructor.
     */
    private String mProcessClass;

    /**
     * Constructor
     *
     * @param processName Unique name for this process instance
     * @param processClass The class for this process instance
     * @param connectFactory Implementation of PiConnectFactory or null
     * @throws PcException
     */
    public PcProcess(final String processName, final String processClass, final PiConnectFactory connectFactory) throws PcException {
        // The first use of IPcManager runs its static setup, which loads the native library and
        // starts the API thread before anything below runs.
        final IPcManager manager = IPcManager.manager();
        // Only one PcProcess is accepted per manager. A second construction fails here, before any
        // field is set.
        if (!manager.initialize(this, connectFactory)) {
            throw new PcErrorException("An instance of PcProcess is already running");
        }
        mProcessName = processName;
        mProcessClass = processClass;
        // Native server initialization happens only when a connect factory is given. The two- and
        // one-argument constructors never reach it.
        if (connectFactory != null) {
            final int result = IPcNative.PfInitAsServer(processName, processClass);
            // -1 and 0 are the only failure codes checked. Any other result counts as success.
            if (result == -1) {
                manager.release(this);
                throw new PcErrorException(
                    "Failed to initialize the API. The API thread didn't respond to the initialize request."
                );
            }
            if (result == 0) {
                manager.release(this);
                throw new PcErrorException(
                    "Failed to initialize the API. Probable cause: name conflict or control is not running"
                );
            }
        }
    }

    /**
     * Constructor
     *
     * @param processName Unique name for this process instance
     * @param processClass The class for this process instance
     * @throws PcException
     */
    public PcProcess(final String processName, final String processClass) throws PcException {
        this(processName, processClass, null);
    }

    /**
     * Constructor
     *
     * @param processName Unique name for this process instance
     * @throws PcException
     */
    public PcProcess(final String processName) throws PcException {
        // Passes no class and no factory, so no native server initialization takes place.
        this(processName, null, null);
    }

    /**
     * Free resources reserved to this interface.
     *
     * @throws PcException if not initialized.
     */
    public void exit() throws PcException {
        // Throws before touching native code if the manager reference is gone, so a second exit()
        // fails here.
        IPcManager.initialized();
        // Native termination comes before the manager reference is dropped. After this, manager()
        // returns null.
        IPcNative.terminate();
        IPcManager.uninitialize();
    }

    /**
     * Execute a command in a single RTM.
     * <p>
     * Sends a command corresponding to the command template, which is scoped corresponding to the objectScope,
     * to the rtm specified by rtmName.
     * <p>
     * If the command is a predefined command, the scope argument should be an empty string. If the command is a user
     * defined command, the scope argument should be a community path.
     *
     * @param rtmName The name of the RTM to send the command to example: "ppg.hrp-dom".
     * @param scope An empty string or the namespace of the command example: "ro:intima".
     * @param commandTemplate A command template example: "LoadCommunity(xx.yml)".
     * @return The response string.
     */
    public String execute(final String rtmName, final String scope, final String commandTemplate) {
        // Returns whatever the native call produces. No initialization check is made here.
        return IPcNative.PfExecute(rtmName, scope, commandTemplate);
    }

    /**
     * Execute a command in a single RTM.
     * <p>
     * Sends a command corresponding to the command template, which is scoped corresponding to the objectScope,
     * to the given rtm.
     * <p>
     * If the command is a predefined command, the scope argument should be an empty string. If the command is a user
     * defined command, the scope argument should be a community path.
     *
     * @param rtm The RTM to send the command to, or null.
     * @param scope An empty string or the namespace of the command example: "ro:intima".
     * @param commandTemplate A command template example: "LoadCommunity(xx.yml)".
     * @return The response string.
     */
    public String execute(final PcRTM rtm, final String scope, final String commandTemplate) {
        if (rtm == null) {
            // The cast selects the String overload, because a bare null would be ambiguous between
            // the String and PcRTM versions. The null name is passed on unchanged.
            return execute((String) null, scope, commandTemplate);
        }
        return execute(rtm.name(), scope, commandTemplate);
    }

    /**
     * Execute a command in multiple RTMs.
     * <p>
     * Sends a command corresponding to the command template, which is scoped corresponding to the objectScope,
     * to rtms specified by rtmNames.
     * <p>
     * If the command is a predefined command, the scope argument should be an empty string. If the command is a user
     * defined command, the scope argument should be a community path.
     *
     * @param rtmNames An empty array or a list of RTM names (ex. {"ppg.nbha-dx", "ppg.nbha-ux"}) to send command
     * template to.
     * @param scope An empty string or the namespace of the command example: "ro:intima".
     * @param commandTemplate A command template example: "LoadCommunity(xx.yml)".
     */
    public void executeAsync(final String[] rtmNames, final String scope, final String commandTemplate) {
        IPcNative.PfExecuteAsync(rtmNames, scope, commandTemplate);
    }

    /**
     * Execute a command in multiple RTMs.
     * <p>
     * Sends a command corresponding to the command template, which is scoped corresponding to the objectScope,
     * to the given rtms.
     * <p>
     * If the command is a predefined command, the scope argument should be an empty string. If the command is a user
     * defined command, the scope argument should be a community path.
     *
     * @param rtms An empty array or a list of RTMs, or null.
     * @param scope An empty string or the namespace of the command example: "ro:intima".
     * @param commandTemplate A command template example: "LoadCommunity(xx.yml)".
     */
    public void executeAsync(final PcRTM[] rtms, final String scope, final String commandTemplate) {
        String[] rtmNames;
        if (rtms == null) {
            // Null stays null, so it reaches the same all-RTM form as executeAsync(scope,
            // commandTemplate).
            rtmNames = null;
        } else {
            // An empty array stays empty, which is not the same as null. Null elements are not
            // allowed, because name() is called on each one.
            rtmNames = new String[rtms.length];
            int i = 0;
            for(final PcRTM rtm : rtms) {
                rtmNames[i++] = rtm.name();
            }
        }
        executeAsync(rtmNames, scope, commandTemplate);
    }

    /**
     * Execute a command in all connected RTMs.
     * <p>
     * Sends a command corresponding to the command template, which is scoped corresponding to the objectScope,
     * without naming any RTM.
     * <p>
     * If the command is a predefined command, the scope argument should be an empty string. If the command is a user
     * defined command, the scope argument should be a community path.
     *
     * @param scope An empty string or the namespace of the command example: "ro:intima".
     * @param commandTemplate A command template example: "LoadCommunity(xx.yml)".
     */
    public void executeAsync(final String scope, final String commandTemplate) {
        // Null, not an empty array, selects every connected RTM. The cast is needed because four
        // overloads accept null in this position.
        executeAsync((String[]) null, scope, commandTemplate);
    }

    /**
     * Execute a command in a single RTM.
     * <p>
     * Sends a command corresponding to the command template, which is scoped corresponding to the objectScope,
     * to the rtm specified by rtmName.
     * <p>
     * If the command is a predefined command, the scope argument should be an empty string. If the command is a user
     * defined command, the scope argument should be a community path.
     *
     * @param rtmName The name of the RTM to send the command to, example: "ppg.nbha-dx".
     * @param scope An empty string or the namespace of the command example: "ro:intima".
     * @param commandTemplate A command template example: "LoadCommunity(xx.yml)".
     */
    public void executeAsync(final String rtmName, final String scope, final String commandTemplate) {
        if (rtmName == null) {
            // A null name becomes the all-RTM call, never a one-element array holding null.
            executeAsync((String[]) null, scope, commandTemplate);
        } else {
            executeAsync(new String[]{rtmName}, scope, commandTemplate);
        }
    }

    /**
     * Execute a command in a single RTM.
     * <p>
     * Sends a command corresponding to the command template, which is scoped corresponding to the objectScope,
     * to the given rtm.
     * <p>
     * If the command is a predefined command, the scope argument should be an empty string. If the command is a user
     * defined command, the scope argument should be a community path.
     *
     * @param rtm The RTM to send the command to, or null.
     * @param scope An empty string or the namespace of the command example: "ro:intima".
     * @param commandTemplate A command template example: "LoadCommunity(xx.yml)".
     */
    public void executeAsync(final PcRTM rtm, final String scope, final String commandTemplate) {
        if (rtm == null) {
            executeAsync((String[]) null, scope, commandTemplate);
        } else {
            // Goes through the single-name overload, which wraps the name in a one-element array.
            executeAsync(rtm.name(), scope, commandTemplate);
        }
    }

    /**
     * Register either a namespace or a list of community names for key value pair interface
     * and compatible structs.
     * <p>
     * Registering a namespace for key value pair implies all files with that namespace. The
     * community name must match the prefixed namespace for key value pair either fully: "ro:nbha-ux.yml"
     * or on level "nbha-ux.yml".
     * <p>
     * Registering a namespace for compatible structs implies all files including structs with
     * the registered namespace. Only the struct group needs to be prefixed by namespace, enums
     * may be received from different namespaces: "ro:g_loop" or "g_loop".
     *
     * @param nameSpaces The namespace to register or an array of community names to register.
     * @return <b>false</b> or <b>true</b> indicating whether the registration has been applied.
     *  The return value does not say anything whether a registration file has been found.
     * @throws PcException If PcProcess object has not been constructed or an invalid file name
     *  was registered.
     */
    public boolean registerStructDefintions(final String[] nameSpaces) throws PcException {
        // Throws PcException once exit() has cleared the manager reference.
        IPcManager.initialized();
        return IPcManager.manager().variableManager().registerStructDefinitions(nameSpaces);
    }

    /**
     * Register either a namespace or a list of community names for key value pair interface
     * and compatible structs.
     * <p>
     * Registering a namespace for key value pair implies all files with that namespace. The
     * community name must match the prefixed namespace for key value pair either fully, for
     * example "ro:nbha-ux.yml", or on level "nbha-ux.yml".
     * <p>
     * Registering a namespace for compatible structs implies all files including structs with
     * the registered namespace. Only the struct group needs to be prefixed by namespace, enums
     * may be received from different namespaces: "ro:g_loop" or "g_loop".
     *
     * @param nameSpace The namespace or community name to register.
     * @return <b>false</b> or <b>true</b> indicating whether the registration has been applied.
     *  The return value does not say anything whether a registration file has been found.
     * @throws PcException If PcProcess object has not been constructed or an invalid file name
     *  was registered.
     */
    public boolean registerStructDefintions(final String nameSpace) throws PcException {
        // A null nameSpace becomes a one-element array holding null, not a null array.
        return registerStructDefintions(new String[] { nameSpace });
    }

    /**
     * Read the community definitions located in the file defined by fileName. Read and apply
     * if fileName matches one of the names or namespaces previously registered with
     * registerStructDefintions(...).
     *
     * @param fileName The file to read
     * @param listener The listener receiving callbacks.
     * @return <b>false</b> if fileName is not recognized according to a previously registered
     *  community.
     * @throws PcException The sub class of PcException signalling file is not found, a format
     *  error, or PcProcess object not constructed.
     */
    public boolean readScript(final String fileName, final PiReadScriptListener listener) throws PcException {
        // A fresh reader is made on every call, so no reader state is shared between readScript
        // calls at this level.
        final IPcReadScript rs = new IPcReadScript();
        return rs.readScript(fileName, listener);
    }

    /**
     * Read the community definitions located in the file defined by fileName. Read and apply
     * if fileName matches one of the names or namespaces previously registered with
     * registerStructDefintions(...).
     *
     * @param fileName The file to read
     * @return <b>false</b> if fileName is not recognized according to a previously registered
     *  community.
     * @throws PcException The sub class of PcException signalling file is not found, a format
     *  error, or PcProcess object not constructed.
     */
    public boolean readScript(final String fileName) throws PcException {
        return readScript(fileName, null);
    }

    /**
     * Read the community definitions located in the one or more files defined by fileNames.
     * Read and apply if a file name matches one of the names or namespaces previously
     * registered with registerStructDefintions(...).
     *
     * @param fileNames A list of fileName to read, see readScript(String fileName).
     * @param listener The listener receiving callbacks.
     * @return <b>false</b> if a file name is not recognized according to a previously
     *  registered community.
     * @throws PcException The sub class of PcException signalling file is not found, a format
     *  error, or PcProcess object not constructed.
     */
    public boolean readScript(final String[] fileNames, final PiReadScriptListener listener) throws PcException {
        final IPcReadScript rs = new IPcReadScript();
        return rs.readScript(fileNames, listener);
    }

    /**
     * Read the community definitions located in the one or more files defined by fileNames.
     * Read and apply if a file name matches one of the names or namespaces previously
     * registered with registerStructDefintions(...).
     *
     * @param fileNames A list of fileName to read, see readScript(String fileName).
     * @return <b>false</b> if a file name is not recognized according to a previously
     *  registered community.
     * @throws PcException The sub class of PcException signalling file is not found, a format
     *  error, or PcProcess object not constructed.
     */
    public boolean readScript(final String[] fileNames) throws PcException {
        return readScript(fileNames, null);
    }

    /**
     * Returns all loaded variables.
     *
     * @return An array of cached variable instances.
     */
    public PcVariable[] variables() {
        return IPcManager.manager().variableManager().variables();
    }

    /**
     * Get a variable according to the variable name.
     *
     * @param name The Procsee variable name.
     * @return An instance of the memory wrapper corresponding to the registered variable or
     *  null if not found.
     */
    PcVariable variable(final String name) {
        // Package-private. The public form is variable(Class, String).
        return IPcManager.manager().variableManager().variable(name);
    }

    /**
     * Returns all variables wrapped with the Java object specified by theClass.
     *
     * @param theClass The class to use for wrapping variables, use PcVariable for any variable.
     * @param <T> The wrapper type.
     * @return An array of loaded variables wrapped with theClass.
     */
    public <T extends PcVariable> T[] variables(final Class<T> theClass) {
        return IPcManager.manager().variableManager().variables(theClass);
    }

    /**
     * Get a variable according to the variable name.
     *
     * @param theClass The class to use for wrapping variables, use PcVariable for any variable.
     * @param name The variable to return.
     * @param <T> The wrapper type.
     * @return The variable as <i>theClass</i> instance.
     */
    public <T extends PcVariable> T variable(final Class<T> theClass, final String name) {
        return IPcManager.manager().variableManager().variable(theClass, name);
    }

    /**
     * Returns the Procsee variable name the variable object is connected to.
     *
     * @param variable The variable to get the name for.
     * @return The Procsee variable name, or null if variable is null.
     */
    public String getVariableName(final PcVariable variable) {
        // A null variable yields null instead of calling __name().
        return variable != null ? variable.__name() : null;
    }

    /**
     * Returns the name given to the constructor, unchanged.
     */
    public String processName() {
        return mProcessName;
    }

    public String processClass() {
        return mProcessClass;
    }
}
