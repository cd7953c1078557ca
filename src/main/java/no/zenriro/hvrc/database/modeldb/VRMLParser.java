package no.zenriro.hvrc.database.modeldb;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class VRMLParser {
	private static final String URL = "url";
	private static final String TEXTURE = "imagetexture";
	private static final String INLINE = "inline";
	private static final String MOVIETEXTURE = "movietexture";
	private static final String AUDIOCLIP = "audioclip";
	private static final String EXTERNPROTO = "externproto";
	private final ArrayList<String> textureURLs = new ArrayList<>();
	private final ArrayList<String> inlineURLs = new ArrayList<>();
	private final ArrayList<String> movieTextureURLs = new ArrayList<>();
	private final ArrayList<String> audioClipURLs = new ArrayList<>();
	private final ArrayList<String> externProtoURLs = new ArrayList<>();
	private boolean gzipped = false;

	// Scans a VRML stream and collects the URLs of ImageTexture, Inline,
	// MovieTexture, AudioClip and EXTERNPROTO nodes into the parser's lists
	private class VrmlUrlsFinder {
		private StreamTokenizer tokenizer;
		private int tokenType;
		private String token = "";

		public VrmlUrlsFinder(Reader reader) {
			// Each scan replaces the results of the previous one.
			textureURLs.clear();
			inlineURLs.clear();
			movieTextureURLs.clear();
			audioClipURLs.clear();
			externProtoURLs.clear();

			tokenizer = new StreamTokenizer(reader);
			tokenizer.resetSyntax();
			// '[' and ']' fall in this word range, so a bracket is returned as its own word. The
			// quote characters set below take precedence over this range.
			tokenizer.wordChars('!', 'z'); // everything between ! and z except ',' will always be words
			tokenizer.whitespaceChars(' ', ' ');
			tokenizer.whitespaceChars(',', ',');
			// '{' is whitespace so that a node name written as "ImageTexture{" still comes out as
			// a separate word. '}' lies above 'z' and stays an ordinary character.
			tokenizer.whitespaceChars('{', '{');
			tokenizer.whitespaceChars('\t', '\r');
			tokenizer.quoteChar('"');
			tokenizer.quoteChar('\'');
			tokenizer.commentChar('#');
			tokenizer.slashSlashComments(false);
			tokenizer.slashStarComments(false);
			tokenizer.eolIsSignificant(false);
			try {
				// -1 is StreamTokenizer.TT_EOF.
				while ((tokenType = tokenizer.nextToken()) != -1) {
					if (tokenType == StreamTokenizer.TT_WORD) {
						token = tokenizer.sval;
						if (token.equalsIgnoreCase(TEXTURE)) {
							// search for the url keyword
							searchForURLAndAddToList(textureURLs);
						} else if (token.equalsIgnoreCase(INLINE)) {
							// search for the url keyword
							searchForURLAndAddToList(inlineURLs);
						} else if (token.equalsIgnoreCase(MOVIETEXTURE)) {
							// search for the url keyword
							searchForURLAndAddToList(movieTextureURLs);
						} else if (token.equalsIgnoreCase(AUDIOCLIP)) {
							// search for the url keyword
							searchForURLAndAddToList(audioClipURLs);
						} else if (token.equalsIgnoreCase(EXTERNPROTO)) {
							// we search for the end of the list
							searchFor("]");
							// TODO loop through the header for all proto urls

							// if the current token is the word closing the list
							if ((tokenType == StreamTokenizer.TT_WORD) && (token = tokenizer.sval).equals("]")) {
								// we move to the next token
								tokenizer.nextToken();
								// we get the file name of the string
								token = tokenizer.sval;
								// we add the string to the list
								addURLs(externProtoURLs);
							}
						}
					}
				}
			} catch (IOException e) {
				System.err.println("MBT: VRMLParser: readAndParseVRML(): Error parsing VRML string");
				e.printStackTrace();
			} catch (NullPointerException e) {
				System.err.println("MBT: VRMLParser: readAndParseVRML(): Error parsing VRML string");
				e.printStackTrace();
			}
		}

		/**
		 * Searches for a url use of a field or proto call and add it to the destination
		 * list
		 *
		 * @param currentList Host list where we want the names to go
		 * @throws IOException Thrown when we re-get any of our tokens
		 */
		private void searchForURLAndAddToList(final List<String> currentList) throws IOException {
			// try to find uri keyword
			searchFor(URL);

			// if we have the uri keyword, get the next word
			if (tokenTypeIsTTWordAndTokenIsUrl()) {
				// get the next word (the url)
				tokenizer.nextToken();
				// A quoted URL arrives without its quotes, and an opening bracket arrives as the
				// word "[".
				token = tokenizer.sval;
				addURLs(currentList);
			}
		}

		/**
		 * Search for a keyword
		 *
		 * @param keyword string to search for
		 * @throws IOException Thrown when we re-get any of our tokens
		 */
		private void searchFor(final String keyword) throws IOException {
			do {
				// get the type of the current token
				tokenType = tokenizer.nextToken();
			} while (notEOFOrFound(keyword));
		}

		/**
		 * @param keyword string to search for
		 * @return true while the stream is not at its end and the keyword is not found
		 */
		private boolean notEOFOrFound(String keyword) {
			// Assigns token as a side effect. Quoted strings carry sval too, so a quoted word
			// equal to the keyword also matches, ignoring case.
			return ((tokenType != StreamTokenizer.TT_EOF)
					&& !((tokenizer.sval != null) && (token = tokenizer.sval).equalsIgnoreCase(keyword)));
		}

		/**
		 * @return true if the current token is the word url
		 */
		private boolean tokenTypeIsTTWordAndTokenIsUrl() {
			return ((tokenType == StreamTokenizer.TT_WORD) && token.equalsIgnoreCase(URL));
		}

		/**
		 * Will add the current token to the list
		 * <p>
		 * Note: only to be used when the token is a file name
		 *
		 * @param currentList the target list to add to
		 * @throws IOException When we get next token and the internal stream is
		 *                     jammed.
		 */
		private void addURLs(final List<String> currentList) throws IOException {
			// A list is read up to its closing "]" word. If the stream ends first, sval becomes
			// null and the NullPointerException handler in the constructor ends the scan, keeping
			// the URLs found so far.
			if (token.equals("[")) {
				// get the next word
				tokenizer.nextToken();
				token = tokenizer.sval;
				while (!token.equals("]")) {
					// Empty strings and duplicates are skipped, so each list keeps the first-seen
					// order of distinct URLs.
					if (!currentList.contains(token) && !token.equals("")) {
						currentList.add(token);
					}
					tokenizer.nextToken();
					token = tokenizer.sval;
				}
			} else if (!currentList.contains(token) && !token.equals("]") && !token.equals("")) {
				currentList.add(token);
			}
		}
	}

	// Rewrites the asset URLs of a VRML stream to relative ones, either in memory
	// or through a temporary file
	private class VRMLRelativeUrlsUpdater {
		public InputStream vrmlStream;
		private StreamTokenizer tokenizer;
		private boolean inMemory = false; // when true the result is built in memory instead of a temporary file
		private Reader sourceReader;

		public VRMLRelativeUrlsUpdater(final URL vrmlURL) {
			updateVrml(vrmlURL);
		}

		/**
		 * This method update asset URLs and compress it into a single string for file
		 * loading if needed.
		 *
		 * @param vrmlURL URL to the vrml file
		 */
		private void updateVrml(URL vrmlURL) {
			initTokenizer(vrmlURL);
			if (tokenizer == null) {
				return;
			}

			int tokenType;
			boolean lookForUrl = false;
			boolean inComment = false;
			boolean inString = false;
			boolean inList = false;
			String urlKeyword = null;
			String folderName = null;
			String tokenStr;

			// TODO Windows: it's possible to use something similar to the bufferedWriter
			// for the conditional
			// instead of using files untill we get to the zip conditional.
			// We can create a function for the main output logic and write to it.
			Writer outBuffer = null;
			// The file name comes from System.nanoTime(), so each call writes a new file.
			File tmpFile = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + ".wrl");
			if (inMemory) {
				outBuffer = new StringWriter();
			} else {
				// TODO this try catch should be fixed this is ugly ..
				try {
					FileOutputStream fos = new FileOutputStream(tmpFile);
					tmpFile.deleteOnExit();
					outBuffer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
				} catch (FileNotFoundException | UnsupportedEncodingException ex) {
					Logger.getLogger(VRMLParser.class.getName()).log(Level.SEVERE, null, ex);
					closeSource();
					return;
				}
			}

			Writer urlBuffer = new StringWriter();
			Writer currentBuffer = outBuffer;

			try {
				while ((tokenType = tokenizer.nextToken()) != -1) {
					if (tokenType == StreamTokenizer.TT_WORD) {
						tokenStr = tokenizer.sval;

						// We found urls and in the process of updating.
						// We enable the gathding of params
						if (tokenStr.equalsIgnoreCase(urlKeyword)) {
							lookForUrl = true;
						}

						// We dont catch commented protos or symbol use only
						if ((!inComment && !inString) && tokenIsWhatWeAreLookingFor(tokenStr)) {
							if (tokenStr.equalsIgnoreCase(TEXTURE)) {
								urlKeyword = "url";
								folderName = "textures";
								currentBuffer.append(tokenStr);
							} else if (tokenStr.equalsIgnoreCase(INLINE)) {
								urlKeyword = "url";
								folderName = "inlines";
								currentBuffer.append(tokenStr);
							} else if (tokenStr.equalsIgnoreCase(MOVIETEXTURE)) {
								urlKeyword = "url";
								folderName = "movietextures";
								currentBuffer.append(tokenStr);
							} else if (tokenStr.equalsIgnoreCase(AUDIOCLIP)) {
								urlKeyword = "url";
								folderName = "audioclips";
								currentBuffer.append(tokenStr);
							} else if (tokenStr.equalsIgnoreCase(EXTERNPROTO)) {
								urlKeyword = "]";
								folderName = "externprotos";
								currentBuffer.append(tokenStr);
							}
						} else {
							currentBuffer.append(tokenStr);
						}
					} else if (tokenType == '\n') {
						currentBuffer.append('\n');
						// A '#' comment only runs to the end of its line.
						if (inComment) {
							inComment = false;
						}
					} else if (tokenType == '#') {
						// A '#' inside a quoted string does not start a comment.
						if (!inString) {
							inComment = true;
						}
						currentBuffer.append('#');
					} else if (tokenType == '"') {
						if (!inComment) {
							inString = !(inString);
						}
						currentBuffer.append('"');
						if (lookForUrl && !inComment) {
							if (inString){
								// An opening quote while a URL is expected sends the URL
								// characters to urlBuffer instead of the output, so the original
								// path is never written.
								currentBuffer = urlBuffer;
							} else {
								String fileName = parseFileNameFromUrl (currentBuffer.toString().substring(0,currentBuffer.toString().length() - 1));
								currentBuffer = outBuffer;
								if (fileName != null) {
									currentBuffer.append(folderName).append("/").append(fileName);
								}
								currentBuffer.append('"');
								urlBuffer = new StringWriter();
								// Inside a [ ... ] list every quoted string is rewritten, so URL
								// lookup stays on until the list closes.
								if (!inList){
									lookForUrl = false;
								}
							}
						}
					} else if (tokenType == '\t') {
						currentBuffer.append('\t');
					} else if (tokenType == ' ') {
						currentBuffer.append(' ');
					} else if (tokenType == '{') {
						currentBuffer.append('{');
					} else if (tokenType == '}') {
						currentBuffer.append('}');
						// Any unquoted, uncommented '}' ends the current node and clears its
						// keyword, folder and pending URL.
						if ((urlKeyword != null) && !inComment && !inString) {
							urlKeyword = null;
							lookForUrl = false;
							urlBuffer = new StringWriter();
							folderName = null;
						}
					} else if (tokenType == '[') {
						if (lookForUrl && !inComment){
							inList = true;
						}
						currentBuffer.append('[');
					} else if (tokenType == ']') {
						if (lookForUrl && !inComment){
							lookForUrl = false;
						}
						// Inside one of the five nodes, a closing ']' that does not end a url list turns URL rewriting back on.
						// For EXTERNPROTO this makes the quoted URL after the interface list get
						// rewritten, since ']' is an ordinary character here and never matches the
						// "]" keyword.
						if ((urlKeyword != null) && !inList && !inComment && !inString) {
							lookForUrl = true;
						}
						if (!inComment && !inString) {
							inList = false;
						}
						currentBuffer.append(']');
					}
				}
			} catch (IOException ex) {
				Logger.getLogger(VRMLParser.class.getName()).log(Level.SEVERE, null, ex);
			}
			try {
				currentBuffer.flush();
				outBuffer.close();
			} catch (IOException ex) {
				Logger.getLogger(VRMLParser.class.getName()).log(Level.SEVERE, null, ex);
			}
			closeSource();

			if (inMemory) {
				createInMemoryStream(currentBuffer);
			} else {
				createFileStream(tmpFile);
			}
		}

		/**
		 * We only look for the five fields where we find urls inside them and the need
		 * for an update.
		 *
		 * @param tokenName string we want to test
		 * @return true if we found Image Texture, Inline, MovieTexture, AudioClip or ExternProto
		 */
		private boolean tokenIsWhatWeAreLookingFor(final String tokenName) {
			return tokenName.equalsIgnoreCase(TEXTURE) || tokenName.equalsIgnoreCase(INLINE)
					|| tokenName.equalsIgnoreCase(MOVIETEXTURE) || tokenName.equalsIgnoreCase(AUDIOCLIP)
					|| tokenName.equalsIgnoreCase(EXTERNPROTO);
		}

		/**
		 * We parse a url for its file name
		 *
		 * @param url url that we wanna parse name from
		 * @return the file name if any else null
		 */
		private String parseFileNameFromUrl(String url) {
			String fileName = null;
			int lastSlash = url.lastIndexOf("/");

			// An empty or one-character URL yields null, and the caller then writes nothing
			// between the quotes, leaving "".
			if (url.length() > 1) {
				fileName = url.substring(lastSlash + 1, url.length());
			}
			return fileName;
		}

		private void closeSource() {
			try {
				sourceReader.close();
			} catch (IOException ex) {
				Logger.getLogger(VRMLParser.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		/**
		 * @param vrmlURL url to vrml raw data
		 */
		private void initTokenizer(final URL vrmlURL) {
			Reader urlReader = createVRMLURLReader(vrmlURL);
			if (urlReader == null) {
				return;
			}
			sourceReader = urlReader;
			tokenizer = new StreamTokenizer(urlReader);
			tokenizer.resetSyntax();
			// Every character is a word character except the ordinary ones listed below, so a word
			// runs until a space, tab, quote, '#', brace or bracket. The input is rebuilt from
			// these tokens with its spacing kept.
			tokenizer.wordChars(0, Integer.MAX_VALUE);
			tokenizer.ordinaryChar('#');
			tokenizer.ordinaryChar('\"');
			tokenizer.ordinaryChar(32);
			tokenizer.ordinaryChar(9);
			tokenizer.ordinaryChar('{');
			tokenizer.ordinaryChar('}');
			tokenizer.ordinaryChar('[');
			tokenizer.ordinaryChar(']');
			// A newline comes back as the '\n' token, while carriage returns are dropped as
			// whitespace, so CRLF input is written out with LF endings.
			tokenizer.eolIsSignificant(true);
			tokenizer.whitespaceChars(10, 10);
			tokenizer.whitespaceChars(13, 13);
			tokenizer.slashSlashComments(false);
			tokenizer.slashStarComments(false);
		}

		/**
		 * Sets the stream we want to return to an in-memory stream
		 *
		 * @param inputBuffer contains our stream content
		 */
		public void createInMemoryStream(final Writer inputBuffer) {
			// gzipped was set by checkInput when this stream was opened, so the result is
			// compressed only when the input was.
			if (gzipped) {
				vrmlStream = new ByteArrayInputStream(zip(inputBuffer.toString().getBytes()));
			} else {
				vrmlStream = new ByteArrayInputStream(inputBuffer.toString().getBytes());
			}
		}

		/**
		 * Sets the stream we want to return to a file stream
		 *
		 * @param inputFile contains our stream content
		 */
		public void createFileStream(File inputFile) {

			if (gzipped) {
				GZIPOutputStream gzipOS = null;
				FileChannel reader = null;
				WritableByteChannel writer = null;
				try {
					reader = new FileInputStream(inputFile).getChannel();
					File compressedFile = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + ".wrl");
					FileOutputStream outStream = new FileOutputStream(compressedFile);
					compressedFile.deleteOnExit();
					gzipOS = new GZIPOutputStream(outStream);

					// creates the writer channel (instead of read by byte)
					writer = Channels.newChannel(gzipOS);

					long bytesTransferedSoFar = 0;

					// As long as we dont send all transfered bytes we continue transfering
					while (bytesTransferedSoFar < reader.size()) {
						// transferTo may move fewer bytes than asked, so the loop continues from
						// the new position until the whole file is sent.
						bytesTransferedSoFar += reader.transferTo(bytesTransferedSoFar, reader.size(), writer);
					}
					gzipOS.flush();
					reader.close();
					writer.close();
					// The compressed file replaces the input only when compression completes.
					// Otherwise the uncompressed temporary file is returned.
					inputFile = compressedFile;
				} catch (IOException ex) {
					Logger.getLogger(VRMLParser.class.getName()).log(Level.SEVERE, null, ex);
				} finally {
					// closes everything for the finally
					if (gzipOS != null) {
						try {
							gzipOS.flush();
							gzipOS.close();
						} catch (IOException ex) {
							Logger.getLogger(VRMLParser.class.getName()).log(Level.SEVERE, null, ex);
						}
					}
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException ex) {
							Logger.getLogger(VRMLParser.class.getName()).log(Level.SEVERE, null, ex);
						}
					}
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException ex) {
							Logger.getLogger(VRMLParser.class.getName()).log(Level.SEVERE, null, ex);
						}
					}
				}
			}
			try {
				vrmlStream = new FileInputStream(inputFile);
			} catch (FileNotFoundException ex) {
				Logger.getLogger(VRMLParser.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	public VRMLParser() {
	}

	/**
	 * Reads and parses the specified file
	 *
	 * @param filename Name of the VRML file to read
	 * @return true if the file was read successfully, else false
	 */
	public boolean readAndParseVRML(String filename) {
		return readAndParseVRMLFromReader(createVRMLFileReader(filename));
	}

	/**
	 * Reads and parses the VRML file pointed to by the URL
	 *
	 * @param url URL to the file
	 * @return true if the input stream was read and parsed successful, else false
	 */
	public boolean readAndParseVRML(URL url) {
		return readAndParseVRMLFromReader(createVRMLURLReader(url));
	}

	/**
	 * Get all texture URLs found within the ImageTexture field.
	 *
	 * @return Array of all URLs found in the ImageTexture field.
	 */
	public String[] getTextureURLs() {
		return toArray(textureURLs);
	}

	/**
	 * Get all inline URLs found within the Inline field.
	 *
	 * @return Array of all URLs found in the Inline field.
	 */
	public String[] getInlineURLs() {
		return toArray(inlineURLs);
	}

	/**
	 * Get all movie texture URLs found within the MovieTexture field.
	 *
	 * @return Array of all URLs found in the MovieTexture field.
	 */
	public String[] getMovieTextureURLs() {
		return toArray(movieTextureURLs);
	}

	/**
	 * Get all audioclip URLs found within the AudioClip field.
	 *
	 * @return Array of all URLs found in the AudioClip field.
	 */
	public String[] getAudioClipURLs() {
		return toArray(audioClipURLs);
	}

	/**
	 * Get all extern proto URLs found within the EXTERNPROTO field.
	 *
	 * @return Array of all URLs found in the EXTERNPROTO field.
	 */
	public String[] getExternProtoURLs() {
		return toArray(externProtoURLs);
	}

	/**
	 * Replaces all absolute URLs inside the VRML-file with relative URLs. The new relative URLs will have the following form:
	 *
	 * <code>
	 * FIELD/FILENAME
	 * </code>
	 *
	 * FIELD is either 'textures', 'inlines', 'movietextures', 'audioclips' or 'externprotos' if the URL appears in the ImageTexture, Inline, MovieTexture, AudioClip or EXTERNPROTO field respectively.
	 *
	 * @param vrmlFilename Name of the VRML file.
	 * @return InputStream where all the absolute texture URLs have been replaced with new relative URL
	 */
	public InputStream updateVRML(String vrmlFilename) {
		// Missing files and null names give null instead of an exception.
		if (vrmlFilename == null) {
			return null;
		}
		File file = new File(vrmlFilename);
		if (file.exists()) {
			try {
				return updateVRML(file.toURI().toURL());
			} catch (MalformedURLException ex) {
				Logger.getLogger(VRMLParser.class.getName()).log(Level.SEVERE, null, ex);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Replaces all absolute URLs inside the VRML-file with relative URLs. The new relative URLs will have the following form:
	 *
	 * <code>
	 * FIELD/FILENAME
	 * </code>
	 *
	 * FIELD is either 'textures', 'inlines', 'movietextures', 'audioclips' or 'externprotos' if the URL appears in the ImageTexture, Inline, MovieTexture, AudioClip or EXTERNPROTO field respectively.
	 *
	 * @param vrmlURL URL to a VRML file.
	 * @return InputStream where all the absolute texture URLs have been replaced with new relative URL
	 */
	public InputStream updateVRML(URL vrmlURL) {
		if (vrmlURL == null)
			return null;

		// May be null when the temporary file or the source could not be opened.
		return new VRMLRelativeUrlsUpdater(vrmlURL).vrmlStream;
	}

	/**
	 * Reads a VRML file and returns it as a String
	 *
	 * @param vrmlFilename Name of the VRML file.
	 * @return Content of the VRML file.
	 */
	public String readVRML(String vrmlFilename) {
		if (vrmlFilename == null) {
			return null;
		}
		return readVrmlFromReader(createVRMLFileReader(vrmlFilename));
	}

	/**
	 * Any failure to open the URL is reported and turned into a null reader.
	 */
	private Reader createVRMLURLReader(URL url) {
		if (url == null) {
			return null;
		}

		try {
			return checkInput(url.openStream());
		} catch (Exception e) {
			System.err.println("MBT: VRMLParser: createVRMLFileReader(): Error reading VRML file");
			System.err.println(e.toString());
			return null;
		}
	}

	/**
	 * Returns false only when no reader could be opened, that is, a missing or unreadable source
	 * or an empty stream. Errors during the scan still give true.
	 */
	private boolean readAndParseVRMLFromReader(Reader reader) {
		if (reader == null) {
			return false;
		}

		BufferedReader in = new BufferedReader(reader);
		parseVRML(in);

		try {
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return true;
	}

	private String[] toArray(ArrayList<String> list) {
		// The array is a copy, so callers cannot change the parser's lists through it.
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Zips the input byte buffer with GZip
	 *
	 * @param b Bytes to zip
	 * @return Zipped byte array
	 */
	private byte[] zip(byte[] b) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			gos.write(b, 0, b.length);
			gos.flush();
			gos.close();
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Checks if the data pointed to by the stream contains GZipped data by looking at the first bytes of the header. These are expected to start with {31, -117} or {37, -43} if the file is gzipped.
	 *
	 * @param in Input stream to check.
	 * @return Reader opened towards the input stream or towards a new GZipInputStream, dependent on whether the input stream points to GZip data.
	 */
	private Reader checkInput(InputStream in) {
		// mark/reset is needed to put the header bytes back, so streams without mark support are
		// wrapped.
		if (!in.markSupported()) {
			in = new BufferedInputStream(in);
		}

		byte head[] = new byte[20];
		try {
			in.mark(head.length);
			// One read may return fewer than 20 bytes. Only an empty stream aborts and gives a
			// null reader.
			if (in.read(head, 0, head.length) == -1) {
				System.err.println("VRMLParser: checkInput() Failed to read data stream");
				return null;
			}
			in.reset();
			// 0x1f 0x8b is the gzip magic number and 0x08 the deflate method. The third test also
			// covers every case of the second.
			if ((head[0] == 0x25 && head[1] == 0xd5 && head[2] == 0x08 && head[3] == 0x08) ||
					(head[0] == 0x1f && head[1] == (byte) 0x8b && head[2] == 0x08 && head[3] == 0x08) ||
					(head[0] == 0x1f && head[1] == (byte) 0x8b && head[2] == 0x08)) {
				in = new GZIPInputStream(in);
				gzipped = true;
			} else {
				gzipped = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		Reader reader;
		try {
			reader = new InputStreamReader(in, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Falls back to the platform default charset.
			reader = new InputStreamReader(in);
		}

		return reader;
	}

	private void parseVRML(Reader reader) {
		new VrmlUrlsFinder(reader);
	}

	private Reader createVRMLFileReader(String filename) {
		if (filename == null) {
			return null;
		}

		try {
			FileInputStream inputStream = new FileInputStream(filename);
			return checkInput(inputStream);
		} catch (FileNotFoundException e) {
			System.err.println("MBT: VRMLParser: createVRMLFileReader(): Error reading VRML file");
			System.err.println(e.toString());
			return null;
		}
	}

	private static String readVrmlFromReader(Reader reader) {
		if (reader == null) {
			return null;
		}

		System.gc();

		// Starts with room for 131072 characters (128 KiB) to avoid early regrowth on large files.
		StringBuilder filestringbuf = new StringBuilder(131072);

		BufferedReader in = new BufferedReader(reader);

		try {
			String line;
			while ((line = in.readLine()) != null) {
				// Every line, including the last, ends with "\n" whatever the file used.
				filestringbuf.append(line).append("\n");
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return filestringbuf.toString();
	}
}
