package no.zenriro.hvrc.utils.vrmlloader;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads input from a Reader, and converts it into white space and tokens.
 * The nextToken method normally reads the next token into the token
 * buffer.  White space read before the token is accumulated in a separate
 * buffer. The token is available either in the token buffer
 * (see the getToken method), or as white space if it was found to be a
 * comment.
 */
public class VrmlTokenizer {
    /**
     * Token types are negative so they never collide with a one-character token, whose ttype is
     * the character value itself (0 or above).
     */
    public static final int TT_EOF = -1;
    public static final int TT_NUMBER = -2;
    public static final int TT_WORD = -3;
    public static final int TT_NOTHING = -4;
    public static final int TT_STRING = -5;

    private Reader in;
    private StringBuffer whiteSpace = new StringBuffer();
    private StringBuffer token = new StringBuffer();
    /**
     * Holds characters read ahead and pushed back. Three slots cover the largest pushback, a
     * dropped exponent such as "e+x" after "2e+x".
     */
    private int[] lookaheadBuffer = new int[3];
    private int lookaheadUsed = 0;
    private int lookaheadIx = 0;
    private boolean pushedBack = false;

    /**
     * One of TT_EOF/TT_WORD/TT_STRING/TT_NUMBER/additional token numbers.
     * The value can also be any single character if the
     * token is an ordinary character.
     */
    public int ttype = TT_NOTHING;

    /**
     * Constructs a new Tokenizer.
     *
     * <ul>
     *     <li>Words start with a character that is neither a digit, a sign
     *     nor a delimiter, followed by any number of word characters.
     *     <li>Numbers are kept as text; they may have a leading sign,
     *     a decimal point and an exponent, or be hexadecimal with a 0x prefix.
     *     <li>Strings start and end with a single or double quote,
     *     and do not have to end on the same line. The quote
     *     character itself can be embedded in the string by preceeding
     *     it with a backslash. The backslash itself is also embedded
     *     by preceeding it (another) backslash.
     * </ul>
     *
     * @param in the reader wrapping the input stream.
     */

    public VrmlTokenizer(Reader in) {
        this.in = in;
    }

    public void close() throws IOException {
        in.close();
    }

    /**
     * Returns pushed-back characters first. A negative end-of-input value stays in the buffer
     * without advancing, so every later call returns it again. After a non-negative result, slot
     * lookaheadIx - 1 holds that character, so callers unread it with lookaheadIx--, but only when
     * it was not negative.
     */
    private int readChar() throws IOException {
        if (lookaheadIx < lookaheadUsed) {
            /* The buffer contains at least one character
                 */
            int c = lookaheadBuffer[lookaheadIx];
            if (c >= 0)
                lookaheadIx++;
            return c;
        } else {
            /* The buffer is empty - read a new character
                 */
            lookaheadUsed = lookaheadIx = 1;
            lookaheadBuffer[0] = in.read();
            if (lookaheadBuffer[0] < 0)
                lookaheadIx = 0;
            return lookaheadBuffer[0];
        }
    }

    /**
     * Appends the '#' and the rest of the line, including one line-end character; for CR LF the LF
     * is then read as ordinary white space.
     */
    private void readComment(int c) throws IOException {
        whiteSpace.append((char) c);
        for (c = readChar(); c >= 0 && c != '\n' && c != '\r'; c = readChar())
            whiteSpace.append((char) c);
        if (c >= 0)
            whiteSpace.append((char) c);
    }

    /**
     * Every character at or below a space counts as white space, control characters included. The
     * first character of the next token is pushed back, not consumed.
     */
    private void readWhiteSpace() throws IOException {
        int c;
        for (c = readChar();
             c >= 0 && (c <= ' ' || c == '#');
             c = readChar())
            if (c == '#')
                readComment(c);
            else
                whiteSpace.append((char) c);
        if (c >= 0)
            lookaheadIx--;
    }

    /**
     * The negative end-of-input value is never a word character, so word loops stop at end of
     * input.
     */
    private boolean isWordChar(int c) {
        if (c <= ' ')
            return false;
        switch (c) {
            case '{':
            case '}':
            case '[':
            case ']':
            case ',':
            case '.':
            case '\'':
            case '"':
            case '#':
            case 127:
            case '\\':
                return false;
        }
        return true;
    }

    private boolean isWordStartChar(int c) {
        if (c >= '0' && c <= '9')
            return false;
        if (c == '-' || c == '+')
            return false;
        return isWordChar(c);
    }

    /**
     * The token keeps both quotes and every backslash exactly as written; escapes are not decoded.
     * At end of input the string ends without its closing quote.
     */
    private void readString(int quote) throws IOException {
        ttype = TT_STRING;
        token.append((char) quote);
        int c;
        for (c = readChar(); c >= 0 && c != quote; c = readChar()) {
            token.append((char) c);
            if (c == '\\') {
                c = readChar();
                token.append((char) c);
            }
        }
        if (c == quote)
            token.append((char) c);
    }

