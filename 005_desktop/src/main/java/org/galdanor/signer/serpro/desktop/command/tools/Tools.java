/*
 * Command that opens the tools window and returns an empty response.
 */
package org.galdanor.signer.serpro.desktop.command.tools;

import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

public class Tools extends AbstractCommand<Request, ToolsResponse> {

	@Override
	public String getCommandName() {
		// The name is the lowercase simple class name, here "tools".
		return this.getClass().getSimpleName().toLowerCase();
	}

	@Override
	public ToolsResponse doCommand(Request request){
		// Called only for its side effect; the returned instance is discarded.
		NewToolsInterface.getInstance();
		return new ToolsResponse();
	}
}
