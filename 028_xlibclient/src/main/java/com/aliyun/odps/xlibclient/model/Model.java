/*
 * Base for the client models: it holds an Odps handle, either passed in or built from an endpoint,
 * an access pair and a default project. init() starts the shared OdpsSession before a subclass
 * reads its table. A subclass sets loaded after a successful load, and from then on init() returns
 * early.
 */
package com.aliyun.odps.xlibclient.model;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.xlib.session.OdpsSession;
import com.aliyun.odps.xlibclient.exception.ModelInternalErrorException;

public class Model {
	private Odps odps;
	protected Boolean loaded = false;

	public Model(Odps odps) {
		this.odps = odps;
	}

	public Model(String endpoint, String accessId, String accessKey,
			String project) {
		Account account = new AliyunAccount(accessId, accessKey);
		this.odps = new Odps(account);
		odps.setDefaultProject(project);
		odps.setEndpoint(endpoint);
	}

	/**
	 * init never sets loaded itself, so while loaded is false each call runs OdpsSession.init
	 * again. Any failure, checked or unchecked, is printed and rethrown as
	 * ModelInternalErrorException carrying only the message.
	 */
	protected void init() throws ModelInternalErrorException {
		if (loaded) {
			return;
		}
		try {
			OdpsSession.init(odps);
		} catch (OdpsException e) {
			e.printStackTrace();
			throw new ModelInternalErrorException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ModelInternalErrorException(e.getMessage());
		}
	}

}
