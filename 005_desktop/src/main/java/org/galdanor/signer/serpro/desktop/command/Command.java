package org.galdanor.signer.serpro.desktop.command;

/**
 * A command of the local server, found through ServiceLoader (META-INF/services) and chosen by its name.
 */
public interface Command {

    String getCommandName();

    /**
     * Carries out the JSON message sent by the page at hostConnected and gives the JSON answer.
     */
    String doCommand(String messageData, String hostConnected) throws Exception;
}
