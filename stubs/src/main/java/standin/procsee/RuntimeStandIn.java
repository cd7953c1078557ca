/*
 * Answers the calls the native layer forwards from the API with state held in this JVM, not in a
 * separate runtime with its RTMs. One lock guards the maps, and one counter hands out every
 * handle: data blocks, strings, functions, windows and outputs. Work meant for the API thread is
 * queued for run(), which must be running before PfInitAsServer, PfInitAsClient or suspend can
 * succeed. API objects are made, read and called through reflection on their private members, so
 * renaming such a member breaks this class only at run time.
 */
package standin.procsee;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import no.zenriro.procsee.api.control.PcControlData;
import no.zenriro.procsee.api.internal.IPcManager;
import no.zenriro.procsee.api.internal.apithread.IPcAPIThread;
import no.zenriro.procsee.api.internal.function.IPcMethodInfo;
import no.zenriro.procsee.api.internal.rtm.IPcNotify;
import no.zenriro.procsee.api.internal.rtm.IPcRTM;
import no.zenriro.procsee.api.messageoutput.PcMessageOutput;
import no.zenriro.procsee.api.rtm.PeConnect;
import no.zenriro.procsee.api.rtm.PeConnectionNotify;
import no.zenriro.procsee.api.rtm.PeDisconnect;
import no.zenriro.procsee.api.rtm.PeDisconnectInfo;
import no.zenriro.procsee.api.variables.PcData;
import no.zenriro.procsee.api.window.PgWindow;

/**
 * Stand-in for the process-display runtime that no.zenriro.procsee.api drives through JNI. The
 * stand-in native library (stubs/src/main/native/procsee) hands every IPcNative call to the
 * static method of the same name here. It keeps in this JVM what the runtime keeps: the API
 * thread, the process registry of control, the connected RTMs, the SWBus variables and their
 * data, the registered functions, exported windows and message outputs.
 * <p>
 * Every RTM name is accepted for a connection. An RTM shows the pictures of its applications
 * from a picture directory (system property procsee.pictures, else $PROCSEE_DIR/pictures):
 * &lt;app&gt;.shapes in the LSD shapes text format (picture name line, shape lines
 * "name minTextHeight left top right bottom [tags]", blank line) and an optional &lt;app&gt;.png as
 * its image (blank when missing). Commands understood: the picture queries the viewer sends
 * (getList, isMapped, getDataForOnePicture, getDataForSpecialPicture via FilePlugin.write,
 * exportImage, displayPicture), calls of registered functions and disconnect().
 * Community files for readScript hold one "className variableName" a line.
 */
public final class RuntimeStandIn {

	private static final Pattern CALL = Pattern.compile("(?s)^\\s*(?:::[\\w.]+\\.)?(\\w+)\\s*\\((.*)\\)\\s*;?\\s*$");
	private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
	private static final String FORBIDDEN_IN_NAMES = ".,' \"{}()[]<>";
	private static final int BLANK_WIDTH = 1280;
	private static final int BLANK_HEIGHT = 1024;
	private static final int ERROR = 2;

	private static final Object LOCK = new Object();
	private static final AtomicLong HANDLES = new AtomicLong();
	private static final LinkedBlockingQueue<Runnable> TASKS = new LinkedBlockingQueue<Runnable>();
	private static final Semaphore RESUME = new Semaphore(0);
	private static volatile boolean sRunning = false;
	private static volatile boolean sNotify = false;

	private static final Map<Long, byte[]> DATA = new HashMap<Long, byte[]>();
	private static final Map<Long, String> STRINGS = new HashMap<Long, String>();
	private static final Map<String, Integer> VARIABLES = new HashMap<String, Integer>();
	private static final Map<Integer, Long> VARIABLE_DATA = new HashMap<Integer, Long>();
	private static final Map<String, Integer> CLASSES = new HashMap<String, Integer>();
	private static int sNextSti = 1;
	private static final Map<String, String> CONTROL = new LinkedHashMap<String, String>();
	private static final List<String> CONNECTED = new ArrayList<String>();
	private static final Map<Long, Object[]> FUNCTIONS = new HashMap<Long, Object[]>();
	private static final Map<Long, Window> WINDOWS = new HashMap<Long, Window>();
	private static final Map<Long, Output> OUTPUTS = new HashMap<Long, Output>();
	private static final List<String> LIBRARY_PATH = new ArrayList<String>();
	private static String sScriptFile = null;
	private static int sScriptLine = 0;

