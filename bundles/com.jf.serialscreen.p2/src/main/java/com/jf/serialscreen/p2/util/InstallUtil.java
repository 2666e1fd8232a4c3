/*
 * Installs the newest group units from a local p2 repository directory, off the caller's thread.
 * execute schedules a background Job that gets the provisioning agent from the OSGi service
 * registry and loads the directory as a metadata repository. It then resolves an InstallOperation
 * against that repository and schedules the resulting provisioning job. When that job ends, a
 * listener edits EasyAccomplish.ini and passes the job's result to the callback; each earlier exit
 * passes Status.CANCEL_STATUS instead.
 */
package com.jf.serialscreen.p2.util;

import com.jf.serialscreen.p2.Activator;
import com.jf.serialscreen.p2.P2Message;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class InstallUtil {
	/**
	 * Returns at once; the callback fires later from job code, not through the SWT display thread,
	 * so a caller that touches widgets must switch threads itself.
	 */
	public static void execute(String url, P2CommonCallBack<IStatus> callback) {
		Job job = Job.create(P2Message.JobName, new ICoreRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				// Any exception thrown while setting up below is reported as CANCEL_STATUS rather
				// than escaping the job.
				try {
				// 拿到bundle上下文
				BundleContext context = Activator.getDefault().getBundle().getBundleContext();
				// 获取agent引用
				ServiceReference agentServiceRef = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
				if (agentServiceRef == null) {
					callback.callback(Status.CANCEL_STATUS);
					return;
				}
				
				// 获取agent
				IProvisioningAgent agent = (IProvisioningAgent) context.getService(agentServiceRef);

				// 获取p2仓库服务
				IMetadataRepositoryManager manager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
				// The argument is a filesystem path, not a URI string; toURI turns a relative path
				// into an absolute file: URI against the working directory.
				File repositoryDir = new File(url);
				// 仓库url
				URI repositoryURI = repositoryDir.toURI();
				// 从仓库中查询最新的InstallableUnit
				IQueryResult<IInstallableUnit> queryResult = null;
				// A missing or unreadable repository is reported as CANCEL_STATUS, which also
				// keeps queryResult non-null after this block.
				try {
					// 加载仓库
					IMetadataRepository repository = manager.loadRepository(repositoryURI, monitor);
					// The newest group units (the product): their requirements come with them, filtered to this platform.
					queryResult = repository.query(QueryUtil.createLatestQuery(QueryUtil.createIUGroupQuery()), monitor);
				} catch (Exception e) {
					callback.callback(Status.CANCEL_STATUS);
					return;
				}
				
				// 创建provision会话
				ProvisioningSession session = new ProvisioningSession(agent);
				InstallOperation operation = new InstallOperation(session, queryResult.toUnmodifiableSet());
				ProvisioningContext provisioningContext = operation.getProvisioningContext();
				// 设置仓库
				provisioningContext.setArtifactRepositories(new URI[] { repositoryURI });
				provisioningContext.setMetadataRepositories(new URI[] { repositoryURI });
				// resolve
	            IStatus operationStatus = operation.resolveModal(monitor);
	            // A resolve whose status code equals STATUS_NOTHING_TO_UPDATE is reported as
	            // CANCEL_STATUS, so callers see the same status as for a failure.
	            if (operationStatus.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
	            	callback.callback(Status.CANCEL_STATUS);
	                return;
	            }
	            
	            // create provision job
	            ProvisioningJob provisioningJob = operation.getProvisioningJob(monitor);
	            if (provisioningJob == null) {
	            	callback.callback(Status.CANCEL_STATUS);
	                return;
	            }
	            provisioningJob.setName(P2Message.InstallationSoftware);
	            provisioningJob.addJobChangeListener(new JobChangeAdapter() {
					@Override
					public void done(IJobChangeEvent event) {
						try {
							// 若第8行起为-startup配置，则删除这4行
							String configPath = "EasyAccomplish.ini";
							File iniFile = new File(configPath);
							List<String> applicationSettings = FileUtils.readLines(iniFile, StandardCharsets.UTF_8);
							if (applicationSettings.get(7).contains("-startup")) {
								applicationSettings.remove(7);
								applicationSettings.remove(7);
								applicationSettings.remove(7);
								applicationSettings.remove(7);
							}
							FileUtils.writeLines(iniFile, applicationSettings);
						} catch (Exception e) {}
		            	// Runs whether or not the ini edit succeeded, and passes the provisioning
		            	// job's own result.
		            	callback.callback(event.getResult());
					}
				});
	            provisioningJob.schedule();
				} catch (Exception e) {
					callback.callback(Status.CANCEL_STATUS);
				}
			}
		});
		job.schedule();
	}
}
