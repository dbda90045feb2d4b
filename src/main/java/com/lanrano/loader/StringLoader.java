/*
 * Reads the whole response as text in the platform default charset, joining lines without their
 * line breaks; getData stays null until reading completes, and it stays null if release interrupts
 * the read.
 */
package com.lanrano.loader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringLoader extends DataLoader{
	
	public StringLoader(DataCallback cb, String url){
		super(cb);
		startLoading(url);
	}

	
	public String getData(){
		return data;
	}


	@Override
	protected void handleStream(InputStream in) throws Exception{
		StringBuilder result = new StringBuilder();
		String line;
		BufferedReader rd = new BufferedReader(new InputStreamReader(in));
		
		while((line = rd.readLine()) != null){
			if(!keepLoading) return;
			result.append(line);
		}
		
		data = result.toString();
	}
	

	
	private String data;
		
}
