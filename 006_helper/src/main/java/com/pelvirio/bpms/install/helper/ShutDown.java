/*
 * Joins the arguments back into the install folder path and starts QBPMSshutdown.bat there through
 * cmd.exe, printing the path and command first.
 */
package com.pelvirio.bpms.install.helper;

import java.io.IOException;

public class ShutDown {
	public static void main(String[] args) throws Exception {
		if(args.length < 1){
			System.out.println("QBPMS cannot stop because there are no arguments.");
			return;
		}
		String qbpms_home = "";
		// Each argument is prefixed by one space, so the path always begins with a space: "C:\My"
		// and "Dir" give " C:\My Dir".
		for(int i=0; i<args.length; i++){
			qbpms_home += (" "+args[i]);
		}
		System.out.println("QBPMS_HOME:"+qbpms_home);
		// leading space plus drive (e.g. " C:") stays unquoted, the rest of the path is quoted
		String head = qbpms_home.substring(0, 3);
		String part = qbpms_home.substring(3);
		String command = "cmd.exe /c start "+head+"\""+part+"\""
		+"\\QBPMSshutdown.bat";
		System.out.println("command:"+command);
		try{
			// exec returns once the process starts; its output is not read and its exit is not
			// awaited.
			Runtime.getRuntime().exec(command);
		}catch(IOException e){
			System.out.println("QBPMS cannot stop by IOException.");
		}
	}
}
