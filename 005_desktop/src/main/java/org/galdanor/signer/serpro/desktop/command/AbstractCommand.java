package org.galdanor.signer.serpro.desktop.command;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

import com.google.gson.Gson;

/**
 * Reads the JSON message into the command's request type I, runs the command and writes its answer O as JSON.
 * The command name is the lower-case simple class name.
 */
public abstract class AbstractCommand<I extends Request, O> implements Command {

    public abstract O doCommand(I request) throws Throwable;

    @Override
    public String getCommandName() {
        return getClass().getSimpleName().toLowerCase();
    }

    @Override
    @SuppressWarnings("unchecked")
    public String doCommand(String messageData, String hostConnected) throws Exception {
        Class<I> requestType = (Class<I>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        Gson gson = new Gson();
        try {
            I request = gson.fromJson(messageData, requestType);
            if (hostConnected != null && !hostConnected.isEmpty()) {
                // the page's host names its theme
                String host = URI.create(hostConnected).getHost();
                request.setHostConnected(hostConnected);
                request.setHostConnectedPrefix(host == null ? "" : host);
            }
            return gson.toJson(doCommand(request));
        } catch (Exception error) {
            throw error;
        } catch (Throwable error) {
            throw new Exception(error.getMessage(), error);
        }
    }

    protected byte[] contentToBytes(String content, String textEncoding) throws UnsupportedEncodingException {
        if (textEncoding == null || textEncoding.isEmpty()) {
            return content.getBytes(StandardCharsets.UTF_8);
        }
        return content.getBytes(textEncoding);
    }
}
