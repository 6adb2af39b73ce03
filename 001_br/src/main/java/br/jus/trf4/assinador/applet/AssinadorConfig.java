/*
 * Shared constants read once when the class loads; the home folder comes from the user.home system
 * property.
 */
package br.jus.trf4.assinador.applet;

public abstract class AssinadorConfig {
	
	public static final String K_VERSAO = "1.1.0";

	public static final String K_PASTA_HOME = System.getProperty("user.home");

	public static final String K_PASTA_ASSINADOR = "Assinador SEI";
	
}
