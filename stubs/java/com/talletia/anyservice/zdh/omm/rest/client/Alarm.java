package com.talletia.anyservice.zdh.omm.rest.client;

/**
 * Stand-in for the manager agent's REST client library, which no public registry serves: the
 * alarm that RestClient sends. Only the setters that AlarmReporter calls.
 */
public class Alarm {
    private String code;
    private String content;
    private String hostName;
    private String process;
    private String role;
    private String service;
    private String status;
    private String user;

    public void setCode(String code) {
        this.code = code;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
