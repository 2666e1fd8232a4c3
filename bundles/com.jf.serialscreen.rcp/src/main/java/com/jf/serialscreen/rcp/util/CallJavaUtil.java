/*
 * Backs calls from the embedded web UI into native features: SWT file and folder pickers, copying
 * a chosen image into the session's ui/images folder, installing an update package from a zip, and
 * finding devices on the local network by UDP broadcast. File dialogs are created lazily and
 * cached per purpose, so each one remembers its own start folder. Package checking runs on a new
 * thread and reports through a Java2JSCallback, while device discovery blocks the caller.
 */
package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.core.util.ZipUtil;
import com.jf.serialscreen.rcp.Activator;
import com.jf.serialscreen.rcp.browser.Java2JSCallback;
import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.rcp.vo.FindNatCrossInfoCallback;
import com.jf.serialscreen.rcp.vo.NatCrossInfo;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Version;

public class CallJavaUtil {
	/**
	 * Keys the cached file dialogs, so each purpose keeps its own dialog and start folder.
	 */
	public enum DialogNumber {
		IMAGE, REPOSITORY, EXTENSION
	}

	private static final Log log = LogFactory.getLog(CallJavaUtil.class);
	private static final Map<DialogNumber, FileDialog> FILEDIALOGS = new HashMap<>();

	/**
	 * Opens the cached dialog for number with the optional title, filter names and extensions from
	 * params, and returns the chosen path, or null when cancelled; options missing from params
	 * keep the values set by an earlier call.
	 */
	private static String openFileDialog(DialogNumber number, JSONObject params, CommonCallBack<String> callBack) {

		if (!FILEDIALOGS.containsKey(number)) {
			FileDialog fileDialog = new FileDialog(EclipseContextUtil.getWindowShell(), SWT.OPEN);
			// The first opening starts in the Documents folder under USERPROFILE.
			fileDialog.setFilterPath(System.getenv("USERPROFILE") + File.separator + "Documents");
			FILEDIALOGS.put(number, fileDialog);
		}
		FileDialog fileDialog = FILEDIALOGS.get(number);
		fileDialog.setFileName("");
		if (params.containsKey("text")) {
			fileDialog.setText(params.getString("text"));
		}
		if (params.containsKey("names")) {
			fileDialog.setFilterNames(params.getJSONArray("names").toArray(new String[0]));
		}
		if (params.containsKey("extensions")) {
			fileDialog.setFilterExtensions(params.getJSONArray("extensions").toArray(new String[0]));
		}
		String path = fileDialog.open();
		if (StringUtils.isNotBlank(path)) {
			if (callBack != null) {
				// The callback decides the next start folder from the chosen path.
				fileDialog.setFilterPath(callBack.callback(path));
			} else {
				String historicalPath = path;
				int lastIndexOf = historicalPath.lastIndexOf(File.separator);
				// Strips the file name, e.g. C:\work\logo.png leaves C:\work; a separator at index
				// 0 keeps the whole path.
				if (lastIndexOf != 0) {
					historicalPath = historicalPath.substring(0, lastIndexOf);
				}
				fileDialog.setFilterPath(historicalPath);
			}
		}
		return path;
	}

	public static String getFilePath(JSONObject paramObject) {
		// E.g. {"extension":"zip"} gives "*.zip"; without the key the filter is "*.ea".
		String extension = "*" + (paramObject.containsKey("extension") ? "." + paramObject.getString("extension") : ".ea");
		// Modifies the caller's paramObject: it drops "text" so the dialog keeps its earlier
		// title, and sets a single filter.
		paramObject.remove("text");
		paramObject.put("names", List.of("(" + extension + ")"));
		paramObject.put("extensions", List.of(extension));
		// The next start folder is two levels above the file, e.g. D:\p\proj\a.ea gives D:\p.
		return openFileDialog(DialogNumber.EXTENSION, paramObject, path -> new File(path).getParentFile().getParent());
	}

	/**
	 * Created on first use and then reused, so it reopens in the last chosen directory.
	 */
	private static DirectoryDialog directoryDialog;

	public static String getDirectory() {
		if (directoryDialog == null) {
			Shell shell = EclipseContextUtil.getWindowShell();
			directoryDialog = new DirectoryDialog(shell, SWT.OPEN);
		}
		String path = directoryDialog.open();
		if (StringUtils.isNotBlank(path)) {
			directoryDialog.setFilterPath(path);
		}
		return path;
	}

	/**
	 * Copies a picked image into ui/images of the session named by the "sid" parameter; the result
	 * is empty on cancel, and otherwise holds "overlarge" plus "name" and "path" when the copy
	 * returns a file.
	 */
	public static JSONObject selectImage(JSONObject params) {
		JSONObject result = new JSONObject();
		String path = openFileDialog(DialogNumber.IMAGE, params, null);
		if (StringUtils.isNotBlank(path)) {
			File sourceFile = new File(path);
			// The size check only sets a flag; the copy below happens either way.
			result.put("overlarge", FileUtil.overLarge(sourceFile.length(), 1, "M"));
			SessionUtil.setSessionId(params.getString("sid"));
			WebSession session = SessionUtil.getSession();
			String imagesPath = FileUtil.toFullPath(session, "ui" + File.separator + "images");
			File imageFile = FileUtil.copyFileToDirectory(sourceFile, imagesPath);
			if (imageFile != null) {
				result.put("name", imageFile.getName());
				result.put("path", imageFile.getPath());
			}
		}
		return result;
	}

