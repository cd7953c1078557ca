package no.zenriro.procsee.api.rtm.processbuilder;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import no.zenriro.procsee.api.exceptions.PcErrorException;
import no.zenriro.procsee.api.exceptions.PcException;
import no.zenriro.procsee.api.internal.misc.IPcEatOutput;
import no.zenriro.procsee.api.internal.misc.IPcEnvironment;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;

/**
 *  Certain Procsee process(es) specified by {@link IPcEnvironment#rtmPath}
 *  can be started without an Procsee context. In order to make such a process, a process must be started and
 *  an {@link PcRTM} must be informed to it. The PcRTMProcessBuilder makes it easier without having to deal with
 *  the known problems from {@link ProcessBuilder} and stdIO handling.
 *  
 *  The PcRTMProcessBuilder takes over as much as possible from the ProcessBuilderclass. It is even recommended to
 *  fully understand the ProcessBuilder class before using this class.
 */
public class PcRTMProcessBuilder{
	
	/*
	 * This class is used to store a key-value pair, which is equivalent to a KeyValuePair<KeyType, ValueType> in C#
	 */
	private class PcKeyValuePair{
		private String mKey;
		private String mValue;
		
		public PcKeyValuePair(String key, String value){
			mKey = key;
			mValue = value;
		}
		
		public String getKey(){
			return mKey;
		}
		
		public String getValue(){
			return mValue;
		}
	}
	
	/**
	 * Environment edits are only recorded here and applied in start, always in the same order:
	 * clear or removals first, then additions.
	 */
	private List<PcKeyValuePair> mAddEnvironment = new LinkedList<PcKeyValuePair>();
	private List<String> mRemoveEnvironment = new LinkedList<String>();
	private boolean mClearEnvironment = false;
	private File mWorkingDirectory = null;
	private File mOutputFile = null;
	
	/**
	 * Arguments in the order given, without the executable; start puts the RTM path in front on a
	 * copy.
	 */
	private LinkedList<String> mArguments = new LinkedList<String>();
	private boolean mAddedOutputOption = false;
	
	/**
	 * Adds a key value pair to the environment
	 * @param key the name of the environment variable
	 * @param value the value of the environment variable
	 * @return the builder
	 */
	public PcRTMProcessBuilder addEnvironment(String key, String value){
		mAddEnvironment.add(new PcKeyValuePair(key, value));
		return this;
	}
	
	/**
	 * Adds a key value pair to the environment. The value of this environment variable will be set to "1".
	 * @param key the name of the environment variable
	 * @return the builder
	 */
	public PcRTMProcessBuilder addEnvironment(String key){
		return addEnvironment(key, "1");
	}
	
	/**
	 * Remove a environment variable
	 * @param key key of the environment variable key to be removed
	 * @return the builder
	 */
	public PcRTMProcessBuilder removeEnvironment(String key){
		mRemoveEnvironment.add(key);
		return this;
	}
	
	/**
	 * Clears the environment given to the RTM.
	 * @return the builder
	 */
	public PcRTMProcessBuilder clearEnvironment(){
		mClearEnvironment = true;
		return this;
	}
	
	/**
	 * Sets the working directory of the application. If workingDirectory == null or the working directory is not set,
	 * the current working directory is set as working directory.
	 * @param workingDirectory The working directory. If NULL the working will be set to the current working directory.
	 * @return the builder
	 */
	public PcRTMProcessBuilder setWorkingDirectory(File workingDirectory){
		mWorkingDirectory = workingDirectory;
		return this;
	}
	
	/**
	 * Adds an PcRTM argument to the list of arguments.
	 * 
	 * Most of the arguments is added with to arguments known as "key" and "value". In the following listing this convection is used.
	 * 
	 * <pre>
	 * -K <authkey>         Sets the authentication key
	 *                       -K <auth_key>
	 *                       \endcode
	 * 
	 * <pre>
	 * -N <system name>     Sets the path for the system resource topic.
	 *                       Example:
	 *                       \code
	 *                       -N <group>.<system>.SYSTEM
	 *                       \endcode
	 * </pre>
	 *
	 * @param key key of the RTM argument.
	 * @param value the value of the RTM argument.
	 * @return the builder
	 */
	public PcRTMProcessBuilder addArgument(String key, String value){
		// Key and value are stored as two separate entries. A key of exactly "-L", case-sensitive,
		// marks the output option as given, so start will not add a second -L.
		mArguments.add(key);
		mArguments.add(value);
		
		// An output file should only be added if it is not set already
		if("-L".compareTo(key) == 0) mAddedOutputOption = true;
		
		return this;
	}
	
