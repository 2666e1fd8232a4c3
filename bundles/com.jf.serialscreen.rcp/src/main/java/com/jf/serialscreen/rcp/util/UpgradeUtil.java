/*
 * Asks a server whether the IDE needs an update, installs updates through P2 and runs version
 * migration methods afterwards. On a successful install, executeUpgrade stores a flag and the
 * current version code in the "rcp" instance preferences. When executeCode is later called, it
 * reads that flag and passes the stored code to executeConvertMethod. That method invokes the
 * matching public static update_ methods on UpdateMethodUtil by reflection. The flag is then
 * cleared, so each install triggers the migrations once.
 */
package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.p2.util.P2CommonCallBack;
import com.jf.serialscreen.p2.util.P2Util;
import com.jf.serialscreen.rcp.communication.UpgradeHttpInterface;
import com.jf.serialscreen.rcp.communication.UpgradeOperateStatus;
import com.jf.serialscreen.rcp.vo.IDEUpgradeRecord;
import com.jf.serialscreen.service.info.VersionInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public class UpgradeUtil {
	
	/**
	 * 检查IDE大版本之内是否需要升级
	 * @return
	 */
	public static IDEUpgradeRecord checkIDEUpdate(){
		// A record is returned on every path; a null response, a nonzero status or a null data
		// field all yield a blank IDEUpgradeRecord.
		IDEUpgradeRecord ideUpgradeRecord = null;
		JSONObject checkIDEUpdate = UpgradeHttpInterface.checkIDEUpdate(VersionInfo.getIdeMainVersionCode(),VersionInfo.getIdeVersionCode());
		if(checkIDEUpdate != null) {
			UpgradeOperateStatus operateStatus = JSON.toJavaObject(checkIDEUpdate, UpgradeOperateStatus.class);
			if(operateStatus.getStatus() == 0) {
				if(operateStatus.getData() == null) {
					ideUpgradeRecord = new IDEUpgradeRecord();
				}else {
					// The data is turned back into a string and parsed again as JSON before it is
					// converted to a record.
					ideUpgradeRecord = JSON.toJavaObject(JSON.parseObject(operateStatus.getData().toString()),IDEUpgradeRecord.class);
				}
			}else {
				ideUpgradeRecord = new IDEUpgradeRecord();
			}
		}else {
			ideUpgradeRecord = new IDEUpgradeRecord();
		}
		// The current version fields are filled on every path, including the blank records.
		ideUpgradeRecord.setCurVersion(VersionInfo.getVersion());
		ideUpgradeRecord.setCurVersionCode(VersionInfo.getIdeVersionCode());
		return ideUpgradeRecord;
	}
	
	/**
	 * 执行升级操作
	 * @param url 升级地址
	 * @param callBack 回调函数
	 */
	public static void executeUpgrade(String url,P2CommonCallBack<IStatus> callBack){
		P2Util.execute(url, new P2CommonCallBack<IStatus>() {
			@Override
			public void callback(IStatus obj) {
				// Preferences are written only on success; the caller's callback runs for every
				// status, after that write.
				if(obj.isOK()){
					updateEclipsePreferences();
				}
				callBack.callback(obj);
			}
		});
	}

	/**
	 * 更新preferences
	 */
	public static void updateEclipsePreferences() {
		// startDbVersion is the version code at the time of the upgrade; executeCode later runs
		// the update_ methods above it.
		IEclipsePreferences eclipsePreferences = InstanceScope.INSTANCE.getNode("rcp");
		eclipsePreferences.putBoolean("isPluginIsSuccess", true);
		eclipsePreferences.putInt("startDbVersion", VersionInfo.getIdeVersionCode());
		try {
			eclipsePreferences.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 执行代码
	 */
	public static void executeCode() {
		IEclipsePreferences eclipsePreferences = InstanceScope.INSTANCE.getNode("rcp");
		boolean isPluginIsSuccess = eclipsePreferences.getBoolean("isPluginIsSuccess", false);
		if (isPluginIsSuccess) {
			// Defaults to 0 when no upgrade stored a version, in which case executeConvertMethod
			// starts looking from update_1.
			int startVersion = eclipsePreferences.getInt("startDbVersion", 0);
			try {
				executeConvertMethod(startVersion, VersionInfo.getIdeVersionCode());
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				// Cleared in finally, so a failing migration is not run again on the next call.
				eclipsePreferences.putBoolean("isPluginIsSuccess", false);
				try {
					eclipsePreferences.flush();
				} catch (BackingStoreException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	
	
	/**
	 * 反射UpdateMethodUtil中的method并执行，方法按照如下规则编写 public static void update_1755001600() 1755001600
	 * 替换成升级后的versionCode，然后加一个public static void方法即可！
	 * 
	 * @param projectVersionCode 项目库版本
	 * @param currentVersionCode IDE版本
	 * 
	 * @throws IllegalAccessException    IllegalAccessException
	 * @throws IllegalArgumentException  IllegalArgumentException
	 * @throws InvocationTargetException InvocationTargetException
	 */
	public static void executeConvertMethod(Integer projectVersionCode, Integer currentVersionCode)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// 从工程libDbVersion开始执行循环，一直到 ideVersion，中间有几个方法就执行几个！
		for (int i = projectVersionCode + 1; i <= currentVersionCode; i++) {
			// Example: from 100 to 103 the loop looks up update_101, update_102 and update_103; a
			// name with no method is skipped.
			Method method = null;
			try {
				method = UpdateMethodUtil.class.getMethod("update_" + i);
			} catch (NoSuchMethodException | SecurityException e) {
				continue;
			}
			// Invoked with a null receiver, so only static methods can run; an exception thrown
			// inside one stops the loop and reaches the catch in executeCode.
			method.invoke(null);
		}
	}

}
