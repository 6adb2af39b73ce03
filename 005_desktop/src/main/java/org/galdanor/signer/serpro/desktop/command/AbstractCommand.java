package org.galdanor.signer.serpro.desktop.command;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

/**
 * Reads the JSON message into the command's request type I, runs the command and writes its answer O as JSON.
 * The command name is the lower-case simple class name.
 */
public abstract class AbstractCommand<I extends Request, O> implements Command {

    public abstract O doCommand(I request) throws Throwable;

    @Override
    public String getCommandName() {
        // ListCerts would give "listcerts" here, but it overrides this method with its own name.
        return getClass().getSimpleName().toLowerCase();
    }

    @Override
    @SuppressWarnings("unchecked")
    public String doCommand(String messageData, String hostConnected) throws Exception {
        // Works only when the concrete class directly extends AbstractCommand with a concrete type
        // argument; for example ListCerts extends AbstractCommand<ListCertsRequest,
        // ListCertsResponse>, which gives ListCertsRequest.
        Class<I> requestType = (Class<I>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        // certificates in an answer (the chains of a verification) go as Base64 DER
        Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(java.security.cert.Certificate.class,
                (JsonSerializer<java.security.cert.Certificate>) (cert, type, context) -> {
                    try {
                        return new JsonPrimitive(Base64.getEncoder().encodeToString(cert.getEncoded()));
                    } catch (CertificateEncodingException e) {
                        // Gson's serializer cannot throw the checked encoding exception, so it is
                        // rethrown unchecked and leaves through the catch of Exception below.
                        throw new IllegalStateException(e);
                    }
                }).create();
        try {
            I request = gson.fromJson(messageData, requestType);
            if (hostConnected != null && !hostConnected.isEmpty()) {
                // the page's host names its theme
                String host = URI.create(hostConnected).getHost();
                request.setHostConnected(hostConnected);
                // A URI without a host, such as a relative one, gives an empty prefix instead of
                // null.
                request.setHostConnectedPrefix(host == null ? "" : host);
            }
            return gson.toJson(doCommand(request));
        } catch (Exception error) {
            // Only Errors and other non-Exception throwables from the subclass reach the wrap
            // below.
            throw error;
        } catch (Throwable error) {
            throw new Exception(error.getMessage(), error);
        }
    }

    protected byte[] contentToBytes(String content, String textEncoding) throws UnsupportedEncodingException {
        // An empty or missing encoding means UTF-8; any other name goes to String.getBytes, which
        // throws UnsupportedEncodingException for a name it does not know.
        if (textEncoding == null || textEncoding.isEmpty()) {
            return content.getBytes(StandardCharsets.UTF_8);
        }
        return content.getBytes(textEncoding);
    }
}
