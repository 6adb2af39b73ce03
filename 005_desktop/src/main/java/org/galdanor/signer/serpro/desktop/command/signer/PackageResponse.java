/*
 * The answer of packagesign, with only the fields that SignerResponse defines.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

public class PackageResponse extends SignerResponse {
}
