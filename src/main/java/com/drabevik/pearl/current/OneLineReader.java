/*
 * Parses the first line of a file as a Long, optionally dividing it by 1000 with integer division,
 * so 1234567 becomes 1234. Returns null for an empty file, a non-numeric line or a read error.
 */
package com.drabevik.pearl.current;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

class OneLineReader{
	
	public static Long getValue(final File f, final boolean divideByThousand){
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		Long current = null;
		
		try{
			fis = new FileInputStream(f);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			
			String line = br.readLine();
			
			// An empty file gives a null line, so null is returned.
			if (line != null){
				try{
					current = Long.parseLong(line);
				}catch (NumberFormatException e) {
					
				}
				if (divideByThousand && current != null){
					current /= 1000;
				}
			}
			
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			// Closes the readers in the reverse order from how they were opened.
			if (br != null){
				try{
					br.close();
				}catch (Exception e2){
					
				}
			}
			if (isr != null){
				try{
					isr.close();
				}catch (Exception e2){
					
				}
			}
			if (fis != null){
				try{
					fis.close();
				}catch (Exception e2){
					
				}
			}
		}
		
		return current;
	}
	
}
