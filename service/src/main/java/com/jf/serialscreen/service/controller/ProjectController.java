/*
 * REST endpoints under /project, each answering with an OperateStatus. Session-based calls go to
 * ProjectService; the others reach the app through ProjectFacade.get(), so they fail until an
 * IProjectFunction is registered. The local exception handler turns any thrown exception into an
 * OperateStatus body instead of an error response.
 */
package com.jf.serialscreen.service.controller;

import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.service.ProjectService;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/project")
public class ProjectController {

	private final ProjectService projectService;

	public ProjectController(ProjectService projectService) {
		this.projectService = projectService;
	}

	@PostMapping("/login")
	public OperateStatus login(@RequestParam String path) {
		// Data is the new sid, or null when the project was already open and only focused.
		return OperateStatus.success(projectService.login(path));
	}

	@PostMapping("/logout")
	public OperateStatus logout(@RequestParam String sid) {
		// Only drops the session; unlike closeProject, this does not tell the registered function.
		SessionUtil.removeSession(sid);
		return OperateStatus.defaultSuccess();
	}

	@PostMapping("/create")
	public OperateStatus create(@RequestParam String name, @RequestParam String path) {
		// The id stays unset here; the registered function's create decides the result.
		ProjectInfo info = new ProjectInfo();
		info.setName(name);
		info.setPath(path);
		return ProjectFacade.get().create(info);
	}

	@PostMapping("/edit")
	public OperateStatus edit(@RequestParam String sid, @RequestParam String name) {
		// Throws NoSession for an unknown sid and InvalidProject for an unreadable file.
		projectService.rename(sid, name);
		return OperateStatus.defaultSuccess();
	}

	@PostMapping("/closeProject")
	public OperateStatus closeProject(@RequestParam String sid) {
		ProjectFacade.get().closeProject(sid);
		return OperateStatus.defaultSuccess();
	}

	@PostMapping("/cleanProjectHistory")
	public OperateStatus cleanProjectHistory(@RequestParam String path) {
		ProjectFacade.get().cleanProjectHistory(path);
		return OperateStatus.defaultSuccess();
	}

	@PostMapping("/download")
	public OperateStatus download(@RequestParam String path) {
		return ProjectFacade.get().download(path);
	}

	@GetMapping("/isProjectFull")
	public OperateStatus isProjectFull() {
		return OperateStatus.success(ProjectFacade.get().isProjectFull());
	}

	@GetMapping("/findLocal")
	public OperateStatus findLocal() {
		return OperateStatus.success(ProjectFacade.get().findLocal());
	}

	@GetMapping("/info")
	public OperateStatus info(@RequestParam String sid) {
		return OperateStatus.success(projectService.info(sid));
	}

	@ExceptionHandler(Exception.class)
	public OperateStatus error(Exception e) {
		// A CoreException keeps its own status, such as the FAILURE from ProjectFacade.get(); any
		// other exception becomes FAILURE (-1) with its message.
		return new OperateStatus(e instanceof CoreException c ? c.getStatus() : OperateStatus.FAILURE, e.getMessage(), null);
	}
}
