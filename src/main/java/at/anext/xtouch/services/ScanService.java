/*
 * Answers UDP discovery probes: a thread started in onCreate listens on port 1401 and, for each
 * datagram whose text contains FINDXTOUCH, replies to the sender's address and port with XTOUCH_
 * followed by the device's ANDROID_ID. The isActive flag and the socket are shared with onDestroy,
 * which clears the flag and closes the socket to end the loop.
 */
package at.anext.xtouch.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import at.anext.xtouch.XLog;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ScanService extends Service {

	private volatile boolean isActive;

	private volatile DatagramSocket serverSocket;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	    XLog.info("ScanService.onCreate()");
		super.onCreate();

		this.isActive = true;

		Runnable r = new Runnable() {
			
			public void run() {
				runUdpClient();				
			}
		};

		new Thread(r).start();		
	}

	@Override
	public void onDestroy() {
		XLog.info("ScanService.onDestroy()");
		this.isActive = false;
		if (this.serverSocket != null) {
			// Closing the socket also makes a blocked receive fail, so the listener thread leaves
			// its loop through the outer catch without waiting for the timeout.
			this.serverSocket.close();
		}
		super.onDestroy();
	}

	private void runUdpClient() {
		try {
			int serverPort = 1401;

			this.serverSocket = new DatagramSocket(serverPort);
			// The 2-second timeout makes receive return regularly through InterruptedIOException,
			// so the loop can notice isActive turning false.
			serverSocket.setSoTimeout(2000);

			byte[] receiveData = new byte[1024];
			while (isActive) {
				try {
					DatagramPacket receivePacket = new DatagramPacket(
							receiveData, receiveData.length);

					// receive
					serverSocket.receive(receivePacket);

					String sentence = new String(receivePacket.getData(), 0, receivePacket.getLength());
					XLog.info("RECEIVED: " + sentence.trim());

					if (sentence.contains("FINDXTOUCH")) {
						InetAddress IPAddress = receivePacket.getAddress();

						int port = receivePacket.getPort();

						String androidId = Settings.Secure.getString(
								ScanService.this.getContentResolver(),
								Settings.Secure.ANDROID_ID);

						String s = "XTOUCH_" + androidId;

						byte[] sendData = s.getBytes();
						DatagramPacket sendPacket = new DatagramPacket(
								sendData, sendData.length, IPAddress, port);

						serverSocket.send(sendPacket);
					}
				} catch (InterruptedIOException iioe) {

				}
			}
		} catch (Exception ex) {
		    XLog.info("Ex in ScanService:" + ex.toString());
		} finally {
			if (this.serverSocket != null) {
				this.serverSocket.close();
			}
		}
	}
}
