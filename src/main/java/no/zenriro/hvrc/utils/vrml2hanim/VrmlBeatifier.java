package no.zenriro.hvrc.utils.vrml2hanim;

import java.util.StringTokenizer;

public class VrmlBeatifier {
	
	/**
	 * Each opening bracket ends a line and indents what follows by 3 more spaces; each closing
	 * bracket goes on its own line, 3 spaces less.
	 */
	public static String beautify( String str ) {
		
		
		StringBuffer sb = new StringBuffer(str.length() + 100);
		
		// Current indentation in number of spaces
		int lvl = 0;
		
		// Read from source string line-wise
		StringTokenizer tk = new StringTokenizer(str, "\n");
		
		// Go through lines
		while( tk.hasMoreTokens() ) {
			String line = tk.nextToken();
			
			// The level is carried from line to line, so nesting continues across input lines.
			lvl = beautifyLine(line, sb, lvl);
		}
		
		return sb.toString();
	}
	
	/**
	 * Write the line to the given buffer, one line per bracket
	 * 
	 * @param line the line to write
	 * @param sb the buffer to write to
	 * @param lvl indentation level in number of spaces
	 * @return the indentation level after the line
	 */
	private static int beautifyLine( String line, StringBuffer sb, int lvl ) {
		
		// Current indentation
		int indent = lvl;
		
		// Remove leading and trailing spaces
		line = line.trim();
		
		// Start { or [
		// End } or ]		
		int startIdx = Vrml2HAnim.indexOf( line, 0, "{", "[" );
		int endIdx = Vrml2HAnim.indexOf( line, 0, "}", "]" );
	
		// Neither [ nor ] nor { nor } found
		if( startIdx == -1 && endIdx == -1 ) {
			if( !line.equals("") ) sb.append(getIndent(indent) + line + "\n");
		// First occurance is [ or { 
		} else if( (startIdx < endIdx && startIdx != -1) || endIdx == -1 ) {
			sb.append(getIndent(indent) + line.substring(0, startIdx+1) + "\n");
			// The recursion handles the rest of the line, one call per bracket. For example, "a {
			// b }" gives "a {", then "   b", then "}".
			lvl = beautifyLine( line.substring(startIdx+1), sb, indent + 3 );
		// First occurance is ] or }
		} else {
			String left = line.substring(0, endIdx);
			String endP = line.substring(endIdx, endIdx+1);
			String right = line.substring(endIdx+1);
			
			if( !left.equals("") ) sb.append(getIndent(indent) + left + "\n");
			// More closing than opening brackets make the level negative, and getIndent then
			// throws NegativeArraySizeException.
			sb.append(getIndent(indent-3) + endP + "\n");
			lvl = beautifyLine( right, sb, indent-3 );			
		}
				
		return lvl;
	}
	
	
	private static String getIndent( int lvl ) {
		
		char[] indent = new char[lvl];
		for( int i = 0; i < indent.length; ++i ) {
			indent[i] = ' ';
		}
		
		return new String(indent);
	}
	
	
	/**
	 * Put each field of a TimeSensor node on its own line.
	 * Expects every field to be one name followed by one value.
	 * 
	 * @param timeSensor the TimeSensor node, may be null
	 * @return the reformatted node or null if none was given
	 */
	public static String beatifyTimeSensorNode( String timeSensor ) {
		
		if( timeSensor == null ) return null;		
    
		StringBuffer sb = new StringBuffer();
		
		
		// "DEF name TimeSensor {"
		int startBracket = timeSensor.indexOf("{");
		// Without a '{', startBracket is -1, so nothing is copied here and the whole string is
		// tokenized.
		sb.append(timeSensor.substring(0,startBracket+1));
		
		StringTokenizer tk0 = new StringTokenizer(timeSensor.substring(startBracket+1));
		while( tk0.hasMoreTokens() ) {
			
			// First parameter of line
			String parameter = tk0.nextToken();
			
			// Check if end is reached
			if( parameter.equals("}") ) break;
			
			sb.append(parameter);
			
			// Consume value
			if( tk0.hasMoreTokens() ) sb.append(" "+tk0.nextToken()+"\n");			
		}
		
		// The closing brace is always added, even when the input had none.
		sb.append("}");
		
		
		return sb.toString();
	}
}