	private RuntimeStandIn() {
	}

	// ---- process and API thread

	public static void initialize() {
		// No runtime is started in this stub: initialize only marks the API thread as not running
		// until run() is entered.
		sRunning = false;
	}

	public static void uninitialize() {
		terminate();
	}

	public static int MuGetPointerSize() {
		return "32".equals(System.getProperty("sun.arch.data.model")) ? 4 : 8;
	}

	public static boolean MuIsWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static int getpid() {
		return (int) ProcessHandle.current().pid();
	}

	public static boolean MuAddToPath(String path) {
		synchronized (LOCK) {
			return !LIBRARY_PATH.contains(path) && LIBRARY_PATH.add(path);
		}
	}

	/**
	 * The API thread: signals the waiting IPcAPIThread constructor, then runs the queued work
	 * until terminate().
	 */
	public static void run(IPcAPIThread thread) {
		sRunning = true;
		call(thread, "signal", new Class<?>[0]);
		while (sRunning) {
			try {
				TASKS.take().run();
			} catch (InterruptedException ex) {
				return;
			} catch (RuntimeException ex) {
				message(ERROR, ex.toString());
			}
		}
	}

	public static void terminate() {
		sRunning = false;
		TASKS.add(() -> { });
		synchronized (LOCK) {
			CONNECTED.clear();
			CONTROL.clear();
		}
	}

	/**
	 * Parks the API thread, then wakes the threads waiting on sync; resume() lets it go on.
	 */
	public static boolean suspend(Object sync) {
		if (!sRunning) {
			return false;
		}
		TASKS.add(() -> {
			synchronized (sync) {
				sync.notifyAll();
			}
			RESUME.acquireUninterruptibly();
		});
		return true;
	}

	public static boolean resume() {
		RESUME.release();
		return true;
	}

	public static void PfLSetRTMNotifyFunc() {
		sNotify = true;
	}

	// ---- control and connections

	/**
	 * @return 1 when registered with control, 0 on a name conflict, -1 when the API thread is
	 *         not running
	 */
	public static int PfInitAsServer(String processName, String processClass) {
		if (!sRunning) {
			return -1;
		}
		synchronized (LOCK) {
			if (processName == null || CONTROL.containsKey(processName)) {
				return 0;
			}
			CONTROL.put(processName, processClass);
			return 1;
		}
	}

	/**
	 * Registers the process with control and connects it to the RTM; the connect notification
	 * follows on the API thread.
	 */
	public static boolean PfInitAsClient(String processName, String processClass, String rtmName, String appName) {
		if (!sRunning || !validName(rtmName) || !validName(appName)) {
			return false;
		}
		synchronized (LOCK) {
			if (CONNECTED.contains(rtmName)) {
				return false;
			}
			CONTROL.putIfAbsent(processName, processClass);
			CONNECTED.add(rtmName);
		}
		post(rtmName, new IPcNotify(PeConnectionNotify.PeConnecting));
		post(rtmName, new IPcNotify(PeConnect.PeMyRequest));
		return true;
	}

