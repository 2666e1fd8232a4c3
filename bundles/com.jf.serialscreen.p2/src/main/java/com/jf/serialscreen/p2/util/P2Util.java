/*
 * Checks a p2 repository at a given URI for updates to installed software and applies them in the
 * background. execute schedules a Job that gets the provisioning agent from the OSGi service
 * registry, resolves an UpdateOperation restricted to that URI and schedules the resulting
 * provisioning job. When that job ends, its result goes to the callback on the SWT display thread;
 * each earlier exit sends Status.CANCEL_STATUS.
 */
package com.jf.serialscreen.p2.util;

import com.jf.serialscreen.p2.Activator;
import com.jf.serialscreen.p2.P2Message;

import java.net.URI;
import java.net.URISyntaxException;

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
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class P2Util {
	public P2Util() {}
	/**
	 * @param baseUri p2服务器地址
	 */
	public static void execute(String baseUri, P2CommonCallBack<IStatus> callback) {
		Job job = Job.create(P2Message.JobName, new ICoreRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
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

				ProvisioningSession session = new ProvisioningSession(agent);
				// check for update
				UpdateOperation operation = new UpdateOperation(session);

				URI uri = null;
				try {
					// Unlike InstallUtil, the string is parsed as a URI as given; a malformed one
					// is reported as CANCEL_STATUS.
					uri = new URI(baseUri);
				} catch (URISyntaxException e) {
					callback.callback(Status.CANCEL_STATUS);
					return;
				}

				ProvisioningContext pc = operation.getProvisioningContext();
				pc.setArtifactRepositories(new URI[] { uri } );
				pc.setMetadataRepositories(new URI[] { uri } );

				// resolve
				IStatus operationStatus = operation.resolveModal(monitor);
				// Finding nothing to update is reported as CANCEL_STATUS, the same status as a
				// failure.
				if (operationStatus.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
					callback.callback(Status.CANCEL_STATUS);
					return;
				}

				ProvisioningJob provisioningJob = operation.getProvisioningJob(monitor);
				//couldn't resolve
				if (provisioningJob == null) {
					callback.callback(Status.CANCEL_STATUS);
					return;
				}
				
				provisioningJob.setName(P2Message.InstallationSoftware);
				provisioningJob.addJobChangeListener(new JobChangeAdapter() {
					@Override
					public void done(final IJobChangeEvent event) {
						// asyncExec hands the result to the display thread so the callback may
						// touch widgets; done itself returns without waiting.
						Display.getDefault().asyncExec(() -> callback.callback(event.getResult()));
					}
				});
				provisioningJob.schedule();
			}
		});
		job.schedule();
	}
}
