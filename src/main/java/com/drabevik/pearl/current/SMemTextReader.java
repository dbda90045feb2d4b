/*
 * Reads a fixed sysfs file and finds the first line containing "I_MBAT". It parses the text after
 * "I_MBAT: " as a Long. Returns null when the file cannot be read, no such line exists or the
 * value is not numeric.
 */
package com.drabevik.pearl.current;

import java.io.BufferedReader;
import java.io.FileReader;

class SMemTextReader{
	
	private static final String FILE_PATH = "/sys/class/power_supply/battery/smem_text";
	
	public static Long getValue(){
		FileReader fr = null;
		BufferedReader br = null;
		Long current = null;
		
		try{
			fr = new FileReader(FILE_PATH);
			br = new BufferedReader(fr);
			
			String line;
			String sub;
			int pos0 = -1;
			boolean found = false;
			
			line = br.readLine();
			
			while(line != null){
				if (line.contains("I_MBAT")){
					sub = "I_MBAT: ";
					pos0 = line.indexOf(sub);
					found = true;
					// Stops at the first match, so line still holds the matching text for the
					// parse below.
					break;
				}
				line = br.readLine();
			}
			
			if (found){
				line = line.substring(pos0 + 8);// "I_MBAT: ".length
				try{
					// Example: "I_MBAT: -312" parses to -312, and the sign is kept, unlike in
					// BattAttrTextReader.
					current = Long.parseLong(line);
				}catch (NumberFormatException e) {
					
				}
			}
			
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (br != null){
				try{
					br.close();
				}catch (Exception e2){
					
				}
			}
			if (fr != null){
				try{
					fr.close();
				}catch (Exception e2){
					
				}
			}
		}
		
		return current;
	}
	
}