	public static PcControlData[] SbQueryControl(String processClass) {
		List<PcControlData> list = new ArrayList<PcControlData>();
		try {
			String host = InetAddress.getLocalHost().getHostName();
			Constructor<PcControlData> ctor = PcControlData.class.getDeclaredConstructor();
			ctor.setAccessible(true);
			synchronized (LOCK) {
				for (Map.Entry<String, String> e : CONTROL.entrySet()) {
					if (processClass == null || processClass.equals(e.getValue())) {
						// In this stub each registered process is reported on this host, as
						// connected, with this JVM's process id.
						PcControlData cd = ctor.newInstance();
						set(cd, "mIndex", list.size());
						set(cd, "mProcessName", e.getKey());
						set(cd, "mProcessClass", e.getValue());
						set(cd, "mHostName", host);
						set(cd, "mIsConnected", true);
						set(cd, "mPID", getpid());
						list.add(cd);
					}
				}
			}
		} catch (IOException | ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
		return list.toArray(new PcControlData[list.size()]);
	}

	public static String PfExecute(String rtmName, String scope, String command) {
		synchronized (LOCK) {
			if (!CONNECTED.contains(rtmName)) {
				message(ERROR, "No connection to rtm \"" + rtmName + "\"");
				return "";
			}
		}
		return execute(rtmName, scope, command);
	}

	/**
	 * Runs the command on the API thread in each named RTM, or in every connected one for null.
	 */
	public static void PfExecuteAsync(String[] rtmNames, String scope, String command) {
		TASKS.add(() -> {
			List<String> targets;
			synchronized (LOCK) {
				targets = rtmNames == null ? new ArrayList<String>(CONNECTED) : Arrays.asList(rtmNames);
			}
			for (String rtm : targets) {
				PfExecute(rtm, scope, command);
			}
		});
	}

	public static boolean PfFlush() {
		// No queue is flushed in this stub; the answer only tells whether the API thread is
		// running.
		return sRunning;
	}

	public static String PfQuoteString(String src) {
		return "\"" + src.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static String PfUnquoteString(String src) {
		Matcher m = STRING.matcher(src.trim());
		return m.matches() ? m.group(1).replaceAll("\\\\(.)", "$1") : src;
	}

	// ---- remote functions

	public static long PfRegisterFunction(IPcRTM rtm, String rtmName, IPcMethodInfo method, int callId) {
		long handle = HANDLES.incrementAndGet();
		synchronized (LOCK) {
			// The IPcRTM argument is not kept in this stub; callFunction looks the method info up
			// again through the manager by callId.
			FUNCTIONS.put(handle, new Object[] { rtmName, field(method, "mName"), callId });
		}
		return handle;
	}

	public static void PfUnregisterFunction(long handle) {
		synchronized (LOCK) {
			FUNCTIONS.remove(handle);
		}
	}

	// ---- SWBus variables and data

	public static long PcDataCtor(int size) {
		long handle = HANDLES.incrementAndGet();
		synchronized (LOCK) {
			DATA.put(handle, new byte[size]);
		}
		return handle;
	}

	public static void PcDataDtor(long handle) {
		synchronized (LOCK) {
			DATA.remove(handle);
		}
	}

	public static void PcDataInitialize(long handle, byte[] values) {
		PcDataSetValueAt(handle, 0, Arrays.copyOf(values, Math.min(values.length, data(handle).length)));
	}

	public static void PcDataSetValueAt(long handle, int offset, byte[] value) {
		synchronized (LOCK) {
			System.arraycopy(value, 0, data(handle), offset, value.length);
		}
	}

	public static byte[] PcDataGetValueAt(long handle, int offset, int size) {
		synchronized (LOCK) {
			return Arrays.copyOfRange(data(handle), offset, offset + size);
		}
	}

	/**
	 * Creates the bus variable name on the data block; 0 when the name is taken or the data
	 * block is unknown.
	 */
	public static int PfLCreateVarCb(long handle, int classSti, String name) {
		synchronized (LOCK) {
			if (name == null || name.isEmpty() || VARIABLES.containsKey(name) || !DATA.containsKey(handle)) {
				return 0;
			}
			int sti = sNextSti++;
			VARIABLES.put(name, sti);
			VARIABLE_DATA.put(sti, handle);
			return sti;
		}
	}

	public static int SbId(String name) {
		synchronized (LOCK) {
			return VARIABLES.getOrDefault(name, 0);
		}
	}

	/**
	 * Sends a variable to the connected RTMs.
	 * @return 1 when sti is a bus variable, else 0
	 */
	public static int SbSend(int sti) {
		synchronized (LOCK) {
			// No data leaves this JVM here; the answer only tells whether sti names a bus
			// variable.
			return VARIABLE_DATA.containsKey(sti) ? 1 : 0;
		}
	}

	public static void PfLExistingVarReadCb(int sti) {
		SbSend(sti);
	}

	public static long PcStringCtor(Object string, long dataHandle, int offset) {
		long handle = HANDLES.incrementAndGet();
		// The string, data block and offset passed in are ignored in this stub: every string
		// starts empty and lives only in STRINGS, apart from any data block.
		synchronized (LOCK) {
			STRINGS.put(handle, "");
		}
		return handle;
	}

	public static void PcStringDtor(long handle) {
		synchronized (LOCK) {
			STRINGS.remove(handle);
		}
	}

	public static void PcStringSet(long handle, String value) {
		synchronized (LOCK) {
			STRINGS.put(handle, value);
		}
	}

	public static String PcStringGet(long handle) {
		synchronized (LOCK) {
			return STRINGS.get(handle);
		}
	}

	/**
	 * Reads "className variableName" lines. Known names are reported to root as existing,
	 * others are created through root.onCreateVariable with a new data block.
	 */
	public static boolean IPcReadScript(Object root, String[] files) {
		boolean result = true;
		try {
			for (String file : files) {
				List<String> lines = Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
				sScriptFile = file;
				for (sScriptLine = 1; sScriptLine <= lines.size(); sScriptLine++) {
					String[] decl = lines.get(sScriptLine - 1).trim().split("\\s+");
					if (decl.length != 2 || decl[0].startsWith("#")) {
						continue;
					}
					int sti = SbId(decl[1]);
					if (sti > 0) {
						call(root, "onExistingVariableRead", new Class<?>[] { int.class }, sti);
					} else if (!createVariable(root, decl[0], decl[1])) {
						result = false;
					}
				}
			}
		} catch (IOException ex) {
			message(ERROR, "Cannot read " + ex.getMessage());
			result = false;
		} finally {
			sScriptFile = null;
			sScriptLine = 0;
		}
		return result;
	}

	public static String prCurrentFile() {
		return sScriptFile;
	}

	public static int prLineNumber() {
		return sScriptLine;
	}

	private static boolean createVariable(Object root, String className, String name) {
		Matcher array = Pattern.compile("^(\\S+)#(\\d+)$").matcher(className);
		int length = array.matches() ? Integer.parseInt(array.group(2)) : 1;
		int size;
		switch (array.matches() ? array.group(1) : className) {
		case "~int16": size = 2; break;
		case "~int32": case "~float32": size = 4; break;
		case "~float64": size = 8; break;
		case "~string": size = MuGetPointerSize(); break;
		default:
			message(ERROR, "Class \"" + className + "\" has no size known to the runtime");
			return false;
		}
		int classSti;
		synchronized (LOCK) {
			classSti = CLASSES.computeIfAbsent(className, c -> sNextSti++);
		}
		try {
			Constructor<PcData> ctor = PcData.class.getDeclaredConstructor(long.class, int.class);
			ctor.setAccessible(true);
			PcData data = ctor.newInstance(PcDataCtor(size * length), size * length);
			Object sti = call(root, "onCreateVariable",
				new Class<?>[] { String.class, int.class, String.class, PcData.class }, className, classSti, name, data);
			return (Integer) sti > 0;
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// ---- windows

	public static long PfExportWindow(String rtmName, PgWindow window, Canvas canvas, String name) {
		synchronized (LOCK) {
			if (!CONNECTED.contains(rtmName)) {
				return 0;
			}
			long handle = HANDLES.incrementAndGet();
			WINDOWS.put(handle, new Window(rtmName, canvas, name));
			return handle;
		}
	}

	public static void PfReleaseWindow(long handle, boolean closeWindow) {
		synchronized (LOCK) {
			// closeWindow is ignored in this stub: the canvas is left as it is, and only the
			// handle is dropped.
			WINDOWS.remove(handle);
		}
	}

	public static Dimension WmWindowGetDimension(long handle) {
		return window(handle).mCanvas.getSize();
	}

	public static Point WmWindowGetLocation(long handle) {
		return new Point(window(handle).mLocation);
	}

	/**
	 * what: 0 moves the view to x, y; 1 sizes the canvas to width, height; 2 does both.
	 */
	public static void WmWindowSetBounds(long handle, int what, int x, int y, int width, int height) {
		Window w = window(handle);
		if (what != 1) {
			w.mLocation.setLocation(x, y);
		}
		if (what != 0) {
			w.mCanvas.setSize(width, height);
		}
	}

	public static Color WmWindowGetColour(long handle, int colourType) {
		// colourType is ignored in this stub: every colour type gives the canvas background.
		return window(handle).mCanvas.getBackground();
	}

	// ---- message output

	public static long MfRegisterOutput(PcMessageOutput output, String format) {
		long handle = HANDLES.incrementAndGet();
		synchronized (LOCK) {
			OUTPUTS.put(handle, new Output(output, format));
		}
		return handle;
	}

	public static void MfEnable(long handle, int level) {
		synchronized (LOCK) {
			OUTPUTS.get(handle).mLevels.add(level);
		}
	}

	public static void MfDisable(long handle, int level) {
		synchronized (LOCK) {
			OUTPUTS.get(handle).mLevels.remove(level);
		}
	}

	public static void MfSetFormat(long handle, String format) {
		synchronized (LOCK) {
			OUTPUTS.get(handle).mFormat = format;
		}
	}

	public static String MfGetFormat(long handle) {
		synchronized (LOCK) {
			return OUTPUTS.get(handle).mFormat;
		}
	}

	public static int[] MfState(long handle) {
		synchronized (LOCK) {
			return OUTPUTS.get(handle).mLevels.stream().mapToInt(Integer::intValue).toArray();
		}
	}

	/**
	 * Hands the message to every output with its level enabled; a format replaces %c, %m, %f,
	 * %l and %t with class, method, file, line and text.
	 */
	public static void MfMessage(int level, int context, String file, int line, String className, String methodName, String text) {
		List<Object[]> targets = new ArrayList<Object[]>();
		synchronized (LOCK) {
			for (Output o : OUTPUTS.values()) {
				if (o.mLevels.contains(level)) {
					String msg = o.mFormat == null ? text : o.mFormat.replace("%c", String.valueOf(className))
						.replace("%m", String.valueOf(methodName)).replace("%f", String.valueOf(file))
						.replace("%l", String.valueOf(line)).replace("%t", String.valueOf(text));
					targets.add(new Object[] { o.mOutput, msg });
				}
			}
		}
		for (Object[] t : targets) {
			call(t[0], "onMessage", new Class<?>[] { int.class, String.class }, level, t[1]);
		}
	}

	// ---- the RTM's side of a command

	private static String execute(String rtm, String scope, String command) {
		String cmd = command.trim();
		if (cmd.startsWith("{") && cmd.endsWith("}")) {
			cmd = cmd.substring(1, cmd.length() - 1).trim();
		}
		if (cmd.equals("disconnect()")) {
			synchronized (LOCK) {
				CONNECTED.remove(rtm);
				FUNCTIONS.values().removeIf(f -> f[0].equals(rtm));
			}
			post(rtm, new IPcNotify(PeDisconnect.PeGraceful, PeDisconnectInfo.PeMyRequest));
			return "";
		}
		Matcher m;
		if ((m = Pattern.compile("^(::[^.\\s]+\\.[^.\\s]+)\\.isMapped\\(\\)$").matcher(cmd)).matches()) {
			return picture(m.group(1)) != null ? "1" : "0";
		}
		if ((m = Pattern.compile("^getList\\(\\s*\"::(\\w+)\".*\\)\\.toString\\(\\)$").matcher(cmd)).matches()) {
			List<String> labels = new ArrayList<String>();
			for (String name : pictures(m.group(1)).keySet()) {
				labels.add("Picture&::" + m.group(1) + "." + name);
			}
			return String.join("|", labels);
		}
		m = CALL.matcher(cmd);
		if (!m.matches()) {
			message(ERROR, "Syntax error in \"" + command + "\"");
			return "";
		}
		List<String> args = arguments(m.group(2));
		switch (m.group(1)) {
		case "getDataForOnePicture":
			return pictureData(args.get(2), false);
		case "write":
			// FilePlugin.write(file, getDataForSpecialPicture(picture))
			Matcher special = Pattern.compile("getDataForSpecialPicture\\(\\s*\"([^\"]+)\"").matcher(m.group(2));
			if (special.find()) {
				writeFile(unquote(args.get(0)), pictureData(special.group(1), true));
				return "1";
			}
			break;
		case "exportImage":
			return exportImage(unquote(args.get(0)), unquote(args.get(1)), args.size() > 3 ? unquote(args.get(3)) : "");
		case "displayPicture":
			// Nothing is drawn: the window only has to exist in this RTM.
			synchronized (LOCK) {
				for (Window w : WINDOWS.values()) {
					if (w.mRTM.equals(rtm) && w.mName.equals(unquote(args.get(0)))) {
						return "";
					}
				}
			}
			break;
		default:
			if (callFunction(rtm, m.group(1), args)) {
				return "";
			}
		}
		message(ERROR, "Unknown command \"" + command + "\" in rtm \"" + rtm + "\"");
		return "";
	}

	private static boolean callFunction(String rtm, String name, List<String> args) {
		Integer callId = null;
		synchronized (LOCK) {
			for (Object[] f : FUNCTIONS.values()) {
				if (f[0].equals(rtm) && f[1].equals(name)) {
					callId = (Integer) f[2];
				}
			}
		}
		if (callId == null) {
			return false;
		}
		IPcMethodInfo info = ((IPcRTM) call(IPcManager.manager(), "rtm", new Class<?>[] { int.class }, callId)).method(callId);
		Class<?>[] types = ((Method) field(info, "mMethodInfo")).getParameterTypes();
		int first = field(info, "mRTMParameter") != null ? 1 : 0;
		if (types.length - first != args.size()) {
			message(ERROR, name + " takes " + (types.length - first) + " arguments");
			return true;
		}
		Object[] values = new Object[args.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = value(types[i + first], args.get(i).trim());
		}
		call(info, "onCall", new Class<?>[] { Object[].class }, (Object) values);
		return true;
	}

	private static Object value(Class<?> type, String arg) {
		if (type == String.class) return unquote(arg);
		if (type == int.class || type == Integer.class) return Integer.valueOf(arg);
		if (type == short.class || type == Short.class) return Short.valueOf(arg);
		if (type == float.class || type == Float.class) return Float.valueOf(arg);
		if (type == double.class || type == Double.class) return Double.valueOf(arg);
		if (type == boolean.class || type == Boolean.class) return !arg.equals("0") && !arg.equals("false");
		throw new IllegalArgumentException("Argument type " + type.getName() + " is not supported");
	}

	/**
	 * Splits on the commas outside strings and parentheses.
	 */
	private static List<String> arguments(String list) {
		List<String> args = new ArrayList<String>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if (c == '\\' && quoted) i++;
			else if (c == '"') quoted = !quoted;
			else if (!quoted && c == '(') depth++;
			else if (!quoted && c == ')') depth--;
			else if (!quoted && depth == 0 && c == ',') {
				args.add(list.substring(start, i).trim());
				start = i + 1;
			}
		}
		if (!list.trim().isEmpty()) {
			args.add(list.substring(start).trim());
		}
		return args;
	}

	private static String unquote(String arg) {
		return PfUnquoteString(arg);
	}

	// ---- the pictures an RTM shows

	private static File pictureDirectory() {
		String dir = System.getProperty("procsee.pictures");
		return new File(dir != null ? dir : System.getenv("PROCSEE_DIR") + "/pictures");
	}

	/**
	 * The pictures of an application: name to its shape lines.
	 */
	private static Map<String, List<String>> pictures(String app) {
		Map<String, List<String>> pictures = new LinkedHashMap<String, List<String>>();
		File file = new File(pictureDirectory(), app + ".shapes");
		if (!file.isFile()) {
			return pictures;
		}
		try {
			List<String> shapes = null;
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII)) {
				String[] words = line.trim().split("\\s+");
				if (line.trim().isEmpty()) {
					shapes = null;
				} else if (words.length == 1) {
					shapes = new ArrayList<String>();
					pictures.put(unquote(words[0]), shapes);
				} else if (words.length >= 6 && shapes != null) {
					shapes.add(line.trim());
				}
			}
		} catch (IOException ex) {
			message(ERROR, "Cannot read " + file + ": " + ex.getMessage());
		}
		return pictures;
	}

	/**
	 * @param path "::app.picture"
	 */
	private static List<String> picture(String path) {
		String[] names = unquote(path).replaceFirst("^::", "").split("\\.", 2);
		return names.length == 2 ? pictures(names[0]).get(names[1]) : null;
	}

	/**
	 * The picture name line and its shape lines; with tags and a closing blank line for a file.
	 */
	private static String pictureData(String path, boolean withTags) {
		List<String> shapes = picture(path);
		if (shapes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder("\"" + unquote(path).replaceFirst("^::[^.]+\\.", "") + "\"\n");
		for (String shape : shapes) {
			String[] words = shape.split("\\s+");
			sb.append(withTags ? shape : String.join(" ", Arrays.copyOf(words, 6))).append('\n');
		}
		return withTags ? sb.append('\n').toString() : sb.toString();
	}

	/**
	 * Writes the image of the application of a window or picture ("::app.name") as png, blank
	 * when the picture directory has none.
	 */
	private static String exportImage(String source, String path, String options) {
		File out = new File(path);
		if (out.length() > 0 && !options.contains("exists=overwrite")) {
			message(ERROR, path + " exists");
			return "0";
		}
		String app = source.replaceFirst("^::", "").split("\\.")[0];
		File png = new File(pictureDirectory(), app + ".png");
		try {
			if (png.isFile()) {
				Files.copy(png.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				ImageIO.write(new BufferedImage(BLANK_WIDTH, BLANK_HEIGHT, BufferedImage.TYPE_INT_RGB), "png", out);
			}
			return "1";
		} catch (IOException ex) {
			message(ERROR, "Cannot write " + path + ": " + ex.getMessage());
			return "0";
		}
	}

	private static void writeFile(String path, String text) {
		try {
			Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.US_ASCII));
		} catch (IOException ex) {
			message(ERROR, "Cannot write " + path + ": " + ex.getMessage());
		}
	}

	// ---- helpers

	private static boolean validName(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		for (char c : name.toCharArray()) {
			if (FORBIDDEN_IN_NAMES.indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hands a connection state change to the manager from the API thread.
	 */
	private static void post(String rtmName, IPcNotify notify) {
		if (sNotify) {
			TASKS.add(() -> call(IPcManager.manager(), "onConnectionStateChanged",
				new Class<?>[] { IPcNotify.class, String.class }, notify, rtmName));
		}
	}

	private static void message(int level, String text) {
		MfMessage(level, 0, null, 0, RuntimeStandIn.class.getSimpleName(), null, text);
	}

	private static byte[] data(long handle) {
		byte[] data = DATA.get(handle);
		if (data == null) {
			throw new IllegalArgumentException("No data block " + handle);
		}
		return data;
	}

	private static Window window(long handle) {
		synchronized (LOCK) {
			Window w = WINDOWS.get(handle);
			if (w == null) {
				throw new IllegalArgumentException("No window " + handle);
			}
			return w;
		}
	}

	private static Object field(Object target, String name) {
		try {
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/**
	 * Calls a method of the API the way the native layer does, whatever its access.
	 */
	private static Object call(Object target, String name, Class<?>[] types, Object... args) {
		try {
			Method m = target.getClass().getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static final class Window {
		final String mRTM;
		final Canvas mCanvas;
		final String mName;
		final Point mLocation = new Point();

		Window(String rtm, Canvas canvas, String name) {
			mRTM = rtm;
			mCanvas = canvas;
			mName = name;
		}
	}

	private static final class Output {
		final PcMessageOutput mOutput;
		final TreeSet<Integer> mLevels = new TreeSet<Integer>(Arrays.asList(1, 2, 3, 4));
		String mFormat;

		Output(PcMessageOutput output, String format) {
			mOutput = output;
			mFormat = format;
		}
	}
}
