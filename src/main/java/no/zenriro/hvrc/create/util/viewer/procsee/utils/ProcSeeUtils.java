package no.zenriro.hvrc.create.util.viewer.procsee.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDPicture;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDShape;
import no.zenriro.hvrc.utils.util.MathUtils;

/**
 * Parses line-based text: a picture name line, then shape lines of six whitespace-separated
 * fields, with a blank line closing a picture.
 */
public class ProcSeeUtils {

	/**
	 * Parse return data from ProcSee in the format specified by the getDataForOnePicture() Freescript function
	 * @param data Raw text containing pictures and shapes
	 * @return List of parsed LSDPictures
	 */
	public static List<LSDPicture> parsePictureShapeData(String data) {
		List<LSDPicture> pictures = new ArrayList<LSDPicture>();

		// Trailing empty lines are dropped by split, so the last shape line closes the final
		// picture.
		String[] tokens = data.split("\n");
		
		Stack<String> pictureNames = new Stack<String>();
		Stack<LSDShape> shapes = new Stack<LSDShape>();
		
		for (int i = 0; i < tokens.length; i++) {
			String s = tokens[i];
			String[] singleTokens = s.split("\\s");
			
			// Lines with any other field count are ignored. A bad number throws
			// NumberFormatException to the caller.
			if (singleTokens.length == 1 && !s.isEmpty()) {
				// PICTURE NAME
				pictureNames.push(singleTokens[0]);
			}
			else if (singleTokens.length == 6) {
				// SHAPE
				LSDShape shape = new LSDShape(singleTokens[0], 
						Math.max(Float.parseFloat(singleTokens[1]), 0),
						MathUtils.clamp(Float.parseFloat(singleTokens[2]), 0, 1), 
						MathUtils.clamp(Float.parseFloat(singleTokens[3]), 0, 1), 
						MathUtils.clamp(Float.parseFloat(singleTokens[4]), 0, 1), 
						MathUtils.clamp(Float.parseFloat(singleTokens[5]), 0, 1), 
						"");
				shapes.push(shape);
			}
			
			// A blank line with no pending name leaves the collected shapes in place for the next
			// picture.
			if ((i + 1 == tokens.length || s.isEmpty()) && !pictureNames.empty()) {
				// PICTURE CREATED
				// new picture when next line is empty or at the end of overall data
				List<LSDShape> pictureShapes = new ArrayList<LSDShape>();
				// Popping reverses the shapes, so s2 comes before s1.
				while (!shapes.empty()) {
					pictureShapes.add(shapes.pop());
				}
				LSDPicture pic = new LSDPicture("", pictureNames.pop());
				pic.setShapes(pictureShapes);
				pictures.add(pic);
			}
		}
		
		return pictures;
	}
	
	public static void main(String[] args) {
		// "\s" also matches the tab, so the s1 line still splits into six fields. Names keep their
		// quotes.
		String data = "\"Pict1\"\n" + "\"s1\" 0.02 0.1\t0.1 0.3 0.4\n" + "\"s2\" 0.015 0.53 0.2 0.8 0.73\n" + "\n" + "\"Pict2\"\n" + "\"s1\" 0.012 0.13 0.15 0.35 0.7\n";
		List<LSDPicture> pictures = parsePictureShapeData(data);
		System.out.println("data:");
		for (LSDPicture p : pictures) {
			System.out.println(p);
		}
	}
	
}
