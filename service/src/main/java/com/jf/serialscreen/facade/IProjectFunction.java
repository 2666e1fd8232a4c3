package com.jf.serialscreen.facade;

import com.jf.serialscreen.core.status.OperateStatus;

/**
 * What the app does for the service with projects; registered by the app.
 */
public interface IProjectFunction {

	OperateStatus create(Object projectInfo);

	void edit(Object projectInfo);

	boolean checkOpen(String path);

	void openProject(String sessionId, String path);

	void closeProject(String sid);

	void cleanProjectHistory(String path);

	OperateStatus download(String path);

	boolean isProjectFull();

	Object findLocal();
}
