package com.jf.serialscreen.rcp.communication;

import com.jf.serialscreen.core.status.OperateStatus;

/**
 * The upgrade server's answer: status 0 is success, data the offered release or null.
 */
public class UpgradeOperateStatus extends OperateStatus {
}
