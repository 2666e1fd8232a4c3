package com.jf.serialscreen.rcp.util;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class JNAUtil {
	
	/**
	 * Extra user32 functions, loaded with the default Win32 options.
	 */
	static public interface User32Extended extends User32, StdCallLibrary {
		static  User32Extended INSTANCE = Native.load("user32", User32Extended.class, W32APIOptions.DEFAULT_OPTIONS);
		
		boolean EnumWindows(WinUser.WNDENUMPROC lpEnumFunc, Pointer arg);//枚举窗口

        int GetWindowThreadProcessId(WinDef.HWND hWnd, IntByReference pid);//获取进程ID值

        WinDef.HWND FindWindow(String lpClassName, String lpWindowName);
        
        boolean ShowWindow(WinDef.HWND hWnd, int nCmdShow);
        boolean SetForegroundWindow(WinDef.HWND hWnd);
        
        boolean MoveWindow(WinDef.HWND hWnd, int x, int y, int nWidth, int nHeight, boolean bRepaint);
        boolean SetWindowPos(
        		WinDef.HWND hWnd, WinDef.HWND hWndInsertAfter, int X, int Y, int cx,
	            int cy, int uFlags);
        WinDef.HWND GetDesktopWindow();

        // 是否放大最大化,1:已放大最大化  0:已缩小恢复原值
        int IsZoomed(WinDef.HWND hWnd);
	}

	/**
	 * The kernel32 function that gives the code page console programs such as tasklist print in.
	 */
	static public interface Kernel32Extended extends StdCallLibrary {
		static Kernel32Extended INSTANCE = Native.load("kernel32", Kernel32Extended.class, W32APIOptions.DEFAULT_OPTIONS);

		int GetOEMCP();
	}
	
	/**
	 * 辅助程序
	 */
	static class EasyAccomplish {
		private int pid;
		private String windowTitle;// 当前窗口名称
		
		public EasyAccomplish(int pid, String windowTitle) {
			this.pid = pid;
			this.windowTitle = windowTitle;
		}
	}
	
	
	/** 扫描辅助程序进程 */
	private static EasyAccomplish getEasyAccomplish() {
		// Only non-empty lines are kept. Fewer than three kept lines, no row of another process, or
		// any error, gives null.
		List<String> cmdResult = new ArrayList<String>();
		String[] cmdarray = {"tasklist","/v", "/fi", "\"imagename", "eq", "EasyAccomplish.exe\""};
		try {
			//tasklist /v /fi "imagename eq EasyAccomplish.exe"
			try (BufferedReader br = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(cmdarray, null, null).getInputStream(), Charset.forName("cp" + Kernel32Extended.INSTANCE.GetOEMCP())))) {
				String line = null;
				while ((line = br.readLine()) != null) {
					if(!line.isEmpty()) {
						cmdResult.add(line);
					}
				}
				//映像名        PID 查询   CPU时间 窗口标题
				//EasyAccomplish.exe            21384 N/A           0:00:02 EasyAccomplish悬浮窗
				if(cmdResult.size() > 2) {
					// Column widths come from the space-separated runs in the second kept line;
					// the kept lines from the third are process rows, and the first row of
					// another process is read. For example, first-column widths 25 and 8 give the
					// pid as characters 25 to 33 of the row, trimmed. The title is the last column.
					String headString = cmdResult.get(1);
					int headLength = headString.length();
					String[] heads = headString.split(" ");
					int heads0Length = heads[0].length();
					int heads1Length = heads[1].length();
					int headsLength = heads[heads.length-1].length();
					for (String infoString : cmdResult.subList(2, cmdResult.size())) {
						int pid = Integer.parseInt(infoString.substring(heads0Length, heads0Length+1+heads1Length).trim());//pid
						String windowTitle = infoString.substring(headLength-headsLength).trim();//窗口标题
						if (pid != ProcessHandle.current().pid()) {
							return new EasyAccomplish(pid, windowTitle);
						}
					}
				}
				
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * If another EasyAccomplish process is running, its window is brought forward and this JVM
	 * exits.
	 */
	public static void checkProcess() {
		EasyAccomplish easyAccomplish = getEasyAccomplish();
		//排除当前进程自身
		if (easyAccomplish != null && easyAccomplish.pid != Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0])) {
			try {
				AtomicReference<WinDef.HWND> atomicReference = new AtomicReference<WinDef.HWND>();
				// Returning false stops enumeration at the first window owned by that pid.
				User32Extended.INSTANCE.EnumWindows((WinDef.HWND hwnd, Pointer pointer) -> {
					IntByReference pid = new IntByReference();
					User32Extended.INSTANCE.GetWindowThreadProcessId(hwnd, pid);
					if (easyAccomplish.pid == pid.getValue()) {
						atomicReference.set(hwnd);
						return false;
					}
					return true;
				}, null);
				//首先先查找真实句柄
				WinDef.HWND hwnd =  atomicReference.get();
				if(hwnd == null) {
					hwnd = User32Extended.INSTANCE.FindWindow(null, easyAccomplish.windowTitle);
				}
				int length = User32Extended.INSTANCE.GetWindowTextLength(hwnd);
				char[] window = new char[length + 1];
				User32Extended.INSTANCE.GetWindowText(hwnd, window, length + 1);//获取窗口名称
				String wt = Native.toString(window);// 该窗口标题
				// An untitled or hidden window falls back to a lookup by the title from tasklist.
				if(wt.isEmpty() || !User32Extended.INSTANCE.IsWindowVisible(hwnd)) {
					hwnd = User32Extended.INSTANCE.FindWindow(null, easyAccomplish.windowTitle);
				}
				if (hwnd != null) {
					// 打开
					if(User32Extended.INSTANCE.IsZoomed(hwnd) != 1) {
						User32Extended.INSTANCE.ShowWindow(hwnd, User32.SW_RESTORE);// 非最大化时恢复窗口
					}
					User32Extended.INSTANCE.SetForegroundWindow(hwnd);//设为前台窗口
					//退出程序
					System.exit(0);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void setWindowFocus() {
		WinDef.HWND hwnd = User32Extended.INSTANCE.GetDesktopWindow();
		if (hwnd != null) {
			User32Extended.INSTANCE.SetForegroundWindow(hwnd);
		}
	}
}
