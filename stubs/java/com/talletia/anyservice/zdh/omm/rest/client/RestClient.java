package com.talletia.anyservice.zdh.omm.rest.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the manager agent's REST client library, which no public registry serves. send
 * posts the alarm's fields as a JSON object to http://ip:port/alarm and throws when the agent
 * cannot be reached or does not answer 2xx.
 */
public class RestClient {
    private final String ip;
    private final int port;

    public RestClient(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public void send(Alarm alarm) throws IOException {
        byte[] body = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .writeValueAsBytes(alarm);
        HttpURLConnection connection = (HttpURLConnection) new URL("http", ip, port, "/alarm").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("Manager agent at " + ip + ":" + port + " answered " + code);
            }
        } finally {
            connection.disconnect();
        }
    }
}