	/**
	 * Picks a package file using the options in arguments[0], then checks it on a new thread so
	 * that this call returns at once; a cancel reports defaultSuccess, and an error while choosing
	 * reports failure with an empty message.
	 */
	public static void installRepository(JSONArray arguments, Java2JSCallback java2jsCallback) {
		try {
			String repositoryLocation = openFileDialog(DialogNumber.REPOSITORY, arguments.getJSONObject(0), null);
			if (StringUtils.isBlank(repositoryLocation)) {
				java2jsCallback.callValue(OperateStatus.defaultSuccess());
			} else {
				new Thread(() -> installThread(repositoryLocation, java2jsCallback)).start();
			}
		} catch (Exception e) {
			log.error("Error selecting installation resource package", e);
			java2jsCallback.callValue(OperateStatus.failure(""));
		}
	}

	/**
	 * Unpacks the package into p2/repository under the user's home, then reports success with its
	 * version and that path only if the package is not older than the running version and its
	 * qualifier is strictly higher than this bundle's; otherwise it reports
	 * PackageVersionMismatch, and any exception reports InvalidPackage.
	 */
	private static void installThread(String repositoryLocation, Java2JSCallback java2jsCallback) {
		try {
			String repository = System.getProperty("user.home") + File.separator + ".easyaccomplish" + File.separator + "p2"
					+ File.separator + "repository";
			File repositoryFile = new File(repository);
			// Empties the old repository first, so files from an earlier package cannot stay
			// beside the new ones.
			if (repositoryFile.exists()) {
				FileUtils.cleanDirectory(repositoryFile);
			}
			ZipUtil.unzip(repositoryLocation, repository, null);
			File versionInfoFile = new File(repository, "versionInfo.json");
			JSONObject versionInfo = JSONObject.parseObject(FileUtils.readFileToString(versionInfoFile, StandardCharsets.UTF_8));
			log.info(versionInfo.toJSONString());
			String version = versionInfo.getString("version");
			String fVersion = VersionInfo.getVersion();
			log.info("version:" + version + ",fVersion:" + fVersion);

			// A result of 1 means the running version is newer, e.g. running 2.1 with a package at
			// 2.0.9 is rejected.
			if (compareVersion(fVersion, version) == 1) {
				java2jsCallback.callValue(OperateStatus.failure(RCPResources.PackageVersionMismatch));
			} else {
				Long qualifier = versionInfo.getLong("qualifier");
				Version pluginVersion = Activator.getDefault().getBundle().getVersion();
				String fQualifierStr = pluginVersion.getQualifier();
				log.info("qualifier:" + qualifier + ",fQualifier:" + fQualifierStr);
				long fQualifier = Long.parseLong(fQualifierStr);
				// Equal qualifiers are rejected; a missing "qualifier" fails unboxing here and
				// ends in the catch.
				if (qualifier > fQualifier) {
					java2jsCallback.callValue(OperateStatus.success(Map.of("version", version, "path", repository)));
				} else {
					java2jsCallback.callValue(OperateStatus.failure(RCPResources.PackageVersionMismatch));
				}
			}
		} catch (Exception e) {
			log.error("Installation resource package error", e);
			java2jsCallback.callValue(OperateStatus.failure(RCPResources.InvalidPackage));
		}

	}

