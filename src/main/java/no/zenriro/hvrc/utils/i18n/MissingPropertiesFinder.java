/*
 * Reports, for each default .properties file under a folder tree, the keys that have no entry in
 * its _ru or _ru_RU variants, printing each missing key with its default value. diffFolder
 * recurses into directories and passes each base file with both sibling variants to diff, which
 * loads them with load and removes every key found in the merged variants. The static counters add
 * up over all diff calls, so main prints the totals only after the whole walk.
 */
package no.zenriro.hvrc.utils.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import no.zenriro.hvrc.utils.file.FileUtils;

public class MissingPropertiesFinder {
	static int totalKeyCnt = 0;
	static int missingCnt = 0;
	public static void main(String[] args) {
		
		File enFile = new File("C:\\Users\\exampleuser\\Documents\\vrdev\\trainingeditor\\i18n\\no");
		diffFolder(enFile);
		System.out.println(missingCnt + " / " + totalKeyCnt + " missing");
	}
	
	public static void diffFolder(File f){
		// listFiles returns null when f is not a readable directory, so the folder passed in must
		// be one.
		for(File file : f.listFiles()){
			if(file.isDirectory()){
				diffFolder(file);
			}
			else{
				//Only diff default files, like *.properties:
				if(!file.getName().contains("_") && "properties".equalsIgnoreCase(FileUtils.getExtension(file))){
					File fi1 = new File(FileUtils.removeExt(file.getPath()) + "_ru.properties");
					File fi2 = new File(FileUtils.removeExt(file.getPath()) + "_ru_RU.properties");
					diff(file, fi1, fi2);
				}
			}
		}
	}
	
	private static void diff(File enFile, File... otherFiles){
		Properties  enProps = load(enFile);
		Properties  otherProps = new Properties ();
		for(File f : otherFiles){
			otherProps.putAll(load(f));
		}
		
		Set keys = new HashSet();
		keys.addAll(enProps.keySet());
		for(Object key : otherProps.keySet()){
			keys.remove(key);
		}
		keys.removeAll(otherProps.keySet());
		List rest = new ArrayList(keys);
		Collections.sort(rest);
		if(!rest.isEmpty()){
			System.out.println("\n# Missing in " + enFile + ":");
		}
		for(Object key : rest){
			System.out.println(key + "=" + enProps.getProperty((String)key));
		}
		totalKeyCnt += enProps.size();
		missingCnt += keys.size();
	}
	
	private static Properties load(File file){
		try(FileInputStream in = new FileInputStream(file)){
			Properties p = new Properties();
			p.load(in);
			return p;
		}catch(Exception e){
			// A missing variant file also lands here and counts as having no keys, so every base
			// key is then reported.
			return new Properties();
		}
	}
}
