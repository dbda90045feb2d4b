/*
 * Scans a text file line by line for a "term2: value" or "term1: value" entry and returns the
 * number as a Long. A term1 value is returned negated. Null comes back if nothing parses or the
 * file cannot be read.
 */
package com.drabevik.pearl.current;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

class BattAttrTextReader{
	
	public static Long getValue(final File f, final String term1, final String term2){
		FileReader fr = null;
		BufferedReader br = null;
		Long current = null;
		
		try{
			fr = new FileReader(f);
			br = new BufferedReader(fr);
			
			String line;
			String sub;
			int term1PrefixLength = -1;
			int term2PrefixLength = -1;
			
			line = br.readLine();
			
			sub = term1+": ";
			term1PrefixLength = sub.length();
			
			sub = term2+": ";
			term2PrefixLength = sub.length();
			
			while(line != null){
				// Term2 is checked before term1 on each line. A zero or unparsable term2 value
				// keeps the scan going, but a zero stays in current. Example: "t2: 0" then "t1:
				// 450" gives -450.
				if (line.contains(term2)){
					int pos0 = line.indexOf(term2+": ");
					String value = line.substring(pos0 + term2PrefixLength);
					
					try{
						current = Long.parseLong(value);
						if (current != 0){
							break;
						}
					}catch (NumberFormatException e) {
						
					}
				}
				
				if (line.contains(term1)){
					int pos0 = line.indexOf(term1+": ");
					String value = line.substring(pos0 + term1PrefixLength);
					
					// values found under term1 are reported as negative
					current = Math.abs(Long.parseLong(value));
					current *= -1;
					
					break;
				}
				
				line = br.readLine();
			}
			
		}catch (Exception e){
			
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