	/**
	 * Returns -1, 0 or 1. Segments are compared as numbers, and missing segments count as 0. So
	 * "1.2" vs "1.2.0" gives 0 and "1.10" vs "1.9" gives 1. A segment that is not a number throws
	 * NumberFormatException.
	 */
	public static int compareVersion(String v1, String v2) {
		String[] vs1 = v1.split("\\.");
		String[] vs2 = v2.split("\\.");

		for (int i = 0; i < Math.max(vs1.length, vs2.length); i++) {
			String s1 = i < vs1.length ? vs1[i] : "0";
			String s2 = i < vs2.length ? vs2[i] : "0";
			// Identical segments are skipped without parsing, so equal non-numeric segments such
			// as "beta" do not throw.
			if (!s1.equals(s2)) {
				int sv1 = Integer.parseInt(s1);
				int sv2 = Integer.parseInt(s2);

				if (sv1 < sv2) {
					return -1;
				} else if (sv1 > sv2) {
					return 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Turns a prefix length into a dotted mask, e.g. 24: 0xFFFFFFFF << 8 = 0xFFFFFF00, whose bytes
	 * from high to low give 255.255.255.0.
	 */
	private static String calcMaskByPrefixLength(int length) {
		int mask = 0xFFFFFFFF << 32 - length;
		int partsNum = 4;
		int bitsOfPart = 8;
		int maskParts[] = new int[partsNum];
		int selector = 0x000000FF;

		for (int i = 0; i < maskParts.length; i++) {
			int pos = maskParts.length - 1 - i;
			maskParts[pos] = (mask >> (i * bitsOfPart)) & selector;
		}

		StringBuilder result = new StringBuilder();
		result.append(maskParts[0]);
		for (int i = 1; i < maskParts.length; i++) {
			result.append(".").append(maskParts[i]);
		}
		return result.toString();
	}

	/**
	 * Lists the IPv4 broadcast address of each up, non-loopback, non-virtual interface, without
	 * duplicates; on SocketException the addresses found so far are returned.
	 */
	private static List<String> getHosts() {
		List<String> hosts = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface nif = interfaces.nextElement();
				if (!nif.isVirtual() && !nif.isLoopback() && nif.isUp()) {
					List<InterfaceAddress> interfaceAddressList = nif.getInterfaceAddresses();
					for (InterfaceAddress interfaceAddress : interfaceAddressList) {
						InetAddress address = interfaceAddress.getAddress();
						if (address instanceof Inet4Address) {
							String[] ipStrArr = address.getHostAddress().split("\\.");
							String[] netMaskArr = calcMaskByPrefixLength(interfaceAddress.getNetworkPrefixLength())
									.split("\\.");
							if (ipStrArr.length == 4 && netMaskArr.length == 4) {
								for (int i = 3; i > 0; i--) {
									ipStrArr[i] = String.valueOf(Integer.parseInt(ipStrArr[i]) | 255 - Integer.parseInt(netMaskArr[i]));
								}

								String ipStr = ipStrArr[0] + "." + ipStrArr[1] + "." + ipStrArr[2] + "." + ipStrArr[3];
								if (!hosts.contains(ipStr)) {
									hosts.add(ipStr);
								}
							}
						}
					}
				}
			}
		} catch (SocketException e) {
			log.error("Get Host Error", e);
		}
		return hosts;
	}

	/**
	 * Sends "IP_FOUND" on UDP port 9009 to each address and collects one NatCrossInfo per distinct
	 * replying IP, with the text after "IP_FOUND_ACK;" as its description; the callback receives
	 * each new device as it arrives and close after all addresses.
	 */
	public static List<NatCrossInfo> findLocalNatCrossInfos(FindNatCrossInfoCallback findNatCrossInfoCallback) {
		List<NatCrossInfo> natCrossInfos = new ArrayList<>();
		List<String> hostAddressList = new ArrayList<>();
		// 获取局域网环境
		List<String> hosts = getHosts();
		// 确保首先进行一次全网广播查找
		if (!hosts.contains("255.255.255.255")) {
			// The general broadcast goes first, or the address in the device.broadcast system
			// property if that is set.
			hosts.add(0, System.getProperty("device.broadcast", "255.255.255.255"));
		}
		String startStr = "IP_FOUND_ACK;";
		for (String host : hosts) {
			try (DatagramSocket client = new DatagramSocket()) {
				byte[] data = "IP_FOUND".getBytes();
				DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(host), 9009);
				// 发送UDP信息
				client.send(packet);

				// 接收消息，超时后结束当前网段的查找
				byte[] receiveBuffer = new byte[1024];
				DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

				// Each receive waits up to 3 seconds; the first timeout throws
				// SocketTimeoutException, an IOException, which the empty catch swallows to end
				// this address and move on, so at most 253 replies are read per address.
				for (int i = 0; i < 253; i++) {
					client.setSoTimeout(3000);
					client.receive(receivePacket);
					String hostAddress = receivePacket.getAddress().getHostAddress();
					// Deduplicates across all addresses, so a device that answers several
					// broadcasts is reported once.
					if (!hostAddressList.contains(hostAddress)) {
						hostAddressList.add(hostAddress);

						// 接收返回的数据，解析出发送的消息是什么
						byte[] message = new byte[receivePacket.getLength()];
						System.arraycopy(receiveBuffer, 0, message, 0, receivePacket.getLength());
						String dataString = new String(message);

						NatCrossInfo natCrossInfo = new NatCrossInfo();
						// Replies without the prefix still count as devices, with an empty
						// description.
						if (dataString.startsWith(startStr)) {
							natCrossInfo.setDeviceDescription(dataString.replaceFirst(startStr, ""));
						} else {
							natCrossInfo.setDeviceDescription("");
						}
						natCrossInfo.setInternalIp(hostAddress);
						natCrossInfos.add(natCrossInfo);
						if (findNatCrossInfoCallback != null) {
							findNatCrossInfoCallback.find(natCrossInfo);
						}
					}
				}
			} catch (IOException e) {
			}
		}
		if (findNatCrossInfoCallback != null) {
			findNatCrossInfoCallback.close();
		}
		return natCrossInfos;
	}
}