    /**
     * Keeps the number as text in the token. Characters that turn out not to belong are pushed
     * back by rewriting the lookahead buffer from slot 0.
     */
    private void readNumber(int c) throws IOException {
        if (c == '-' || c == '+') {
            token.append((char) c);
            c = readChar();
        }

        /* Whole number, or simple floating point number
             */
        boolean seenDot = false;
        if (c == '.') {
            token.append((char) c);
            seenDot = true;
            c = readChar();
        }

        if (c >= '0' && c <= '9') {
            /* Really a number
                 */
            ttype = TT_NUMBER;
            token.append((char) c);
            int c0 = c;
            c = readChar();

            // Only "0x" or "0X" without an earlier dot starts a hex number. If no hex digit
            // follows, the token is just "0" and the "x" and the next character are read again.
            if (c0 == '0' && (c == 'x' || c == 'X') && !seenDot) {
                /* This is a hex number
                 */
                c0 = c;
                c = readChar();
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
                    token.append((char) c0);
                    while ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
                        token.append((char) c);
                        c = readChar();
                    }
                    if (c >= 0)
                        lookaheadIx--;
                } else {
                    lookaheadBuffer[0] = c0;
                    lookaheadBuffer[1] = c;
                    lookaheadIx = 0;
                    lookaheadUsed = 2;
                    return;
                }

            } else {
                /* Basic decimal number
                 */
                for (; c >= '0' && c <= '9'; c = readChar())
                    token.append((char) c);
                if (c == '.' && !seenDot) {
                    seenDot = true;
                    token.append((char) c);
                    c = readChar();
                }
                for (; c >= '0' && c <= '9'; c = readChar())
                    token.append((char) c);

                // An exponent needs at least one digit. Otherwise the 'e' and any sign are cut
                // from the token and pushed back with the next character, so "2e+x" gives the
                // number "2" and then re-reads "e+x".
                if (c == 'e' || c == 'E') {
                    c0 = c;
                    token.append((char) c);
                    c = readChar();
                    // Zero means no sign was read; a sign character is always positive.
                    int lastConsumed = 0;
                    if (c == '-' || c == '+') {
                        lastConsumed = c;
                        token.append((char) c);
                        c = readChar();
                    }
                    if (c >= '0' && c <= '9') {
                        for (; c >= '0' && c <= '9'; c = readChar())
                            token.append((char) c);
                        if (c >= 0)
                            lookaheadIx--;
                    } else {
                        lookaheadBuffer[0] = c0;
                        if (lastConsumed > 0) {
                            lookaheadBuffer[1] = lastConsumed;
                            lookaheadBuffer[2] = c;
                            lookaheadIx = 0;
                            lookaheadUsed = 3;
                            token.setLength(token.length() - 2);
                        } else {
                            lookaheadBuffer[1] = c;
                            lookaheadIx = 0;
                            lookaheadUsed = 2;
                            token.setLength(token.length() - 1);
                        }
                    }
                } else if (c >= 0)
                    lookaheadIx--;
            }

        } else {
            /* The number was a false start. We may have read a . or a sign character.
                 * Push it back and return the first character as the token
                 */
            for (int i = 1; i < token.length(); i++)
                lookaheadBuffer[i - 1] = token.charAt(i);
            // Example: "-.x" leaves the token "-", pushes back ".x" and returns '-' as a
            // one-character token; a lone "." pushes back only the following character.
            lookaheadBuffer[token.length() - 1] = c;
            lookaheadUsed = token.length();
            lookaheadIx = 0;
            token.setLength(1);
            ttype = token.charAt(0);
        }
    }

    /**
     * Parses the Reader and returns the next token.
     *
     * @return a TT_xxxx constant, or the character value of the next token.
     */
    public int nextToken() throws IOException {
        // A pushed-back token is returned again with its token and white space buffers unchanged.
        if (pushedBack) {
            pushedBack = false;
            return ttype;
        }

        whiteSpace.setLength(0);
        token.setLength(0);
        readWhiteSpace();
        int c = readChar();
        // End of input is reported as TT_EOF; white space read just before it is still available.
        if (c < 0)
            ttype = TT_EOF;
        else {
            /* Encountered first character of a token
                 */
            if (c == '"' || c == '\'')
                readString(c);
            else if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.') {
                /* Could be a number
                     */
                readNumber(c);

            } else if (isWordStartChar(c)) {
                /* Start of a word
                     */
                ttype = TT_WORD;
                token.append((char) c);
                for (c = readChar(); isWordChar(c); c = readChar())
                    token.append((char) c);
                // Unreads the character that ended the word.
                if (c >= 0)
                    lookaheadIx--;

            } else {
                /* We have probably found a delimiter, so cancel this search
                 */
                token.append((char) c);
                // Any other character, such as '{' or ',', is returned as its own value.
                ttype = c;
            }
        }
        return ttype;
    }

    /**
     * Pushes back the current token so that it be returned by the
     * nextToken method. You can only move one token back in the stream,
     * and this can only be done once.
     */
    public void pushBack() {
        // Delayed until next call to nextToken
        if (ttype != TT_NOTHING)
            pushedBack = true;
    }

    /**
     * Returns the string token which the tokenizer last encountered.
     * This is only set if the tokenizer found a word or string, if it
     * found a number, or a delimiter (e.g. '{'). Use getWhiteSpace to
     * retrieve the white space or a comment, if this was the case.
     *
     * @return the current token in the buffer.
     */
    public String getToken() {
        return token.toString();
    }

    /**
     * Returns white space which the tokenizer last encountered.
     * Comments are also treated as white space and are embedded in it.
     */
    public String getWhiteSpace() {
        return whiteSpace.toString();
    }


    /**
     * Returns true if both the token type and the token equals the argument.
     */
    public boolean isWord(String word) {
        return ttype == TT_WORD && getToken().equals(word);
    }

    /**
     * Returns true if the token type is TT_WORD.
     */
    public boolean isWord() {
        return ttype == TT_WORD;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. Example: a"b becomes "a\"b".
     */
    public static String quoteString(String s) {
        return '"'+s.replace("\\","\\\\").replace("\"","\\\"")+'"';
    }

    /**
     * Strips at most one double quote from each end; single-quoted tokens from readString keep
     * their quotes.
     */
    public static String unquoteString(String s) {
        return s.replaceFirst("^\"","").replaceFirst("\"$","").replace("\\\\","\\").replace("\\\"","\"");
    }
}