	/**
	 * Add a mandatory argument. So far this is only available for this:
	 * <pre>
	 * -r, --subrtm-as-server
	 *                       Connect this RTM as serve.
	 * </pre>
	 * 
	 * @param key key of the mandatory argument.
	 * @return the builder
	 */
	public PcRTMProcessBuilder addArgument(String key){
		// Same -L check as the key-value form, so a bare "-L" also stops start from adding its
		// own.
		mArguments.add(key);
		
		// An output file should only be added if it is not set already
		if("-L".compareTo(key) == 0) mAddedOutputOption = true;
		
		return this;
	}
	
	
	/**
	 * Setting a output file makes the standard output and standard error output to be emitted to the
	 * specified output file.
	 * @param output
	 * @return the builder
	 */
	public PcRTMProcessBuilder setOutputFile(File output){
		mOutputFile = output;
		return this;
	}
	
	/**
	 * This will run the process specified.
	 * @throws PcErrorException
	 */
	public void start() throws PcErrorException{
		try{
			// The rtm is unable to handle paths on the form "/cygdrive/d/foo/bar".
			// A hack is to add the argument "-L \"path\"" when setOutputFile is set and the application is on windows
			if(mOutputFile != null && IPcNative.MuIsWindows()){
				// If the caller already passed -L, that value wins and the output file is dropped
				// without being used.
				if( !mAddedOutputOption){
					// Appended to mArguments itself, not to the copy, so the pair stays for any
					// later start; mOutputFile is cleared so it is not appended twice.
					mArguments.add("-L");
					mArguments.add(mOutputFile.getPath());
				}
				// The output file is consumed
				mOutputFile = null;
			}
			
			// The arguments must be clonded as we do not want to change the original list objectd
			List<String> pbArguments = (List<String>)mArguments.clone();
			// The RTM path goes first so ProcessBuilder runs it as the command. Example: arguments
			// [-r] become [rtmPath, -r].
			pbArguments.add(0, IPcEnvironment.rtmPath());
			ProcessBuilder pb = new ProcessBuilder(pbArguments);
		
			// Clearing wins over removals, which are then skipped; both start from the environment
			// of this JVM.
			Map<String, String> env = pb.environment();
			if(mClearEnvironment) env.clear();
			else{
				for(String removeEnv : mRemoveEnvironment){
					env.remove(removeEnv);
				}
			}
			// Additions come last, so they apply even after clear or remove; for a key added
			// twice, the later value wins.
			for(PcKeyValuePair kvPair : mAddEnvironment){
				env.put(kvPair.getKey(), kvPair.getValue());
			}
			
			// Checked before the process is started, so a bad directory throws without launching
			// anything; null keeps the current working directory.
			if(mWorkingDirectory != null){
				if(!mWorkingDirectory.exists()) throw new PcErrorException("The directory \"" + mWorkingDirectory.getPath() + "\" does not exist");
				if(!mWorkingDirectory.isDirectory()) throw new PcErrorException("The specified path \"" + mWorkingDirectory.getPath() + "\" is not a directory");
				pb.directory(mWorkingDirectory);
			}
			
			// Merges stderr into stdout so that one reader drains both, keeping the child from
			// blocking on a full pipe.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			
			// When the stdIO is redirected to an output file then the first argument should be set
			IPcEatOutput stdIO = new IPcEatOutput(p.getInputStream(), mOutputFile);
			// On Windows mOutputFile is null at this point, because the file went to the RTM
			// through -L.
			stdIO.start();
			
			// Here we should eat the error stream if we do not redirect error stream to output stream
			IPcEatOutput errIO = new IPcEatOutput(p.getErrorStream());
			// With redirectErrorStream(true), this stream is empty, so this reader ends at once.
			errIO.start();
			
		}
		catch(PcException ex){
			throw new PcErrorException(ex.getMessage());
		}
		catch(IOException ex){
			// Only the message is carried over, not the original exception.
			throw new PcErrorException(ex.getMessage());
		}
	}
	
}
