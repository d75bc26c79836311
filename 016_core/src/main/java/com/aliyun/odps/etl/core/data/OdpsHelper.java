/*
 * Builds an Odps client from an access id, key, endpoint and default project, given either
 * directly or read from a properties file. The file form reads the keys access_id, access_key,
 * end_point, project_name and tunnel_endpoint; getODPS uses all but the tunnel endpoint, which is
 * only exposed through getTunnelEndpoint. Each getODPS call creates a new Odps instance with an
 * AliyunAccount, the endpoint, a user agent string and the default project.
 */
package com.aliyun.odps.etl.core.data;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.etl.core.utils.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdpsHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(OdpsHelper.class);
    private String id;
    private String key;
    private String endpoint;
    private String project;
    /**
     * Only filled by the file constructor; stays null when explicit credentials are given.
     */
    private String tunnel_endpoint;

    public OdpsHelper(String id, String key, String endpoint, String project) {
        this.endpoint = endpoint;
        this.id = id;
        this.key = key;
        this.project = project;
    }

    public OdpsHelper(String path) throws FileNotFoundException, IOException {
        Properties props = new Properties();
        // A missing key in the file leaves its field null rather than failing here.
        props.load(new FileReader(new File(path)));

        this.id = props.getProperty("access_id");
        this.key = props.getProperty("access_key");
        this.endpoint = props.getProperty("end_point");
        this.project = props.getProperty("project_name");
        this.tunnel_endpoint = props.getProperty("tunnel_endpoint");
    }

	public Odps getODPS() {
		Account account = new AliyunAccount(id, key);
		Odps odps = new Odps(account);
		odps.setEndpoint(endpoint);
		// The user agent is "Tattoo " followed by whatever FileUtil.retrieveVersion returns.
		odps.setUserAgent("Tattoo " + FileUtil.retrieveVersion());
		// The default project is what Datasets falls back to for URIs without a project.
		odps.setDefaultProject(project);
        LOGGER.debug("ODPS connection: " + project + "@" + endpoint);
		return odps;
    }

	public void close() {
    }

    public String getTunnelEndpoint() {
        return this.tunnel_endpoint;
    }

}
