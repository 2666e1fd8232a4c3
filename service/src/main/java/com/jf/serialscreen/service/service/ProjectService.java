/*
 * Creates and reads .ea project files as JSON and binds them to sessions. login validates the file
 * with read and asks the registered IProjectFunction whether it is already open. If not, it
 * registers a new WebSession before calling openProject, and removes it again if that call throws.
 * info and rename first resolve the sid to the file path.
 */
package com.jf.serialscreen.service.service;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.facade.IProjectFunction;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.util.FileUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class ProjectService {

	/**
	 * Makes the folder path/name and in it name.ea holding the project as JSON; returns the file's
	 * absolute path.
	 */
	public String create(ProjectInfo projectInfo) throws IOException {
		// Throws if path/name already exists or path is missing, so an existing project is never
		// overwritten.
		Path dir = Files.createDirectory(Paths.get(projectInfo.getPath(), projectInfo.getName()));
		projectInfo.setId(UUID.randomUUID().toString());
		// For example, path /tmp and name p1 give /tmp/p1/p1.ea.
		Path file = dir.resolve(projectInfo.getName() + ".ea");
		Files.writeString(file, JSON.toJSONString(projectInfo), StandardCharsets.UTF_8);
		return file.toAbsolutePath().toString();
	}

	public ProjectInfo read(String path) {
		try {
			ProjectInfo info = FileUtil.getData(ProjectInfo.class, path);
			// A missing file, malformed JSON and a blank id or name all end in InvalidProject.
			if (info != null && notBlank(info.getId()) && notBlank(info.getName())) return info;
		} catch (RuntimeException e) {
		}
		throw new CoreException(OperateStatus.FAILURE, Language.getInstance().InvalidProject);
	}

	private static boolean notBlank(String s) {
		return s != null && !s.isBlank();
	}

	/**
	 * Focuses the project if it is open (returns null), else opens it in a new session (returns
	 * the sid).
	 */
	public String login(String path) {
		// Only validates; a bad file stops login before any session exists.
		read(path);
		IProjectFunction function = ProjectFacade.get();
		// When the project is already open, this returns null, which the controller sends as
		// success with no data.
		if (function.checkOpen(path)) return null;
		String sid = UUID.randomUUID().toString();
		SessionUtil.addSession(new WebSession(sid, path));
		try {
			function.openProject(sid, path);
		} catch (RuntimeException e) {
			SessionUtil.removeSession(sid);
			throw e;
		}
		return sid;
	}

	public WebSession session(String sid) {
		WebSession session = SessionUtil.getSession(sid);
		if (session == null) throw new CoreException(OperateStatus.FAILURE, Language.getInstance().NoSession);
		return session;
	}

	public ProjectInfo info(String sid) {
		return read(session(sid).getPath());
	}

	public void rename(String sid, String name) {
		String path = session(sid).getPath();
		ProjectInfo info = read(path);
		info.setName(name);
		// Only the stored name changes; the folder and file keep their names.
		FileUtil.saveFile(path, JSON.toJSONString(info));
		ProjectFacade.get().edit(info);
	}
}
