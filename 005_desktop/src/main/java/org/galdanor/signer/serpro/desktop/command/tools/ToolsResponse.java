/*
 * An answer with just the fields Response defines and none of its own.
 */
package org.galdanor.signer.serpro.desktop.command.tools;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

public class ToolsResponse extends Response {
}
