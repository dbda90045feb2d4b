/*
 * Downloads images and decodes them with density scaling. With a positive length size, the stream
 * is a sequence of frames, each a big-endian length of that many bytes followed by that many
 * encoded image bytes; otherwise the whole stream is a single image. Decoded images collect in a
 * list that getData returns, which stays null if nothing was decoded.
 */
package com.lanrano.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BitmapLoader extends DataLoader{

	
	/**
	 * The density fields are set by reflection and left unset if they are missing; they must be in
	 * opts before startLoading launches the thread that decodes with them.
	 */
	public BitmapLoader(DataCallback cb, String url, int len, int densityDpi, int targetDensityDpi){
		super(cb);
		
		bytesLen = len;
		opts = new BitmapFactory.Options();
		
		try{
			Class<?> cls = BitmapFactory.Options.class;
			Field f;
			f = cls.getField("inScreenDensity");
			f.setInt(opts, densityDpi);
			f = cls.getField("inTargetDensity");
			f.setInt(opts, targetDensityDpi);
			f = cls.getField("inScaled");
			f.setBoolean(opts, true);
		}catch(Exception e){
			// ignore
		}
		
		startLoading(url);
	}

	
	public ArrayList<BitmapData> getData(){
		return data;
	}

	
	@Override
	protected void handleStream(InputStream in) throws Exception{
		if(bytesLen > 0){
			byte[] lenBuf = new byte[bytesLen];
			
			while(true){
				int readB = in.read(lenBuf, 0, bytesLen);
				// A read that returns nothing at a frame boundary ends the stream normally; a
				// release also stops the loop here.
				if(readB <= 0 || !keepLoading) return;
				readB = readFully(in, lenBuf, readB);
				if(readB < bytesLen) throw new Exception("Expected "+bytesLen+" bytes. Got less");
				
				int len = 0;
				// The length is big-endian: with a 2-byte prefix, bytes 0x01 0x2C give 256 + 44 =
				// 300.
				for(int x=0; x<bytesLen; x++){
					if(x > 0) len <<= 8;
					len |= 0xff & lenBuf[x];
				}
				
				if(len <= 0) throw new Exception("Image len is wrong: "+len);
				
				byte[] imgBytes = new byte[len];
				readB = readFully(in, imgBytes, 0);
				if(readB < len) throw new Exception("Insufficient bytes. Required: "+len+", read: "+readB);
				if(!keepLoading) return;
				
				Bitmap result = BitmapFactory.decodeByteArray(imgBytes, 0, len, opts);
				if(result == null) throw new Exception("Could not decode image");
				
				initData();
				// The frame's byte length is stored so that callers can match images to expected
				// sizes; unframed images get 0.
				data.add(new BitmapData(result, len));
			}
		}else{
			Bitmap result = BitmapFactory.decodeStream(in, null, opts);
			if(result == null) throw new Exception("Could not decode bitmap");
			
			initData();
			data.add(new BitmapData(result, 0));
		}
	}
	
	/**
	 * A frame may arrive over several reads: reads on from off until buf is full or the stream
	 * ends, and returns the bytes in buf.
	 */
	private static int readFully(InputStream in, byte[] buf, int off) throws Exception{
		int r;
		while(off < buf.length && (r = in.read(buf, off, buf.length - off)) > 0) off += r;
		return off;
	}
	
	private void initData(){
		if(data == null) data = new ArrayList<BitmapData>();
	}
	

	
	private ArrayList<BitmapData> data;
	private final int bytesLen;
	BitmapFactory.Options opts;
	
}
