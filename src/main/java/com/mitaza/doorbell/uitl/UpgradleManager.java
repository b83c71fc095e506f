/*
 * Drives a firmware upgrade through UpgradeFile's static calls. The constructor initialises
 * UpgradeFile with the context. connect opens a session on fixed port 5000. SendFromAssets streams
 * a bundled asset in three stages: a first pack with the name and size, data packs, then a last
 * pack. isStartUpgradle is a public static flag that this class never changes.
 */
package com.mitaza.doorbell.uitl;

import android.content.Context;

import com.mitaza.doorbell.Upgrade.UpgradeFile;

import java.io.IOException;
import java.io.InputStream;

public class UpgradleManager {
	private Context mCxt;
	private final static int PORT = 5000;
	public static final String fileName="fx_kn_3.2.79.139.uot";
	public static final String VERSION="3.2.79.139";
	public static boolean isStartUpgradle = false;
	
	
	public UpgradleManager(Context cxt){
		this.mCxt = cxt;
		UpgradeFile.Init(mCxt);
	}
	
	public void connect(String ip,String user,String pwd){
		UpgradeFile.Connect( ip,  PORT,  user,  pwd);
	}
	
	public void disconnect(){
		UpgradeFile.DisConnect();
		
	}
	
	public void release(){
		UpgradeFile.Release();
	}
	
	public  void SendFromAssets(String fileName){
		
		InputStream in = null;
		try{
			
			in = mCxt.getResources().getAssets().open(fileName);


			// The size announced up front comes from available() on the freshly opened stream.
			UpgradeFile.SendFirstPack(fileName,in.available());

			byte[] buffer = new byte[1024];
			int byteCount=0;
			

			while((byteCount = in.read(buffer)) != -1){
				// Passing byteCount keeps a short final read exact; a 2500-byte asset goes out as
				// 1024, 1024, then 452 bytes.
				UpgradeFile.SendDataPack(buffer,byteCount);
				
				
			}
			UpgradeFile.SendLastPack();
		}catch(Exception e){
			// Any failure, including a missing asset, is only printed, and SendLastPack is
			// skipped, so the caller gets no error signal.
			e.printStackTrace();
		}finally{
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		
	}
}
