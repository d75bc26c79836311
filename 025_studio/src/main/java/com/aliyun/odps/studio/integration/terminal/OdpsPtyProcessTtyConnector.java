/*
 * Adapts a pty4j process to a JediTerm terminal connector whose display name can be replaced by a
 * session name, given at construction or changed later through setSessionName.
 */
package com.aliyun.odps.studio.integration.terminal;

import com.aliyun.odps.utils.StringUtils;
import com.jediterm.pty.PtyProcessTtyConnector;
import com.pty4j.PtyProcess;

import java.nio.charset.Charset;

public class OdpsPtyProcessTtyConnector extends PtyProcessTtyConnector {

    private String sessionName;

    public OdpsPtyProcessTtyConnector(PtyProcess process, Charset charset, String sessionName) {
        super(process, charset);
        this.sessionName = sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    /**
     * Falls back to the superclass name when the session name is null or blank, so setting a blank
     * value restores the default label.
     */
    @Override
    public String getName() {
        if (StringUtils.isNotBlank(sessionName)) {
            return sessionName;
        }
        return super.getName();
    }
}
